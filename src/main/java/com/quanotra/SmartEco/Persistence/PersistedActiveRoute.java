package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PersistedActiveRoute {
	public int                            mCompletedWaypoints;
	public PersistedTrip                  mDestinations;
	public String                         mWKTEncodedPath;
	public RouteUserPreferences.Preset    mPresetRouteOptType;
	/**
	 * The copy constructor copies this array, so it must be non-null there.
	 */
	public int[]                          mDestinationFlags;
	public int                            mSequenceNumber;
	public long                           mUpdateTime;

	public PersistedActiveRoute(
					int completedWaypoints, 
					PersistedTrip destinations, 
					String wktEncodedPathPoints, 
					RouteUserPreferences.Preset presetRouteOptType,
					long updateTime) {
		// Uses no destination flags and sequence number 0.
		this(completedWaypoints, 
			 destinations,
			 new int[0],
			 wktEncodedPathPoints,
			 presetRouteOptType,
			 0, 
			 updateTime);
	}

	public PersistedActiveRoute(
			int completedWaypoints, PersistedTrip destinations, 
			int[] passThroughFlags, 
			String wktEncodedPathPoints, RouteUserPreferences.Preset presetRouteOptType,
			int sequenceNumber, long updateTime) {
		mCompletedWaypoints = completedWaypoints;
		mDestinations       = destinations;
		mWKTEncodedPath     = wktEncodedPathPoints;
		mPresetRouteOptType = presetRouteOptType;
		// Stored as given, not copied.
		mDestinationFlags   = passThroughFlags;
		mSequenceNumber     = sequenceNumber;
		mUpdateTime         = updateTime;
	}

	public PersistedActiveRoute(PersistedActiveRoute p) {
		this.mCompletedWaypoints = p.mCompletedWaypoints;
		// Shared with the source, unlike mDestinationFlags, which is copied.
		this.mDestinations       = p.mDestinations;
		this.mWKTEncodedPath     = p.mWKTEncodedPath;
		this.mPresetRouteOptType = p.mPresetRouteOptType;
		this.mDestinationFlags   = Arrays.copyOf(p.mDestinationFlags, p.mDestinationFlags.length);
		this.mSequenceNumber     = p.mSequenceNumber;
		this.mUpdateTime         = p.mUpdateTime;
	}

	/**
	 * Restores the active route with the specified persistence state,
	 * using the specified user preferences and running engine
	 * 
	 * @param fwBindings A binding to the running routing engine
	 * 
	 * @param existingActiveRoute The active route to restore. A negative
	 * completed waypoint count is reset to zero.
	 * 
	 * @param routeUserPreferences The preferences passed to the routing
	 * engine, with the preset of the active route applied
	 * @return A new RouteDirector instance configured 
	 * to the specified active route, or null if no location could be restored
	 */
	public static RouteDirector getRouteDirector(Engine fwBindings,
			PersistedActiveRoute existingActiveRoute,
			RouteUserPreferences routeUserPreferences) {
		Assert.assertNotNull(existingActiveRoute);

		RouteDirector routeDirector = null;

		final PersistedLocation[] persistedLocations = 
			existingActiveRoute.mDestinations.getLocations();

		final List<Location> locationVec = new ArrayList<Location>();

		try {
			for (PersistedLocation persistedLocation : persistedLocations) {
				try {
					Location l = persistedLocation.getLocation();
					if (l != null) {
						locationVec.add(l);
					}
				} finally {
					// Each persisted location is released even if getLocation() throws. Locations
					// that resolve to null are skipped.
					persistedLocation.release();
				}
			}

			// With no location, no director is created and null is returned.
			if (!locationVec.isEmpty()) {
				final RouteUserPreferencesVector userPrefsVec = new RouteUserPreferencesVector();
				// This changes the caller's preferences object.
				routeUserPreferences.mPreset = existingActiveRoute.mPresetRouteOptType;
				userPrefsVec.add(routeUserPreferences);

				routeDirector = fwBindings.createRouteDirector(locationVec,userPrefsVec, (short)0, null);

				// existingActiveRoute is updated in place.
				if (existingActiveRoute.mCompletedWaypoints < 0) {
					// Clamp a negative completed waypoint count to zero.
					existingActiveRoute.mCompletedWaypoints = 0;
				}

				// Skips destinations already reached. Zero needs no fast forward.
				if (existingActiveRoute.mCompletedWaypoints != 0) {
					routeDirector.fastForwardDests(
							existingActiveRoute.mCompletedWaypoints
							);
				}
			}
		} finally {
			// The list's references are released after the director is created, or on failure.
			for (Location l : locationVec) {
				if (l != null) {
					l.release();
				}
			}
		}

		return routeDirector;
	}
}
