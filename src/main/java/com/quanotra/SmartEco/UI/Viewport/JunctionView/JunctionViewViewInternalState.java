/*
 * Holds the state that the controller and the GL-thread renderer share: a lock, the theme manager,
 * the current viewport, a pending-theme flag and a queue of operations waiting for a viewport to
 * exist. Callers take the lock around viewport access. Queued operations run when setViewport
 * receives a non-null viewport, and a flagged theme change is applied by
 * runPendingViewportOperations, which the renderer calls at the start of each frame.
 */
package com.quanotra.SmartEco.UI.Viewport.JunctionView;

import com.quanotra.EML.Engine;
import com.quanotra.EML.StaticViewport;
import com.quanotra.EML.Theme;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.Util.Assert;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

final class JunctionViewViewInternalState
{
	// Public interfaces.
	public interface ViewportOperation
	{
		void run(StaticViewport viewport);
	}
	///

	// Fields.
	private final ReentrantLock mLock = new ReentrantLock();
	private final ThemeManager mThemeManager;
	private final ArrayList<ViewportOperation> mRunWhenViewportCreated = new ArrayList<>();
	private StaticViewport mViewport;
	private boolean mNeedsNewTheme;
	///

	// Construction/destruction.
	public JunctionViewViewInternalState(Engine engine, String themeName)
	{
		mThemeManager = new ThemeManager(engine.getBasePath() + "/resources/Jupiter/ColourSchemes/", themeName);
	}
	///

	// Public methods.
	public void lock()
	{
		mLock.lock();
	}

	public void unlock()
	{
		mLock.unlock();
	}

	public void setViewport(StaticViewport viewport)
	{
		mViewport = viewport;
		// Setting null leaves the queue untouched, so operations added while no viewport exists
		// wait for the next non-null one. Each queued operation runs once, and then the queue is
		// cleared.
		if(mViewport != null && !mRunWhenViewportCreated.isEmpty())
		{
			for(ViewportOperation operation: mRunWhenViewportCreated)
				operation.run(mViewport);
			mRunWhenViewportCreated.clear();
		}
	}

	public StaticViewport getViewport()
	{
		return mViewport;
	}

	public ThemeManager getThemeManager()
	{
		return mThemeManager;
	}

	/**
	 * Returns true if the operation ran at once, false if it was queued for the next viewport.
	 */
	public boolean runNowOrWhenViewportCreated(ViewportOperation operation)
	{
		final boolean ran;
		if(mViewport != null)
		{
			operation.run(mViewport);
			ran = true;
		}
		else
		{
			mRunWhenViewportCreated.add(operation);
			ran = false;
		}
		return ran;
	}

	public void runPendingViewportOperations()
	{
		// Callers must have created the viewport first; the renderer only calls this from
		// onDrawFrame, after onSurfaceChanged.
		Assert.assertNotNull(mViewport);

		if(mNeedsNewTheme)
		{
			// The flag check and the theme build share the theme manager's monitor with
			// setNeedsNewTheme. The locally created theme is released in finally even if setTheme
			// throws.
			synchronized(mThemeManager)
			{
				final Theme newTheme = mThemeManager.createTheme();
				try
				{
					mViewport.setTheme(newTheme);
				}
				finally
				{
					newTheme.release();
				}
			}

			mNeedsNewTheme = false;
		}
	}

	public void setNeedsNewTheme(boolean needsNewTheme)
	{
		synchronized(mThemeManager)
		{
			mNeedsNewTheme = needsNewTheme;
		}
	}
	///

}
