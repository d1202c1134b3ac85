/*
 * Builds SearchResult objects from a Location without running a search. Both createFromLocation
 * overloads are static, so callers need no factory instance; the instance side carries only the
 * reference-counting and comparison methods.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;

public final class SearchResultFactory implements ReferenceCountable
{
    private int mNativeID;

    private SearchResultFactory(final int nativeID) {
        mNativeID = nativeID;
    }

    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Java leaves mNativeID at 0 on this path; nativeConstructor is the only step that runs.
     */
    public SearchResultFactory() {
        nativeConstructor();
    }

    public native void release();
    public native void retain();
    public native void logRefCount();
    /**
     * Static, so class initialization runs initIDs before the first call even if no instance is
     * ever made.
     */
    public static native SearchResult createFromLocation(final Location location, final SearchResultType searchResultType, final String name);
    public static native SearchResult createFromLocation(final Location location, final SearchResultType searchResultType, final String name, final GeographicCoord distanceFromOrigin);
    public native boolean isSameAs(final SearchResultFactory other);

    private native void checkRelease();
    private native void nativeConstructor();

    private static native void initIDs();

    static {
        initIDs();
    }
}
