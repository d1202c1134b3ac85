package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Class which handles the displaying of the actively guided route on the {@link MapView}.
 */
public final class MapViewActiveGuidanceListener implements IActiveGuidanceListener
{
    private static final String LOG_TAG = "SmartEco";

    private final Engine mEngine;
    private final IActiveGuidanceListener.NativeAdapter mNativeAdapter;
    private MapViewport mViewport;
    private int mCurrentlyShownRouteID;
    /**
     * onActiveRouteChange sets this flag and update() consumes it.
     */
    private final AtomicBoolean mDisplayedRouteNeedsUpdate;

    public MapViewActiveGuidanceListener(Engine engine)
    {
        mNativeAdapter = new IActiveGuidanceListener.NativeAdapter(this);
        mDisplayedRouteNeedsUpdate = new AtomicBoolean();
        // -1 means no route is shown. hideRoute relies on this value.
        mCurrentlyShownRouteID = -1;
        mEngine = engine;
    }

    /**
     * Set the viewport to be used for displaying routes. Callers must call {@link #setViewport} with
     * null before the viewport is to be destroyed.
     *
     * @param viewport  The new viewport, or null to inform this object the viewport is going away.
     */
    public void setViewport(MapViewport viewport)
    {
        // Setting the same viewport again only logs a warning. The route is not redrawn.
        if (viewport == mViewport)
        {
            Logger.w(LOG_TAG, "MapViewActiveRouteListener.setViewport() called with the viewport that was already set - is this intentional?");
            return;
        }

        // hideRoute works through mViewport, so the route must come off the old viewport before
        // the reference is dropped.
        if (mViewport != null)
        {
            hideRoute();
            mViewport = null;
        }

        if (viewport != null)
        {
            mViewport = viewport;

            // Clear this in case we somehow received an "update" message prior to the viewport
            // being set (which would result in exceptions being thrown)
            mDisplayedRouteNeedsUpdate.set(false);

            updateDisplayedRoute();
        }
    }

    /**
     * Update a viewport's displayed route to reflect any routing changes. The {@link #setViewport}
     * method must be called with a non-null viewport prior to this method being called.
     */
    public void update()
    {
        assert mViewport != null;
        // getAndSet reads and clears the flag in one step. A change flagged while the route is
        // redrawn stays set for the next call.
        if (mDisplayedRouteNeedsUpdate.getAndSet(false))
            updateDisplayedRoute();
    }

    /**
     * Hide the displayed route (if there is one).
     */
    private void hideRoute()
    {
        if (mCurrentlyShownRouteID != -1)
        {
            mViewport.removeRoute(mCurrentlyShownRouteID);
            mCurrentlyShownRouteID = -1;

            // An empty list clears the destinations that belonged to the removed route.
            ArrayList<Location> destinations = new ArrayList<>();
            mViewport.setDestinations(destinations);
        }
    }

    /**
     * Show the routing.
     *
     * @param routeResult The route to show.
     * @param positionProvider Can be null. If it's not null, we pass it
     * to the MapViewport to set up the route following.
     */
    private void showRoute(RouteResult routeResult, ActiveGuidanceManager positionProvider)
    {
        hideRoute();

        // The guidance manager is passed as the position provider so that the viewport can follow
        // this route.
        mCurrentlyShownRouteID = mViewport.addRoute(routeResult, positionProvider, false, 0, false, true);
        assert mCurrentlyShownRouteID != -1;

        // Also set the destinations according to this route's destinations
        List<Location> destinations = routeResult.getDestinations();
        try
        {
            mViewport.setDestinations(destinations);
        }
        finally
        {
            // The destinations are released in every case, so this method holds no reference after
            // it returns.
            for(Location destination : destinations)
                destination.release();
        }
    }

    /**
     * Update the displayed route to reflect the currently guided route.
     */
    private void updateDisplayedRoute()
    {
        // The route is hidden first, so with no active or no registered route the map ends up
        // showing none.
        hideRoute();

        ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();

        RouteDirector currentRouteDirector = activeGuidanceManager.getActive();
        if (currentRouteDirector == null)
        {
            Logger.i("ActiveRoute", "No current route");
        }
        else
        {
            Logger.i("ActiveRoute", "Have a current route");

            RouteResult registeredRoute;
            try
            {
                registeredRoute = currentRouteDirector.getRegistered();
            }
            finally
            {
                // Done with current route director, release it
                currentRouteDirector.release();
            }

            if (registeredRoute == null)
            {
                Logger.i("ActiveRoute", "No registered route");
            }
            else
            {
                try
                {
                    Logger.i("ActiveRoute", "Have a registered route");
                    showRoute(registeredRoute, activeGuidanceManager);
                }
                finally
                {
                    // The route result is released after showRoute, whether it succeeds or throws.
                    registeredRoute.release();
                }
            }
        }
    }

    @Override
    public void notifyCalculationFailure(RouteDirector route, Routing.CalcType routeType, Routing.CalcError errorType)
    {
        // We don't care about these
    }

    @Override
    public void onActiveRouteChange()
    {
        // This only sets a flag. The redraw happens on the next update(), which needs a viewport.
        mDisplayedRouteNeedsUpdate.set(true);
    }

    @Override
    public NativeAdapter getNativeAdapter()
    {
        return mNativeAdapter;
    }
}
