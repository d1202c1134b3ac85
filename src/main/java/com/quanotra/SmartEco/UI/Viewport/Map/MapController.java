/*
 * Drives one map view: the viewport view gets its renderer from here and forwards touches and
 * resume events, while callers set icons, routes, destinations, theme, day mode, padding, weather
 * overlay and camera behaviour through it. One MapViewInternalState is built first and shared with
 * the renderer, touch listener, icon and route managers and camera. Viewport work either runs
 * between lockViewport and unlockViewport or is posted as a ViewportOperation. When the renderer
 * reports a new viewport, the creation listener reapplies the anchor, POI visibility, icons,
 * routes, destinations and saved map size. The object is reference counted, and it is torn down
 * when the count reaches zero.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.util.Pair;
import android.view.MotionEvent;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableFloat;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * As a ViewportView.Client, the view pulls the renderer through getRenderer and pushes touch,
 * resume and pause events in; every other public method is called by the map's owner.
 */
public final class MapController implements ViewportView.Client, ReferenceCountable
{
    /**
     * Passed unchanged to the route manager by addRoute and addRouteWithManeuvers to tell the main
     * route from the alternates.
     */
    public enum RouteType
    {
        MainRoute,  // Main route
        AltRoute1,  // First alternate route
        AltRoute2,  // Second alternate route
        AltRoute3;  // Third alternate route
    };

    private static final String LOG_TAG = "MapController";

    private static final float          ZOOM_INCREASE = 1.8F;       // The amount to zoom-in in

    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the controller, so
     * camera mode change callbacks reach the listener on that thread.
     */
    private final Handler               mHandler = new Handler();   // Post operations here that need to run on the main runloop

    private final MapViewRenderer       mRenderer;
    private final Camera                mCamera;
    /**
     * This same instance is handed to every helper built in the constructor, so all of them share
     * one viewport, one viewport lock, one camera mode state and one theme manager.
     */
    private final MapViewInternalState  mState;
    private final MapViewAddedIconManager   mAddedIconManager;
    private final MapViewAddedRouteManager  mAddedRouteManager;
    private final MapViewTouchEventListener mTouchEventListener;
    /**
     * When false, addActiveRouteListener never creates a guidance listener, so
     * mActiveRouteListener stays null for the controller's whole life.
     */
    private final boolean                   mShowActiveRoute;
    /**
     * Null unless mShowActiveRoute is set and an engine exists; setEngine replaces it so it is
     * always registered with the current engine.
     */
    private MapViewActiveGuidanceListener   mActiveRouteListener;

    private POIIconVisibilityProvider mPOIIconVisibilityProvider;

    private IVehicleLocationProvider mVehicleLocationProvider;

    private CameraModeChangeListener mCameraModeChangeListener;
    /**
     * Only stored and returned here; it has no effect on the camera inside this class.
     */
    private GeographicRect      mDefaultCameraRect;

    private Engine              mEngine;
    private CameraMode          mDefaultCameraMode = CameraMode.FOLLOW;
    private MapViewport.WeatherOverlay mWeatherOverlay;
    /**
     * Read from the saved Bundle under the key "mapsize" and pushed to a new viewport only when it
     * is above zero; 0 means nothing was saved.
     */
    private float               mMapSize = 0;
    /**
     * The renderer receives this very instance, so a reset in onResume is seen by the renderer on
     * its next frame.
     */
    private final AtomicBoolean mHasFirstFrameBeenRendered = new AtomicBoolean();   // Have we yet rendered a frame?

    // Padding inside view within which the car icon is placed.
    private Rect                mPadding = new Rect();

    // Reference count for this object. When it hits zero the object is destroyed.
    private int                 mRefCount = 1;
    /**
     * Guards mRefCount. The count starts at 1, so whoever constructs the controller already holds
     * one reference and must balance it with one release.
     */
    private final Object        mRefCountLock = new Object();

    /**
     * The state Bundle may be null, which leaves the saved map size at 0; themesPath must not be
     * null.
     */
    public MapController(Context context,
                         CameraModeChangeListener cameraModeChangeListener,
                         MapInteractionListener interactionListener,
                         Engine engine,
                         String theme,
                         float displaydensity,
                         POIIconVisibilityProvider poiIconVisibilityProvider,
                         boolean showActiveRoute,
                         ExploreTimerListener exploreTimerListener,
                         IVehicleLocationProvider vehicleLocationProvider,
                         boolean stackPOIs,
                         String themesPath,
                         Bundle state)
    {
        Assert.assertNotNull(themesPath);
        mCameraModeChangeListener = cameraModeChangeListener;
        mEngine = engine;
        mPOIIconVisibilityProvider = poiIconVisibilityProvider;
        mVehicleLocationProvider = vehicleLocationProvider;

        // Must be created first:
        mState = new MapViewInternalState(themesPath, theme, new CameraModeStateChangeListener());

        // The renderer reports frame and viewport lifecycle events back through the two inner
        // listener classes, which is how icons, routes and the active guidance listener reach each
        // new viewport.
        mRenderer   = new MapViewRenderer(new RenderEventListener(),
                                          new ViewportCreationListener(),
                                          mState,
                                          mHasFirstFrameBeenRendered,
                                          engine,
                                          displaydensity,
                                          mVehicleLocationProvider,
                                          stackPOIs);

        mShowActiveRoute = showActiveRoute;
        mWeatherOverlay = MapViewport.WeatherOverlay.WeatherOverlay_NONE;

        if (state != null)
        {
            mMapSize = state.getFloat("mapsize");
        }

        // Must come after mShowActiveRoute and mEngine are assigned, because
        // addActiveRouteListener reads both; at this point there is usually no viewport yet, so
        // the listener is attached to one later in onViewportCreate.
        addActiveRouteListener();
        mTouchEventListener = new MapViewTouchEventListener(context,
                                                            this,
                                                            mState,
                                                            interactionListener,
                                                            exploreTimerListener);
        mAddedRouteManager  = new MapViewAddedRouteManager(mState);
        mAddedIconManager   = new MapViewAddedIconManager(mState);
        mCamera             = new Camera(mState, exploreTimerListener);
    }

    /**
     * Passing the current engine again is a no-op. The old listener is removed before mEngine
     * changes because removeActiveRouteListener unregisters it from mEngine's guidance manager,
     * which must still be the old engine.
     */
    public void                     setEngine(Engine engine)
    {
        if (engine != mEngine)
        {
            removeActiveRouteListener();
            mEngine = engine;
            mRenderer.setEngine(engine);
            addActiveRouteListener();
        }
    }

    /**
     * The renderer keeps its own copy of the provider, so both are updated together; the same
     * provider again does nothing.
     */
    public void                     setVehicleLocationProvider(IVehicleLocationProvider vehicleLocationProvider)
    {
        if (vehicleLocationProvider != mVehicleLocationProvider)
        {
            mVehicleLocationProvider = vehicleLocationProvider;
            mRenderer.setVehicleLocationProvider(vehicleLocationProvider);
        }
    }

    public void                     setPOIIconVisibilityProvider(final POIIconVisibilityProvider poiIconVisibilityProvider)
    {
        // The provider is stored and applied inside the same viewport operation, so the field and
        // the viewport's icon visibility change in one step rather than at call time.
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                mPOIIconVisibilityProvider = poiIconVisibilityProvider;
                updatePOIIconVisibility(viewport);
            }
        });
    }

    public void             setDefaultCameraMode(CameraMode camerMode)
    {
        mDefaultCameraMode = camerMode;
    }

    public CameraMode       getDefaultCameraMode()
    {
        return mDefaultCameraMode;
    }

    public void             setDefaultCameraRect(GeographicRect rect)
    {
        mDefaultCameraRect = rect;
    }

    public GeographicRect   getDefaultCameraRect()
    {
        return mDefaultCameraRect;
    }

    // Increment reference count
    @Override
    public void     retain()
    {
        synchronized(mRefCountLock)
        {
            ++mRefCount;
        }
    }

    // Decrement ref count, if it hits zero it is safe to free this object
    @Override
    public void     release()
    {
        // The decision to destroy is taken under the lock, but teardown runs outside it so the
        // renderer and state are not destroyed while mRefCountLock is held. Only the call that
        // takes the count from 1 to 0 destroys; a further release trips the assertion.
        boolean destroy = false;

        synchronized(mRefCountLock)
        {
            Assert.assertTrue(mRefCount > 0);
            --mRefCount;
            destroy = mRefCount <= 0;
        }

        if (destroy)
        {
            // The renderer goes first so it stops using the viewport before the listener, route
            // manager and shared state it depends on are released.
            mRenderer.destroy();
            removeActiveRouteListener();
            mAddedRouteManager.destroy();
            mState.destroy();
        }
    }

    // Debugging function to print the ref count.
    @Override
    public void     logRefCount()
    {
        synchronized(mRefCountLock)
        {
            Logger.d(LOG_TAG, "ref count: " + mRefCount);
        }
    }

    // The viewport view will call getRender to retrieve the installed renderer.
    @Override
    public ViewportViewRenderer.InternalRenderer getRenderer()
    {
        return mRenderer;
    }

    // The viewport view will call this when a touch event occurs.
    @Override
    public boolean      onTouchEvent(MotionEvent event)
    {
        // Returns false, meaning the event is not consumed, when there is no touch listener.
        return (mTouchEventListener != null) && mTouchEventListener.onTouchEvent(event);
    }

    @Override
    public void         onResume()
    {
        // Set this flag dirty so the first frame after resume is treated as a first frame again.
        mHasFirstFrameBeenRendered.set(false);
    }

    @Override
    public void         onPause()
    {
    }

    // Return the camera object that handles all camera related operations.
    public CameraController getCamera()
    {
        return mCamera;
    }

    // Return the geographic coordinate at a given (x,y) coordinate.
    public GeographicCoord  getGeographicCoordFromXY(float x, float y)
    {
        // Stays null when no viewport exists yet, for example before the renderer has created one.
        GeographicCoord retValue = null;
        mState.lockViewport();
        try
        {
            MapViewport viewport = mState.getViewport();
            if (viewport != null)
            {
                retValue = viewport.convertScreenToWorld(x, y);
            }
        }
        finally
        {
            mState.unlockViewport();
        }
        return retValue;
    }

    // Return the screen coordinate at a given location coordinate.
    public Pair<Float, Float>   getXYFromGeographicCoord(GeographicCoord location)
    {
        // The conversion writes the screen position into the two MutableFloat outputs, which are
        // then packed into a Pair while the viewport lock is still held.
        mState.lockViewport();
        try
        {
            MapViewport viewport = mState.getViewport();
            MutableFloat x = new MutableFloat();
            MutableFloat y = new MutableFloat();
            viewport.convertWorldToScreen(location, x, y);

            return Pair.create(x.mValue, y.mValue);
        }
        finally
        {
            mState.unlockViewport();
        }
    }

    public GeographicCoord  getVehiclePosition()
    {
        // Null when there is no provider; otherwise the position of the provider's current fix.
        return (mVehicleLocationProvider != null) ? mVehicleLocationProvider.getCurrent().mPosition : null;
    }

    public void         beginIconTransaction()
    {
        mAddedIconManager.beginTransaction();
    }

    public void         endIconTransaction()
    {
        mAddedIconManager.endTransaction();
    }

    /**
     * The returned handle is the only way to remove this icon later through removeIcon.
     */
    public int          addIcon(MapIcon icon)
    {
        return mAddedIconManager.addIcon(icon);
    }

    public void         removeIcon(int handle)
    {
        mAddedIconManager.removeIcon(handle);
    }

    public ArrayList<MapIcon>   getAddedIcons()
    {
        return mAddedIconManager.getAddedIcons();
    }

    // Return handle
    public int          addRoute(RouteResult   result,
                                 RouteType      routeType,
                                 boolean        isDimmed)
    {
        return mAddedRouteManager.addRoute(result, routeType, isDimmed, false); // Don't show maneuvers
    }

    // Return handle
    public int          addRouteWithManeuvers(RouteResult   result,
                                              RouteType     routeType,
                                              boolean       isDimmed)
    {
        return mAddedRouteManager.addRoute(result, routeType, isDimmed, true);  // Show maneuvers
    }

    public void         removeRoute(int route)
    {
        mAddedRouteManager.removeRoute(route);
    }

    public void         setDestinations(SmartList<Location> locations)
    {
        mAddedRouteManager.setDestinations(locations);
    }

    public void setWeatherOverlay(MapViewport.WeatherOverlay weatherOverlay)
    {
        // The posted operation reads mWeatherOverlay when it runs, not when it is posted, so two
        // quick calls both apply the latest overlay.
        mWeatherOverlay = weatherOverlay;
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                viewport.setWeatherOverlay(mWeatherOverlay);
            }
        });
    }

    /**
     * Holding the theme manager's monitor keeps the compare and the set from interleaving with
     * setDayMode. A new theme is requested only when the name really changes.
     */
    public void                 setThemeName(String themeName)
    {
        ThemeManager themeManager = mState.getThemeManager();
        synchronized(themeManager)
        {
            // Null-safe comparison: null equals only null, so for example setting "night" when the
            // current name is null counts as a change.
            boolean equals = (themeName == null) ? (themeManager.getThemeName() == null) : themeName.equals(
                    themeManager.getThemeName());
            if (!equals)
            {
                themeManager.setThemeName(themeName);
                mState.setNeedsNewTheme(true);
            }
        }
    }

    public void                 setMapInteractionListener(MapInteractionListener interactionListener)
    {
        mTouchEventListener.setMapInteractionListener(interactionListener);
    }

    public void                 setDayMode(boolean dayMode)
    {
        // Same pattern as setThemeName: a new theme is flagged only when the day mode flips, so
        // repeated calls with the same value cost nothing.
        ThemeManager themeManager = mState.getThemeManager();
        synchronized(themeManager)
        {
            if (dayMode != themeManager.getDayMode())
            {
                themeManager.setDayMode(dayMode);
                mState.setNeedsNewTheme(true);
            }
        }
    }

    /**
     * Read under the camera mode state's lock, and unlock runs in finally even if the getter
     * throws.
     */
    private final boolean        getUseVehicleHeadingInFollowMode()
    {
        CameraModeState cameraState = mState.getCameraModeState();
        cameraState.lock();
        try
        {
            return cameraState.getUseVehicleHeadingInFollowMode();
        }
        finally
        {
            cameraState.unlock();
        }
    }

    // Set the padding that surrounds the center of the car
    public void     setPadding(Rect padding)
    {
        // Copied so the caller can't change the padding later without the anchor being recomputed;
        // getPadding also returns a copy for the same reason.
        mPadding = new Rect(padding);

        // Reposition the anchor using the new padding.
        updateAnchorPosition(getUseVehicleHeadingInFollowMode());
    }

    public Rect     getPadding()
    {
        return new Rect(mPadding);
    }

    // Get/Set the camera mode change listener
    public void     setCameraModeChangeListener(CameraModeChangeListener listener)
    {
        mCameraModeChangeListener = listener;
    }

    /**
     * Moves the map so the given coordinate becomes the drag target. It converts the coordinate to
     * screen space and does a zero-length drag at that point. It freezes location smoothing, then
     * switches the camera to explore mode and sets the position there. The viewport lock is
     * released before the camera calls.
     */
    public void setPosition(GeographicCoord position){
    	
    	mState.lockViewport();
    	try{
    		
    		MutableFloat x = new MutableFloat();
    		MutableFloat y = new MutableFloat();
    		
    		MapViewport viewport = mState.getViewport();
    		viewport.convertWorldToScreen(position, x, y);
    		viewport.startDragManipulation(x.mValue, y.mValue);
    		viewport.finishDragManipulation();
    		viewport.freezeLocationSmoothing();

    	}
    	finally{
    		
    		mState.unlockViewport();
    	}
    	
    	mCamera.explore();// Enter into the explore mode
    	mCamera.setPosition(position, false);
    }
    
    // Show the given position and zoom in on it.
    public void zoomTo(GeographicCoord position)
    {
    	// With a null position the rectangle is left as constructed, so the camera is asked to
    	// show that rectangle unchanged.
    	GeographicRect boundingRect = new GeographicRect();
    	if(position != null){
    		boundingRect.expandToIncludeCoord(position);	
    	}
        
        CameraController cameraController = getCamera();
        // Both the rectangle and the zoom change go into one camera transaction; endTransaction in
        // finally closes it even if either call throws.
        cameraController.beginTransaction();
        try
        {
        	cameraController.showRectangle(boundingRect);
            cameraController.zoom(0.055555556F); 
        }
        finally
        {
        	 cameraController.endTransaction();
        }
    }

    /**
     * Does nothing unless the active route is shown and an engine exists. The listener is created
     * and given the current viewport under the viewport lock, so the viewport can't change in
     * between.
     */
    private void addActiveRouteListener()
    {
        if (mShowActiveRoute && mEngine != null)
        {
            mState.lockViewport();
            try
            {
                mActiveRouteListener = new MapViewActiveGuidanceListener(mEngine);
                if (mState.getViewport() != null)
                {
                    mActiveRouteListener.setViewport(mState.getViewport());
                }
                mEngine.getActiveGuidanceManager().addListener(mActiveRouteListener);
            }
            finally
            {
                mState.unlockViewport();
            }
        }
    }

    /**
     * Unregisters from the current mEngine, so callers must run this before replacing mEngine;
     * afterwards the field is null so a second call does nothing.
     */
    private void removeActiveRouteListener()
    {
        mState.lockViewport();
        try
        {
            if (mActiveRouteListener != null)
            {
                Assert.assertTrue(mShowActiveRoute);
                mEngine.getActiveGuidanceManager().removeListener(mActiveRouteListener);
                mActiveRouteListener = null;
            }
        }
        finally
        {
            mState.unlockViewport();
        }
    }

    // Notifies the client when the camera changes mode.
    private final class CameraModeStateChangeListener implements CameraModeState.ChangeListener
    {
        /**
         * The listener callback is posted to mHandler rather than called inline, so it runs on the
         * handler's thread and reads mCameraModeChangeListener as it is when the post runs.
         */
        @Override
        public void onCameraModeChange(final CameraMode cameraMode)
        {
            mHandler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    if (mCameraModeChangeListener != null)
                    {
                        mCameraModeChangeListener.onCameraModeChange(cameraMode);
                    }
                }
            });
        }

        @Override
        public void onUseVehicleHeadingInFollowModeChange(boolean useVehicleHeadingInFollowMode)
        {
            // Switching between heading-up and map-oriented follow mode moves the car icon, so the
            // anchor is recomputed from the current padding.
            updateAnchorPosition(useVehicleHeadingInFollowMode);
        }

        @Override
        public void on3DModeChange(boolean threeDMode){}
    };

    /**
     * Posted as a viewport operation so the viewport size is read from the shared state and the
     * anchor is set on whatever viewport is present when it runs.
     */
    private void updateAnchorPosition(final boolean useVehicleHeadingInFollowMode)
    {
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                updateAnchorPosition(viewport,
                                     mState.getViewportSizeX(),
                                     mState.getViewportSizeY(),
                                     useVehicleHeadingInFollowMode);
            }
        });
    }

    // Update the position of the car icon depending on whether we are map oriented or vehicle oriented.
    private void updateAnchorPosition(MapViewport viewport, int surfaceWidth, int surfaceHeight, boolean useVehicleHeadingInFollowMode)
    {
        // Horizontal centre of the padded area. For example, width 1000 with left padding 100 and
        // right padding 50 gives 100 + 850 * 0.5 = 525.
        float x = mPadding.left + (surfaceWidth - mPadding.left - mPadding.right) * 0.5F;

        // We have two modes:
        // Map Oriented: In this mode we put the car icon in the center of the screen as this allows
        //               the user to see as much of the surrounding area as possible.
        // Heading Oriented: in this mode we set the icon so that it appears to be driving up the screen
        //                   and therefore we place in lower on the screen (as fewer maneuvers are ahead)
        float yCenterRelativeToTop = useVehicleHeadingInFollowMode ? 0.77f : 0.5f;
        // For example, height 1000 with top 0 and bottom 200 in heading mode gives 0 + 800 * 0.77
        // = 616; in map-oriented mode it gives 400.
        float y = mPadding.top + (surfaceHeight - mPadding.top - mPadding.bottom) * yCenterRelativeToTop;

        boolean resetViewpoint = false;
        // The anchor moves without resetting the viewpoint, so the current view is kept.
        viewport.setAnchorPosition(x, y, resetViewpoint);
    }

    private void updatePOIIconVisibility(MapViewport viewport)
    {
        // The provider is asked about every POIIconType except UNKNOWN and NUM, which the viewport
        // is never given from it.
        if (mPOIIconVisibilityProvider != null)
        {
            for (POIIconType iconType : POIIconType.values())
            {
                boolean specialType = iconType == POIIconType.POIIconType_UNKNOWN ||
                                      iconType == POIIconType.POIIconType_NUM;
                if (!specialType)
                {
                    viewport.setPOIIconVisibility(iconType,
                                                  mPOIIconVisibilityProvider.get(iconType));
                }
            }
        }
        else
        {
            // Turn off visiblity for all POI icons.
            viewport.setPOIIconVisibility(POIIconType.POIIconType_UNKNOWN, false);
        }
    }

    // When a new viewport is created we set:
    // 1) Position of the car icon within the view.
    // 2) POI icon visibility, added icons, routes and destinations.
    // 3) The saved map size and the active route listener's viewport.
    private final class ViewportCreationListener implements MapViewRenderer.ViewportCreationListener
    {
        @Override
        public void onViewportCreate(MapViewport viewport, int sizeX, int sizeY)
        {
            // Runs once per new viewport with that viewport's size. Everything this controller has
            // set so far is applied again, so earlier settings carry over to the new viewport.
            updateAnchorPosition(viewport, sizeX, sizeY, getUseVehicleHeadingInFollowMode());
            updatePOIIconVisibility(viewport);
            mAddedIconManager.restoreAllIcons(viewport);
            mAddedRouteManager.addAllRoutes(viewport);
            mAddedRouteManager.setAllDestinations(viewport);

            //restore the mapsize
            if(mMapSize > 0)
            {
                // A zero size, meaning no saved state, leaves the viewport's size untouched.
                viewport.setMapSize(mMapSize);
            }

            // Always hand the new viewport to the active route listener.
            if (mActiveRouteListener != null)
            {
                mActiveRouteListener.setViewport(viewport);
            }
        }

        @Override
        public void onViewportDestroy(MapViewport viewport)
        {
            // The guidance listener is detached first so it doesn't work on a viewport whose
            // routes and icons are being removed.
            if (mActiveRouteListener != null)
            {
                mActiveRouteListener.setViewport(null);
            }
            mAddedRouteManager.removeAllRoutes(viewport);
            mAddedIconManager.removeAllIcons(viewport);
        }
    };

    // Watch for beginning/end of frames
    private final class RenderEventListener implements MapViewRenderer.RenderListener
    {
        @Override
        public void preRenderLocked()
        {
            // Runs before each frame is rendered, letting the guidance listener update the map
            // before drawing.
            if (mActiveRouteListener != null)
            {
                mActiveRouteListener.update();
            }
        }

        @Override
        public void preRender(){}

        @Override
        public void postRenderLocked(){}

        @Override
        public void postRender(){}
    };

    // Current map size, or 0 when there is no viewport.
    public float getMapControllerState() {
    	    // Reads the size under the viewport lock and returns 0 when no viewport exists; unlock
    	    // runs in finally on both paths.
    	    try {
				mState.lockViewport();
				if ((mState.getViewport()) ==null) {
					return 0;
				}
				
				return mState.getViewport().getMapSize();
				
			} finally{
		        mState.unlockViewport();
			}
    }
}
