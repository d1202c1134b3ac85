/*
 * Converts a shared route between the DataStore's persisted form and PersistentSharedRoute, and
 * turns a PersistentSharedRoute into the engine's active guidance. The read and write methods open
 * a DataStore transaction and always end it. Locations, route directors and timestamps obtained
 * from the SDK are released in finally blocks after use, so callers own only the returned route.
 */
package com.quanotra.SmartEco.DistributedRoute;

import com.quanotra.Common.UnixTime;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Contains utility methods for converting routes and locations from SDK objects
 * to persistable Java objects and back.
 */
public final class DistributedRouteUtils {
    private static final String LOG_TAG = DistributedRouteUtils.class.getSimpleName();

    private DistributedRouteUtils() {
        // Not instantiable
    }

    /**
     * Retrieves the shared route from the DataStore and returns it in the PersistentSharedRoute format.
     * Returns null if there is no shared route, or if the DataStore is not yet initialized.
     * @param dataStore The data store.
     * @return persistent shared route or null if not available.
     */
    public static PersistentSharedRoute getPersistentSharedRouteFromDataStore(
            DataStore dataStore) {
        // Stays null when the store is null or holds no shared route; a caller cannot tell these
        // two cases apart.
        PersistentSharedRoute result = null;

        if (dataStore == null) {
            Logger.e(LOG_TAG, "Attempt to retrieve a shared route from DataStore before " +
                    "the DataStore has been initialised.");
        } else {
            // The read is accepted and ended right away, before conversion; the persisted object
            // is used after the transaction has closed.
            DataStore.Transaction transaction = dataStore.beginTransaction();

            List<Location> locations = new ArrayList<Location>();
            PersistedActiveRoute persistedSharedRoute =
                    dataStore.getStoredSharedRoute(transaction);

            transaction.accept();
            transaction.endTransaction();
            try {
                if (persistedSharedRoute == null) {
                    Logger.d(LOG_TAG, "No shared route found in DataStore.");
                } else {
                    PersistedLocation locationsArray[] =
                            persistedSharedRoute.mDestinations.getLocations();
                    // Each persisted location is converted and then released at once. The
                    // converted Location objects collected in the list are released later in the
                    // outer finally.
                    for (PersistedLocation location : locationsArray) {
                        try {
                            locations.add(location.getLocation());
                        } finally {
                            location.release();
                        }
                    }
                    List<Integer> destinationFlags = new ArrayList<Integer>();
                    // Unboxes the stored int flags into a list for create; they stay in the same
                    // order as the destinations.
                    for (int flag : persistedSharedRoute.mDestinationFlags) {
                        destinationFlags.add(flag);
                    }
                    result = PersistentSharedRoute.create(locations,
                            destinationFlags,
                            persistedSharedRoute.mSequenceNumber,
                            persistedSharedRoute.mCompletedWaypoints,
                            persistedSharedRoute.mPresetRouteOptType);
                    // The temporary UnixTime is released as soon as it has been applied to the
                    // result.
                    UnixTime updateTime = new UnixTime(persistedSharedRoute.mUpdateTime);
                    result.setModificationTimestamp(updateTime);
                    updateTime.release();
                }
            } finally {
                // These releases also run when create or the timestamp step throws, so no
                // converted location is left unreleased.
                for (Location location : locations) {
                    if (location != null) {
                        location.release();
                    }
                }
                if (persistedSharedRoute != null) {
                    // Only the destinations container is released here; its individual locations
                    // were released inside the loop.
                    persistedSharedRoute.mDestinations.release();
                }
            }
        }
        return result;
    }

    /**
     *
     * @param route Shared route.
     * @param dataStore Data store for storing the shared route.
     */
    public static void setPersistentSharedRouteInDataStore(PersistentSharedRoute route,
            DataStore dataStore) {

        if (dataStore == null) {
            Logger.e(LOG_TAG, "Attempt to store a shared route in DataStore before " +
                    "the DataStore has been initialised.");
        } else {

            // accept is reached only if the write completes. On an exception, the transaction is
            // ended without being accepted.
            DataStore.Transaction transaction = dataStore.beginTransaction();
            try {

                List<Location> locations = route.getWaypoints();
                try {
                    // The waypoint list is copied into an array because setStoredSharedRoute takes
                    // arrays; the same objects are released in the inner finally.
                    Location[] destinations = locations.toArray(new Location[locations.size()]);
                    List<Integer> destinationFlagsList = route.getWaypointFlags();
                    // Copies the flag list into an int array index by index; a null element would
                    // throw while unboxing.
                    int[] destinationFlags = new int[destinationFlagsList.size()];
                    for (int i = 0; i < destinationFlagsList.size(); i++) {
                        destinationFlags[i] = destinationFlagsList.get(i);
                    }
                    long modificationTimeInMilis = route.getModificationTimestampInMilis();

                    String path = "WKT-encoded path";
                    dataStore.setStoredSharedRoute(transaction,
                            destinations,
                            destinationFlags,
                            route.getCompletedWaypoints(),
                            path,
                            route.getPreset(),
                            route.getSequenceNumber(),
                            modificationTimeInMilis);
                } finally {
                    // The waypoints from getWaypoints are released after the write, whether it
                    // succeeded or not.
                    for (Location location : locations) {
                        location.release();
                    }
                }
                transaction.accept();
            } finally {
                transaction.endTransaction();
            }
        }
    }

    /**
     * Creates a PersistentSharedRoute based on a series of locations
     * @param locations Locations of the waypoints.
     * @param presetConfig Route preset of the PersistentSharedRoute.
     * @return Returns the created route.
     */
    public static PersistentSharedRoute createPersistentSharedRouteFromLocations(
            List<Location> locations, RouteUserPreferences.Preset presetConfig) {

        // Creates one zero flag per location; for example, 3 locations give the flags [0, 0, 0].
        List<Integer> destinationFlags = new ArrayList<Integer>();
        for (int i = 0; i < locations.size(); i++) {
            destinationFlags.add(0); // no flags
        }

        // The new route starts at sequence number 0 with 0 completed waypoints.
        PersistentSharedRoute route = PersistentSharedRoute.create(locations,
                destinationFlags, 0, 0, presetConfig);

        return route;
    }

    /**
     * Sets an active route based on the PersistentSharedRoute.
     * If a null route is set, any active route will be cleared instead.
     * @param engine The engine.
     * @param distributedRouteManager The distributed route manager used to set the state.
     * @param userPrefs User prefs for this route.
     * @param persistentRoute The persistent route.
     */
    public static void setActiveSharedRoute(Engine engine, DistributedRouteManager distributedRouteManager, RouteUserPreferences userPrefs,
            PersistentSharedRoute persistentRoute) {
        Logger.i(LOG_TAG, "setActiveSharedRoute: " + persistentRoute);

        // A null route clears the active guidance and stops participating in the distributed
        // route.
        if (persistentRoute == null) {
            engine.getActiveGuidanceManager().setActive(null);
            distributedRouteManager.participate(false);
        } else {
            RouteDirector routeDirector = null;
            List<Location> locations = persistentRoute.getWaypoints();
            try {

                RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
                // The caller's userPrefs object is changed: its preset is overwritten with the
                // route's preset.
                userPrefs.mPreset = persistentRoute.getPreset();
                prefs.add(userPrefs);

                // An empty route is treated like a null one: guidance is cleared and participation
                // stops.
                if (locations.size() == 0) {
                    Logger.w(LOG_TAG, "Waypoints are empty");
                    engine.getActiveGuidanceManager().setActive(null);
                    distributedRouteManager.participate(false);
                } else if (locations.size() == persistentRoute.getCompletedWaypoints()) {
                    Logger.i(LOG_TAG, "Completed the route");
                    engine.getActiveGuidanceManager().setActive(null);
                    distributedRouteManager.participate(false);
                } else {
                    routeDirector = engine.createRouteDirector(locations, prefs, (short) 0, null);
                    // Already completed destinations are skipped on the new director; for example,
                    // with 4 waypoints and 1 completed, the director is fast-forwarded by 1.
                    if (persistentRoute.getCompletedWaypoints() > 0) {
                        routeDirector.fastForwardDests(persistentRoute.getCompletedWaypoints());
                    }
                    engine.getActiveGuidanceManager().setActive(routeDirector);
                    // Participation is switched on only after the new director has become the
                    // active guidance.
                    distributedRouteManager.participate(true);
                }

            } finally {
                // The waypoints and this method's director reference are released after setActive,
                // on every path including exceptions.
                for (Location location : locations) {
                    location.release();
                }
                if (routeDirector != null) {
                    routeDirector.release();
                }
            }
        }
    }

}
