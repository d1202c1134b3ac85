package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/**
 * Manages lifetime of a Trapster safety alerts provider.
 */
public final class TrapsterSafetyAlertsProviderFactory implements ReferenceCountable {

    /**
     * Handle to the native object that backs this factory.
     */
    private int mNativeID;

    static {
        // One-time class setup. It must run before the native constructor or any native method.
        initIDs();
    }

    /**
     * Adopts an existing native id as is, and does not call nativeConstructor.
     */
    private TrapsterSafetyAlertsProviderFactory(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * The id is cleared only after checkRelease, so that call still sees the live id.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

	/**
     * Creates a Trapster safety alerts provider.
     * 
     * @param baseURL
     *            the base URL of the Trapster service
     * @param apiKey
     *            the API key for the Trapster service
     * @param appCode
     *            the application code
     * @param deviceId
     *            the device identifier
     * @param databasePath
     *            the database file name
     * @param engine
     *			  the engine
     */
    public TrapsterSafetyAlertsProviderFactory(String baseURL, String apiKey, String appCode,
    		String deviceId, String databasePath, Engine engine) {
        // All six arguments go unchanged to the native side, with no checks in Java for null or
        // empty values.
        nativeConstructor(baseURL, apiKey, appCode, deviceId, databasePath, engine);
    }

    private native void checkRelease();

    private static native void initIDs();

    private native void nativeConstructor(String baseURL, String apiKey, String appCode,
    		String deviceId, String databasePath, Engine engine);

    /**
     * Obtains the provider from this factory; the factory itself is not a provider.
     */
    public native SafetyAlertsProvider getSafetyAlertsProvider();

    public native boolean isSameAs(TrapsterSafetyAlertsProviderFactory other);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

}
