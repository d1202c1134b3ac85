/*
 * Stand-in for the native engine (libEML): GeographicDistance. Great-circle distances on a sphere
 * of the mean earth radius, and metres to degrees at a latitude.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(GeographicDistance.class)
public class ShadowGeographicDistance
{
    private static final double EARTH_RADIUS_M = 6371008.8;
    private static final double METRES_PER_DEGREE = EARTH_RADIUS_M * Math.PI / 180.0;

    /** Great-circle (haversine) distance in metres. */
    public static double distance(GeographicCoord a, GeographicCoord b)
    {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double sinLat = Math.sin((lat2 - lat1) / 2);
        double sinLon = Math.sin(Math.toRadians(b.getLongitude() - a.getLongitude()) / 2);
        double h = sinLat * sinLat + Math.cos(lat1) * Math.cos(lat2) * sinLon * sinLon;
        return 2 * EARTH_RADIUS_M * Math.asin(Math.min(1.0, Math.sqrt(h)));
    }

    @Implementation
    protected static double calculateSphericalDistance(GeographicCoord inA, GeographicCoord inB)
    {
        return distance(inA, inB);
    }

    @Implementation
    protected static double distance2DegreesLat(long inDistance)
    {
        return inDistance / METRES_PER_DEGREE;
    }

    @Implementation
    protected static double distance2DegreesLong(long inDistance, double inLatitude)
    {
        return inDistance / (METRES_PER_DEGREE * Math.cos(Math.toRadians(inLatitude)));
    }
}
