package com.quanotra.SmartEco.UI;

import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.List;

/**
 * Specifies resources
 * 
 */
public interface IResourceProvider
{
    /**
     * Returns an appropriate drawable for a given instruction.
     * 
     * @param instruction
     *            the instruction
     * @return the resource ID for an image to be used for this instruction
     */
    public int getTurnIconIdForInstruction(GuidanceInstruction instruction);

    /**
     * Returns an appropriate string for a given instruction.
     * 
     * @param instruction
     *            the instruction
     * @return the string to be used for this instruction
     */
    public String getTurnInstructionString(GuidanceInstruction instruction);

    /**
     * @param types
     *            List of LocalDataPoints type
     * @param eSearchType
     *            enum value indicates local search result category
     * @return the Resource ID of an icon to be used for the given data
     *         point type
     */
    public int getIcon(List<Integer> types, SearchResultType eSearchType);

    /**
     * Returns the resource ID of an arrival icon to be used for the given data
     * point
     * 
     * @param types
     *            the category id
     * @param eSearchType
     *            enum value indicates local search result category
     * @return the Resource ID of an arrival icon to be used for the given data
     *         point type
     */
    public int getArrivalIcon(List<Integer> types, SearchResultType eSearchType);

    /**
     * @param types
     *            List of LocalDataPoints type
     * @return the Resource ID of a square icon to be used for the given data
     *         point type
     */
    int getSquareIcon(List<Integer> types);

    /** @return the string to be used for "no GPS for current location." */
    String getNoGPSForCurrentLocationString();

    /** @return the string to be used for "off-road." */
    String getCurrentLocationOffRoadString();

    /** @return the string to be used for "no map data available." */
    String getNoMapDataForCurrentLocationString();

    /** @return the string to be used for "route paused." */
    String getPausedRouteString();

    /** @return the string ID for traffic event */
    int getTrafficEventStringID(TrafficEvent.EventType eventType);

    /**
     * @return the name of the key to access the user's preference for the units
     *         to display distance in.
     */
    String getUnitsSettingKey();

    /**
     * @param alertDP
     *            AlertDatapoint to get an icon for
     * @return the ID of an image to represent the given alert
     */
    int getAlertDrawableIconId(AlertDataPoint alertDP);

    /**
     * @return the ID of an image to represent for the given gas brand
     */
    @Deprecated
    int getGasLogoDrawableIconId(SearchDataPoint dataPoint);

    /**
     * @return the ID of an image to represent for the given gas brand
     */
    int getGasLogoDrawableIconId(String brandName);

}
