package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

/**
 * Class for dealing with added map view routes and destinations. This class is used entirely by
 * the MapView class.
 */
final class MapViewAddedRouteManager
{
    /** List of routes added by the user. */
    private final TreeMap<Integer, AddedRoute> mAddedRoutes;

    /** Next available route ID. Only accessible by the UI thread. */
    private int mNextAddedRouteID;

    /** List of added destinations */
    private final ArrayList<Location> mAddedDestinations;

    /** Reference to MapViewInternalState instance. */
    private final MapViewInternalState mState;

    public MapViewAddedRouteManager(MapViewInternalState state)
    {
        mState = state;
        mAddedRoutes = new TreeMap<Integer, AddedRoute>();
        // IDs start at 1. removeRoute ignores 0.
        mNextAddedRouteID = 1;
        mAddedDestinations = new ArrayList<Location>();
    }

    /**
     * Destroys data held by the manager.
     */
    public void destroy()
    {
        // Each route releases the RouteResult it retained.
        synchronized (mAddedRoutes)
        {
            Iterator<AddedRoute> routeIterator = mAddedRoutes.values().iterator();
            while (routeIterator.hasNext())
                routeIterator.next().destroy();
            mAddedRoutes.clear();
        }

        // These were retained in setDestinations, so they are released here.
        synchronized (mAddedDestinations)
        {
            for (Location location : mAddedDestinations)
                location.release();
            mAddedDestinations.clear();
        }
    }

    /**
     * Add a route to be drawn. Can only be called from the UI thread. The route is added to the
     * {@link MapViewport} when the pending viewport operations are run.
     *
     * @param routeResult  The route to be displayed.
     * @param routeType  The type of route to draw, see {@link MapController.RouteType} for details.
     * @param dimmed  Whether the route should be displayed a darker color.
     * @param maneuvers  Whether the route should display maneuvers on it.
     * @return The ID of the route, which you can pass to {@link #removeRoute} to remove it from the
     *         map.
     */
    public int addRoute(RouteResult routeResult, MapController.RouteType routeType, boolean dimmed, boolean maneuvers)
    {
        final int id = mNextAddedRouteID;
        mNextAddedRouteID++;

        synchronized (mAddedRoutes)
        {
            mAddedRoutes.put(id, new AddedRoute(routeResult, routeType, dimmed, maneuvers));
        }

        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                synchronized (mAddedRoutes)
                {
                    // This is null if the route was removed before the operation ran, and then
                    // nothing is added.
                    AddedRoute addedRoute = mAddedRoutes.get(id);
                    if (addedRoute != null)
                    {
                        assert addedRoute.mInternalID == -1;

                        boolean mainRoute = (addedRoute.mRouteType == MapController.RouteType.MainRoute);
                        // The main route gets index 0, and other types get ordinal minus one:
                        // ordinal 3 gives 2. Reordering the RouteType constants changes which
                        // index each type gets.
                        int colorIdx = mainRoute ? 0 : addedRoute.mRouteType.ordinal() - 1; // NotMainRoute : ordinal should between 1 and n. then make it between 0 and n-1

                        addedRoute.mInternalID = viewport.addRoute(addedRoute.mRouteResult, null,  // no position provider
                                !mainRoute,
                                colorIdx, addedRoute.mDimmed, addedRoute.mManeuvers);
                    }
                }
            }
        });

        return id;
    }

    /**
     * Remove an route from the map, as previously added by a call to {@link #addRoute}. It is
     * expected that the caller will perform cleanup as well (e.g. synchronize on anything that
     * needs it, and release any route result objects that are held).
     *
     * @param id  A route ID as returned from {@link #addRoute}.
     */
    public void removeRoute(int id)
    {
        if (id != 0)
        {
            final AddedRoute addedRoute;
            synchronized (mAddedRoutes)
            {
                addedRoute = mAddedRoutes.get(id);
                if (addedRoute == null)
                    throw new RuntimeException("Tried to remove a route ID that wasn't added.");

                // The entry is removed at once, so an add for this ID that is still queued finds
                // nothing and does nothing.
                mAddedRoutes.remove(id);
            }

            // Only routes already in a viewport have an ID of 0 or more. Both pending markers are
            // negative and need no viewport call.
            if (addedRoute.mInternalID >= 0)
            {
                // Route is present, tell the viewport to remove it
                mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
                {
                    @Override
                    public void run(MapViewport viewport)
                    {
                        viewport.removeRoute(addedRoute.mInternalID);
                    }
                });
            }

            // This releases the RouteResult now. The queued removal uses only mInternalID.
            addedRoute.destroy();
        }
    }

    /**
     * Make all added routes display in this map viewport, replacing any routes that it had already.
     *
     * @param viewport  A valid viewport.
     */
    public void addAllRoutes(MapViewport viewport)
    {
        assert viewport != null;

        synchronized (mAddedRoutes)
        {
            for (AddedRoute addedRoute : mAddedRoutes.values())
            {
                // ID_PENDING_RESTORATION indicates that this route was present on the native side at
                // one point or another, and we don't want to destroy the object.
                if (addedRoute.mInternalID == AddedRoute.ID_PENDING_RESTORATION)
                {
                    boolean mainRoute = (addedRoute.mRouteType == MapController.RouteType.MainRoute);
                    int colorIdx = mainRoute ? 0 : addedRoute.mRouteType.ordinal() - 1; // NotMainRoute : ordinal should between 1 and n. then make it between 0 and n-1

                    // Restored routes are drawn with the maneuvers setting held in mManeuvers.
                    addedRoute.mInternalID = viewport.addRoute(addedRoute.mRouteResult, null,
                            !mainRoute,
                            colorIdx, addedRoute.mDimmed, addedRoute.mManeuvers);
                }
            }
        }
    }

    /**
     * Tell the manager that the old routes are no longer present.
     *
     * @param viewport  The old viewport, which should still contain its routes.
     */
    public void removeAllRoutes(MapViewport viewport)
    {
        synchronized (mAddedRoutes)
        {
            for (AddedRoute addedRoute : mAddedRoutes.values())
            {
                // Routes still pending addition (-1) are left alone, and their queued add puts
                // them into the viewport that runs it.
                if (addedRoute.mInternalID >= 0)
                {
                    viewport.removeRoute(addedRoute.mInternalID);
                    addedRoute.mInternalID = AddedRoute.ID_PENDING_RESTORATION; // this route was present on the native side at one point or another, and we don't want to destroy the object.
                }
            }
        }
    }

    /**
     * Clears all destinations and adds passed in destinations. (Must be called from UI thread.)
     *
     * @param destinations  Valid Location list, or null for an empty list.
     */
    public void setDestinations(SmartList<Location> destinations)
    {
        // Clear all destinations
        synchronized (mAddedDestinations)
        {
            for(Location location : mAddedDestinations)
                location.release();
            mAddedDestinations.clear();

            if(destinations != null)
            {
                // Add destinations if any
                for(Location destination : destinations)
                {
                    destination.retain(); // MapView is keeping this copy of destination
                    mAddedDestinations.add(destination);
                }
            }
        }

        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                synchronized (mAddedDestinations)
                {
                    // The list is read under its lock when the operation runs, so the viewport
                    // gets the contents at that moment.
                    viewport.setDestinations(mAddedDestinations);
                }
            }
        });
    }

    /**
     * Set all stored destinations into the given viewport. The viewport is assumed to already be
     * clear of destinations.
     * @param viewport  The viewport to set the destinations into.
     */
    public void setAllDestinations(MapViewport viewport)
    {
        synchronized (mAddedDestinations)
        {
            viewport.setDestinations(mAddedDestinations);
        }
    }

    /**
     * A small struct for storing data related to added routes.
     */
    private static class AddedRoute
    {
        /** Route ID used by the viewport. */
        public static final int ID_PENDING_ADDITION = -1; // routes start in this state. they are waiting to be added.
        public static final int ID_PENDING_RESTORATION = -2; // routes are moved to this state when they are removed from the MapViewport. Once in this state, they have the capability to be added.
        public int mInternalID;

        public RouteResult mRouteResult;
        public MapController.RouteType mRouteType;
        public boolean mDimmed;
        public boolean mManeuvers;

        public AddedRoute(RouteResult routeResult, MapController.RouteType routeType, boolean dimmed, boolean maneuvers)
        {
            assert routeResult != null;
            mRouteResult = routeResult;
            // The route keeps its own reference, which destroy() releases.
            mRouteResult.retain();

            mRouteType = routeType;
            mInternalID = ID_PENDING_ADDITION;
            mDimmed = dimmed;
            mManeuvers = maneuvers;
        }

        public void destroy()
        {
            mRouteResult.release();
            mRouteResult = null;
        }
    }

}
