/*
 * Wraps a native parameter object behind an int handle. The public constructors run
 * nativeConstructor, while the private one takes an existing handle. When the collector reclaims
 * the wrapper, finalize calls checkRelease. getProviderName maps a map name to a provider name.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class SearchFactoryParams implements ReferenceCountable
{
    private int mNativeID;

    private SearchFactoryParams(final int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * checkRelease runs while mNativeID still holds the handle; the field is zeroed only after it
     * returns.
     */
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Java leaves mNativeID at its default 0 on these paths, so any handle must come from
     * nativeConstructor.
     */
    public SearchFactoryParams() {nativeConstructor();}
    public SearchFactoryParams(final String defaultMap, final List<String> defaultProviders, final List<String> keywordListDefaultProviders) {nativeConstructor(defaultMap, defaultProviders, keywordListDefaultProviders);}
    public native void release();
    public native void retain();
    public native void logRefCount();
    public native boolean isSameAs(final SearchFactoryParams other);
    public native String getProviderName(final String mapName);

    private native void checkRelease();
    private native void nativeConstructor();
    private native void nativeConstructor(final String defaultMap, final List<String> defaultProviders, final List<String> keywordListDefaultProviders);

    private static native void initIDs();

    static {
        initIDs();
    }
}
