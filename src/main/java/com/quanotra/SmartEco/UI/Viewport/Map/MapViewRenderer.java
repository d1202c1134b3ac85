package com.quanotra.SmartEco.UI.Viewport.Map;

import android.os.SystemClock;

import com.quanotra.EML.Engine;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotGrabber;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotState;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL10;

/**
 * Renderer side of {@link MapController}. Runs on the GL thread; the map viewport is created once
 * an engine and a surface size are both known, and every access to it holds the viewport lock.
 */
final class MapViewRenderer implements ViewportViewRenderer.InternalRenderer
{
    /** Told when a viewport has been created or is about to be destroyed, with the lock held. */
    public interface ViewportCreationListener
    {
        void onViewportCreate(MapViewport viewport, int sizeX, int sizeY);
        void onViewportDestroy(MapViewport viewport);
    }

    /** Told around each frame; the Locked calls come with the viewport lock held. */
    public interface RenderListener
    {
        void preRender();
        void preRenderLocked();
        void postRenderLocked();
        void postRender();
    }

    private final RenderListener            mRenderListener;
    private final ViewportCreationListener  mViewportCreationListener;
    private final MapViewInternalState      mState;
    private final AtomicBoolean             mHasFirstFrameBeenRendered;
    private final float                     mDisplayDensity;
    private final boolean                   mStackPOIs;
    private final ScreenshotGrabber         mScreenshotGrabber = new ScreenshotGrabber();
    private volatile Engine                 mEngine;
    private volatile IVehicleLocationProvider mVehicleLocationProvider;
    private long                            mLastDrawTime;
    private boolean                         m3DMode;

    public MapViewRenderer(RenderListener renderListener,
                           ViewportCreationListener viewportCreationListener,
                           MapViewInternalState state,
                           AtomicBoolean hasFirstFrameBeenRendered,
                           Engine engine,
                           float displayDensity,
                           IVehicleLocationProvider vehicleLocationProvider,
                           boolean stackPOIs)
    {
        mRenderListener = renderListener;
        mViewportCreationListener = viewportCreationListener;
        mState = state;
        mHasFirstFrameBeenRendered = hasFirstFrameBeenRendered;
        mEngine = engine;
        mDisplayDensity = displayDensity;
        mVehicleLocationProvider = vehicleLocationProvider;
        mStackPOIs = stackPOIs;
    }

    /**
     * Takes effect when the next viewport is created; an existing viewport is kept.
     */
    public void setEngine(Engine engine)
    {
        mEngine = engine;
    }

    public void setVehicleLocationProvider(IVehicleLocationProvider vehicleLocationProvider)
    {
        mVehicleLocationProvider = vehicleLocationProvider;
    }

    public void destroy()
    {
        mEngine = null;
        mVehicleLocationProvider = null;
    }

    // ViewportViewRenderer.InternalRenderer interface.
    @Override
    public void onSurfaceCreated(GL10 gl)
    {
        // Any viewport belongs to the previous context, so it is discarded.
        onContextDestroyed(gl);
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        mScreenshotGrabber.setSurfaceSize(width, height);

        mState.lockViewport();
        try
        {
            mState.storeViewportSize(width, height);
            final MapViewport viewport = mState.getViewport();
            if (viewport == null)
            {
                createViewport();
            }
            else
            {
                viewport.resize(width, height);
            }
        }
        finally
        {
            mState.unlockViewport();
        }
    }

    @Override
    public void onDrawFrame(GL10 gl, ScreenshotState screenshotState)
    {
        mRenderListener.preRender();
        mState.lockViewport();
        try
        {
            // Before the engine is ready there is no viewport and nothing is drawn.
            final MapViewport viewport = (mState.getViewport() != null) ? mState.getViewport() : createViewport();
            if (viewport != null)
            {
                mState.runPendingViewportOperations();
                mRenderListener.preRenderLocked();
                updateVehicle(viewport);

                // Seconds since the last frame, e.g. 16 ms gives 0.016.
                final long thisDrawTime = SystemClock.elapsedRealtime();
                viewport.update((thisDrawTime - mLastDrawTime) / 1000.0f);
                mLastDrawTime = thisDrawTime;

                viewport.render();
                mHasFirstFrameBeenRendered.set(true);
                mScreenshotGrabber.updateScreenshotState(screenshotState, gl);
                mRenderListener.postRenderLocked();
            }
        }
        finally
        {
            mState.unlockViewport();
        }
        mRenderListener.postRender();
    }

    @Override
    public void onContextDestroyed(GL10 gl)
    {
        mState.lockViewport();
        try
        {
            final MapViewport oldViewport = mState.getViewport();
            if (oldViewport != null)
            {
                Engine.checkJNIThreadInit();
                mViewportCreationListener.onViewportDestroy(oldViewport);
                // Cleared first so the next frame or size change creates a new viewport.
                mState.setViewport(null);
                oldViewport.destroy();
            }
        }
        finally
        {
            mState.unlockViewport();
        }
    }

    /**
     * Caller holds the viewport lock. Returns null while there is no engine or no surface size.
     */
    private MapViewport createViewport()
    {
        final Engine engine = mEngine;
        final int width = mState.getViewportSizeX();
        final int height = mState.getViewportSizeY();
        if (engine == null || width <= 0 || height <= 0)
        {
            return null;
        }

        Engine.checkJNIThreadInit();
        final ThemeManager themeManager = mState.getThemeManager();
        final MapViewport viewport;
        synchronized (themeManager)
        {
            final Theme theme = themeManager.createTheme();
            try
            {
                // Renderer type 1 is used for software rendering, 2 otherwise.
                final int rendererType = ViewportView.useSoftwareRendering() ? 1 : 2;
                viewport = engine.createMapViewport(rendererType, width, height, theme, mDisplayDensity, mStackPOIs);
            }
            finally
            {
                theme.release();
            }
        }
        mState.setViewport(viewport);
        m3DMode = viewport.get3DMode();
        mLastDrawTime = SystemClock.elapsedRealtime();
        mViewportCreationListener.onViewportCreate(viewport, width, height);
        return viewport;
    }

    /**
     * Moves the location indicator to the vehicle and, in follow mode, the camera with it. Caller
     * holds the viewport lock.
     */
    private void updateVehicle(MapViewport viewport)
    {
        final CameraModeState cameraState = mState.getCameraModeState();
        final IVehicleLocationProvider vehicleLocationProvider = mVehicleLocationProvider;
        final IVehicleLocationProvider.Result vehicle = (vehicleLocationProvider != null) ? vehicleLocationProvider.getCurrent() : null;

        cameraState.lock();
        try
        {
            if (cameraState.get3DMode() != m3DMode)
            {
                m3DMode = cameraState.get3DMode();
                viewport.set3DMode(m3DMode);
            }

            if (vehicle != null && vehicle.mPosition != null)
            {
                // The provider's heading is in radians; the indicator takes degrees.
                viewport.updateLocationIndicator(MapViewport.LocationIndicatorType.LocationIndicatorType_VEHICLE,
                                                 MapViewport.LocationIndicatorSource.LocationIndicatorSource_FREE,
                                                 vehicle.mPosition,
                                                 (float)Math.toDegrees(vehicle.mHeading));
                if (cameraState.getMode() == CameraMode.FOLLOW)
                {
                    viewport.setPosition(vehicle.mPosition, false);
                    if (cameraState.getUseVehicleHeadingInFollowMode())
                    {
                        viewport.setHeading(vehicle.mHeading);
                    }
                }
            }
        }
        finally
        {
            cameraState.unlock();
        }
    }
}
