package com.melvera.SmartGPS.SplitMap;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;

import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.RouteCalcNotification;
import com.melvera.SmartGPS.Widget.RoutingOptionProgressBar;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.RouteCalcHandler.RouteOptType;

import java.io.Serializable;
import java.util.EnumSet;

/**
 * A split map that plans routes to destinations with a RouteCalcHandler: the routes of the current
 * mode are calculated and drawn, the map shows them, calculation warnings and errors are shown as
 * dialogs, and the Go button (R.id.routingGoButton) is enabled once the current route is complete.
 * Pedestrian mode calculates a walking route instead of the given presets.
 */
public abstract class RoutingSplitMapActivity extends BaseSplitMapActivity implements RouteCalcHandler.IRouteCalcView {

	private static final String LOG_TAG = "RoutingSplitMapActivity";
	private static final int DOWNLOAD_PROGRESS_INTERVAL = 150;
	private static final EnumSet<RouteOptType> PEDESTRIAN_PRESETS = RouteOptType.noActive(RouteOptType.ped());

	private final EnumSet<RouteOptType> mSupportedPresets;
	private final EnumSet<RouteOptType> mCalculatedPresets;
	private boolean mPedestrianMode;
	private RouteCalcHandler mRouteCalcHandler;
	private View mGoButton;
	private RoutingOptionProgressBar mDownloadProgressBar;
	private final Handler mHandler = new Handler();
	private final DownloadProgressUpdater mDownloadProgressUpdater = new DownloadProgressUpdater();

	/**
	 * @param supportedPresets the route options the handler keeps (may include Active)
	 * @param calculatedPresets the route options calculated and shown outside pedestrian mode; the
	 *            first one is the current option
	 */
	protected RoutingSplitMapActivity(EnumSet<RouteOptType> supportedPresets, EnumSet<RouteOptType> calculatedPresets) {
		mSupportedPresets = supportedPresets.clone();
		// Pedestrian mode switches to the walking preset, so the handler keeps it as well.
		mSupportedPresets.addAll(RouteOptType.ped());
		mCalculatedPresets = calculatedPresets;
	}

	/**
	 * Called when the user clicks the Go button.
	 */
	public abstract void onGoClicked();

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		mRouteCalcHandler = new RouteCalcHandler(getDefaultRouteOpt(), false, mSupportedPresets);
		mRouteCalcHandler.setEngineAndView(getMainApp().getEngine(), this);

		mDownloadProgressBar = (RoutingOptionProgressBar) findViewById(R.id.routingDownloadProgress);
		mGoButton = findViewById(R.id.routingGoButton);
		mGoButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onGoClicked();
			}
		});
		mGoButton.setEnabled(false);
	}

	@Override
	protected void onDestroy() {
		mDownloadProgressUpdater.stop();
		// Released while the map still exists, so the handler removes its routes from it.
		if (mRouteCalcHandler != null) {
			mRouteCalcHandler.release();
			mRouteCalcHandler = null;
		}
		super.onDestroy();
	}

	/**
	 * Null before the engine is ready and after the activity is destroyed.
	 */
	protected final RouteCalcHandler getRouteCalcHandler() {
		return mRouteCalcHandler;
	}

	protected final boolean isPedestrianMode() {
		return mPedestrianMode;
	}

	/**
	 * Recalculates the routes to the current destinations in the new mode.
	 */
	protected final void setPedestrianMode(boolean pedestrianMode) {
		if (mPedestrianMode != pedestrianMode) {
			mPedestrianMode = pedestrianMode;
			if (mRouteCalcHandler != null) {
				final SmartList<Location> destinations = mRouteCalcHandler.getShownDestinations();
				try {
					mRouteCalcHandler.forceRecalculation(destinations, PreferenceManager.getDefaultSharedPreferences(this));
				} finally {
					destinations.release();
				}
				// Chosen after the restart, so only the new calculation's presets are expedited.
				mRouteCalcHandler.setRouteOpt(getDefaultRouteOpt());
				onRouteCalculationUpdated();
			}
		}
	}

	/**
	 * Called when the current route's figures change. Subclasses that show them call super first.
	 */
	protected void onRouteCalculationUpdated() {
		if (mGoButton != null) {
			mGoButton.setEnabled(mRouteCalcHandler != null && mRouteCalcHandler.isCurrentComplete()
					&& !mRouteCalcHandler.doesCurrentHaveError());
		}
	}

	private RouteOptType getDefaultRouteOpt() {
		return getCalculatedPresets().iterator().next();
	}

	/**
	 * Shows each pending calculation error or warning of the current route. The dialog only
	 * informs, so a shown warning counts as dismissed.
	 */
	private void showPendingRouteCalcMessages() {
		Intent message;
		while ((message = mRouteCalcHandler.getPendingMessageIntent(this)) != null) {
			final DialogFragment dialog = RouteCalcNotification.createDialog(this, message.getExtras());
			if (dialog != null) {
				dialog.show(getSupportFragmentManager(), null);
			}
			mRouteCalcHandler.handleWarningResult(RouteCalcHandler.RESULT_NOTIFICATION_CONTINUE, message);
		}
	}

	private static Intent createRouteCalcNotificationIntent(RouteCalcNotification.RouteCalcNotificationType type, Serializable info) {
		final Intent intent = new Intent();
		intent.putExtra(RouteCalcNotification.ROUTE_CALC_NOTIFICATION_TYPE, type);
		intent.putExtra(RouteCalcNotification.ROUTE_CALC_INFO, info);
		intent.putExtra(RouteCalcNotification.ROUTE_CALC_NOTIFICATION_SOURCE, RouteCalcNotification.RouteCalcNotificationSource.ImpendingRoute);
		return intent;
	}

	@Override
	public void updateBackgroundPreset() {
		// Only the current route's figures are shown; the handler redraws the other routes itself.
	}

	@Override
	public void updateCurrentPreset() {
		onRouteCalculationUpdated();
		showPendingRouteCalcMessages();
	}

	@Override
	public void notifyRouteCalcRectChange(GeographicRect rect) {
		if (rect.isValid()) {
			getMapFragment().setDefaultCameraMode(CameraMode.SHOW, rect);
			getMapFragment().resetCameraMode();
		}
	}

	@Override
	public Intent getCalcWarningIntent(Activity activity, Routing.CalcWarning warning) {
		return createRouteCalcNotificationIntent(RouteCalcNotification.RouteCalcNotificationType.WARNING, warning);
	}

	@Override
	public Routing.CalcWarning getCalcWarningFromIntent(Intent data) {
		if (data != null && data.getSerializableExtra(RouteCalcNotification.ROUTE_CALC_NOTIFICATION_TYPE) == RouteCalcNotification.RouteCalcNotificationType.WARNING) {
			return (Routing.CalcWarning) data.getSerializableExtra(RouteCalcNotification.ROUTE_CALC_INFO);
		}
		return null;
	}

	@Override
	public Intent getCalcErrorIntent(Activity activity, Routing.CalcError error) {
		Logger.i(LOG_TAG, "route calculation error " + error);
		return createRouteCalcNotificationIntent(RouteCalcNotification.RouteCalcNotificationType.ERROR, error);
	}

	@Override
	public EnumSet<RouteOptType> getRectPresets() {
		return getCalculatedPresets();
	}

	@Override
	public EnumSet<RouteOptType> getVisiblePresets() {
		return getCalculatedPresets();
	}

	@Override
	public EnumSet<RouteOptType> getCalculatedPresets() {
		return mPedestrianMode ? PEDESTRIAN_PRESETS : mCalculatedPresets;
	}

	@Override
	public RouteUserPreferences getDefaultRoutePreferences(SharedPreferences settings) {
		return GuidanceUtility.getRouteUserPreferences(settings, this);
	}

	@Override
	public RouteCalcHandler.IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater() {
		return mDownloadProgressUpdater;
	}

	/**
	 * Shows the map data download progress of the current route on the progress bar, polling until
	 * the download is complete.
	 */
	private final class DownloadProgressUpdater implements RouteCalcHandler.IRouteCacheDownloadProgressUpdater, Runnable {
		private RouteOptType mRouteType;
		private RouteResult mRouteResult;

		@Override
		public void setRouteResult(RouteOptType routeType, RouteResult result) {
			// Routes of the other options are not shown.
			if (result != null && routeType == mRouteCalcHandler.getCurrentOpt()) {
				result.retain();
				stop();
				mRouteType = routeType;
				mRouteResult = result;
			}
		}

		@Override
		public void start() {
			mHandler.removeCallbacks(this);
			run();
		}

		@Override
		public void run() {
			if (mRouteResult == null || mDownloadProgressBar == null || isFinishing()) {
				return;
			}
			final double progress = mRouteResult.getDownloadProgress();
			if (progress < 1.0) {
				final int colour;
				switch (mRouteType) {
				case Shortest:
					colour = R.color.routing_option_background_shortest;
					break;
				case LeastFreeways:
					colour = R.color.routing_option_background_leastfreeway;
					break;
				default:
					colour = R.color.routing_option_background_fastest;
					break;
				}
				mDownloadProgressBar.setBackgroundColor(getResources().getColor(colour));
				mDownloadProgressBar.setProgress((float) progress);
				mDownloadProgressBar.setVisibility(View.VISIBLE);
				mHandler.postDelayed(this, DOWNLOAD_PROGRESS_INTERVAL);
			} else {
				mDownloadProgressBar.setVisibility(View.GONE);
			}
		}

		void stop() {
			mHandler.removeCallbacks(this);
			if (mRouteResult != null) {
				mRouteResult.release();
				mRouteResult = null;
			}
		}
	}
}
