package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Class which holds the internal state of a {@link MapView} object.
 */
final class MapViewInternalState
{
    /** Viewport to be used when drawing the map. */
    private MapViewport mViewport;

    /** Lock controlling access to the mViewport variable. */
    private final ReentrantLock mLock;

    /** Theme manager */
    private final ThemeManager mThemeManager;

    /** Camera mode state */
    private final CameraModeState mCameraModeState;

    /** Viewport size. Stored here for easy access from CameraMode objects. */
    private int mViewportSizeX;
    private int mViewportSizeY;

    /** List of viewport operations to be run as soon as it owns the lock. */
    private final ArrayList<ViewportOperation> mPendingViewportOperations;

    /** Copy of {@link #mPendingViewportOperations}, for use in processing messages outside a lock. */
    private final ArrayList<ViewportOperation> mPendingViewportOperationsCopy;

    /** Whether this viewport needs to reread its theme from the engine or not. */
    private boolean mNeedsNewTheme;

    /**
     * Create the internal state.
     *
     * @param cameraModeStateChangeListener  Listener for camera mode state changes (may be null).
     */
    public MapViewInternalState(String themesPath, String themeName,
            CameraModeState.ChangeListener cameraModeStateChangeListener)
    {
        mLock = new ReentrantLock();
        mThemeManager = new ThemeManager(themesPath, themeName);
        // The camera mode state shares the viewport lock.
        mCameraModeState = new CameraModeState(cameraModeStateChangeListener, mLock);
        mPendingViewportOperations = new ArrayList<ViewportOperation>();
        mPendingViewportOperationsCopy = new ArrayList<ViewportOperation>();
    }

    public void destroy()
    {
        mCameraModeState.destroy();
    }

    /**
     * Lock the viewport lock associated with this state object.
     */
    public void lockViewport()
    {
        mLock.lock();
    }

    /**
     * Unlock the viewport lock associated with this state object.
     */
    public void unlockViewport()
    {
        mLock.unlock();
    }

    /**
     * Store a reference to a viewport.
     */
    public void setViewport(MapViewport viewport)
    {
        mViewport = viewport;
    }

    /**
     * Retrieve a reference to the viewport.
     */
    public MapViewport getViewport()
    {
        return mViewport;
    }

    /**
     * Store the viewport size (only needs to be called by MapView.onSizeChanged).
     */
    public void storeViewportSize(int width, int height)
    {
        mViewportSizeX = width;
        mViewportSizeY = height;
    }

    /**
     * Retrieve viewport size X.
     */
    public int getViewportSizeX()
    {
        return mViewportSizeX;
    }

    /**
     * Retrieve viewport size Y.
     */
    public int getViewportSizeY()
    {
        return mViewportSizeY;
    }

    /**
     * Run any viewport operations currently posted on this threads list.
     */
    public void runPendingViewportOperations()
    {
        Assert.assertNotNull(mViewport);

        boolean needsNewTheme;
        synchronized (mPendingViewportOperations)
        {
            // The copy is empty on entry because it is cleared at the end of each run.
            assert mPendingViewportOperationsCopy.isEmpty();

            // Copy contents of pending list into mPendingViewportOperationsCopy.
            mPendingViewportOperationsCopy.addAll(mPendingViewportOperations);
            mPendingViewportOperations.clear();

            // The theme flag is read and cleared under the same lock as the list. A request made
            // during the run is kept for the next call.
            needsNewTheme = mNeedsNewTheme;
            mNeedsNewTheme = false;
        }

        for (ViewportOperation viewportOperation : mPendingViewportOperationsCopy)
            viewportOperation.run(mViewport);
        mPendingViewportOperationsCopy.clear();

        if (needsNewTheme)
        {
            // The theme is released after setTheme, even if setTheme throws.
            synchronized (mThemeManager)
            {
                Theme theme = mThemeManager.createTheme();
                try
                {
                    mViewport.setTheme(theme);
                }
                finally
                {
                    theme.release();
                }
            }
        }
    }

    /**
     * Retrieve the theme manager.
     */
    public ThemeManager getThemeManager()
    {
        return mThemeManager;
    }

    /**
     * Retrieve the camera mode state.
     */
    public CameraModeState getCameraModeState()
    {
        return mCameraModeState;
    }

    /**
     * Add a viewport operation to be executed on the next viewport message. Can be called from any
     * thread.
     *
     * @param operation  The operation to be run.
     */
    public void postViewportOperation(ViewportOperation operation)
    {
        assert operation != null;
        synchronized (mPendingViewportOperations)
        {
            mPendingViewportOperations.add(operation);
        }
    }

    /**
     * Add a list of viewport operations to be executed on the next viewport message. Can be called
     * from any thread.
     *
     * @param operations  The operations to be run.
     */
    public void postViewportOperations(List<ViewportOperation> operations)
    {
        assert operations != null;
        synchronized (mPendingViewportOperations)
        {
            for (ViewportOperation operation : operations)
            {
                assert operation != null;
                mPendingViewportOperations.add(operation);
            }
        }
    }

    /**
     * Clear the list of pending viewport operations. Can be called from any thread.
     */
    public void clearViewportOperations()
    {
        synchronized (mPendingViewportOperations)
        {
            // Queued operations are discarded without running.
            mPendingViewportOperations.clear();
        }
    }

    /**
     * Call this to flag that this viewport should reload its theme settings once the lock is
     * acquired. (Should only be called when a lock is held.)
     *
     * @param needsNewTheme  Whether the theme should be reloaded.
     */
    public void setNeedsNewTheme(boolean needsNewTheme)
    {
        synchronized (mPendingViewportOperations)
        {
            // This is guarded by the list lock, because runPendingViewportOperations reads and
            // clears it together with the list.
            mNeedsNewTheme = needsNewTheme;
        }
    }

    /**
     * An interface for operations that should be run on the viewport.
     */
    public interface ViewportOperation
    {
        public void run(MapViewport viewport);
    }

}
