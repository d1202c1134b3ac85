/*
 * Wraps a native distance object behind a Java handle: mNativeID links the two, retain, release
 * and logRefCount act on the native count, and finalize calls checkRelease before clearing the
 * handle. The static methods do their conversions between coordinates, degree differences and
 * distances in native code and need no instance.
 */
package com.quanotra.Common;

public final class GeographicDistance implements ReferenceCountable
{
    private GeographicDistance(int inNativeID) // This is called from native code
    {
        mNativeID = inNativeID;
    }

    public GeographicDistance()
    {
        nativeConstructor();
    }

    @Override
    protected void finalize()
    {
        // checkRelease runs while mNativeID still holds the handle; the handle is zeroed only
        // afterwards.
        checkRelease();
        mNativeID = 0;
    }

    public native void retain();
    public native void release();
    public native void logRefCount();
    public native boolean isSameAs(GeographicDistance inGeographicDistance);

    public static native double calculateSphericalDistance(final GeographicCoord inA, final GeographicCoord inB);
    public native static double degreeDiff2DistanceLat(final double inDegreeDiff);
    public native static double degreeDiff2DistanceLong(final double inDegreeDiff, final double inLatitude);
    /**
     * Unlike the degree-to-distance methods, these two take the distance as a long.
     */
    public native static double distance2DegreesLat(final long inDistanceINT64LAT);
    public native static double distance2DegreesLong(final long inDistanceINT64LONG, final double inLatitude);

    private native void nativeConstructor();
    private native void checkRelease();

    private static native void initIDs();
    static
    {
        initIDs();
    }

    ////////////////////////////////////////////////////////
    // == Stored data ==

    // An ID number used internally by native code, 0 if there is no matching ID
    private int mNativeID;
}
