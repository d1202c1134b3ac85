/*
 * Stand-in for Google Play services' GooglePlayServicesUtil (the old Play services client library is
 * not served by any registry): the stand-in device has Play services, so they are always available.
 */
package com.google.android.gms.common;

import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
