package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;

/**
 * Manages lifetime of a static phantom database alerts provider.
 */
public final class StaticPhantomDBAlertsProviderFactory implements ReferenceCountable {

    /**
     * Handle to the native object. Every native instance method below works on the object this id
     * names.
     */
    private int mNativeID;

    static {
        // Runs once, when the class is initialized, so it always comes before any constructor or
        // native method call.
        initIDs();
    }

    /**
     * Wraps an existing id without calling nativeConstructor, so no new native object is created
     * here.
     */
    private StaticPhantomDBAlertsProviderFactory(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * checkRelease runs while mNativeID still holds the id. Clearing the field first would hide
     * the id from that call.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Creates a static phantom database alerts provider using the specified
     * database.
     * 
     * @param databasePath
     *            the name of the database
     */
    public StaticPhantomDBAlertsProviderFactory(String databasePath) {
        // The native call fills in this object's state. mNativeID is not set in Java here.
        nativeConstructor(databasePath);
    }

    private native void checkRelease();

    private static native void initIDs();

    private native void nativeConstructor(String databasePath);

    /**
     * The returned provider is a separate object from this factory.
     */
    public native SafetyAlertsProvider getSafetyAlertsProvider();

    public native boolean isSameAs(StaticPhantomDBAlertsProviderFactory other);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

}
