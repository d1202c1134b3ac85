package com.quanotra.SmartEco.Searching;

import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;

import java.util.List;

/**
 * An interface for managing POI types.
 */
public interface IPOITypeManager {
  /**
   * An enumeration for "special" POI types
   */
  public enum SpecialPOIType {

    /**
     * The default generic parking type
     */
    PARKING,

    /**
     * The "recommended" parking type
     */
    BEST_PARKING
  }

  /**
   * Returns the native id of the icon associated with a specific POI must-match (aka "must have")
   * list of POI type ids.
   * @param mustMatchList The must-match list of POI type ids.
   * @return The native id of the icon associated with the POI.
   */
  int getIcon(List<Integer> mustMatchList);

  /**
   * Returns the name of the POI type associated with a specific POI must-match (aka "must have")
   * list of POI type ids.
   * @param mustMatchList The POI will match the must-match list of POI type ids.
   * @return The name of the POI type associated with the POI.
   */
  String getName(List<Integer> mustMatchList);

  /**
   * Returns the POI type mapping.
   * @return The POI type mapping.
   */
  POITypeMapping getPOITypeMapping();

  /**
   * Returns the sort key that should be used to sort POIs with the list of type ids
   * @param mustMatchList The POI will match the must-match list of POI type ids.
   * @return The sort key.  Smaller values come before larger values.
   */
  int getSortKey(List<Integer> mustMatchList);

  /**
   * Returns true if this is a specific type of POI, false otherwise. Eg. parking
   * @param mustMatchList The POI will match the must-match list of POI type ids.
   * @param poiType The "special" POI type to check for.
   * @return true if this is a specific type of POI, false otherwise
   */
  boolean isSpecialPOIType(List<Integer> mustMatchList, SpecialPOIType poiType);

  /**
   * Returns the {@link POIIconType} corresponding to specific POI must-match list.
   * @param mustMatchList The must-match list of POI type ids.
   * @return The {@link POIIconType} corresponding to POI must-match list.
   */
  public POIIconType getPOIIconType(List<Integer> mustMatchList);
}
