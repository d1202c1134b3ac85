/*
 * Runs the navigation engine as a local Android service, started after the static
 * EngineServiceParameters instance has been registered. The first start with a non-null intent
 * builds a ConcreteImplementation, whose constructor launches a background thread. That thread
 * validates the parameters, optionally wipes the QuareRex data directory, initialises the engine
 * through EngineManager, connects the location feeds and starts QuareRex setup on yet another
 * thread. Clients bind to get the service object directly. onDestroy releases any registered
 * QuareRexResources and shuts the engine down; if creation is still running, shutdown is deferred
 * through a flag that the creation thread checks when it finishes.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import android.app.Service;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.cm.jni.CMTHybrid.CMTHybridLoader;
import com.quanotra.EML.DebugServices;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.concurrent.atomic.AtomicBoolean;

/** The engine service parameters must be filled in before this is started */
public class EngineService extends Service {
    
    private static final String LOG_TAG = "EngineService";

    // Provides a local binder to this service
    public class LocalBinder extends Binder {
        /**
         * Returns the enclosing service instance itself, so in-process callers get direct access
         * to its methods.
         */
        public EngineService getService(){
            return EngineService.this;
        }
    }

    /**
     * Created on the first start that carries an intent and reused by later starts; set back to
     * null in onDestroy after its destroy call.
     */
    private ConcreteImplementation mImpl = null;
    private final IBinder mBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent arg0) { return mBinder; }

    @Override
    public void onCreate() {
        // No-op
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags,
                              final int startId) {

        if (intent == null) {
            /* The service has restarted with no intent. We can't restart as we
             * have none of our initialisation information. */
            stopSelf();
        } else {
            // Repeated start commands leave the existing implementation and its creation thread
            // untouched.
            if(mImpl == null){
                mImpl = new ConcreteImplementation(EngineManager.getEngineManager());
            }
        }

        // With START_NOT_STICKY the system does not recreate the service after killing it unless
        // start intents are still pending.
        return START_NOT_STICKY;
    }

    /**
     * Deletes children before the directory itself, because File.delete fails on a non-empty
     * directory; each failure is logged and the walk continues, so the caller never sees an
     * exception.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (!fileOrDirectory.exists()) {
            Logger.e(LOG_TAG, "Could not delete '" +
                fileOrDirectory.getAbsolutePath() + "' - does not exist");
        } else {
            if (fileOrDirectory.isDirectory()) {
                for (File child : fileOrDirectory.listFiles())
                    deleteRecursive(child);
            }

            if (!fileOrDirectory.delete()) {
                Logger.e(LOG_TAG, "Could not delete '" +
                    fileOrDirectory.getAbsolutePath() + "'");
            }
        }
    }

    @Override
    public void onDestroy() {      
        // Destroy any QuareRex resources
        QuareRexResources quareRexResources =
            SingletonObjectRegistry.getInstance().getObject(QuareRexResources.class);
        if (quareRexResources != null) {
            // Unregistering before destroy means registry lookups stop returning the instance that
            // is about to be destroyed.
            SingletonObjectRegistry.getInstance().unregisterObject(QuareRexResources.class);
            quareRexResources.destroy();
        }

        // shutdown the engine manager
        if(mImpl != null){
            // clear our singleton object ref to the engine manager
            EngineManager.clearEngineManager();
            // destroy our service parts
            mImpl.destroy();
            // clear our singleton object ref to the service parts
            mImpl = null;
        }
    }

    /**
     *  Holds the engine state owned by the EngineService
     */
    private class ConcreteImplementation {
        /**
         * Set by destroy when it arrives before construction has finished; tryCreateEngine
         * consumes it in its finally block and tears the new engine down instead of keeping it.
         */
        final AtomicBoolean mDestructOnConstructed = new AtomicBoolean(false);
        /**
         * Held weakly, so every user calls get() and skips its work when the manager is gone.
         */
        final WeakReference<EngineManager> mEngineManager;
        Engine mEngine;
        /**
         * Written inside synchronized(this) and read by the synchronized destroy, so both sides
         * use this object's monitor.
         */
        boolean mIsConstructed;
        ConcreteImplementation(EngineManager engineManager) {
            mEngineManager = new WeakReference<EngineManager>(engineManager);
            // The constructor returns at once and all engine creation runs on this thread, so
            // onStartCommand does not block the main thread.
            new EngineCreationThread("EngineService-creation").start();
        }

        /**
         * Throws RuntimeException when no parameters are registered or the files path is null;
         * EngineCreationThread catches these and shuts the manager down.
         */
        void doCreate(EngineManager engineManager) {
            EngineServiceParameters engineParams = EngineServiceParameters.getInstance();
            if (engineParams != null) {
                /* EngineManager Initialisation Code */
                // Find out where to store files                                
                if (engineParams.getEngineFilesPath() == null)
                    throw new RuntimeException("Cannot get engine files path - sdcard possibly unmounted");
    
                // A config whose type is "Online" gives false and skips the native library load,
                // and a null config also gives false.
                boolean cloudEnabled = engineParams.getQuareRexConfig() != null &&
                                  !engineParams.getQuareRexConfig().mHybridServerType.equals("Online");
                if (cloudEnabled) {
                    // Any QuareRexConfig that's not Online requires the Hybrid library.
                    Logger.i(LOG_TAG, "loading Hybrid library...");
                    CMTHybridLoader.loadLibrary();
                }

                Engine.checkJNIThreadInit();

                DebugServices.registerSelf();

                // The directory is cleared before tryCreateEngine so that later setup starts from
                // an empty store; notifyQuareRexCleared is still called when some deletes failed,
                // because deleteRecursive only logs.
                if (engineParams.clearQuareRexOnStartup()) {
                    Logger.d(LOG_TAG, "Clearing Quarerex data directory");
                    File quareRexDirFile = new File(engineParams.getQuareRexDir());

                    deleteRecursive(quareRexDirFile);
                    engineParams.notifyQuareRexCleared();

                    Logger.d(LOG_TAG, "Cleared Quarerex data directory");
                }

                // now after clearing out the quarerex folder, we can setup everything to use it.
                tryCreateEngine(engineParams, engineManager);
            } else {
                throw new RuntimeException("No engine service parameters provided");
            }
        }

        /**
         * Runs the whole startup in one try block. Any exception marks the engine for teardown,
         * and the finally block always calls notifyInitComplete before posting that teardown to
         * the main thread when it is needed.
         */
        void tryCreateEngine(EngineServiceParameters engineParams, EngineManager engineManager) {
            boolean destroy = false;
            boolean connected = false;
            try {
                /* Engine Initialisation Code */
                Context appCtx = engineParams.getContext();
                QuareRexConfig quareRexConfig = engineParams.getQuareRexConfig();
                engineManager.startEngineInit(engineParams.getEngineFilesPath(),
                                            engineParams.getMapID(),
                                            null,
                                            engineParams.getAppDebugString(),
                                            quareRexConfig,
                                            appCtx,
                                            engineParams.createAppLocaliser(),
                                            engineParams.getPOITypeMapping());
    
                /* Post Engine Initialisation Code */
                mEngine = engineManager.getEngine();

                // set the engine units, since we can, right now
                Engine.Units curUnits = engineParams.getEngineUnits();
                mEngine.setUnits(curUnits);

                // connect to the location service and pick the GPS source
                WrappedLocationManager.getSharedInstance().connectToService(
                        appCtx,
                        engineParams.createLastGPSFixManager());
                // Set only after connectToService has returned, so teardown disconnects only a
                // connection that was actually made.
                connected = true;

                // A replay file replaces the live GPS source; when none is set the device GPS is
                // used.
                String gpsReplayFile = engineParams.getGPSReplayFile();
                if (gpsReplayFile != null){
                    WrappedLocationManager.getSharedInstance().playBackLog(gpsReplayFile);
                } else {
                    WrappedLocationManager.getSharedInstance().useGPSLocation();
                }
    
                // finally start feeding the engine the (real or debug) GPS
                startLocationListening();

                // setup cache status recording or playback.
                String cacheLogRecordPath = engineParams.getCacheStatusRecordFile();
    
                // Recording wins over replay: when both paths are non-empty only recording starts,
                // and when both are empty neither runs.
                if (!cacheLogRecordPath.isEmpty()) {
                    mEngine.getCacheLoggingManager().startLogging(cacheLogRecordPath);
                } else {
                    String cacheLogReplayPath = engineParams.getCacheStatusReplayFile();
                    if (!cacheLogReplayPath.isEmpty()) {
                        mEngine.getCacheLoggingManager().startLogPlayback(cacheLogReplayPath);
                    }
                }

                // Register a QuareRexResources instance with the SingletonObjectRegistry
                // so it can be used from other areas of the app
                if (quareRexConfig != null) {
                    QuareRexResources quareRexResources =
                        SingletonObjectRegistry.getInstance().getObject(QuareRexResources.class);

                    // An instance registered earlier is destroyed first. InitQuareRexTask
                    // registers the replacement.
                    if (quareRexResources != null) {
                        SingletonObjectRegistry.getInstance().unregisterObject(QuareRexResources.class);
                        quareRexResources.destroy();
                    }

                    // Engine creation does not wait for QuareRex setup to finish.
                    Thread quareRexInitThread =
                        new Thread(new InitQuareRexTask(new ContextWrapper(appCtx), engineManager, engineParams.isWeatherMapSupported()), "InitQuareRex");

                    // Runs in parallel with the rest of this method, so mIsConstructed can become
                    // true before the QuareRex resources are registered.
                    quareRexInitThread.start();
                }

                // Try to get hold of the persistence
                engineManager.initDataStore(appCtx, engineParams.getDataStoreDefaultNameBuilder());
                // MapInfo.xml is written into the engine files directory that doCreate already
                // checked for null.
                engineManager.writeOutMapInfo(engineParams.getEngineFilesPath() + "/MapInfo.xml");

                synchronized (this) {
                    mIsConstructed = true;
                }
            } catch (Exception e) {
                Logger.e(LOG_TAG, "Failed to create engine", e);
                destroy = true;
                mEngine = null;
            } finally {
                boolean interrupted = false;
                // getAndSet(false) consumes a pending destroy request exactly once. It applies
                // only when the engine was created, because the catch block has already nulled
                // mEngine on failure.
                if (mEngine != null && mDestructOnConstructed.getAndSet(false)) {
                    Logger.e(LOG_TAG, "Failed to create engine - Engine requested to be destroyed immediately upon creation");
                    mEngine = null;
                    interrupted = true;
                    destroy = true;
                }
                // Called on success, failure and interruption alike, with interrupted true only in
                // the deferred-destroy case.
                engineManager.notifyInitComplete(engineParams.getContext(), interrupted);

                if (destroy) {
                    // The teardown runs on the application's main looper rather than on this
                    // creation thread, and it ends with stopSelf so the service does not keep
                    // running without an engine.
                    Handler handler = new Handler(getApplication().getMainLooper());
                    final boolean disconnect = connected;
                    handler.post(new Runnable() { @Override public void run() {
                        stopLocationListening();
                        if (disconnect) {
                            WrappedLocationManager.getSharedInstance().disconnectFromService(EngineService.this.getApplicationContext());
                        }
                        EngineManager.clearEngineManager();
                        shutdownEngineManager();
                        EngineService.this.stopSelf();
                    }});
                }
            }
        }

        /**
         * These synchronized methods share the ConcreteImplementation monitor with destroy, so
         * starting, stopping and shutting down never interleave.
         */
        synchronized void startLocationListening() {
            try {
                EngineManager engineManager = mEngineManager.get();
                if (engineManager != null) {
                    EngineServiceParameters engineParams = EngineServiceParameters.getInstance();
	                // The fix manager comes from its own createLastGPSFixManager call, separate
	                // from the one passed to connectToService.
	                engineManager.startLocationListener(engineParams.createLastGPSFixManager());
	            }
            } catch (EngineException e) {
                Logger.e(LOG_TAG, "Engine not initialised properly", e);
            }
        }

        synchronized void stopLocationListening() {
            try {
                EngineManager engineManager = mEngineManager.get();
                if (engineManager != null) engineManager.stopLocationListener();
            } catch (EngineException e) {
                Logger.e(LOG_TAG, "Engine not initialised properly", e);
            }
        }

        /**
         * Before construction completes this only records the request; the creation thread then
         * performs the teardown in the finally block of tryCreateEngine.
         */
        synchronized void destroy() {
            if (mIsConstructed) {
                /* Destroy Engine Code */
                stopLocationListening();
                WrappedLocationManager.getSharedInstance().disconnectFromService(EngineService.this.getApplicationContext());

                /** Clean up the engine !!! */
                shutdownEngineManager();
            } else {
                mDestructOnConstructed.set(true);
            }
        }

        synchronized void shutdownEngineManager() {
            try {
                EngineManager engineManager = mEngineManager.get();
                if (engineManager != null) engineManager.notifyShutdown();
            } catch (EngineException e) {
                Logger.e(LOG_TAG, "Engine not initialised properly", e);
            }
        }

        /** Creates the engine and performs other engine construction related code like initialising
          * the local data stores and all the paths and things */
        private final class EngineCreationThread extends Thread {
            private EngineCreationThread(String threadName) {
                super(threadName);
            }

            @Override
            public void run() {
                // Gives this worker thread a Looper so that code running on it can create
                // Handlers.
                Looper.prepare();
                
                Engine.checkJNIThreadInit();

                EngineManager engineManager = mEngineManager.get();
                if (engineManager != null) {
                    try {
                        doCreate(engineManager);
                    } catch (RuntimeException e) {
                        Logger.e(LOG_TAG, "Error when initializing ConcreteImplementation", e);
                        EngineManager.clearEngineManager();
                        shutdownEngineManager();
                    }
                } else {
                    // If the manager has already been collected, nothing is created and no init
                    // completion is reported.
                    Logger.w(LOG_TAG, "No EngineManager, skip creating ConcreteImplementation");
                }
            }
        }
    }
}
