/*
 * Embeds the map viewport and its MapController in a fragment. onInflate reads three boolean XML
 * flags, and onCreateView connects the viewport's frame scheduling, gestures and render events to
 * the shared InteractivityMediator, then makes the controller the viewport's client. onEngineReady
 * uses mMapController, so it must come after onCreateView. After every drawn frame a runnable
 * posted to the fragment's handler moves overlay views that are anchored to geographic
 * coordinates. The center-me button is shown while the camera is off its default mode, and a click
 * restores that mode.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraController;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraModeChangeListener;
import com.quanotra.SmartEco.UI.Viewport.Map.ExploreTimerListener;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapInteractionListener;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.UI.Viewport.ViewportViewRenderer;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.VehicleLocationProvider;

import java.util.HashMap;
import java.util.Map;

public final class MapFragment extends Fragment
{
	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the fragment;
	 * render callbacks post their overlay updates here so that the updates run on that thread.
	 */
	private Handler mHandler = new Handler();
	/**
	 * Starts true, so updateOverlayViews does nothing until the first onResume; onPause sets it
	 * again.
	 */
	private boolean mPaused = true;
	// Resume and pause the viewport with the fragment only when it's true.
	// Can be set by setResumeViewport() method.
	private boolean mResumeViewport = true;
	
	private MapController mMapController;
	private ViewportView mViewportView;
	private ImageView mCenterMeBtn; 
	private DayModeController mDayModeController;
	/**
	 * Holds the value of getMapControllerState() taken in the latest onPause, written to the saved
	 * state as "mapsize".
	 */
	private float mMapSize;
	private RelativeLayout mOverlayLayout;
	private View mClickCatcherView;
	
	/**
	 * Each overlay view maps to its anchor coordinate, its pixel offset and the last screen point
	 * used, so unchanged views can be skipped.
	 */
	private Map<View, ViewPosition> mOverlayViews = new HashMap<View, ViewPosition>();
	
	private boolean mShowActiveRoute;
	private boolean mShowCenterMe;
	private boolean mEnableExploreTimer;
	
	/**
	 * These margins survive view recreation: setMapPaddings records them, and onCreateView applies
	 * them again to the new button.
	 */
	private int mCenterMeLeftMargin;
	private int mCenterMeBottomMargin;
	
	private View mMapView;
	
	@Override
	public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {		
		super.onInflate(activity, attrs, savedInstanceState);
		// When there are no attributes (for example, the fragment is created in code), all three
		// flags stay false.
		if (attrs != null) {
			final TypedArray a = activity.obtainStyledAttributes(attrs, R.styleable.MapFragment);
			try {
				mShowActiveRoute = a.getBoolean(R.styleable.MapFragment_showActiveRoute, false);
				mShowCenterMe = a.getBoolean(R.styleable.MapFragment_showCenterMe, false);
				mEnableExploreTimer = a.getBoolean(R.styleable.MapFragment_enableExploreTimer, false);
			} finally {
				// Recycled in finally, so the TypedArray is returned even if reading a flag
				// throws.
				a.recycle();
			}
		}
	}
	
	/**
	 * Needs mMapController from onCreateView and an attached activity whose application is a
	 * MainApplication; the cast fails otherwise.
	 */
	public void onEngineReady(Engine engine, GPSLocationListener gpsLocationListener) {
		Assert.assertNotNull(engine);
		Assert.assertNotNull(gpsLocationListener);
	    mMapController.setEngine(engine);		
		mMapController.setVehicleLocationProvider(
				new VehicleLocationProvider(engine.getLocationProvider(), gpsLocationListener));
		mMapController.setPOIIconVisibilityProvider(
				new PoiVisibilityProvider( PreferenceManager.getDefaultSharedPreferences(getActivity()),
						                   ((MainApplication)getActivity().getApplication()).getPoiTypeManager()));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		
		mMapView = inflater.inflate(R.layout.fragment_view_map, container, false);
		
		mViewportView = (ViewportView)mMapView.findViewById(R.id.viewportView);
		mOverlayLayout = (RelativeLayout)mMapView.findViewById(R.id.overlayLayout);
		mClickCatcherView = (View)mMapView.findViewById(R.id.clickCatcherView);
		
		// The viewport registers as frame renderer on resume and deregisters on pause, so the
		// mediator only drives frames for a live viewport.
		final InteractivityMediator interactivityMediator = InteractivityMediator.getInstance();

		ViewportView.FrameScheduler frameScheduler = new ViewportView.FrameScheduler() {
			
			@Override
			public void resume() {
				interactivityMediator.setFrameRenderer(mViewportView);
			}
			
			@Override
			public void pause() {
				interactivityMediator.removeFrameRenderer(mViewportView);
			}
		};
	
		ViewportView.GestureStatusListener gestureStatusListener = new ViewportView.GestureStatusListener() {

			@Override
			public void onGestureBegin() {
				interactivityMediator.startUserInteraction();
			}

			@Override
			public void onGestureEnd() {
				interactivityMediator.endUserInteraction(2000L);
			}
		};
		
		ViewportViewRenderer.RenderEventListener renderEventListener = new ViewportViewRenderer.RenderEventListener () {
			// Guarded by the lock because the render thread writes it in onRenderThreadStopped and
			// the posted runnables read it.
			private Object mUpdateOverlaysLock = new Object();
			private boolean mUpdateOverlays = true;
			
			@Override
			public void onRenderThreadStarted() {
				interactivityMediator.registerGLThread(mViewportView);
			}						

			@Override
			public void onFrameDrawCompleted() {
				interactivityMediator.notifyFrameDrawComplete(mViewportView);
				// Runs on the handler's thread rather than the render thread, because the overlay
				// views' layout params are changed there.
				mHandler.post(new Runnable() {
					
					@Override
					public void run() {
						synchronized(mUpdateOverlaysLock) {
							// After a render-thread stop the flag is false, so the first update
							// posted after a restart only sets it back and the next frame moves
							// the overlays. For example: stop, frame 1 resets the flag, frame 2
							// updates.
							if (!mUpdateOverlays) {
								mUpdateOverlays = true;
							} else {
								updateOverlayViews();
							}
						}					
					}
				});
			}
			
			@Override
			public void onRenderThreadStopped() {
				synchronized(mUpdateOverlaysLock) {
					mUpdateOverlays = false;
					// Drops every runnable still queued on mHandler, so no overlay update from the
					// stopped thread runs later.
					mHandler.removeCallbacksAndMessages(null);
				}
				interactivityMediator.deregisterGLThread(mViewportView);
			}			
		};
		
		mViewportView.setup(frameScheduler, gestureStatusListener, renderEventListener);
		
		// The controller must exist before setClient and the listener wiring below, since both use
		// mMapController.
		createMapController(savedInstanceState);
		
		// The runnable handed over with the client releases the controller; the viewport decides
		// when to run it.
		mViewportView.setClient(mMapController, new Runnable() {
			@Override
			public void run() {
				mMapController.release();
			}
		});

		mMapController.setCameraModeChangeListener(mCameraModeChangeListener);
		
		if (mShowCenterMe) {
			mCenterMeBtn = (ImageView)mMapView.findViewById(R.id.centerMeBtn);
			// Both margins are zero on first creation. Because mCenterMeBtn is set just above,
			// this call both stores the margins and applies them to the button.
			setMapPaddings(mCenterMeLeftMargin, 0, 0, mCenterMeBottomMargin);
			mCenterMeBtn.setOnClickListener(mCenterMeOnClickListener);
		}
		// Called once by hand with the current mode so that the button's first visibility matches
		// the camera.
		mCameraModeChangeListener.onCameraModeChange(mMapController.getCamera().getMode());
		
		return mMapView;
	}
	
	private void createMapController(Bundle savedInstanceState) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Screen density is used as the dpi factor and capped at 2.0: a density of 3.0 becomes
		// 2.0, while 1.5 stays 1.5.
		float xdpi = metrics.density;
		if (xdpi > 2.0f) {
			xdpi = 2.0f;
		}
		
		final String colourSchemesPath = MainEngineServiceParams.getEngineFilesPath(getActivity()) + "/resources/Jupiter/ColourSchemes/";

		final ExploreTimerListener exploreTimerListener = new ExploreTimerListener() {
			
			@Override
			public void onExploreTimer() {
				// The flag comes from the enableExploreTimer attribute; without it the timer
				// callback leaves the camera alone.
				if (mEnableExploreTimer) {
					mMapController.getCamera().follow();
				}
			}
		};
		
		mMapController = new MapController(getActivity(), 
				null, 
				mMapInteractionListener, 
				null, 
				"vespucci", 
				xdpi, 
				null, 
				mShowActiveRoute, 
				exploreTimerListener, 
				null,
				false,
				colourSchemesPath, 
				savedInstanceState);
		Assert.assertNotNull(mMapController);
		
		mDayModeController = new DayModeController(getActivity(), mOnDayModeChanged);
	}

	@Override
	public void onDestroyView()
	{		
		// The listener is detached before the viewport is destroyed, so mode changes no longer
		// reach the button being dropped here; mMapController itself is kept.
		mMapController.setCameraModeChangeListener(null);
		mCenterMeBtn = null;
		mMapView = null;
		mViewportView.destroy();		
		mViewportView = null;
		super.onDestroyView();
	}
	

	@Override
	public void onResume()
	{
		super.onResume();
		// When mResumeViewport is false, the fragment neither resumes nor pauses the viewport, and
		// the caller drives it.
		if (mResumeViewport) {
			mViewportView.onResume();
		}		
		mDayModeController.onResume();		
		// Puts back the listener that onSaveInstanceState removed.
		mMapController.setMapInteractionListener(mMapInteractionListener);
		mPaused = false;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putFloat("mapsize", mMapSize);		
		super.onSaveInstanceState(outState);
		// Stop forwarding map interactions once the state has been saved.
		mMapController.setMapInteractionListener(null);
	}

	@Override
	public void onPause() {
		mPaused = true;
		mDayModeController.onPause();
		// The controller state is read before the viewport is paused.
		mMapSize = mMapController.getMapControllerState();
		if (mResumeViewport) {
			mViewportView.onPause();
		}		
		super.onPause();			
	}
	
	public ViewportView getViewportView() {
		return mViewportView;
	}
	
	public MapController getMapController() {
		return mMapController;
	}
	
	/**
	 * The arguments come in left, right, top, bottom order and are put back into Rect's left, top,
	 * right, bottom order. Button margins change only when the button exists, but the controller
	 * always gets the padding.
	 */
	public void setMapPaddings(int left, int right, int top, int bottom) {
		if (mCenterMeBtn != null) {
			mCenterMeBottomMargin = bottom;
			mCenterMeLeftMargin = left;
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mCenterMeBtn.getLayoutParams();
			params.leftMargin = left;
			params.bottomMargin = bottom;
			mCenterMeBtn.setLayoutParams(params);
		}
		mMapController.setPadding(new Rect(left, top, right, bottom));		
	}
	
	/**
	 * SHOW requires a rectangle, which is cloned before it is stored; every other mode requires
	 * null and clears the stored rectangle.
	 */
	public void setDefaultCameraMode(CameraMode defaultCameraMode, GeographicRect defaultCameraRect) {
		Assert.assertNotNull(defaultCameraMode);
		mMapController.setDefaultCameraMode(defaultCameraMode);
		if (defaultCameraMode == CameraMode.SHOW) {
			Assert.assertNotNull(defaultCameraRect);
			mMapController.setDefaultCameraRect(defaultCameraRect.clone());
		} else {
			Assert.assertNull(defaultCameraRect);
			mMapController.setDefaultCameraRect(null);
		}		
	}
	
	/**
	 * Set camera mode to the default one
	 */
	public void resetCameraMode() {
		final CameraController cameraController = mMapController.getCamera();
		
		// A default mode other than FOLLOW, SHOW or EXPLORE leaves the camera unchanged.
		switch (mMapController.getDefaultCameraMode()) {
		case FOLLOW:
			cameraController.follow();
			break;
		case SHOW:
			cameraController.showRectangle(mMapController.getDefaultCameraRect());
			break;		
		case EXPLORE:
			cameraController.explore();
			break;
		default:
			break;
		}
	}
	
	public boolean isDefaultCameraMode() {
		final CameraController cameraController = mMapController.getCamera();
		return (cameraController.getMode() == mMapController.getDefaultCameraMode());
	}
	
	private final DayModeController.OnDayModeChangedListener mOnDayModeChanged = new DayModeController.OnDayModeChangedListener() {		
		@Override
		public void onDayModeChanged(boolean dayMode) {
			// Guarded because the day-mode callback only has a controller to update once
			// createMapController has assigned it.
			if (mMapController != null) {
				mMapController.setDayMode(dayMode);
				Logger.d("MapFragment/OnDayModeChangedListener", "Changed into "+(dayMode ? "day" : "night")+" mode.");
			}
		}
	};
	
	/**
	 * Press, long-press and car-icon events are forwarded only when the attached activity
	 * implements MapInteractionListener; map-icon presses are ignored.
	 */
	private final MapInteractionListener mMapInteractionListener = new MapInteractionListener() {		
		@Override
		public void onPress(float x, float y) {
			final Activity activity = getActivity();
			if (activity != null && activity instanceof MapInteractionListener) {
				((MapInteractionListener)activity).onPress(x, y);
			}			
		}
		
		@Override
		public void onMapIconPress(MapIcon icon) {
		}
		
		@Override
		public void onLongPress(float x, float y) {
			final Activity activity = getActivity();
			if (activity != null && activity instanceof MapInteractionListener) {
				((MapInteractionListener)activity).onLongPress(x, y);
			}
		}
		
		@Override
		public void onCarIconPress() {
			final Activity activity = getActivity();
			if (activity != null && activity instanceof MapInteractionListener) {
				((MapInteractionListener)activity).onCarIconPress();
			}
		}
	};
	
	private final CameraModeChangeListener mCameraModeChangeListener = new CameraModeChangeListener() {	
		@Override
		public void onCameraModeChange(CameraMode mode) {
			if (mCenterMeBtn != null) {
				if (mode == mMapController.getDefaultCameraMode()) {
					mCenterMeBtn.setVisibility(View.INVISIBLE);
				} else {
					mCenterMeBtn.setVisibility(View.VISIBLE);
				}
				// Asks the button's parent to recompute the transparent region over the viewport
				// after the button's visibility changes.
				mCenterMeBtn.getParent().requestTransparentRegion(mViewportView);
			}
		}
	};
	
	private final View.OnClickListener mCenterMeOnClickListener = new View.OnClickListener() {		
		@Override
		public void onClick(View v) {
			resetCameraMode();
		}
	};
	
	/**
	 * mPosition and mOffset are fixed at creation; mPoint tracks the last screen point applied and
	 * is updated by updateOverlayViews.
	 */
	private static class ViewPosition {
		public final Pair<Float, Float> mOffset;
		public final GeographicCoord mPosition;
		public Pair<Float, Float> mPoint;
		
		public ViewPosition(GeographicCoord position, Pair<Float, Float> offset, Pair<Float, Float> point) {
			mOffset = offset;
			mPosition = position;
			mPoint = point;
		}
	}
	
	public boolean addOverlayView(View view, GeographicCoord position, Pair<Float, Float> offset) {
		final Pair<Float, Float> point = mMapController.getXYFromGeographicCoord(position);
		mOverlayViews.put(view, new ViewPosition(position, offset, point));
		final RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(view.getLayoutParams());
		// Each margin is the truncated point plus the truncated offset: point (100.7, 50.2) with
		// offset (-10, -20) gives a left margin of 90 and a top margin of 30.
		params.setMargins(point.first.intValue() + offset.first.intValue(), 
				          point.second.intValue() + offset.second.intValue(), 
				          Integer.MIN_VALUE, 
				          Integer.MIN_VALUE);
		mOverlayLayout.addView(view, params);
		
		// Returns true when the view's box reaches past any edge of the overlay layout after the
		// controller's padding is taken off.
		final Rect padding = mMapController.getPadding();
		return (params.leftMargin < padding.left
				|| params.topMargin < padding.top
				|| params.leftMargin + params.width > mOverlayLayout.getWidth() - padding.right
				|| params.topMargin + params.height > mOverlayLayout.getHeight() - padding.bottom);
	}
	
	public void removeOverlayView(View view) {
		mOverlayLayout.removeView(view);
		mOverlayViews.remove(view);
	}
	
	public RelativeLayout getOverlayLayout() {
		return mOverlayLayout;
	}
	
	/**
	 * Runs on every drawn frame, so views whose anchor projects to the same point (compared with
	 * Pair.equals) keep their params untouched.
	 */
	private void updateOverlayViews() {
		if (mPaused) {
			return;
		}
		for (Map.Entry<View, ViewPosition> entry : mOverlayViews.entrySet()) {
			final Pair<Float, Float> point = mMapController.getXYFromGeographicCoord(entry.getValue().mPosition);
			if(point.equals(entry.getValue().mPoint)) {
				continue;
			}
			final View view = entry.getKey();
			final RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) view.getLayoutParams();
			params.setMargins(point.first.intValue() + entry.getValue().mOffset.first.intValue(), 
			                  point.second.intValue() + entry.getValue().mOffset.second.intValue(), 
			                  Integer.MIN_VALUE, 
			                  Integer.MIN_VALUE);
			view.setLayoutParams(params);
			entry.getValue().mPoint = point;
		}
	}

	/**
	 * Sets whether the viewport view is resumed and paused together with the fragment.
	 * @param resume true to resume and pause the viewport in onResume() and onPause().
	 */
	public void setResumeViewport(boolean resume) {
		mResumeViewport = resume;
	}
	
	public void setOnClickListener(View.OnClickListener onClickListener) {
		mClickCatcherView.setOnClickListener(onClickListener);
		// A null listener also makes the catcher non-clickable and hides it, so touches reach the
		// map; a non-null one shows it.
		if (onClickListener == null) {
			mClickCatcherView.setClickable(false);
			mClickCatcherView.setVisibility(View.INVISIBLE);
		} else {
			mClickCatcherView.setVisibility(View.VISIBLE);
		}
	}
}
