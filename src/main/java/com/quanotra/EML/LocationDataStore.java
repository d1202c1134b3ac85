/*
 * Native-backed store named by a filename at construction. setLocation takes a filled
 * LocationData, and recordTrafficUpdate takes a date-time plus a flag. Lifetime uses
 * retain/release counting, and finalize runs a native release check and then zeroes the handle.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.UnixTime;

public final class LocationDataStore implements ReferenceCountable {
    private int mNativeID;
    /**
     * The private constructor wraps an existing native handle. The public constructor instead
     * leaves creation to nativeConstructor.
     */
    private LocationDataStore(int nativeID) {
        mNativeID = nativeID;
    }

    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public LocationDataStore(String filename) {
        nativeConstructor(filename);
    }

    public native boolean isSameAs(LocationDataStore source);

    public native void recordTrafficUpdate(boolean gpsInsteadOfTraffic,
                                           UnixTime.DateTime time);

    public native boolean isValid();

    public native boolean setLocation(LocationData locationData);

    private native void nativeConstructor(String filename);
    private native void checkRelease();
    private static native void initIDs();

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

    static {
        initIDs();
    }
}
