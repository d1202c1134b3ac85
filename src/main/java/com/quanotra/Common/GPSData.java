package com.quanotra.Common;

import java.util.Date;

/**
 * One position fix. mIsValid becomes true only through the full set(); both the no-arg and the
 * time-only constructor leave it false.
 */
public class GPSData
{
    // Construct with "valid" set to false, use "set" method to fill data in later
    public GPSData()
    {
    }

    // Construct with "valid" set to false, keeping only the UTC time passed in
    public GPSData(Date inUTCTime)
    {
        // Cloned so later changes to the caller's Date do not alter this fix. inUTCTime must not
        // be null.
        mUTCTime = (Date) inUTCTime.clone();
    }

    // Set all values within class and set "valid" flag to true
    public GPSData(GeographicCoord inPosition,
            float inAltitude,
            float inSpeed,
            float inHeading,
            Date inUTCTime,
            float inHorizontalAccuracy,
            float inHDOP,
            int inNumSatellitesUsed,
            int inFixQuality)
    {
        set(inPosition, inAltitude, inSpeed, inHeading, inUTCTime, inHorizontalAccuracy, inHDOP, inNumSatellitesUsed, inFixQuality);
    }

    // == Public methods
    public boolean isValid() { return mIsValid; }

    /**
     * Getters return the stored objects, not copies. After the no-arg or time-only constructor,
     * position and time can be null and the -1 markers are not set. Only set(Date) fills those in.
     */
    public GeographicCoord getPosition() { return mPosition; }
    public float getAltitude()  { return mAltitude; }
    public float getSpeed()     { return mSpeed;    }
    public float getHeading()   { return mHeading;  }
    public Date getUTCTime()    { return mUTCTime;  }

    public float getHorizontalAccuracy()    { return mHorizontalAccuracy;   }
    public float getHDOP()                  { return mHDOP;                 }
    public int getNumSatellitesUsed()       { return mNumSatellitesUsed;    }
    public int getFixQuality()              { return mFixQuality;           }

    // Resets to an invalid fix that carries only the UTC time
    void set(Date inUTCTime)
    {
        mIsValid    = false;
        mPosition   = new GeographicCoord();
        mAltitude   = 0.0f;
        mSpeed      = 0.0f;
        mHeading    = 0.0f;
        mUTCTime    = (Date)inUTCTime.clone();

        // -1 marks an unknown value
        mHorizontalAccuracy = -1.0f;
        mHDOP               = -1.0f;
        mNumSatellitesUsed  = -1;
        mFixQuality         = -1;
    }

    void set(GeographicCoord inPosition, float inAltitude, float inSpeed, float inHeading, Date inUTCTime, float inHorizontalAccuracy, float inHDOP, int inNumSatellitesUsed, int inFixQuality)
    {
        mPosition = inPosition.clone();
        mAltitude = inAltitude;
        // A negative speed is clamped to 0.
        mSpeed = (inSpeed >= 0.0) ? inSpeed : 0.0f;

        // Heading is normalised to the range 0 to +360.0
        if ((inHeading < 0.0) || ( inHeading >= 360.0))
        {
            // Example: -90 gives -90 - floor(-0.25) * 360 = 270, and 725 gives 725 - 2 * 360 = 5.
            mHeading = inHeading - (float) Math.floor(inHeading / 360.0f) * 360.0f;
            // Float rounding can land exactly on 360, for example -1e-6 gives 360.0f, so a result
            // outside the range is forced to 0.
            if ((mHeading < 0.0) || ( mHeading >= 360.0))
            {
                mHeading = 0.0f;
            }
        }
        else
        {
            mHeading = inHeading;
        }

        mUTCTime = (Date)inUTCTime.clone();
        mHorizontalAccuracy = inHorizontalAccuracy;
        mHDOP = inHDOP;
        mNumSatellitesUsed = inNumSatellitesUsed;
        mFixQuality = inFixQuality;

        mIsValid = true;
    }

    private static native void initIDs();

    static
    {
        initIDs();
    }

    // == Stored Data ==
    private boolean mIsValid;

    private GeographicCoord mPosition;
    private float mAltitude;
    private float mSpeed;
    private float mHeading;
    private Date mUTCTime;

    private float mHorizontalAccuracy;
    private float mHDOP;
    private int   mNumSatellitesUsed;
    private int   mFixQuality;
}
