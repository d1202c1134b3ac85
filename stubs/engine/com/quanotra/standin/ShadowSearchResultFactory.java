/*
 * Stand-in for the native engine (libEML): SearchResultFactory. Makes a search result of the type
 * given from a location: its position, address components, key/value pairs (the provider from its
 * "provider" pair, else Places.ONBOARD) and POI types, with the name given (null: the location's),
 * measured from the origin given (none: no distance).
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultFactory;
import com.quanotra.EML.Searching.SearchResultType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@Implements(SearchResultFactory.class)
public class ShadowSearchResultFactory
{
    @Implementation
    protected static SearchResult createFromLocation(Location location, SearchResultType searchResultType, String name)
    {
        return createFromLocation(location, searchResultType, name, null);
    }

    @Implementation
    protected static SearchResult createFromLocation(Location location, SearchResultType searchResultType, String name,
            GeographicCoord distanceFromOrigin)
    {
        Map<AddressComponentType, String> components = new EnumMap<AddressComponentType, String>(AddressComponentType.class);
        components.putAll(location.getAddressComponents().getComponents());
        if (name != null)
        {
            components.put(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
        }
        Map<String, List<String>> pairs = new LinkedHashMap<String, List<String>>();
        for (long k = 0; k < location.numberOfKeys(); k++)
        {
            String key = location.keyForIndex(k);
            pairs.put(key, new ArrayList<String>());
            for (long v = 0; v < location.numberOfValuesForKey(key); v++)
            {
                pairs.get(key).add(location.valueForKeyAtIndex(key, v));
            }
        }
        String provider = location.valueForKeyAtIndex("provider", 0);
        return ShadowSearchResult.create(searchResultType, location.getPosition(), components, pairs,
                provider == null ? Places.ONBOARD : provider, location.getPOITypeIDs(), distanceFromOrigin);
    }
}
