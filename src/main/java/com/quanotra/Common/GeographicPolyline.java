/*
 * Wraps a native polyline built from a list of GeographicCoord: both public constructors hand the
 * list to native code, the second also passing inEpsilon2, and getWKTEncodedPolyline returns its
 * text form from native code. Native code can also create instances through the private ID
 * constructor.
 */
package com.quanotra.Common;

import java.util.List;

public final class GeographicPolyline implements ReferenceCountable
{
    private GeographicPolyline(int inNativeID) // This is called from native code
    {
        mNativeID = inNativeID;
    }

    public GeographicPolyline(List<GeographicCoord> polyline)
    {
        nativeConstructor(polyline);
    }

    public GeographicPolyline(List<GeographicCoord> polyline, double inEpsilon2)
    {
        nativeConstructor(polyline, inEpsilon2);
    }

    @Override
    protected void finalize()
    {
        // checkRelease is called while mNativeID still holds the handle, and only then is it
        // cleared to 0.
        checkRelease();
        mNativeID = 0;
    }

    public native void retain();
    public native void release();
    public native void logRefCount();
    public native boolean isSameAs(GeographicPolyline inGeographicPolyline);

    public native String getWKTEncodedPolyline();

    private native void nativeConstructor(List<GeographicCoord> polyline);
    private native void nativeConstructor(List<GeographicCoord> polyline, double inEpsilon2);
    private native void checkRelease();

    private static native void initIDs();
    static
    {
        initIDs();
    }

    ////////////////////////////////////////////////////////
    // == Stored data ==

    // An ID number used internally by native code, 0 if there is no matching ID
    @SuppressWarnings("unused")
    private int mNativeID;
}
