/*
 * Stand-in for Google Play services' LocationStatusCodes (the old Play services client library is not
 * served by any registry): the status code of a geofence request.
 */
package com.google.android.gms.location;

public class LocationStatusCodes {
	public static final int SUCCESS = 0;
}
