/*
 * Moving position whose coordinate, altitude, speed and heading sit in public fields that native
 * code reads and writes; each constructor, including the private one native code calls with a
 * pointer, hands setup to a matching nativeConstructor.
 */
package com.quanotra.Common;

public final class MovingPos
{
    public MovingPos() { nativeConstructor(); }
    public MovingPos(GeographicCoord geographicCoord, float altitudeMetres, float speedMs, float headingDegrees) { nativeConstructor(geographicCoord, altitudeMetres, speedMs, headingDegrees); }

    /**
     * A Void argument can only be null; it is passed straight to the native constructor.
     */
    private MovingPos(Void dummy, int nativePtr) { nativeConstructor(dummy, nativePtr); } // CALLED FROM NATIVE

    public native boolean isValid();

    private native void nativeConstructor();
    private native void nativeConstructor(GeographicCoord geographicCoord, float altitudeMetres, float speedMs, float headingDegrees);
    private native void nativeConstructor(Void dummy, int nativePtr); // CALLED FROM NATIVE

    /*GEN VARIABLES BEGIN*/

    // Accessed from native code
    public GeographicCoord mGeographicCoord;
    public float mAltitudeMetres;
    public float mSpeedMs;
    public float mHeadingDegrees;

    private static native void initIDs();
    static
    {
        initIDs();
    }

    /*GEN VARIABLES END*/
}
