/*
 * Stand-in for the native engine (libEML): GeographicDistance. Great-circle distances on a sphere
 * of the mean earth radius, and metres to degrees at a latitude; for the rest of the stand-in also
 * initial great-circle bearings and metres east and north on a plane through a point.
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

    /** Initial great-circle course from a to b, in degrees clockwise from north (-180 to 180). */
    public static double bearing(GeographicCoord a, GeographicCoord b)
    {
        double lat1 = Math.toRadians(a.getLatitude()), lat2 = Math.toRadians(b.getLatitude());
        double dLon = Math.toRadians(b.getLongitude() - a.getLongitude());
        return Math.toDegrees(Math.atan2(Math.sin(dLon) * Math.cos(lat2),
                Math.cos(lat1) * Math.sin(lat2) - Math.sin(lat1) * Math.cos(lat2) * Math.cos(dLon)));
    }

    /** Metres east and north of origin, on a plane through it. */
    public static double[] flat(GeographicCoord origin, GeographicCoord p)
    {
        return new double[] {
                (p.getLongitude() - origin.getLongitude()) * METRES_PER_DEGREE * Math.cos(Math.toRadians(origin.getLatitude())),
                (p.getLatitude() - origin.getLatitude()) * METRES_PER_DEGREE };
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
