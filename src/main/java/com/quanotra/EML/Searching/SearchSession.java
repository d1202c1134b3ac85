/*
 * Holds state shared by searches: SearchFactory creates it from an origin, and it is then passed
 * to each search. setCountry takes an alpha-3 code and returns a boolean. A restriction flag is
 * set by setIsRestrictedToCountryOfOrigin and read back by isRestrictedToCountryOfOrigin.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.EmergencyType;

public final class SearchSession implements ReferenceCountable
{
    private int mNativeID;

    private SearchSession(final int nativeID) {
        mNativeID = nativeID;
    }

    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public native void release();
    public native void retain();
    public native void logRefCount();
    public native boolean setCountry(final String alpha3CountryCode);
    public native void setIsRestrictedToCountryOfOrigin(final boolean isRestrictedToCountryOfOrigin);
    public native String getCountryCode();
    /**
     * Returns a SearchResult, the type that createPOITypeSearch takes as poiCategory.
     */
    public native SearchResult getPOICategoryResult(final EmergencyType emergencyType);
    public native boolean getSearchOrigin(final GeographicCoord position);
    public native boolean isRestrictedToCountryOfOrigin();
    public native boolean isSameAs(final SearchSession other);

    private native void checkRelease();

    private static native void initIDs();

    static {
        initIDs();
    }
}
