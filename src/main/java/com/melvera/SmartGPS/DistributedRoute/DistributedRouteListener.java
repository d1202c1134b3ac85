package com.melvera.SmartGPS.DistributedRoute;

import android.preference.PreferenceManager;

import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.DistributedRoute.IDistributedRouteListener;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * Receives the distributed route manager's events. It keeps the "participating" preference that
 * the screens read, offers a newly shared route to the user, and lets the active route follow
 * updates of the shared route, offering to resume it on foot or by car.
 */
public final class DistributedRouteListener implements IDistributedRouteListener {
    private static final String LOG_TAG = "DistributedRouteListener";

    private final MainApplication mApplication;
    private final ActiveGuidanceManager mActiveGuidanceManager;
    /**
     * Created with the listener and freed by destroy.
     */
    private final NativeAdapter mNativeAdapter;

    public DistributedRouteListener(MainApplication application, ActiveGuidanceManager activeGuidanceManager) {
        mApplication = application;
        mActiveGuidanceManager = activeGuidanceManager;
        mNativeAdapter = new NativeAdapter(this);
    }

    /**
     * Call after the distributed route manager that uses this listener has been released.
     */
    public void destroy() {
        mNativeAdapter.destroy();
    }

    @Override
    public NativeAdapter getNativeAdapter() {
        return mNativeAdapter;
    }

    @Override
    public void onStateChange(DistributedRouteState state) {
        Logger.d(LOG_TAG, "State: " + state);
        final boolean participating = state != DistributedRouteState.DISTRIBUTED_ROUTE_STATE_NOT_PARTICIPATING;
        PreferenceManager.getDefaultSharedPreferences(mApplication).edit()
                .putBoolean(mApplication.getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), participating)
                .apply();
    }

    /**
     * Asks the user; accepting the route calls processNewSharedRoute.
     */
    @Override
    public void onNewPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute) {
        final RouteDirector route = createRouteDirector(persistentSharedRoute);
        if (route == null) {
            Logger.w(LOG_TAG, "New shared route has no waypoints left, ignored");
            return;
        }
        try {
            // The dialog starter keeps its own reference.
            DistributedRouteActivity.startOnNewSharedRouteReceivedDialog(mApplication, route);
        } finally {
            route.release();
        }
    }

    /**
     * The active route becomes the updated shared route (DistributedRouteUtils.setActiveSharedRoute),
     * and the user is asked whether to go on walking or driving; one with every waypoint completed
     * ends guidance and participation.
     */
    @Override
    public void onUpdatedPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute) {
        DistributedRouteUtils.setActiveSharedRoute(EngineManager.getEngineManager().getEngine(),
                mApplication.getDistributedRouteManager(), GuidanceUtility.getRouteUserPreferences(
                        PreferenceManager.getDefaultSharedPreferences(mApplication), mApplication), persistentSharedRoute);
        if (mActiveGuidanceManager.getActive() != null) {
            DistributedRouteActivity.startOnResumeRouteNavigationDialog(mApplication);
        }
    }

    /**
     * Nothing to do: MainApplication tells the manager when the app is in the foreground again, and
     * the manager then delivers the waiting events.
     */
    @Override
    public void onPendingEventsWhileOnBackground() {
        Logger.d(LOG_TAG, "Shared route events wait for the foreground");
    }

    /**
     * Makes the accepted route the active route and joins the shared route.
     */
    public static void processNewSharedRoute(MainApplication application, RouteDirector route) {
        application.getEngine().getActiveGuidanceManager().setActive(route);
        final DistributedRouteManager distributedRouteManager = application.getDistributedRouteManager();
        if (distributedRouteManager != null) {
            distributedRouteManager.participate(true);
        }
    }

    /**
     * A route through the waypoints not yet completed, with the user's route preferences and the
     * shared preset; null when no waypoint is left. The caller releases it.
     */
    private RouteDirector createRouteDirector(PersistentSharedRoute persistentSharedRoute) {
        final List<Location> waypoints = persistentSharedRoute.getWaypoints();
        try {
            final int completedWaypoints = persistentSharedRoute.getCompletedWaypoints();
            if (waypoints.size() <= completedWaypoints) {
                return null;
            }
            final RouteUserPreferences userPrefs = GuidanceUtility.getRouteUserPreferences(
                    PreferenceManager.getDefaultSharedPreferences(mApplication), mApplication);
            userPrefs.mPreset = persistentSharedRoute.getPreset();
            final RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
            prefs.add(userPrefs);

            final RouteDirector route = EngineManager.getEngineManager().getEngine()
                    .createRouteDirector(waypoints, prefs, (short) 0, null);
            if (completedWaypoints > 0) {
                route.fastForwardDests(completedWaypoints);
            }
            return route;
        } finally {
            for (Location waypoint : waypoints) {
                waypoint.release();
            }
        }
    }
}
