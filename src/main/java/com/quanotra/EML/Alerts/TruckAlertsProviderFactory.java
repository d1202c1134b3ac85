package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/**
 * Manages lifetime of a truck alerts provider.
 */
public final class TruckAlertsProviderFactory implements ReferenceCountable {

    /**
     * Handle to the native object. It is set either by the private constructor or during
     * nativeConstructor.
     */
    private int mNativeID;

    static {
        // Runs once per class load, before any instance exists.
        initIDs();
    }

    /**
     * Wraps an existing native id instead of creating a new native object.
     */
    private TruckAlertsProviderFactory(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * Order matters: checkRelease first, while the id is still set, then the field is cleared.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

	/**
     * Creates a truck safety alerts provider using the specified configuration
     * file.
     * 
     * @param engine
     *			  the engine
     * @param configPath
     *            the name of the configuration file
     */
    public TruckAlertsProviderFactory(Engine engine, String configPath) {
        // The engine and the config path are passed through unchecked.
        nativeConstructor(engine, configPath);
    }

    private native void checkRelease();

    private static native void initIDs();

    private native void nativeConstructor(Engine engine, String configPath);

    public native SafetyAlertsProvider getSafetyAlertsProvider();

    public native boolean isSameAs(TruckAlertsProviderFactory other);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

}
