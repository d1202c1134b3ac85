/*
 * Holds a mutable latitude/longitude pair of doubles, with value equality, a matching hash and a
 * five-decimal text form; initIDs runs once when the class loads, before any instance is built.
 */
package com.quanotra.Common;

public class GeographicCoord
{
    public GeographicCoord() { mLatitude = 0.0f; mLatitude = 0.0f; } // This default constructor is needed
    /**
     * Latitude comes first here, whereas the four-value GeographicRect constructor takes longitude
     * first.
     */
    public GeographicCoord(double inLatitude, double inLongitude) { mLatitude = inLatitude; mLongitude = inLongitude; }

    @Override
    public GeographicCoord clone() { return new GeographicCoord(mLatitude, mLongitude); }

    public double getLatitude() { return mLatitude; }
    public void   setLatitude(double inLatitude) { mLatitude = inLatitude; }
    public double getLongitude() { return mLongitude; }
    public void   setLongitude(double inLongitude) { mLongitude = inLongitude; }

    // == Object methods ==
    @Override
    public boolean equals(Object inOther)
    {
        boolean ret = (inOther instanceof GeographicCoord);
        if (ret == true)
        {
            if (this != inOther) // Allow a fast match of pointers refering to the same object
            {
                GeographicCoord other = (GeographicCoord)inOther;
                ret = (mLatitude == other.mLatitude) && (mLongitude == other.mLongitude);
            }
        }
        return ret;
    }

    @Override
    public int hashCode()
    {
        // XORs the raw bits of both coordinates and then folds the upper and lower 32 bits
        // together, so swapped pairs such as (1, 2) and (2, 1) share a hash; equals still tells
        // them apart.
        long bits = Double.doubleToRawLongBits(mLatitude);
        bits ^= Double.doubleToRawLongBits(mLongitude);
        return (((int) bits) ^ ((int) (bits >>> 32)));
    }

    @Override
    public String toString()
    {
        // String.format without a Locale uses the default locale, so the decimal separator follows
        // it.
        return String.format("[%.5f, %.5f]", mLatitude, mLongitude);
    }

    private static native void initIDs();
    static
    {
        initIDs();
    }

    // == Stored data ==
    private double mLatitude;
    private double mLongitude;

}
