/*
 * Read-only Java handle to a native position: the coordinate, altitude, validity and distance to
 * another IPosition are all native calls on mNativeID, with initIDs run once at class
 * initialization.
 */
package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;

public final class Position implements IPosition
{
    private static native void initIDs();

    private int mNativeID;

	static {
		initIDs();
	}


    private Position(int nativeID)
    {
        mNativeID = nativeID;
    }

    public int getNativeID()
    {
        return mNativeID;
    }

    /**
     * Same handle as getNativeID; the object and its IPosition view share one ID.
     */
    public int getNativeID_IPosition()
    {
        return mNativeID;
    }

    public native boolean isSameAs(Position a_Postion);
    
    public native GeographicCoord getPosition(); ///< [IPosition]
    public native float getAltitude(); ///< [IPosition]
    public native long distanceTo(IPosition a_Position); ///< [IPosition]
    public native boolean isValid(); ///< [IPosition]

}
