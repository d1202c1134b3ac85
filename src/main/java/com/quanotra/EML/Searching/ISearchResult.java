package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;

//-------------------------------------------------------------------------------------------------
public interface ISearchResult extends INameAndAddress, IKeyValuePairs, ReferenceCountable {


    /**
     * @return The type of the search result.
     */
    public SearchResultType getType();

    /**
     * @param mp Receives the position of the search result.
     * @return true if a position was available.
     */
    public boolean getPosition(GeographicCoord mp);

    /**
     * @param mp Receives the origin position of the search.
     * @return true if a position was available.
     */
    public boolean getOriginPosition(GeographicCoord mp);

    /**
     * @param type The address component to get the keyword match for.
     * @return the KeywordMatchInfo to use to access the match data.
     */
    public KeywordMatchInfo getKeywordMatch(AddressComponentType type);

    /**
     * @return The keyword match rank of this result.
     */
    public long getKeywordMatchRank();

    /**
     * @return the detour distance of this result.
     */
    public int getDetourDistance();

    /**
     * @return the object's distance from the initial search position
     */
    public int getDistanceFromOrigin();

    /**
     * Accesses provider name of the result
     * @return provider name
     */
    public String getProviderName();

    /**
     * Accesses location of the result
     * @return Location object
     */
    public Location getLocation();

}
