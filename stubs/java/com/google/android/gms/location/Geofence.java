/*
 * Stand-in for Google Play services' Geofence and its Builder (the old Play services client library
 * is not served by any registry): a geofence keeps only its id; the builder takes the circular
 * region, transition types and expiry without keeping them.
 */
package com.google.android.gms.location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1L;

	private final String mRequestId;

	private Geofence(Builder builder) {
		mRequestId = builder.mRequestId;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public static final class Builder {
		private String mRequestId;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			return this;
		}

		public Geofence build() {
			if (mRequestId == null) {
				throw new IllegalArgumentException("Request ID not set.");
			}
			return new Geofence(this);
		}
	}
}
