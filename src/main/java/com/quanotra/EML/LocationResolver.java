/*
 * Native-backed factory and geometry helper that turns coordinates into Location objects and
 * measures between points. Creation comes in several families: network, off-road,
 * network-or-off-road, unsnapped and intersection. All but the network-or-off-road family have
 * overloads that add a name, address components or context key-value data. It also snaps locations
 * to the map, tests whether a location is on a road, calculates distances and bearings, and
 * projects a point by distance and bearing. State stays in native code behind a handle passed to
 * the private constructor.
 */
package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.mutable.MutableDouble;

public final class LocationResolver {
    private int mNativeID;
    private LocationResolver(int nativeID) { mNativeID = nativeID; }

    public native Location closestLocationOnMap(Location location);
    public native Location closestLocationOnMap(Location location, boolean allowProjectionInEmptySpace);
    public native Location resolveLocation(GPSLocation gpsLocation);
    public native Location createNetworkOrOffroadLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData);
    public native Location createNetworkLocation(GeographicCoord position, String name);
    public native Location createNetworkLocation(GeographicCoord position);
    public native Location createNetworkLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData);
    public native Location createOffroadLocation(GeographicCoord position, String name);
    public native Location createOffroadLocation(GeographicCoord position);
    public native Location createOffroadLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData);
    public native Location createUnsnappedLocation(GeographicCoord position);
    public native Location createUnsnappedLocation(GeographicCoord position, IAddressComponents components);
    public native Location createUnsnappedLocation(GeographicCoord position, IAddressComponents components, IKeyValuePairs contextData);
    public native Location createIntersectionLocation(GeographicCoord crossPoint);
    public native Location createIntersectionLocation(GeographicCoord crossPoint, IAddressComponents components);
    public native Location createIntersectionLocation(GeographicCoord crossPoint, IAddressComponents components, IKeyValuePairs contextData);
    public native GPSLocation createGPSLocation(GeographicCoord position, float speedMS, float heading);
    public native boolean isOnRoad(Location location, boolean allowIntersection);
    public native long calcDistance(GeographicCoord origin, GeographicCoord destination);
    /**
     * This overload adds an out parameter: outBearing receives a bearing along with the returned
     * distance.
     */
    public native long calcDistance(GeographicCoord origin, GeographicCoord destination, MutableDouble outBearing);
    public native String getBearingString(GeographicCoord referenceFrom);
    public native boolean isSameAs(LocationResolver source);
    public native GeographicCoord calcPointByDistanceAddBearing(GeographicCoord referencePoint, double distance, double bearing);

    private static native void initIDs();

	static {
		initIDs();
	}


}
