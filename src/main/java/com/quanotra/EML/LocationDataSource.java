/*
 * Reads recorded location updates through native code. It fills caller-supplied LocationData and
 * TrafficUpdateData objects and reports success through its boolean result. An instance comes
 * either from a filename, optionally looped, or from an existing native handle via the private
 * constructor. Lifetime uses retain/release counting, and finalize runs a native release check
 * before zeroing the handle.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class LocationDataSource implements ReferenceCountable {
    private int mNativeID;
    private LocationDataSource(int nativeID) { mNativeID = nativeID; }

    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    public LocationDataSource(String filename) {
        nativeConstructor(filename);
    }

    public LocationDataSource(String filename, boolean loopFile) {
        nativeConstructor(filename, loopFile);
    }

    private native void checkRelease();
    private native void nativeConstructor(String filename);
    private native void nativeConstructor(String filename, boolean loopFile);

    /**
     * The caller must allocate both out objects, because they are filled in place rather than
     * returned.
     */
    public native boolean getLastUpdate(LocationData outLocation,
                                        TrafficUpdateData outTrafficUpdate);

    public native boolean getNextUpdate(LocationData outLocation,
                                        TrafficUpdateData outTrafficUpdate);

    public native boolean getSeekedUpdate(float fractionDistance,
                                          LocationData outLocation,
                                          TrafficUpdateData outTrafficUpdate);

    public native boolean isSameAs(LocationDataSource source);

    public native boolean isValid();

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
