/*
 * Stand-in for the native engine (libEML): LocationResolver. Makes Locations and GPSLocations from
 * what it is given; there is no road network: a position inside an area of the map description
 * counts as on a road and as its own closest map location (outside: null), and resolving keeps the
 * position. Distances are great-circle, bearings the initial great-circle course.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.mutable.MutableDouble;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(LocationResolver.class)
public class ShadowLocationResolver
{
    @Implementation
    protected Location resolveLocation(GPSLocation gpsLocation)
    {
        return ShadowLocation.create(gpsLocation.getPosition(), null, null, null);
    }

    @Implementation
    protected Location closestLocationOnMap(Location location, boolean allowProjectionInEmptySpace)
    {
        if (ShadowEngine.areaAt(location.getPosition()) == null)
        {
            return null;
        }
        return ShadowLocation.create(location.getPosition(), location.getName(), location.getAddressComponents(), location);
    }

    @Implementation
    protected boolean isOnRoad(Location location, boolean allowIntersection)
    {
        return ShadowEngine.areaAt(location.getPosition()) != null;
    }

    @Implementation
    protected Location createNetworkLocation(GeographicCoord position)
    {
        return ShadowLocation.create(position, null, null, null);
    }

    @Implementation
    protected Location createNetworkLocation(GeographicCoord position, String name)
    {
        return ShadowLocation.create(position, name, null, null);
    }

    @Implementation
    protected Location createNetworkLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData)
    {
        return ShadowLocation.create(position, null, components, contextData);
    }

    @Implementation
    protected Location createNetworkOrOffroadLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData)
    {
        return ShadowLocation.create(position, null, components, contextData);
    }

    @Implementation
    protected Location createUnsnappedLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData)
    {
        return ShadowLocation.create(position, null, components, contextData);
    }

    @Implementation
    protected GPSLocation createGPSLocation(GeographicCoord position, float speedMS, float heading)
    {
        return ShadowGPSLocation.create(position, 0, speedMS, heading, true);
    }

    @Implementation
    protected long calcDistance(GeographicCoord origin, GeographicCoord destination)
    {
        return Math.round(ShadowGeographicDistance.distance(origin, destination));
    }

    @Implementation
    protected long calcDistance(GeographicCoord origin, GeographicCoord destination, MutableDouble outBearing)
    {
        outBearing.mValue = (ShadowGeographicDistance.bearing(origin, destination) + 360.0) % 360.0;
        return calcDistance(origin, destination);
    }
}
