/*
 * Checks that external storage is available, then inflates a layout holding a map fragment and a
 * frame for extra views, and passes the engine and location listener to the map fragment once the
 * engine is ready. A subclass may choose its own layout, which must still contain the
 * customViewLayout and mapFragment ids. The getters expose the fragment, its viewport, its
 * controller and the frame.
 */
package com.melvera.SmartGPS.SplitMap;

import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MapFragment;
import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;
import com.quanotra.SmartEco.Util.Logger;

public abstract class BaseSplitMapActivity extends BaseActivityWithEngine {
	
	private static final String LOG_TAG = "BaseSplitMapActivity";
	/**
	 * Zero selects the default split-map layout; a subclass must set this before calling
	 * super.onCreate.
	 */
	private int mContentViewId;
	protected void setContentViewId(int contentViewId) {
		mContentViewId = contentViewId;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		//
		// First check availability of storage
		//
		if (getExternalFilesDir(null) == null) {
			Logger.w(LOG_TAG, "external storage unavailable, finishing");
			Toast.makeText(this, R.string.ID_STARTUP_MISSING_STORAGE,
					Toast.LENGTH_SHORT).show();
			finish();
		}
		else {
			if (mContentViewId != 0) {
				setContentView(mContentViewId);
			}
			else {
				setContentView(R.layout.activity_splitmap);
			}
	
			mCustomViewLayout = (FrameLayout)findViewById(R.id.customViewLayout);
			mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.mapFragment);
		}
	}
	
	@Override
	protected void onEngineReady() {
		super.onEngineReady();
		
		mMapFragment.onEngineReady(((MainApplication)getApplication()).getEngine(), 
									EngineManager.getEngineManager().getLocationListener());
	}

	protected final MapFragment getMapFragment() {
		return mMapFragment;
	}

	protected final ViewportView getViewportView() { 
		return getMapFragment().getViewportView();
	}

	public final MapController getMapController() {
		return getMapFragment().getMapController();
	}

	protected final FrameLayout getCustomViewLayout() {
		return mCustomViewLayout;
	}
	
	protected final void setCustomView(View view) {
		// Each call appends another child, so repeated calls stack views in the frame.
		mCustomViewLayout.addView(view);
	}
	
	private MapFragment mMapFragment;    
    private FrameLayout mCustomViewLayout;
}
