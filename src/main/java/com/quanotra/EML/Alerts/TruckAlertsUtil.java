package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;

/**
 * Utility functions used for truck alerts.
 */
public final class TruckAlertsUtil implements ReferenceCountable {

    /**
     * Handle for the native utility object. The static isTruckAlert needs no instance.
     */
    private int mNativeID;

    static {
        // Class-level native setup. It runs before the first constructor or static native call.
        initIDs();
    }

    /**
     * Wraps an existing native id and creates nothing new.
     */
    private TruckAlertsUtil(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * The id stays set until checkRelease has run, and is cleared after it.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    /**
     * Creates a truck alerts util object.
     */
    public TruckAlertsUtil() {
        // Creates a fresh native object for this instance.
        nativeConstructor();
    }

    private native void checkRelease();

    private static native void initIDs();

    /**
     * Checks if the specified safety alert type is a truck safety alert type.
     * 
     * @param type
     *            the safety alert type
     * @return true if the specified alert type is a truck type, false if not
     */
    public static native boolean isTruckAlert(SafetyAlert.Type type);

    private native void nativeConstructor();

    /**
     * Compares the underlying native objects, not just the Java references.
     */
    public native boolean isSameAs(TruckAlertsUtil other);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

}
