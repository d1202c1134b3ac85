package com.quanotra.SmartEco.UI.Viewport.JunctionView;

import android.os.SystemClock;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.StaticViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotGrabber;
import com.quanotra.SmartEco.UI.Viewport.ScreenshotState;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import javax.microedition.khronos.opengles.GL10;

/**
 * Drives the junction view's engine viewport on the GL thread. onSurfaceChanged creates the
 * viewport on its first call, from the current theme and the retained junction info, and resizes
 * it on later calls. onDrawFrame applies a pending theme, advances the viewport by the real time
 * since the previous frame, renders it and updates the screenshot state. onSurfaceCreated and
 * onContextDestroyed destroy any existing viewport so it is rebuilt for the new context. Viewport
 * access happens under the shared state's lock.
 */
final class JunctionViewViewRenderer implements ViewportViewRenderer.InternalRenderer
{
	// Constants.
	private static final boolean ENABLE_DUMMY_RENDERING = false;
	private static final String LOG_TAG = "SmartEco";
	///

	// Fields.
	private final JunctionViewViewInternalState mState;
	private final ScreenshotGrabber mScreenshotGrabber = new ScreenshotGrabber();
	private Engine mEngine;
	private final float mDisplayDensity;
	private long mLastDrawTime;
	private JunctionViewInfo mInfo;
	///

	// Construction/destruction.
	public JunctionViewViewRenderer(JunctionViewViewInternalState state, Engine engine, float displayDensity,
									JunctionViewInfo info)
	{
		mState = state;
		mEngine = engine;
		mDisplayDensity = displayDensity;
		mInfo = info;
		// The info is retained here and released in destroy, so it stays valid whenever the
		// viewport is recreated after a context loss.
		mInfo.retain();
	}

	public void destroy()
	{
		mEngine = null;
		mInfo.release();
		mInfo = null;

		final StaticViewport oldViewport = mState.getViewport();
		// destroy must come after onContextDestroyed has removed the viewport, or this assertion
		// fails.
		Assert.assertNull(oldViewport);
	}
	///

	// ViewportViewRenderer.InternalRenderer interface.
	@Override
	public void onDrawFrame(GL10 gl, ScreenshotState screenshotState)
	{
		mState.lock();
		try
		{
			mState.runPendingViewportOperations();
			final StaticViewport viewport = mState.getViewport();

			// Calculate the time since last draw and update the viewport.
			final long thisDrawTime = SystemClock.elapsedRealtime();
			// Converts milliseconds to seconds; for example, 16 ms between frames gives 0.016f.
			final float timePassed = (thisDrawTime - mLastDrawTime) / 1000.0f;
			// Relies on onSurfaceChanged having created the viewport and set mLastDrawTime, so the
			// first update gets a short interval rather than the whole uptime.
			viewport.update(timePassed);
			mLastDrawTime = thisDrawTime;

			viewport.render();
			mScreenshotGrabber.updateScreenshotState(screenshotState, gl);
		}
		finally
		{
			mState.unlock();
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		mScreenshotGrabber.setSurfaceSize(width, height);

		mState.lock();
		try
		{
			StaticViewport viewport = mState.getViewport();
			if(viewport == null)
			{
				final ThemeManager themeManager = mState.getThemeManager();
				final Theme theme = themeManager.createTheme();
				try
				{
					// Renderer type 1 is used for software rendering, 2 otherwise.
					final int rendererType = ViewportView.useSoftwareRendering() ? 1 : 2;
					viewport = mEngine.createJunctionViewViewport(rendererType, width, height, theme, mDisplayDensity, mInfo);
				}
				finally
				{
					theme.release();
				}
				// Storing the viewport also runs any operations queued while none existed.
				mState.setViewport(viewport);
				// Reset last draw time.
				mLastDrawTime = SystemClock.elapsedRealtime();
			}
			else
				viewport.resize(width, height);
		}
		finally
		{
			mState.unlock();
		}
	}

	@Override
	public void onSurfaceCreated(GL10 gl)
	{
		// A new surface means a new context, so any viewport from the old one is dropped and
		// recreated in onSurfaceChanged.
		onContextDestroyed(gl);
	}

	@Override
	public void onContextDestroyed(GL10 gl)
	{
		// mEngine is set to null only by destroy, so a GL callback after destroy ends here with an
		// exception.
		if(mEngine == null)
		{
			Logger.e(LOG_TAG, "JunctionViewViewRenderer.create() was never called");
			throw new RuntimeException();
		}

		Engine.checkJNIThreadInit();

		mState.lock();
		try
		{
			final StaticViewport oldViewport = mState.getViewport();
			if(oldViewport != null)
			{
				// The viewport is cleared from the state before being destroyed, so the next
				// onSurfaceChanged builds a fresh one.
				mState.setViewport(null);
				oldViewport.destroy();
			}
		}
		finally
		{
			mState.unlock();
		}
	}
	///
}
