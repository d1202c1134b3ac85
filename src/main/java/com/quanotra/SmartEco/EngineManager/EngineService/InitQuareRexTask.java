package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.ContextWrapper;

import com.cm.cmt.hybrid.HybridClient;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexHybridFactoryParams;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.EML.Weather.WeatherMapProvider;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;

/**
 * Started on its own thread by EngineService only when a QuareRex config exists. It relies on the
 * registered parameters returning that non-null config.
 */
public class InitQuareRexTask implements Runnable {
    private static final String TAG = "InitQuareRexTask";
    private final ContextWrapper mContext;
    private final WeakReference<EngineManager> mEngineManager;
    private final boolean mIsWeatherMapSupported;

    /**
     * Passed unchanged to every checkSyncState call.
     */
    private final static boolean VALIDATE = false;

    public InitQuareRexTask(ContextWrapper context, EngineManager engineManager, boolean isWeatherMapSupported) {
        mContext = context;
        mEngineManager = new WeakReference<EngineManager>(engineManager);
        mIsWeatherMapSupported = isWeatherMapSupported;
    }

    @Override
    public void run() {
        EngineServiceParameters engineParams = EngineServiceParameters.getInstance();
        QuareRexConfig cloudConfig = engineParams.getQuareRexConfig();

        // Create a QuareRexResources instance
        Logger.i(TAG, "creating QuareRexResources");

        QuareRexResources cmResources = new QuareRexResources(cloudConfig, mContext);

        /** QuareRex hybrid now startup */
        if (cloudConfig.mHybridServerType.equals("Online")) {
            // Online routing uses this USS flow
            SetupQuareRexUSSTask execUSS = new SetupQuareRexUSSTask(mContext);
            execUSS.execute();
        } else {
            // Offline (Hybrid) mode

            // Get a QuareRexHybridFactoryParams from QuareRexResources
            QuareRexHybridFactoryParams params = new QuareRexHybridFactoryParams();
            params.mConfig = cmResources.getConfig();
            params.mDevice = cmResources.getDevice();
            params.mHybrid = cmResources.getHybridClient();

            // Configure the routing engine
            EngineManager engineManager = mEngineManager.get();
            if (engineManager != null) {
                // getEngine() is assumed non-null here, unlike in the weather check below.
                engineManager.getEngine().configureQuareRexHybrid(params);
            }

            // resync the hybrid client if its state is not in sync
            boolean needsResync = !checkHybridSyncState(cmResources);
            if (needsResync) {
                // The manager may have been collected, so null can be passed here.
                QuareRexFixSyncTask resync = new QuareRexFixSyncTask(mEngineManager.get());
                resync.execute();
            } else {
                // notify SmartEco if the engine manager was available
                if (engineManager != null) engineManager.notifyQuareRexInitialisationComplete();
            }
        }

        // Register the new QuareRexResources instance with the ObjectRegistry
        SingletonObjectRegistry registry = SingletonObjectRegistry.getInstance();
        Logger.i(TAG, "Registering QuareRex resources");
        // Registered only after setup, so other code sees it configured. EngineService.onDestroy
        // destroys whatever instance is registered.
        registry.registerObject(cmResources);

        // Clear MapSafe data if required
        if (engineParams.clearMapsafeOnStartup()) {
            MapsafeAccessToken token = engineParams.getMapsafeAccessToken();
            // Without a token the wipe is skipped and notifyMapsafeCleared is not called.
            if (token != null) {
                DataStore.wipeCloudData(mContext, cloudConfig, token);
                EngineServiceParameters.getInstance().notifyMapsafeCleared();
            }
        }

        // see if we need to start the weather map updater
        if (mIsWeatherMapSupported) {
            EngineManager engineManager = mEngineManager.get();
            if (engineManager != null && engineManager.getEngine() != null) {
                WeatherMapProvider weatherProvider = engineManager.getEngine().getWeatherMapProvider();
                if (weatherProvider != null) {
                    weatherProvider.updateData();
                }
            }
        }
    }


    /**
     * Repeats the sync state check until the hybrid client is no longer busy.
     * @param cmResources
     * @return true:  Hybrid client state is in sync.
     *         false: otherwise.
     */
    private static boolean checkHybridSyncState(QuareRexResources cmResources) {
        boolean toReturn = false;
        boolean gotSyncState = false;

        // Retries immediately, with no delay or limit, for as long as BusyError is thrown.
        while(!gotSyncState) {
            try {
                toReturn = cmResources.getHybridClient().checkSyncState(VALIDATE);
                Logger.i(TAG, "checkSyncState returned " + toReturn);
                gotSyncState = true;
            } catch (HybridClient.BusyError e) {
                Logger.w(TAG, "Unable to check sync state because it is busy.");
            }
        }

        return toReturn;
    }
}
