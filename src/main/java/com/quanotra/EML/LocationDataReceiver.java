/*
 * Handle-only wrapper that pushes GPSData updates, each with a boolean state flag, into a native
 * receiver. Receivers can be compared natively.
 */
package com.quanotra.EML;

import com.quanotra.Common.GPSData;

public final class LocationDataReceiver {
    private int mNativeID;
    private LocationDataReceiver(int nativeID) {
        mNativeID = nativeID;
    }

    public native boolean isSameAs(LocationDataReceiver source);

    public native void setNewGPSData(GPSData data, boolean state);

    private static native void initIDs();
    static {
        initIDs();
    }
}
