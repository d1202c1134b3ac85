/*
 * One search hit, held as three native handles: the main object plus separate handles for its
 * name-and-address and key-value views. All three are supplied together through the private
 * constructor and exposed by plain getters. The native accessors cover location, type, address,
 * keyword match, provider, POI types and distances. The key-value data is read by index rather
 * than as a map.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;

import java.util.List;

public final class SearchResult implements ISearchResult
{
    private int mNativeID;
    /**
     * Separate handles let the INameAndAddress and IKeyValuePairs views be addressed apart from
     * the main object.
     */
    private int mNativeID_INameAndAddress;
    private int mNativeID_IKeyValuePairs;

    private SearchResult(final int nativeID, final int nativeID_INameAndAddress, final int nativeID_IKeyValuePairs) {
        mNativeID = nativeID;
        mNativeID_INameAndAddress = nativeID_INameAndAddress;
        mNativeID_IKeyValuePairs = nativeID_IKeyValuePairs;
    }

    /**
     * These getters return stored fields and make no native call.
     */
    public int getNativeID() { return mNativeID; }

    public int getNativeID_INameAndAddress() {return mNativeID_INameAndAddress;}
    public int getNativeID_IKeyValuePairs() {return mNativeID_IKeyValuePairs;}

    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public native void release();
    public native void retain();
    public native void logRefCount();
    public native Location getLocation();
    public native SearchResultType getType();
    public native List<String> getAddressLines();
    public native IAddressComponents getAddressComponents();
    /**
     * getAddressComponent and getKeywordMatch take the same AddressComponentType, so a component's
     * text and its match info are looked up by the same key.
     */
    public native String getAddressComponent(final INameAndAddress.AddressComponentType component);
    public native KeywordMatchInfo getKeywordMatch(final INameAndAddress.AddressComponentType component);
    public native long getKeywordMatchRank();
    public native String getProviderName();
    public native String getName();
    public native List<Integer> getPOITypeIDs();
    public native boolean isRichPOI();
    public native boolean isSameAs(final SearchResult other);
    public native boolean getPosition(final GeographicCoord position);
    public native boolean getOriginPosition(final GeographicCoord position);
    public native int getDistanceFromOrigin();
    public native int getDetourDistance();
    /**
     * Keys form a two-level walk: keyForIndex over numberOfKeys, then valueForKeyAtIndex over
     * numberOfValuesForKey for that key. Both index types are long, and doesKeyExist checks a name
     * without walking.
     */
    public native boolean doesKeyExist(final String key);
    public native String keyForIndex(final long idx);
    public native String valueForKeyAtIndex(final String key, final long idx);
    public native long numberOfKeys();
    public native long numberOfValuesForKey(final String key);

    private native void checkRelease();

    private static native void initIDs();

    static {
        initIDs();
    }
}
