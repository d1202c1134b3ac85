/*
 * Listens for a local broadcast sent when the active route reaches a point, and acts on the
 * guidance state. At a via point it resumes guidance, reports the arrival and opens place info for
 * the next destination. At the final destination it clears active guidance, completes the route,
 * stops participation and opens place info for the last destination. Each place-info screen
 * replaces the current activity. startUpdate and stopUpdate register and unregister the receiver
 * and are meant to be called in pairs.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Manages the arrival screen.  The arrival screen is displayed when the guidance manager's destination or
 * waypoint is reached.
 */
public final class ArrivalScreenController {
    public ArrivalScreenController(final Activity activity) {
        mActivity = activity;
    }

    private MainApplication getMainApp() {
        return (MainApplication) mActivity.getApplication();
    }

    /**
     * The receiver is matched by action string, so only broadcasts sent through the same
     * LocalBroadcastManager reach it.
     */
    public void startUpdate() {
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(mActivity);
        broadcastManager.registerReceiver(
                mArrivalBroadcastReceiver,
                new IntentFilter("com.quanotra.SmartEco.EngineManager.ActiveRouteUpdateThread.INTENT_ACTIVE_ROUTE_POINT_REACHED"));
    }

    public void stopUpdate() {
        LocalBroadcastManager.getInstance(mActivity).unregisterReceiver(mArrivalBroadcastReceiver);
    }

    /**
     * Uses the next destination and instruction indexes from the guidance info. The active route
     * is saved to the data store before this activity finishes, because guidance has been resumed
     * and continues to the next point.
     */
    private void startWaypointActivity(final ActiveGuidanceManager.GuidanceInfo guidanceInfo) {
        final Intent destinationIntent = createDestinationIntent(
                guidanceInfo,
                guidanceInfo.getNextDestinationIx(),
                guidanceInfo.getNextInstructionIx());

        if (destinationIntent != null) {
            final EngineManager engineManager = EngineManager.getEngineManager();
            engineManager.getActiveGuidancePersistenceListener().saveActiveRouteToDataStore();

            mActivity.finish();
            mActivity.startActivity(destinationIntent);
        }
    }

    /**
     * Targets the last destination. For example, 3 destinations and 20 instructions give indexes 2
     * and 19. With zero destinations nothing is started. No route is saved here, because active
     * guidance was already set to null.
     */
    private void startDestinationActivity(final ActiveGuidanceManager.GuidanceInfo guidanceInfo) {
        final long destinationIx = guidanceInfo.getDestinationCount();
        final long instructionIx = guidanceInfo.getInstructionCount();

        if (destinationIx > 0) {
            final Intent destinationIntent = createDestinationIntent(
                    guidanceInfo,
                    destinationIx - 1,
                    instructionIx - 1);

            if (destinationIntent != null) {
                mActivity.finish();
                mActivity.startActivity(destinationIntent);
            }
        }
    }

    /**
     * Returns null when no location exists at destinationIx. The location goes into the
     * application's reference-countable store, and only the returned token is put in the intent,
     * keyed by PlaceInfoActivity's canonical name. The finally block releases this method's hold
     * on the location even when storing throws.
     */
    private Intent createDestinationIntent(
            final ActiveGuidanceManager.GuidanceInfo guidanceInfo,
            final long destinationIx,
            final long instructionIx) {

        Intent destinationIntent = null;

        final Location destinationLoc = guidanceInfo.getDestination(destinationIx);
        if (destinationLoc != null) {
            try {
                destinationIntent = new Intent(mActivity, PlaceInfoActivity.class);
                final long locationToken = getMainApp().getReferenceCountableDrop().store(destinationLoc);
                destinationIntent.putExtra(PlaceInfoActivity.class.getCanonicalName(), locationToken);
            } finally {
                destinationLoc.release();
            }
        }

        return destinationIntent;
    }

    private final BroadcastReceiver mArrivalBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(final Context context, final Intent intent) {
            final EngineManager engineManager = EngineManager.getEngineManager();
            try {
                final Engine engine = engineManager.getEngine();
                if (engine != null) {
                    final ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
                    if (activeGuidanceManager != null) {
                        // Filled by getGuidanceInfo and released in the finally block, including
                        // after an activity has been started.
                        final ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

                        try {
                            activeGuidanceManager.getGuidanceInfo(guidanceInfo);

                            // Any state other than the two reached states is ignored.
                            switch (guidanceInfo.getState()) {
                                case STATE_VIA_POINT_REACHED: {
                                    Logger.i(ArrivalScreenController.TAG, "Via point reached");
                                    // Guidance is resumed at a via point so the route continues to
                                    // the next point.
                                    engine.getActiveGuidanceManager().resume();
                                    getMainApp().getDistributedRouteManager().arrive();
                                    startWaypointActivity(guidanceInfo);
                                    break;
                                }
                                case STATE_DESTINATION_REACHED: {
                                    Logger.i(ArrivalScreenController.TAG, "Destination Reached");
                                    // Passing null ends active guidance before the route is
                                    // reported complete.
                                    engine.getActiveGuidanceManager().setActive(null);
                                    getMainApp().getDistributedRouteManager().completeRoute();
                                    getMainApp().getDistributedRouteManager().participate(false);
                                    startDestinationActivity(guidanceInfo);
                                    break;
                                }
                            }
                        } finally {
                            guidanceInfo.release();
                        }
                    }
                }
            } catch (final EngineException e) {
                Logger.e(ArrivalScreenController.TAG, "Engine unavailable while handling arrival", e);
            }
        }
    };

    private final Activity mActivity;

    private static final String TAG = ArrivalScreenController.class.getSimpleName();
}
