/*
 * Native-backed provider object. Besides reference counting, it offers static getters for key
 * names and provider names.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

public final class SearchProviders implements ReferenceCountable
{
    private int mNativeID;

    private SearchProviders(final int nativeID) {
        mNativeID = nativeID;
    }

    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Java never sets mNativeID here; the handle can only come from nativeConstructor.
     */
    public SearchProviders() {
        nativeConstructor();
    }

    public native void release();
    public native void retain();
    public native void logRefCount();
    /**
     * These static natives can be called without constructing a SearchProviders; class
     * initialization still runs initIDs before the first of them.
     */
    public static native String getMapNameKey();
    public static native String getIsFromMapKey();
    public static native String getYelpProviderName();
    public static native String getFoursquareProviderName();
    public native boolean isSameAs(final SearchProviders other);

    private native void checkRelease();
    private native void nativeConstructor();

    private static native void initIDs();

    static {
        initIDs();
    }
}
