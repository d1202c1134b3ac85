/*
 * Connects a junction view to a viewport host. The constructor builds a shared internal state that
 * holds the theme manager, then a renderer that gets the engine, display density and junction
 * info; getRenderer hands that renderer to the host. Theme name and day mode changes run under the
 * state's lock and only raise a "needs new theme" flag, which the renderer applies on its next
 * frame. Touch events are not consumed, and resume and pause do nothing.
 */
package com.quanotra.SmartEco.UI.Viewport.JunctionView;

import android.view.MotionEvent;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.SmartEco.UI.Viewport.ThemeManager;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;

/**
 * Controls a junction view viewport. The junction view data is passed in on construction and cannot be changed
 * afterwards; to show different data, a new controller has to be created.
 */
public final class JunctionViewController implements ViewportView.Client
{

	// Fields.
	private final JunctionViewViewInternalState mState;
	private final JunctionViewViewRenderer mRenderer;
	///

	// Construction/destruction.
	public JunctionViewController(Engine engine, String themeName, float displayDensity,
								  JunctionViewInfo viewInfo)
	{
		// The state is created first because the renderer keeps a reference to it and reads the
		// theme manager from it.
		mState = new JunctionViewViewInternalState(engine, themeName);
		mRenderer = new JunctionViewViewRenderer(mState, engine, displayDensity, viewInfo);
	}

	public void destroy()
	{
		// Only the renderer is torn down here, and it asserts that its viewport was already
		// destroyed through onContextDestroyed.
		mRenderer.destroy();
	}
	///

	// Public methods.
	public void setThemeName(String themeName)
	{
		mState.lock();
		try
		{
			final ThemeManager themeManager = mState.getThemeManager();
			// Null-safe comparison where null matches only null, so passing the current name
			// again, including null twice, does not trigger a theme rebuild.
			final boolean sameThemeName = themeName == null ? (themeManager.getThemeName() == null) : themeName.equals(themeManager.getThemeName());
			if(!sameThemeName)
			{
				themeManager.setThemeName(themeName);
				mState.setNeedsNewTheme(true);
			}
		}
		finally
		{
			mState.unlock();
		}
	}

	public void setDayMode(boolean dayMode)
	{
		mState.lock();
		try
		{
			final ThemeManager themeManager = mState.getThemeManager();
			if(dayMode != themeManager.getDayMode())
			{
				themeManager.setDayMode(dayMode);
				mState.setNeedsNewTheme(true);
			}
		}
		finally
		{
			mState.unlock();
		}
	}
	///

	// ViewportView.Client interface.
	@Override
	public ViewportViewRenderer.InternalRenderer getRenderer()
	{
		return mRenderer;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		return false;
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void onPause()
	{
	}
	///

}
