/*
 * Stand-in for Google Play services' GooglePlayServicesClient (the old Play services client library is
 * not served by any registry): the two connection listeners that a client reports to.
 */
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);

		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
