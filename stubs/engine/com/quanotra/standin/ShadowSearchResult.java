/*
 * Stand-in for the native engine (libEML): SearchResult. Holds what the search made it with (type,
 * position, address components, key/value pairs, provider, POI type ids, origin, keyword matches
 * and rank) and returns it. The distance from the origin is great-circle (-1 without a position or
 * origin); its Location carries the same components and pairs, with the result type in
 * ADDRESS_COMPONENT_SEARCH_RESULT_TYPE. Same as another: same type, name, position and provider.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.KeywordMatchInfo;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

@Implements(SearchResult.class)
public class ShadowSearchResult
{
    private SearchResultType mType;
    private GeographicCoord mPosition, mOrigin;
    private final MutableAddressComponents mComponents = new MutableAddressComponents();
    private final MutableKeyValuePairs mPairs = MutableKeyValuePairs.create();
    private String mProvider;
    private List<Integer> mTypeIDs;
    private int mDistance = -1;
    int mDetour;
    long mRank;
    final Map<AddressComponentType, List<int[]>> mMatches = new EnumMap<AddressComponentType, List<int[]>>(AddressComponentType.class);

    public static ShadowSearchResult of(SearchResult result)
    {
        return (ShadowSearchResult) Shadow.extract(result);
    }

    /** A new SearchResult, as the native side makes one; empty component values are left out. */
    static SearchResult create(SearchResultType type, GeographicCoord position, Map<AddressComponentType, String> components,
            Map<String, List<String>> pairs, String provider, List<Integer> typeIDs, GeographicCoord origin)
    {
        int id = ShadowEngine.nextID();
        SearchResult result = ReflectionHelpers.callConstructor(SearchResult.class, ClassParameter.from(int.class, id),
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, id));
        ShadowSearchResult shadow = of(result);
        shadow.mType = type;
        shadow.mPosition = position == null ? null : position.clone();
        shadow.mOrigin = origin == null ? null : origin.clone();
        shadow.mProvider = provider;
        shadow.mTypeIDs = new ArrayList<Integer>(typeIDs);
        for (Map.Entry<AddressComponentType, String> c : components.entrySet())
        {
            if (c.getValue() != null && !c.getValue().isEmpty())
            {
                shadow.mComponents.addComponent(c.getKey(), c.getValue());
            }
        }
        shadow.mComponents.addComponent(AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, type.name());
        for (Map.Entry<String, List<String>> pair : pairs == null ? new ArrayList<Map.Entry<String, List<String>>>() : pairs.entrySet())
        {
            for (String value : pair.getValue())
            {
                shadow.mPairs.addValueForKey(value, pair.getKey());
            }
        }
        if (position != null && origin != null)
        {
            shadow.mDistance = (int) Math.round(ShadowGeographicDistance.distance(origin, position));
        }
        return result;
    }

    GeographicCoord position()
    {
        return mPosition;
    }

    /** Makes this an intersection with the street given, matched where given. */
    void cross(String street, List<int[]> match)
    {
        mComponents.addComponent(AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, street);
        mMatches.put(AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, match);
    }

    @Implementation
    protected Location getLocation()
    {
        if (mPosition == null)
        {
            return null;
        }
        Location location = ShadowLocation.create(mPosition, null, mComponents, mPairs);
        ShadowLocation.of(location).setPOITypeIDs(mTypeIDs);
        return location;
    }

    @Implementation
    protected SearchResultType getType()
    {
        return mType;
    }

    @Implementation
    protected List<String> getAddressLines()
    {
        return ShadowFormattedAddress.fields(mComponents, mPosition == null ? new GeographicCoord() : mPosition, false, true);
    }

    @Implementation
    protected IAddressComponents getAddressComponents()
    {
        return ShadowMutableAddressComponents.copyOf(mComponents);
    }

    @Implementation
    protected String getAddressComponent(AddressComponentType component)
    {
        return mComponents.getComponent(component);
    }

    /** Where the search text matched this component; null when it did not. */
    @Implementation
    protected KeywordMatchInfo getKeywordMatch(AddressComponentType component)
    {
        List<int[]> matches = mMatches.get(component);
        return matches == null ? null : ShadowKeywordMatchInfo.create(matches);
    }

    @Implementation
    protected long getKeywordMatchRank()
    {
        return mRank;
    }

    @Implementation
    protected String getProviderName()
    {
        return mProvider;
    }

    @Implementation
    protected String getName()
    {
        return mComponents.getComponent(AddressComponentType.ADDRESS_COMPONENT_NAME);
    }

    @Implementation
    protected List<Integer> getPOITypeIDs()
    {
        return new ArrayList<Integer>(mTypeIDs);
    }

    @Implementation
    protected boolean isSameAs(SearchResult other)
    {
        ShadowSearchResult o = of(other);
        return mType == o.mType && Objects.equals(getName(), o.getName()) && Objects.equals(mPosition, o.mPosition)
                && Objects.equals(mProvider, o.mProvider);
    }

    @Implementation
    protected boolean getPosition(GeographicCoord position)
    {
        return copy(mPosition, position);
    }

    @Implementation
    protected boolean getOriginPosition(GeographicCoord position)
    {
        return copy(mOrigin, position);
    }

    /** Copies from's latitude and longitude into to; false (to unchanged) when from is null. */
    static boolean copy(GeographicCoord from, GeographicCoord to)
    {
        if (from != null)
        {
            to.setLatitude(from.getLatitude());
            to.setLongitude(from.getLongitude());
        }
        return from != null;
    }

    @Implementation
    protected int getDistanceFromOrigin()
    {
        return mDistance;
    }

    @Implementation
    protected int getDetourDistance()
    {
        return mDetour;
    }

    @Implementation
    protected boolean doesKeyExist(String key)
    {
        return mPairs.doesKeyExist(key);
    }

    @Implementation
    protected String keyForIndex(long index)
    {
        return mPairs.keyForIndex(index);
    }

    /** An empty string when there is no such value (callers rely on getting one). */
    @Implementation
    protected String valueForKeyAtIndex(String key, long index)
    {
        String value = mPairs.valueForKeyAtIndex(key, index);
        return value == null ? "" : value;
    }

    @Implementation
    protected long numberOfKeys()
    {
        return mPairs.numberOfKeys();
    }

    @Implementation
    protected long numberOfValuesForKey(String key)
    {
        return mPairs.numberOfValuesForKey(key);
    }
}
