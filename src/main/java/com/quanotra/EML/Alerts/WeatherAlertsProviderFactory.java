/*
 * Wraps a weather alerts provider held in native code behind the Java handle mNativeID. Creation,
 * provider lookup, comparison and the retain/release reference count all run in native methods.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;

/**
 * Manages lifetime of a weather alerts provider.
 */
public final class WeatherAlertsProviderFactory implements ReferenceCountable {

    private int mNativeID;

    static {
        initIDs();
    }

    /**
     * Only stores a handle that already exists. Unlike the public constructor, it makes no native
     * construction call.
     */
    private WeatherAlertsProviderFactory(int nativeID) {
        mNativeID = nativeID;
    }

    @Override
    protected void finalize() {
        // Runs while mNativeID is still set, so checkRelease sees the handle before it is cleared.
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Creates a weather safety alerts provider.
     */
    public WeatherAlertsProviderFactory() {
        nativeConstructor();
    }

    private native void checkRelease();

    private static native void initIDs();

    private native void nativeConstructor();

    public native SafetyAlertsProvider getSafetyAlertsProvider();

    public native boolean isSameAs(WeatherAlertsProviderFactory other);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

}
