/*
 * Central application object: it loads the native libraries, sets up logging and locale, and
 * lazily builds and caches shared services that activities fetch through getters (POI types,
 * resources, local data points, the search runner, the store and the distributed route manager).
 * Several of those services register an engine-shutdown listener that tears them down and clears
 * their field, so the next getter call builds a fresh instance. Engine lifetime is tracked by a
 * reference count: setEngine takes it from zero to one, increments only succeed while it is above
 * zero, and the decrement that reaches zero drops the engine and stops NavigatorService.
 * ActivityRegistry turns per-activity resume and pause calls into app-wide foreground and
 * background events, which keep the distributed route manager's foreground flag current. Changes
 * to the close safety-alert list drive audio alert queuing through an inner listener.
 */
package com.melvera.SmartGPS;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.melvera.SmartGPS.DistributedRoute.DistributedRouteListener;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.Util.CrashlyticsLogger;
import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.Common.DebugLogging;
import com.quanotra.Common.LogConsole;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.DistributedRoute.DistributedRouteManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.DebugService;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteManagerDelegate;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.MyPlace.Models.MyPlacesModelContainer;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.UI.ObjectDrop;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public final class MainApplication extends Application {
	private static final String LOG_TAG = "SmartPhone";

	/**
	 * Cached ANDROID_ID, filled on the first getDeviceID call.
	 */
	private String mDeviceID;
	/**
	 * Cached version name; set to an empty string when the lookup fails, so null only means it has
	 * not been looked up yet.
	 */
	private String mSoftwareVersion;
	private POITypeManager mPOITypeManager;
	private ResourceProvider mResourceProvider;
    private LocaleManager mLocaleManager;
    private DistributedRouteManager mDistributedRouteManager;
    private DistributedRouteManagerDelegate mDistributedRouteManagerDelegate;
    private DistributedRouteListener mDistributedRouteListener;

    private SafetyAlertTypeFilter mSafetyAlertFilter;
    private ObjectDrop<ReferenceCountable> mReferenceCountableDrop;
    private LocalDataPointManager mLocalDataPointManager;
    private DataPointAlertNotificationListener mDataPointSafetyAlertNotificationListener;
	private PersistenceSearchRunner mSearchRunner;
	private MyPlacesModelContainer mMyPlacesModelContainer;

    /**
     * Built lazily under the application lock by getActivityRegistry, so every caller shares one
     * registry.
     */
    private ActivityRegistry mActivityRegistry;

    public synchronized ActivityRegistry getActivityRegistry() {
        if (mActivityRegistry == null) {
            mActivityRegistry = new ActivityRegistry();
        }
        return mActivityRegistry;
    }

	/**
	 * NONE until a load is attempted or after the engine is cleared, FAILURE after
	 * setEngineLoadAttempted, SUCCESS once setEngine gets a non-null engine.
	 */
	public enum EngineLoadState { NONE, FAILURE, SUCCESS };
	private EngineLoadState mEngineLoadState = EngineLoadState.NONE;
	/**
	 * Changing this flag through setExitingFlag gives up or takes back one engine reference.
	 */
	private boolean mExitingFlag = false;
	private StoreInstance mStoreInstance;
	private Handler mHandler;
	/**
	 * Number of holders of mEngine; setEngine moves it from zero to one, and zero means no engine
	 * is held.
	 */
	private int mEngineReferenceCount = 0;

    static {
        // Runs when the class is initialized, before onCreate, so any native-backed engine type
        // used later already has its libraries loaded.
        System.loadLibrary("CMTSmartData");
        System.loadLibrary("mapsafe");
        System.loadLibrary("EML");
    }

    public interface ApplicationBackgroundStatusListener {
        void onApplicationPaused();

        void onApplicationPausing();

        void onApplicationResumed(boolean comesFromPausingState);
    }

    /**
     * A class that is responsible for the relationship between application and its activities. 
     * This class tracks the lifecycle of Activities that are owned by this application and
     * provide an abstraction to receive application background/foreground status without having
     * to dig into the fact that there would be many resume/pause calls when switching between 
     * two activities.
     *
     */
    public static class ActivityRegistry {
        /**
         * A new timer is created on each pause; a resume cancels it before it fires, so PAUSED is
         * never reported for a quick activity switch.
         */
        private Timer mActivityTransitionTimer;
        private TimerTask mActivityTransitionTimerTask;
        private AppStatus mStatus = AppStatus.RESUMED;
        private List<ApplicationBackgroundStatusListener> mListeners = new ArrayList<ApplicationBackgroundStatusListener>();
        private boolean mApplicationInBackground = false;
        /**
         * Grace period in milliseconds between one activity pausing and the next resuming before
         * the whole app counts as in the background.
         */
        private final long MAX_ACTIVITY_TRANSITION_TIME = 1000;

        public ActivityRegistry() {
        }

        /**
         * Cancels any pending background report, then tells listeners the app is in the foreground
         * again.
         */
        public void appActivityResumed() {
            synchronized (this) {
                if (mActivityTransitionTimer != null) {
                    mActivityTransitionTimer.cancel();
                }

                for (ApplicationBackgroundStatusListener listener : mListeners) {
                    // The argument is true when the resume came within the grace period (the timer
                    // never fired), false when PAUSED was already reported; e.g. pause at 0 ms and
                    // resume at 300 ms gives true, resume at 1500 ms gives false.
                    listener.onApplicationResumed(!mApplicationInBackground);
                }

                mApplicationInBackground = false;
                mStatus = AppStatus.RESUMED;
            }
        }

        /**
         * Reports PAUSING to listeners at once, then schedules a one-shot task that marks PAUSED
         * and calls onApplicationPaused after the grace period; those later callbacks run on the
         * timer's own thread, not the main thread.
         */
        public void appActivityPaused() {
            mActivityTransitionTimer = new Timer();
            mActivityTransitionTimerTask = new TimerTask() {
                @Override
                public void run() {
                    // Locks the registry so the state change and the listener loop cannot
                    // interleave with a resume or a register call.
                    synchronized(ActivityRegistry.this) {
                        mApplicationInBackground = true;
                        mStatus = AppStatus.PAUSED;

                        for (ApplicationBackgroundStatusListener listener : mListeners) {
                            listener.onApplicationPaused();
                        }
                    }
                }
            };

            synchronized (this) {
                mStatus = AppStatus.PAUSING;
                for (ApplicationBackgroundStatusListener listener : mListeners) {
                    listener.onApplicationPausing();
                }
            }

            // Only report the application as paused if no activity resumes in the meantime
            mActivityTransitionTimer.schedule(mActivityTransitionTimerTask, MAX_ACTIVITY_TRANSITION_TIME);
        }

        public void register(ApplicationBackgroundStatusListener newListener) {
            synchronized(this) {
                mListeners.add(newListener);
            }
        }

        /**
         * Returns whether the listener had been registered.
         */
        public boolean unregister(ApplicationBackgroundStatusListener oldListener) {
            synchronized(this) {
                return mListeners.remove(oldListener);
            }
        }

        public enum AppStatus { 
            RESUMED, 
            PAUSING, 
            PAUSED 
        }

        public synchronized AppStatus getStatus() {
            return mStatus;
        }
    }
    
	private final class DataPointAlertNotificationListener implements
																   LocalDataPointManager.LocalDataPointListener, 
																   SharedPreferences.OnSharedPreferenceChangeListener {
		
		/**
		 * Event IDs whose audio alert has been queued and not yet cancelled; each new list is
		 * compared against this set to find alerts that have disappeared.
		 */
		private final Set<Long> mQueuedAudioAlertIDs = new HashSet<Long>();
		private boolean mUseAudibleAlerts = true;
		
		public DataPointAlertNotificationListener() {
			Context context = getApplicationContext();
			SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
			// The preference read defaults to false when the key is absent, replacing the field's
			// initial value.
			mUseAudibleAlerts = preferences.getBoolean(context.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS), false);
			// Registers itself so mUseAudibleAlerts follows later changes to the setting.
			preferences.registerOnSharedPreferenceChangeListener(this);
		}
		
		@Override
		public void onChanged(final LocalDataPointManager.LocalDataPointList list) {
			// With audible alerts off, list changes are ignored and already queued IDs stay in the
			// set until a check runs with alerts on.
			if(mUseAudibleAlerts) {
				checkAndIssueAudioNotification(list);
			}
		}

		@Override
		public void onDistancesUpdated(final LocalDataPointManager.LocalDataPointList list) {
		}

		@Override
		public void onSharedPreferenceChanged(final SharedPreferences sharedPreferences,
												   final String key) {
			Context context = MainApplication.this.getApplicationContext();
				
			// Only the audible-alert key updates the flag; every other key is ignored.
			if(key.equals(context.getText(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS))) {
				mUseAudibleAlerts = sharedPreferences.getBoolean(key, false);
			}
		}
		
		/**
		 * Starts by treating every queued ID as stale; each alert data point still in the list
		 * that needs or had a notification removes its ID from that set, and REQUIRED ones are
		 * queued and marked NOTIFIED. IDs left over are no longer listed, so their queued audio is
		 * cancelled. Example: queued {5, 7}, list holds 7 (NOTIFIED) and 9 (REQUIRED): 9 is
		 * queued, 5 is cancelled, leaving {7, 9}.
		 */
		private void checkAndIssueAudioNotification(final LocalDataPointManager.LocalDataPointList list) {
			final SafetyAlertsManager safetyAlertsManager = EngineManager.getEngineManager().getEngine().getSafetyAlertsManager();
			final Set<Long> staleQueuedAudioAlertIDs = new HashSet<Long>();
			staleQueuedAudioAlertIDs.addAll(mQueuedAudioAlertIDs);
			final EnumSet<SafetyAlert.Type> notifiedAreaAlerts = EnumSet.noneOf(SafetyAlert.Type.class);
			for(final LocalDataPointManager.LocalDataPoint element : list) {
				// Assumes every element of the close safety-alert list is an AlertDataPoint; any
				// other type would throw ClassCastException here.
				final AlertDataPoint dataPoint = (AlertDataPoint)element;
				final SafetyAlert safetyAlert = dataPoint.getSafetyAlert();
				//We only consider actual safety alerts.
				final boolean notificationRequired = dataPoint.getAudioNotificationStatus() != AlertDataPoint.NotificationType.NOT_REQUIRED;
				if((safetyAlert != null) && notificationRequired) {
					//This already exists and we queued it up already.
					staleQueuedAudioAlertIDs.remove(dataPoint.getEventID());
					if(dataPoint.getAudioNotificationStatus() == AlertDataPoint.NotificationType.REQUIRED) {
						// For area alert types only the first data point of a type is voiced in
						// one pass; non-area types are never added to notifiedAreaAlerts, so each
						// of them is queued.
						if(!notifiedAreaAlerts.contains(safetyAlert.mType)) {
							// The second argument says whether speed is spoken for this alert
							// type, the third whether a gong plays first, taken from a boolean
							// resource.
							safetyAlertsManager.queueAudioAlert(dataPoint.getEventID(), AlertDataPoint.isSpeedAudibleForAlertType(safetyAlert.mType), getResources().getBoolean(R.bool.PLAY_GONG_BEFORE_SAFETY_ALERT));
							mQueuedAudioAlertIDs.add(dataPoint.getEventID());
							if(SafetyAlertDataPointProvider.isAreaAlert(safetyAlert.mType)) {
								notifiedAreaAlerts.add(safetyAlert.mType);
							}
						}
						/*
						 * Even if we haven't queued up an audio alert because an existing alert is being issued, we still set this in order to avoid the same alert coming up multiple times until it goes away.   
						 */
						dataPoint.setAudioNotificationStatus(AlertDataPoint.NotificationType.NOTIFIED);
					}
				}
			}
			// These IDs were queued earlier but are absent from the current list.
			for(long eventIDToCancel : staleQueuedAudioAlertIDs) {
				safetyAlertsManager.cancelQueuedAudioAlert(eventIDToCancel);
				mQueuedAudioAlertIDs.remove(eventIDToCancel);
			}
		}
	}

	/**
	 * Keeps the distributed route manager's foreground flag in step: pausing clears it at once
	 * rather than after the grace period, and a resume sets it again.
	 */
	private ApplicationBackgroundStatusListener mApplicationBackgroundStatusListener = 
        new ApplicationBackgroundStatusListener() {
    
        @Override
        public void onApplicationResumed(boolean comesFromPausingState) {
            Logger.d(LOG_TAG, "Application resumed");

            // The getter returns null before initDistributedRouteManager has built the manager and
            // after engine shutdown.
            DistributedRouteManager drm = getDistributedRouteManager();
            if (drm != null) {
                drm.setIsApplicationOnForeground(true);
            }
        }
    
        @Override
        public void onApplicationPausing() {
            Logger.d(LOG_TAG, "Application pausing");

            DistributedRouteManager drm = getDistributedRouteManager();
            if (drm != null) {
                drm.setIsApplicationOnForeground(false);
            }
        }
    
        @Override
        public void onApplicationPaused() {
            Logger.d(LOG_TAG, "Application paused");
        }
    };

    @Override
	public void onConfigurationChanged(Configuration newConfig) {
		Logger.d(LOG_TAG,"onConfigurationChanged: " + newConfig);
		// Null until onCreate builds the locale manager.
		if (mLocaleManager != null) {
			mLocaleManager.updateLocale(newConfig);
		}
	}

	private LogConsole mDefaultLogConsole = null;

	@Override
	public void onCreate() {
		super.onCreate();
		// Handler bound to the thread running onCreate, the main thread; used to post toasts and
		// the distributed route setup back onto it.
		mHandler = new Handler();

        // Set the debugging properties
        File extDir = getExternalFilesDir(null);
        // getExternalFilesDir returns null when shared storage is unavailable, and the debug
        // service is then skipped without a log line.
        if (extDir != null) {
            File debugXml = new File(extDir, "debug.xml");
            if (debugXml.exists()) {
                Intent debugServiceIntent = new Intent(this, DebugService.class);
                debugServiceIntent.putExtra("DebugService.directory", extDir.getAbsolutePath());
                // startService returns null when the service cannot be found.
                if (startService(debugServiceIntent) == null) {
                    Logger.e(LOG_TAG, "Error starting debugging service");
                }
            } else {
                Logger.i(LOG_TAG, "No debug.xml, DebugService is not started");
            }
        }

		// Developer builds log to a local console; other builds disable assertions, start
		// Crashlytics and replace the default Logger handler with one that forwards to
		// Crashlytics.
		if (new BundleVersionChecker(this).isDeveloperBuild()) {
			// A new LogConsole is created here and used as the default log console.
			mDefaultLogConsole = new LogConsole();
			DebugLogging.addLogConsole(mDefaultLogConsole);
        } else {
			Assert.setEnabled(false);

			Crashlytics.start(this);
			DebugLogging.addLogConsole(CrashlyticsLogger.getInstance());

			Logger.removeDefaultHandler();
			Logger.addHandler(new Logger.LoggerHandler() {
				@Override
				public void log(int priority, String tag, String msg, Throwable tr) {
					// Appends the stack trace to the message when a throwable is given.
					Crashlytics.log(priority, tag, tr == null ? msg : msg + "\n" + Log.getStackTraceString(tr));
				}
			});
		}
		
		Logger.v("Lifecycle", "MainApplication onCreate");
		// Defaults are written before any getter reads preferences.
		SettingsActivity.setupDefaultPreferences(this);
		
        mLocaleManager = new LocaleManager(getBaseContext());
        mLocaleManager.updateLocale(getBaseContext().getResources().getConfiguration());
        
        try {
			// Forces AsyncTask to be loaded and initialized here, on the main thread, before any
			// other thread first touches it.
			Class.forName("android.os.AsyncTask");
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
        
        // Set up the EventRecorder once the Engine has been initialized.
        EngineManager.getEngineManager().registerInitListener(new EngineManager.EngineInitListener() {

			@Override
			public void onEngineInitFailed(Engine.Error error) {
				// Nothing to do
			}

			@Override
			public void onEngineInitComplete(Engine engine) {
				QuareRexConfig config = MainEngineServiceParams.getInstance().getQuareRexConfig();
				String appVersion = getSoftwareVersion();
				
				// Keeps the original value so it can be put back after initEventRecorder, so later
				// readers of the shared config see it unchanged.
				String hybridDir = config.mHybridDir;
				// Temporarily replace a null mHybridDir with an empty string
				if (config.mHybridDir == null) {
					config.mHybridDir = "";	
				}
				
				engine.initEventRecorder(10485760, 
					appVersion, config);
				
				// Restores the saved value, which may be null again.
				config.mHybridDir = hybridDir;
			}
        	
        });
	}
	
	public String getDeviceID() {
		// If the lookup returns null, it is repeated on the next call.
		if (null == mDeviceID)
			mDeviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		return mDeviceID;
	}
	
	public String getSoftwareVersion() {
		if (null == mSoftwareVersion) {
			try {
				PackageInfo packInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				mSoftwareVersion = packInfo.versionName;
			} catch (PackageManager.NameNotFoundException e) {
				Logger.w(LOG_TAG, "Failed to get application version");
				// Caching an empty string stops the failing lookup from being retried on every
				// call.
				mSoftwareVersion = "";
			}
		}
		return mSoftwareVersion;
	}

	public POITypeManager getPoiTypeManager() {
		if (mPOITypeManager == null) {
			// Built on first use from the app's external files directory path.
			mPOITypeManager = new POITypeManager(getExternalFilesDir(null).toString());
		}
		return mPOITypeManager;
	}

	public ResourceProvider getResourceProvider() {
		if (mResourceProvider == null) {
			// Needs the POI type manager, which is created first if necessary.
			mResourceProvider = new ResourceProvider(getPoiTypeManager(), this);
		}
		return mResourceProvider;
	}
	
	public ObjectDrop<ReferenceCountable> getReferenceCountableDrop() {
		if(mReferenceCountableDrop == null) {
			// Built once; the drop retains objects through retain() and releases them through
			// release() on each ReferenceCountable.
			mReferenceCountableDrop = new ObjectDrop<ReferenceCountable>(
					new ObjectDrop.RetainerReleaser<ReferenceCountable>() {
				@Override
				public void retain(ReferenceCountable object) {
					object.retain();
				}
				@Override
				public void release(ReferenceCountable object) {
					object.release();
				}
			});
		}
		return mReferenceCountableDrop;
	}
	
	/**
	 * The first caller builds the filter and manager under the factory class lock, then, outside
	 * the lock, wires a preference listener, the audio alert listener and a shutdown hook; later
	 * callers get the cached manager. Shutdown unhooks everything, destroys the manager and clears
	 * the field, so the next call builds a new one and registers a new hook.
	 */
	public LocalDataPointManager getLocalDataPointManager() {
		final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

		synchronized (LocalDataPointManagerFactory.class) {
			if(mLocalDataPointManager == null) {
				mSafetyAlertFilter = new AlertsFilter(preferences, this);
				// Off from the first update when the licence lacks safety alerts.
				mSafetyAlertFilter.setEnabled(SkuSpecific.isSafetyAlertsFeatureAvailable(this, getStoreInstance()));
				
				// Uses the engine from EngineManager, so the engine must already be loaded.
				mLocalDataPointManager = LocalDataPointManagerFactory.create(EngineManager.getEngineManager().getEngine(),
											EngineManager.getEngineManager().getLocaliser(), preferences,
											this, mSafetyAlertFilter);
			} else {
				return mLocalDataPointManager;
			}
		}

		// The exact listener instance is kept so the shutdown hook can unregister the same object.
		final SharedPreferences.OnSharedPreferenceChangeListener preferencesListener =
				LocalDataPointManagerFactory.createSharedPreferencesListener(mLocalDataPointManager, this);
		preferences.registerOnSharedPreferenceChangeListener(preferencesListener);
		mDataPointSafetyAlertNotificationListener = new DataPointAlertNotificationListener();
		// Only changes to the close safety-alert list trigger audio alert checks.
		mLocalDataPointManager.addListener(mDataPointSafetyAlertNotificationListener, LocalDataPointManager.ListType.SAFETYALERTCLOSE); 

		EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
			@Override
			public void onShutdown() {
				Logger.d(LOG_TAG, "shutting down LocalDataPointManager");
				mLocalDataPointManager.removeListener(mDataPointSafetyAlertNotificationListener, LocalDataPointManager.ListType.SAFETYALERTCLOSE);
				preferences.unregisterOnSharedPreferenceChangeListener(preferencesListener);
				// Same lock as creation, so a concurrent getter cannot return the manager while it
				// is being destroyed.
				synchronized (LocalDataPointManagerFactory.class) {
					mLocalDataPointManager.destroy();
					mLocalDataPointManager = null;
				}
			}
		});


		return mLocalDataPointManager;
	}

	/**
	 * Does nothing until getLocalDataPointManager has built the filter.
	 */
	public void enableSafetyAlerts(final boolean enabled) {
		if (mSafetyAlertFilter != null) {
			mSafetyAlertFilter.setEnabled(enabled);
		}
	}
	
	/**
	 * Built on first call; the engine must be loaded (asserted) and the runner's thread is started
	 * only after its shutdown hook is registered. On shutdown the thread is stopped and the field
	 * cleared; if stopThread is interrupted the field keeps the old runner.
	 */
	public PersistenceSearchRunner getPersistenceSearchRunner() {
		if (mSearchRunner == null) {
			Engine eng=EngineManager.getEngineManager().getEngine();
			Assert.assertNotNull(eng);
			mSearchRunner = new PersistenceSearchRunner();
			EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
				@Override
				public void onShutdown() {
					Logger.d(LOG_TAG, "shutting down main persistence search runner");
					try {
						mSearchRunner.stopThread();
						mSearchRunner = null;
					} catch (InterruptedException e) {
					}
				}
			});
			mSearchRunner.startThread();
		}
		return mSearchRunner;
	}
	
	public MyPlacesModelContainer getMyPlacesModelContainer() {
		// Null until setMyPlacesModelContainer is called.
		return mMyPlacesModelContainer;
	}
	
	public void setMyPlacesModelContainer(MyPlacesModelContainer model) {
		mMyPlacesModelContainer = model;
	}
	
	/**
	 * Chooses template type "Gas" when the first provider value equals "Gas prices" ignoring case,
	 * otherwise "Poi"; e.g. "GAS PRICES" gives "Gas", and a null provider gives "Poi" because
	 * equalsIgnoreCase(null) is false.
	 */
	public Location addContentTemplateType(Location loc) {
		String type = "Poi";
		String provider = loc.valueForKeyAtIndex("provider", 0);
		if ("Gas prices".equalsIgnoreCase(provider)) {
			type = "Gas";
		}
		// The caller releases the returned location, as savePlace does in its finally block.
		Location l = ContentTemplateResolver.createContentTemplateLocation(loc, null, type);
		return l;
	}
	
	/**
	 * Builds the template location on the calling thread, then queues the write on the search
	 * runner's thread: store the location in a transaction, stamp a time for two special storages,
	 * drop the cached item, post an optional toast and accept. endTransaction always runs, and
	 * both the stored and template locations are released even when a step throws.
	 */
	public void savePlace(final String storageName,
						  final Location location,
						  final SearchResultType searchResultType,
						  final String providerName,
						  final String toastMessageOnCompletion) {
		final Location contentTemplateLocation = addContentTemplateType(location);
		getPersistenceSearchRunner().enqueueCacheModifier(new PersistenceSearchRunner.ICacheModifier() {
			@Override
			public void updateCache(final PersistenceItemCache.CacheAccessor cache) {
				DataStore store = EngineManager.getEngineManager().getDataStore();
				DataStore.Transaction transaction = store.beginTransaction();
				try {
					PersistedLocation p = store.storeLocation(transaction, 
															  contentTemplateLocation,
															  searchResultType,
															  providerName,
															  storageName,
															  null);
					try {
						// Update last used time for some special storages
						if (storageName.equals("Temporary")) {
							p.updateLastAddedToWishlist(transaction);
						} else if (storageName.equals("RecentlySelected")) {
							p.updateLastUsageTime(transaction);
						}
						
						// Evicts the cached entry for this item so the next read reflects the
						// stored data.
						cache.removeItem(p.getLocalUUID());
						
						if (toastMessageOnCompletion != null) {
							// The cache modifier runs off the main thread, so the toast is posted
							// to the main-thread handler.
							mHandler.post(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(MainApplication.this, toastMessageOnCompletion, Toast.LENGTH_SHORT).show();
								}
							});
						}
						// Reached only if every step above succeeded; otherwise the transaction
						// ends without being accepted.
						transaction.accept();
					} finally {
						p.release();
					}
				} finally {
					transaction.endTransaction();
					contentTemplateLocation.release();
				}
			}});
	}
	
	public StoreInstance getStoreInstance() {
		// Built on first call; the shutdown hook closes and clears it, and the next call builds a
		// new one with another hook.
		if (mStoreInstance == null) {
			mStoreInstance = new StoreInstance(this);
			EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
				@Override
				public void onShutdown() {
					Logger.d(LOG_TAG, "closing StoreInstance");
					mStoreInstance.close();
					mStoreInstance = null;
				}
			});
		}
		return mStoreInstance;
	}
	
	public void setEngineLoadAttempted() {
		// Records a load attempt that yielded no engine; no engine may be held at this point.
		Assert.assertNull(mEngine);
		mEngineLoadState = EngineLoadState.FAILURE;
	}
	
	/**
	 * Replacing is only allowed with null: a held engine can be cleared but not swapped. The count
	 * must be zero on every call, moves to one for a non-null engine, and the load state follows
	 * the argument.
	 */
	public void setEngine(Engine engine) {
		if(mEngine != null) {
			Assert.assertNull(engine);
		}
		mEngine = engine;

		Assert.assertEquals(mEngineReferenceCount, 0L);
		if (mEngine != null) {
			++mEngineReferenceCount;
		}
		mEngineLoadState = (engine == null)?EngineLoadState.NONE:EngineLoadState.SUCCESS;
	}
	
	/**
	 * Acts only on a real change: becoming true gives up one engine reference, becoming false
	 * tries to take one back, which fails silently if the count is already zero. Example: count 2,
	 * set true gives 1; setting true again changes nothing.
	 */
	public synchronized void setExitingFlag(boolean exitingFlag) {
		if(exitingFlag != mExitingFlag) {
			mExitingFlag = exitingFlag;
			if (mExitingFlag) {
				decrementEngineReferenceCount();
			} else {
				incrementEngineReferenceCount();
			}
		}
	}
	
	/**
	 * Refuses at zero so a dropped engine cannot be revived by increments; callers must treat
	 * false as no engine. Example: count 1 becomes 2 and returns true; count 0 stays 0 and returns
	 * false.
	 */
	public synchronized boolean incrementEngineReferenceCount() {
		Logger.i(LOG_TAG, "Incrementing engine reference with count = " + mEngineReferenceCount);
		if(mEngineReferenceCount == 0) {
			return false;
		}
		++mEngineReferenceCount;
		return true;
	}
	
	/**
	 * Releases one engine reference; the engine is dropped and the
	 * navigator service stopped when the count reaches zero.
	 * @return The new reference count
	 */
	public synchronized int decrementEngineReferenceCount() {
		Logger.i(LOG_TAG, "Decrementing engine reference with count = " + mEngineReferenceCount);
		Assert.assertTrue(mEngineReferenceCount > 0);
		--mEngineReferenceCount;
		if(mEngineReferenceCount == 0) {
			// The count is zero here, so setEngine's assertion holds while it clears the engine
			// and sets the load state to NONE.
			setEngine(null);
			stopService(new Intent(this, NavigatorService.class));
		}
		return mEngineReferenceCount;
	}
	
	public EngineLoadState getEngineLoadState() {
		return mEngineLoadState;
	}
	
	/**
	 * Assigned only through setEngine.
	 */
	private Engine mEngine;
	public Engine getEngine() {
		return mEngine;
	}

    // Has to be done after EngineManager is fully configured. 
	public void initDistributedRouteManager() {
		// The engine must already be set up in EngineManager here.
		final ActiveGuidanceManager activeGuidanceManager = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		boolean isParticipating = 
            prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false);

        // Load the persisted shared route, if there is one.
        DataStore dataStore = EngineManager.getEngineManager().getDataStore();
        // Released in the finally block whether or not a manager is created.
        PersistentSharedRoute persistentSharedRoute = DistributedRouteUtils.getPersistentSharedRouteFromDataStore(dataStore);

        try {
            boolean created = false;
            // Locks the application so concurrent calls build only one manager; later calls return
            // early without posting setup or registering another shutdown hook.
            synchronized(this) {
                if (mDistributedRouteManager == null) {
                    mDistributedRouteManagerDelegate = new DistributedRouteManagerDelegate(
                        this, "com.quanotra.btproxy.androidserver.BTProxyService.BTProxyService", SilentBTProxyService.class);

                    mDistributedRouteListener = new DistributedRouteListener(this, activeGuidanceManager);

                    mDistributedRouteManager = new DistributedRouteManager(
                        mDistributedRouteManagerDelegate.getNativeAdapter(),
                        mDistributedRouteListener.getNativeAdapter(),
                        EngineManager.getEngineManager().getEngine().getLocationResolver(),
                        DistributedRouteManager.DeviceType.DeviceTypeMobile,
                        persistentSharedRoute,
                        isParticipating);

                    // The delegate gets its manager only afterwards, because the manager's
                    // constructor needs the delegate's adapter first.
                    mDistributedRouteManagerDelegate.setDistributedRouteManager(mDistributedRouteManager);
                    created = true;
                }
            }
            if (!created) {
                return;
            }

            // Posted to the main thread: the current status is read and applied before the
            // listener is registered, so the foreground flag starts correct before change events
            // arrive.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // Pass the Mapsafe access token, if any, and the current foreground state
                    // to the manager before listening for background status changes.
                    ActivityRegistry.AppStatus initialStatus = getActivityRegistry().getStatus();
                    MapsafeAccessToken mapsafeAccessToken = EngineServiceParameters.getInstance().getMapsafeAccessToken();
                    if (mapsafeAccessToken != null) {
                        mDistributedRouteManager.setAuthenticationTokens(
                            mapsafeAccessToken.getToken(), mapsafeAccessToken.getProvider());
                    }

                    // A RESUMED app leaves the manager's flag as set by its constructor.
                    if (initialStatus != ActivityRegistry.AppStatus.RESUMED) {
                        mDistributedRouteManager.setIsApplicationOnForeground(false);
                    }
                                
                    getActivityRegistry().register(mApplicationBackgroundStatusListener); 
                }
            });

            // Unregisters the background listener first so no callback reaches the released
            // manager, then releases the manager, listener and delegate and clears each, letting a
            // later initDistributedRouteManager call build new ones.
            EngineManager.getEngineManager().registerOnShutdownListener(new EngineManager.OnShutdownListener() {
                @Override
                public void onShutdown() {
                    Logger.d(LOG_TAG, "destroying DistributedRouteManager");
                    getActivityRegistry().unregister(mApplicationBackgroundStatusListener);
                    mDistributedRouteManager.release();
                    mDistributedRouteManager = null;
                    mDistributedRouteListener.destroy();
                    mDistributedRouteListener = null;
                    mDistributedRouteManagerDelegate.destroy();
                    mDistributedRouteManagerDelegate = null;
                }
            });            
        } finally {
            if (persistentSharedRoute != null) {
                persistentSharedRoute.release();
            }
        }        
    }

    /**
     * Returns null before initialization and after shutdown, so callers must check the result, as
     * the background status listener does.
     */
    public synchronized DistributedRouteManager getDistributedRouteManager() {
        if (mDistributedRouteManager == null) {
            Logger.d(LOG_TAG, "Warning. Trying to access DRM before it is initialised. Returning null");
        }
        return mDistributedRouteManager;
    }    
}
