/*
 * Stand-in for Google Play services' LocationClient (the old Play services client library is not
 * served by any registry), as on a device that has Play services: connect() calls back onConnected;
 * addGeofences/removeGeofences answer SUCCESS to the listener, keeping no geofences; the static
 * readers take the transition intent apart. Nothing fires by itself: whoever plays the device sends
 * the service an intent with the EXTRA_* extras below.
 */
package com.google.android.gms.location;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.GooglePlayServicesClient;

import java.util.ArrayList;
import java.util.List;

public class LocationClient implements GooglePlayServicesClient {
	public static final String EXTRA_ERROR_CODE = "gms_error_code";
	public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
	public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_ids";

	public interface OnAddGeofencesResultListener {
		void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds);
	}

	public interface OnRemoveGeofencesResultListener {
		void onRemoveGeofencesByPendingIntentResult(int statusCode, PendingIntent pendingIntent);

		void onRemoveGeofencesByRequestIdsResult(int statusCode, String[] geofenceRequestIds);
	}

	private final ConnectionCallbacks mConnectionCallbacks;
	private boolean mConnected = false;

	public LocationClient(Context context, ConnectionCallbacks connectionCallbacks,
			OnConnectionFailedListener connectionFailedListener) {
		mConnectionCallbacks = connectionCallbacks;
	}

	public void connect() {
		mConnected = true;
		mConnectionCallbacks.onConnected(null);
	}

	public boolean isConnected() {
		return mConnected;
	}

	public boolean isConnecting() {
		return false;
	}

	public void addGeofences(List<Geofence> geofences, PendingIntent pendingIntent,
			OnAddGeofencesResultListener listener) {
		String[] ids = new String[geofences.size()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = geofences.get(i).getRequestId();
		}
		listener.onAddGeofencesResult(LocationStatusCodes.SUCCESS, ids);
	}

	public void removeGeofences(List<String> geofenceRequestIds, OnRemoveGeofencesResultListener listener) {
		listener.onRemoveGeofencesByRequestIdsResult(LocationStatusCodes.SUCCESS,
				geofenceRequestIds.toArray(new String[geofenceRequestIds.size()]));
	}

	public static boolean hasError(Intent intent) {
		return intent.hasExtra(EXTRA_ERROR_CODE);
	}

	public static int getGeofenceTransition(Intent intent) {
		return intent.getIntExtra(EXTRA_TRANSITION, -1);
	}

	public static List<Geofence> getTriggeringGeofences(Intent intent) {
		List<Geofence> geofences = new ArrayList<Geofence>();
		String[] ids = intent.getStringArrayExtra(EXTRA_GEOFENCE_IDS);
		if (ids != null) {
			for (String id : ids) {
				geofences.add(new Geofence.Builder().setRequestId(id).build());
			}
		}
		return geofences;
	}
}
