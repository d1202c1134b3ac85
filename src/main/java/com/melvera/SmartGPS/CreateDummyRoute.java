package com.melvera.SmartGPS;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds a fixed test route and makes it the active guidance route, calculating synchronously on
 * the calling thread.
 */
public class CreateDummyRoute {

	static final String TAG = "CreateDummyRoute";

	static final int DUMMY_INITIAL_SPEED = 50;

	List<Location> mRouteDests = new ArrayList<Location>();
	RouteUserPreferencesVector mUserPrefsVect = new RouteUserPreferencesVector();
	short mPreferredRoute = 0;

	int mRouteStartHeading = 0;
	boolean mRouteFinalDestinationSet = false;
	RouteDirector mRouteDirector;
	GPSLocation mStartLoc;
	RouteResult mResult;
	/**
	 * Static, so once any instance has built the route, createRoute returns false for the
	 * rest of the process.
	 */
	static boolean mRouteCreated = false;

	/**
	 * returns whether the emulated route type should create a Pedestrian route
	 */
	boolean isPedestrian() {
		return mUserPrefsVect.isInPedestrianMode();
	}
	
	/**
	 * create a fixed car route from a start point to an end point
	 * 
	 * @return true if successful
	 */
	public boolean createRoute() {

		if (mRouteCreated) // run only once
			return false;

		// Cleared so the route has exactly one preset, car fastest, and only the destination added
		// below.
		mUserPrefsVect.clear();
		mRouteDests.clear();

		RouteUserPreferences routeUserPrefs = new RouteUserPreferences();
		routeUserPrefs.mPreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
		mUserPrefsVect.add(routeUserPrefs);

		// The start must be set first, because setting the end point immediately triggers route
		// calculation.
		if (setRouteStart(new GeographicCoord(34.121669, -117.90769), 81)
				&& setRouteEndPoint(new GeographicCoord(34.104213, -117.817448))) {
			mRouteCreated = true;
			return true;
		} else {
			Logger.e(TAG, "Unable to create route for createRoute");
			return false;
		}

	}

	/**
	 * set the start location
	 * 
	 * @param pos
	 *            coordinate of the start location
	 * @param heading
	 *            direction of travel
	 * @return true if successful
	 */
	public boolean setRouteStart(GeographicCoord pos, int heading) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		LocationProvider lp = engine.getLocationProvider();
		LocationResolver lr = engine.getLocationResolver();
		// set an initial GPS location
		mStartLoc = lr.createGPSLocation(pos, DUMMY_INITIAL_SPEED, heading);

		// The start is passed to the engine as the manual location and is never put in
		// mRouteDests. The resolved location is used only for the road check.
		lp.setManualLocation(mStartLoc);
		Location loc = lr.resolveLocation(mStartLoc);

		// An off-road point only logs a warning, and this method always returns true.
		if (!lr.isOnRoad(loc, isPedestrian())) {
			Logger.w(TAG,
					"Start location is not on the road network, this may cause problems");
		}

		mRouteStartHeading = heading;

		loc.release();
		return true;
	}

	/**
	 * set a specified end point
	 * 
	 * @param pos
	 *            coordinate of the end point
	 * @return true if successful
	 */
	public boolean setRouteEndPoint(GeographicCoord pos) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		LocationResolver lr = engine.getLocationResolver();
		Location loc = lr.createNetworkLocation(pos);
		try {
			return setRouteDestination(loc, false);
		} finally {
			loc.release();
		}
	}

	/**
	 * set a specified waypoint
	 * 
	 * @param loc
	 *            Location of destination or waypoint
	 * @param wayPoint
	 *            whether loc is to be added as waypoint or destination
	 * @return true if successful
	 */
	public boolean setRouteDestination(Location loc, boolean wayPoint) {
		Engine engine = EngineManager.getEngineManager().getEngine();
		LocationResolver lr = engine.getLocationResolver();
		if (!lr.isOnRoad(loc, isPedestrian())) {
			Logger.w(TAG,
					"Destination/waypoint location is not on the road network, this may cause problems");
		}
		// With [W1, D] and a final destination set, a new waypoint goes in at index 1, giving [W1,
		// W2, D]. Without a final destination it is appended.
		int addPos;
		if (wayPoint) {
			addPos = mRouteDests.size(); // add to end
			if (mRouteFinalDestinationSet)
				addPos--; // add before last one
		} else {
			addPos = mRouteDests.size(); // add to end
			mRouteFinalDestinationSet = true;
		}

		mRouteDests.add(addPos, loc);

		// Only a final destination triggers calculation; waypoints are only queued.
		if (!wayPoint) {
			return calculateRoute();
		}

		return true;
	}

	/**
	 * Recalculate current route.
	 * 
	 * @return true if route can be built
	 */
	public boolean calculateRoute() {
		Engine engine = EngineManager.getEngineManager().getEngine();
		// cancel previously calculation
		if (mRouteDirector != null) {
			// Any calculation on the previous director is cancelled before it is replaced.
			mRouteDirector.cancelAllCalculations();
		}

		mRouteDirector = engine
				.createRouteDirector(mRouteDests, mUserPrefsVect, mPreferredRoute,
						null);

		if (mRouteDirector == null) {
			Logger.e(TAG, "Error creating route object");
			return false;
		}

		RouteDirector.CalcState calcState = mRouteDirector.getCalcState();

		// Calculate route using 0.5 seconds to sleep between loop
		// iterations with maximum 30 seconds timeout
		int nSleepTimeMillisecond = 30000;

		// check if calculation finish with max wait timer of
		// 'nSleepTimeMillisecond' with 500ms sleep interval between check
		while (nSleepTimeMillisecond > 0
				&& RouteDirector.CalcState.CALC_STATE_FINISHED != calcState) {
			try {
				Thread.sleep(500);
				nSleepTimeMillisecond -= 500;
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			calcState = mRouteDirector.getCalcState();
		}

		if (RouteDirector.CalcState.CALC_STATE_FINISHED != calcState) {
			Logger.e(TAG, "Route calculation did not finish in time");
			mRouteDirector.cancelCalculation();
			return false;
		}

		// Get result of the preferred route
		mResult = mRouteDirector.getResult(mPreferredRoute);

		final Routing.CalcError calcError = mRouteDirector.getCalcError((short) 0);
		// A null error is treated as success, and any value other than NOT_SET aborts without
		// activating the route.
		if (calcError != null && calcError != Routing.CalcError.CALC_ERROR_NOT_SET) {
			Logger.e(TAG, "Routing Error:" + calcError);
			mRouteDirector.cancelCalculation();
			return false;
		}
		// On success the new director becomes the active guidance route.
		ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
		activeGuidanceManager.setActive(mRouteDirector);
		return true;
	}

}
