/*
 * Latitude/longitude bounding box that starts empty and grows as coordinates or other boxes are
 * folded in; isValid tells whether it holds in-range bounds.
 */
package com.quanotra.Common;

public class GeographicRect
{
    public GeographicRect() // Start with an invalid rectangle
    {
        reset();
    }
    public GeographicRect(double inPointLat, double inPointLong)
    {
        mLongMin = inPointLong;
        mLatMin = inPointLat;
        mLongMax = inPointLong;
        mLatMax = inPointLat;
    }

    /**
     * Note the argument order: longitude bounds come before latitude bounds, unlike the two-value
     * point constructor.
     */
    public GeographicRect(double inLongMin, double inLatMin, double inLongMax, double inLatMax)
    {
        mLongMin = inLongMin;
        mLatMin = inLatMin;
        mLongMax = inLongMax;
        mLatMax = inLatMax;
    }

    @Override
    public GeographicRect clone() { return new GeographicRect(mLongMin, mLatMin, mLongMax, mLatMax); }

    public void reset()
    {
        // Mins sit above any real coordinate and maxes below, so the first expandToIncludeCoord
        // replaces all four: after reset, including latitude 10, longitude 20 gives latitude
        // 10..10 and longitude 20..20.
        mLongMin = (double)1000.0;
        mLatMin = (double)1000.0;
        mLongMax = (double)-1000.0;
        mLatMax = (double)-1000.0;
    }

    public double getLongMin() {return mLongMin; }
    public double getLatMin() {return mLatMin; }
    public double getLongMax() {return mLongMax; }
    public double getLatMax() {return mLatMax; }
    public void setLongMin(double inNewVal) { mLongMin = inNewVal; }
    public void setLatMin(double inNewVal) { mLatMin = inNewVal; }
    public void setLongMax(double inNewVal) { mLongMax = inNewVal; }
    public void setLatMax(double inNewVal) { mLatMax = inNewVal; }

    public void expandToIncludeCoord(GeographicCoord inCoord)
    {
        if (inCoord.getLongitude() < mLongMin) mLongMin = inCoord.getLongitude();
        if (inCoord.getLongitude() > mLongMax) mLongMax = inCoord.getLongitude();
        if (inCoord.getLatitude() < mLatMin)   mLatMin  = inCoord.getLatitude();
        if (inCoord.getLatitude() > mLatMax)   mLatMax  = inCoord.getLatitude();
    }
    /**
     * Passing a reset box leaves this one unchanged, since its inverted bounds of 1000 and -1000
     * never extend anything inside that range.
     */
    public void expandToIncludeRect(GeographicRect inRect)
    {
        if (inRect.mLongMin < mLongMin) mLongMin = inRect.mLongMin;
        if (inRect.mLongMax > mLongMax) mLongMax = inRect.mLongMax;
        if (inRect.mLatMin < mLatMin)   mLatMin  = inRect.mLatMin;
        if (inRect.mLatMax > mLatMax)   mLatMax  = inRect.mLatMax;
    }

    public GeographicCoord getCentre()
    {
        // Plain average of the bounds; a reset box yields (0, 0).
        return new GeographicCoord((mLatMin + mLatMax) / 2.0, (mLongMin + mLongMax) / 2.0);
    }

    public boolean isValid()
    {
        // A reset box fails only on the last test, 1000 <= -1000; longitudes are only
        // range-checked, so longMin greater than longMax still passes.
        return (mLongMin >= -180.0)
            && (mLongMax <= 180.0)
            && (mLatMin  >=  -90.0)
            && (mLatMax  <=   90.0)
            && (mLatMin  <=  mLatMax);
    }

    private static native void initIDs();
    static
    {
        initIDs();
    }

    // == Stored data ==
    private double mLongMin;
    private double mLatMin;
    private double mLongMax;
    private double mLatMax;

}
