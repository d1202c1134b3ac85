package com.melvera.SmartGPS;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;

import com.melvera.SmartGPS.Settings.SafetyAlertsSetupManager;
import com.melvera.SmartGPS.Util.CustomNotification;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineService;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.QuareRexSync.QuareRexSyncListener;
import com.quanotra.SmartEco.QuareRexSync.QuareRexSyncManager;
import com.quanotra.SmartEco.QuareRexSync.QuareRexSynchroniser;
import com.quanotra.SmartEco.QuareRexSync.TimeInterval;
import com.quanotra.SmartEco.QuareRexSync.VariableDelayRepeatedExecutionThread;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Traffic.IPTrafficUpdater;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * The app's engine service. It registers the engine parameters before EngineService builds the
 * engine, and once the engine is up it restores a persisted route and runs the service-side
 * pieces: safety alert setup, the guidance voice for the current country, IP traffic updates
 * (unless the parameters disable them), and the notification shown while a route is active. Once
 * QuareRex is initialised it runs the cloud sync and tells the app of each Mapsafe sync by a local
 * broadcast.
 */
public final class NavigatorService extends EngineService {
    private static final String LOG_TAG = "NavigatorService";

    /** Local broadcast sent after each Mapsafe sync; MyPlacesActivity refreshes its lists on it. */
    private static final String INTENT_MAPSAFE_SYNC_PERFORMED =
            "com.melvera.SmartGPS.NavigatorService.IntentMapsafeSyncPerformed";
    private static final TimeInterval SYNC_DELAY_ON_EXCEPTION = new TimeInterval(60, TimeUnit.SECONDS);

    private Handler mHandler;
    private NotificationManager mNotificationManager;
    /**
     * Kept, because asking EngineManager for the manager after a shutdown would make a new one.
     */
    private EngineManager mEngineManager;
    /** Set in onDestroy; engine pieces that arrive later are not started. */
    private boolean mDestroyed;

    private ActiveGuidanceManager mActiveGuidanceManager;
    private SafetyAlertsSetupManager mSafetyAlertsSetupManager;
    private CountryProvider mCountryProvider;
    private VoiceSelection mVoiceSelection;
    private IPTrafficUpdater mIPTrafficUpdater;
    private boolean mGuidanceNotificationShown;
    private QuareRexSyncManager mSyncManager;
    private VariableDelayRepeatedExecutionThread mSyncThread;

    @Override
    public void onCreate() {
        super.onCreate();
        Logger.d(LOG_TAG, "onCreate");
        mHandler = new Handler(getMainLooper());
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        // The parameters live for the process; a service started again after a stop keeps them.
        if (EngineServiceParameters.getInstance() == null) {
            EngineServiceParameters.registerInstance(new MainEngineServiceParams((MainApplication) getApplication()));
        }
        mEngineManager = EngineManager.getEngineManager();
        mEngineManager.registerInitListener(mEngineInitListener);
        mEngineManager.registerQuareRexInitListener(mQuareRexInitListener, true);
    }

    @Override
    public void onDestroy() {
        Logger.d(LOG_TAG, "onDestroy");
        mDestroyed = true;
        mHandler.removeCallbacksAndMessages(null);
        mEngineManager.removeInitListener(mEngineInitListener);
        mEngineManager.removeQuareRexInitListener(mQuareRexInitListener);
        if (mSyncThread != null) {
            mSyncThread.interrupt();
            mSyncManager.destroy();
        }

        // Torn down while the engine still exists; super.onDestroy shuts it down.
        if (mActiveGuidanceManager != null) {
            mActiveGuidanceManager.removeListener(mActiveGuidanceListener);
            mActiveGuidanceManager = null;
        }
        mActiveGuidanceListener.getNativeAdapter().destroy();
        mNotificationManager.cancel(NotificationBarIds.GUIDANCE_RUNNING.ordinal());
        if (mCountryProvider != null) {
            mCountryProvider.onPause();
            mCountryProvider.removeListener(mVoiceSelection);
            mCountryProvider = null;
        }
        if (mSafetyAlertsSetupManager != null) {
            mSafetyAlertsSetupManager.destroy();
            mSafetyAlertsSetupManager = null;
        }
        if (mIPTrafficUpdater != null) {
            mIPTrafficUpdater.destroy();
            mIPTrafficUpdater = null;
        }

        super.onDestroy();
    }

    private final EngineManager.EngineInitListener mEngineInitListener = new EngineManager.EngineInitListener() {
        /**
         * Called on the engine creation thread.
         */
        @Override
        public void onEngineInitComplete(final Engine engine) {
            Logger.i(LOG_TAG, "Engine created");
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(NavigatorService.this);
            final Runnable restoreRoute = new RestorePersistedRouteRunner(getApplicationContext(), prefs);
            // On its own thread, so a failure there cannot fail the engine start.
            new Thread("RestorePersistedRoute") {
                @Override
                public void run() {
                    Engine.checkJNIThreadInit();
                    restoreRoute.run();
                }
            }.start();

            // The rest needs the main thread: the country provider polls with a Handler of the
            // thread that makes it.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        startEnginePieces(engine);
                    }
                }
            });
        }

        @Override
        public void onEngineInitFailed(Engine.Error error) {
            Logger.e(LOG_TAG, "Engine creation failed: " + error);
        }
    };

    private final EngineManager.QuareRexInitialisationListener mQuareRexInitListener =
            new EngineManager.QuareRexInitialisationListener() {
        @Override
        public void onQuareRexValidationStarted() {
        }

        /**
         * May come from a background thread.
         */
        @Override
        public void onQuareRexInitialisationComplete() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (!mDestroyed) {
                        startCloudSync();
                    }
                }
            });
        }
    };

    /**
     * Syncs with the QuareRex resources that InitQuareRexTask registered: Mapsafe (and hybrid,
     * when the resources have a hybrid client) on a thread of its own, and hybrid notifications.
     */
    private void startCloudSync() {
        final QuareRexResources resources = SingletonObjectRegistry.getInstance().getObject(QuareRexResources.class);
        final QuareRexConfig config = resources.getConfig();
        mSyncManager = new QuareRexSyncManager(mSyncListener, mEngineManager.getDataStore(),
                resources.getHybridClient() == null, false);
        mSyncManager.setLayers(config.mLightLayers, config.mHeavyLayers);
        mSyncManager.setNetworkConnectionType(NetworkConnectivity.determineNetworkUsageMode(
                NetworkConnectivity.AllowedNetworks.ANY_NETWORK,
                (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)));
        mSyncManager.setupNotifications(config.mApiKey, config.mDeviceID);
        mSyncManager.getAndSetSynchroniser(new QuareRexSynchroniser(this, resources));

        final QuareRexSyncManager.SyncWrapper runNow = new QuareRexSyncManager.SyncWrapper() {
            @Override
            public void run(Callable<Void> call) throws Exception {
                call.call();
            }
        };
        mSyncThread = new VariableDelayRepeatedExecutionThread(new Callable<Long>() {
            @Override
            public Long call() throws Exception {
                return Math.min(mSyncManager.maybeSyncMapsafe(runNow), mSyncManager.maybeSyncHybrid(runNow));
            }
        }, "QuareRexSync", SYNC_DELAY_ON_EXCEPTION);
        mSyncThread.start();
    }

    private final QuareRexSyncListener mSyncListener = new QuareRexSyncListener() {
        /**
         * Called with true as a Mapsafe sync starts and with false once it has ended.
         */
        @Override
        public void onMapsafeSync(boolean running) {
            if (!running) {
                LocalBroadcastManager.getInstance(NavigatorService.this)
                        .sendBroadcast(new Intent(INTENT_MAPSAFE_SYNC_PERFORMED));
            }
        }

        @Override
        public void onSyncProgress(float progress) {
        }

        @Override
        public void onSyncDownloadStarted() {
        }

        @Override
        public void onSyncSuccessful() {
        }

        @Override
        public void onSyncDataReady() {
        }

        @Override
        public void onSyncStarted() {
        }

        @Override
        public void onSyncAborted() {
        }
    };

    private void startEnginePieces(Engine engine) {
        mSafetyAlertsSetupManager = new SafetyAlertsSetupManager(this, engine);
        if (!EngineServiceParameters.getInstance().getDisableIPTrafficFlag()) {
            mIPTrafficUpdater = new IPTrafficUpdater(this, engine.getTrafficManager(), engine.getLocationProvider());
        }

        mVoiceSelection = new VoiceSelection(engine, this);
        mCountryProvider = new CountryProvider(this, engine,
                Double.valueOf(getString(R.string.DEFAULT_LOCATION_LATITUDE)),
                Double.valueOf(getString(R.string.DEFAULT_LOCATION_LONGITUDE)));
        // Adding the listener picks the voice for the current country at once.
        mCountryProvider.addListener(mVoiceSelection);
        mCountryProvider.onResume();

        mActiveGuidanceManager = engine.getActiveGuidanceManager();
        mActiveGuidanceManager.addListener(mActiveGuidanceListener);
        // A route may already be active.
        updateGuidanceNotification();
    }

    /**
     * Shows the notification while a route is active and removes it when none is. Main thread only.
     */
    private void updateGuidanceNotification() {
        if (mActiveGuidanceManager == null) {
            return;
        }
        final RouteDirector activeRoute = mActiveGuidanceManager.getActive();
        final boolean routeActive = activeRoute != null;
        if (activeRoute != null) {
            activeRoute.release();
        }
        if (routeActive == mGuidanceNotificationShown) {
            return;
        }
        mGuidanceNotificationShown = routeActive;

        final int id = NotificationBarIds.GUIDANCE_RUNNING.ordinal();
        if (routeActive) {
            final Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent contentIntent = PendingIntent.getActivity(this, id, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            mNotificationManager.notify(id, new CustomNotification.LongMessageBuilder(this)
                    .setSmallIcon(R.drawable.adp_global_launcher_icon)
                    .setContentTitle(getString(R.string.ID_APP_NAME))
                    .setContentText(getString(R.string.ID_GUIDANCE_GUIDING_YOU_TO_YOUR_NEXT_DESTINATION))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(false)
                    .build());
        } else {
            mNotificationManager.cancel(id);
        }
    }

    private final IActiveGuidanceListener mActiveGuidanceListener = new IActiveGuidanceListener() {
        private final NativeAdapter mNativeAdapter = new NativeAdapter(this);

        @Override
        public NativeAdapter getNativeAdapter() {
            return mNativeAdapter;
        }

        /**
         * May come from an engine thread.
         */
        @Override
        public void onActiveRouteChange() {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    updateGuidanceNotification();
                }
            });
        }

        @Override
        public void notifyCalculationFailure(RouteDirector routeDirector, Routing.CalcType calculationFailureType,
                                             Routing.CalcError calculationFailure) {
            Logger.w(LOG_TAG, "Route calculation failed: " + calculationFailureType + " " + calculationFailure);
        }
    };
}
