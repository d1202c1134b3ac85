/*
 * Stand-in for Google Play services' Geofence and its Builder (the old Play services client library is
 * not served by any registry): a circular region with an id, transition types and expiry.
 */
package com.google.android.gms.location;

public class Geofence {
	public static final int GEOFENCE_TRANSITION_ENTER = 1;
	public static final int GEOFENCE_TRANSITION_EXIT = 2;
	public static final long NEVER_EXPIRE = -1L;

	private final String mRequestId;
	private final int mTransitionTypes;
	private final double mLatitude;
	private final double mLongitude;
	private final float mRadius;
	private final long mExpirationDuration;

	private Geofence(Builder builder) {
		mRequestId = builder.mRequestId;
		mTransitionTypes = builder.mTransitionTypes;
		mLatitude = builder.mLatitude;
		mLongitude = builder.mLongitude;
		mRadius = builder.mRadius;
		mExpirationDuration = builder.mExpirationDuration;
	}

	public String getRequestId() {
		return mRequestId;
	}

	public static final class Builder {
		private String mRequestId;
		private int mTransitionTypes;
		private double mLatitude;
		private double mLongitude;
		private float mRadius;
		private long mExpirationDuration = NEVER_EXPIRE;

		public Builder setRequestId(String requestId) {
			mRequestId = requestId;
			return this;
		}

		public Builder setTransitionTypes(int transitionTypes) {
			mTransitionTypes = transitionTypes;
			return this;
		}

		public Builder setCircularRegion(double latitude, double longitude, float radius) {
			mLatitude = latitude;
			mLongitude = longitude;
			mRadius = radius;
			return this;
		}

		public Builder setExpirationDuration(long durationMillis) {
			mExpirationDuration = durationMillis;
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
