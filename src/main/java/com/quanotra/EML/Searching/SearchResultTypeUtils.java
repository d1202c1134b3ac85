/*
 * Converts between SearchResultType values and strings through static native methods. Instances
 * carry only the reference-counting and comparison methods.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

public final class SearchResultTypeUtils implements ReferenceCountable
{
    private int mNativeID;

    private SearchResultTypeUtils(final int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * The handle is cleared only after checkRelease returns, so that call still runs with the
     * original value.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public SearchResultTypeUtils() {nativeConstructor();}
    public native void release();
    public native void retain();
    public native void logRefCount();
    /**
     * Static, so it is callable without an instance; class initialization runs initIDs first.
     */
    public static native SearchResultType fromString(final String searchType);
    public static native String toString(final SearchResultType searchType);
    public native boolean isSameAs(final SearchResultTypeUtils other);

    private native void checkRelease();
    private native void nativeConstructor();

    private static native void initIDs();

    static {
        initIDs();
    }
}
