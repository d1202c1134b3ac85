/*
 * Native GPS fix exposed through IPosition and ReferenceCountable and held by two integer ids, one
 * for the object itself and one for its IPosition face. Heading, speed, motorway flag, position,
 * altitude, validity and distance are all answered by native calls.
 */
package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.ReferenceCountable;

public final class GPSLocation implements IPosition, ReferenceCountable {

    private int mNativeID;
    private int mNativeID_IPosition;

    /**
     * Both ids arrive together, and nothing in Java changes mNativeID_IPosition afterwards.
     */
    private GPSLocation(int nID, int nID_IPos) {
        mNativeID = nID;
        mNativeID_IPosition = nID_IPos;
    }

    @Override
    public int getNativeID_IPosition() {
        return mNativeID_IPosition;
    }

    public int getNativeID() {
        return mNativeID;
    }

    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    public native boolean isSameAs(GPSLocation b);

    @Override
    public native void logRefCount();

    @Override
    public native void release();

    @Override
    public native void retain();

    public native boolean hasHeading();
    public native float getHeading();
    public native boolean isMotorway();
    public native float getSpeed();
    public native MovingPos toMovingPos();

    @Override
    public native GeographicCoord getPosition();
    /**
     * distanceTo accepts any IPosition, not only another GPSLocation, and returns a long.
     */
    @Override
    public native long distanceTo(IPosition position);
    @Override
    public native boolean isValid();
    @Override
    public native float getAltitude();

    static {
        initIDs();
    }

}
