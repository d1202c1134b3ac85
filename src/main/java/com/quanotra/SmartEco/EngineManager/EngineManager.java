/*
 * Holds the process-wide navigation engine through its lifecycle: startEngineInit creates the
 * engine and records its error code, notifyInitComplete reports the outcome to init listeners and
 * starts the guidance update thread, initDataStore builds the data store once QuareRex resources
 * are registered, and notifyShutdown tears everything down. pauseEngine and resumeEngine freeze
 * and thaw engine tasks, location updates, traffic and the guidance thread together. A one-permit
 * semaphore taken in the constructor and given back at the end of notifyShutdown makes a
 * replacement instance, created after clearEngineManager, block until the old one has destroyed
 * its engine. QuareRex validation progress is tracked apart and relayed to its own listeners.
 */
package com.quanotra.SmartEco.EngineManager;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineService.ActiveGuidancePersistenceListener;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.Semaphore;

import org.xmlpull.v1.XmlSerializer;

public class EngineManager
{
	static private String LOG_TAG = "EngineManager"; 
	
	/**
	 * Shutdown listeners run before the task executor stops and the engine is destroyed;
	 * post-shutdown listeners run after both.
	 */
	public interface OnShutdownListener
	{
		void onShutdown();
	}

	public interface OnPostShutdownListener
	{
		void onPostShutdown();
	}
	
	public interface EngineInitListener
	{
		void onEngineInitComplete(Engine engine);
		void onEngineInitFailed(Engine.Error error);
	}

	public interface QuareRexInitialisationListener
	{
		void onQuareRexValidationStarted();
		void onQuareRexInitialisationComplete();
	}
	
	private ActiveGuidancePersistenceListener mActiveGuidancePersistenceListener;
	private DataStore mDataStore;
	/**
	 * Null until an init attempt succeeds, and again after notifyShutdown.
	 */
	ActiveGuidanceUpdateThread  mActiveGuidanceUpdate;
	/**
	 * Bound to the main looper, so mResumeTraffic runs on the main thread.
	 */
	private Handler mResumeTrafficHandler = new Handler(Looper.getMainLooper());
	private Runnable mResumeTraffic = new Runnable() 
	{
		@Override
		public void run()
		{
			// Drops any further queued posts of this runnable so traffic resumes once.
			mResumeTrafficHandler.removeCallbacks(this);
			// Goes through the current singleton, which after clearEngineManager may be a new
			// instance; getEngine throws EngineException when an engine error is recorded.
			Engine engine = EngineManager.getEngineManager().getEngine();
			if (engine != null)
			{
				engine.getTrafficManager().onResume();
			}
		}
	};
	
	/**
	 * True between pauseLocationListener and the next resume or start, which makes repeated pause
	 * or resume calls no-ops.
	 */
	private boolean mLocationListenerPaused;
	private GPSLocationListener mLocationListener;
	private IAppLocaliser mAppLocaliser;
	/**
	 * Null until startEngineInit or notifyInitComplete sets it; getEngine throws only once it
	 * holds something other than ERROR_NONE.
	 */
	private Engine.Error mEngineError;
	
	/** The thread pool we use to service engine requests. */
	private final PooledEngineTaskExecutor mTaskExecutor = new PooledEngineTaskExecutor();
	
	/**
	 * Guarded by synchronizing on the set itself, which also covers mEngineInitAttemptComplete.
	 */
	private final Set<EngineInitListener> mInitListeners = new HashSet<EngineInitListener>();
	
	/**
	 * Guarded by its own monitor together with the two validation flags.
	 */
	private final Set<QuareRexInitialisationListener> mQuareRexListeners = new HashSet<QuareRexInitialisationListener>();

	
	/** Whether the QuareRex resource validation has been started. */
	private boolean mQuareRexValidationStarted = false;
	private boolean mQuareRexValidationCompleted = false;
	
	/** Whether an engine init attempt has completed. */
	private boolean mEngineInitAttemptComplete = false;
	private Engine mEngine;

	private final ArrayList<OnShutdownListener> mOnShutdownListeners = new ArrayList<OnShutdownListener>();
	private final ArrayList<OnPostShutdownListener> mOnPostShutdownListeners = new ArrayList<OnPostShutdownListener>();
	
	private static EngineManager smEngineManager;
	/**
	 * One permit: held by the live instance from construction until its notifyShutdown.
	 */
	private static final Semaphore smAllowCreatingEngineManager = new Semaphore(1);

	private EngineManager()
	{		
		try
		{
			// Blocks while a previous instance has not yet run notifyShutdown; getEngineManager
			// holds the class lock meanwhile.
			smAllowCreatingEngineManager.acquire();
		}
		catch (InterruptedException e)
		{
			throw new RuntimeException("Interrupted while creating an EngineManager");
		}
	}
	
	public void registerOnShutdownListener(final OnShutdownListener listener)
	{
		Assert.assertNotNull(listener);
		mOnShutdownListeners.add(listener);
	}


	public void registerOnPostShutdownListener(OnPostShutdownListener listener)
	{
		mOnPostShutdownListeners.add(listener);
	}


	public static synchronized EngineManager getEngineManager()
	{
		if (null == smEngineManager)
		{
			smEngineManager = new EngineManager();
		}

		return smEngineManager;
	}
	
	/**
	 * Only drops the reference; the old instance still needs notifyShutdown, which asserts that
	 * this reference is already null.
	 */
	public static synchronized void clearEngineManager()
	{
		smEngineManager = null;
	}

	public void registerInitListener(EngineInitListener listener)
	{		
		synchronized (mInitListeners)
		{
			boolean addListener = true;
			// A late registrant after success is called at once and not stored; after failure it
			// is told of the failure and still stored, because failure never clears the set.
			if (mEngineInitAttemptComplete)
			{
				if (Engine.Error.ERROR_NONE == mEngineError)
				{
					listener.onEngineInitComplete(mEngine);
					addListener = false;
				}
				else
				{
					listener.onEngineInitFailed(mEngineError);
				}
			}

			if (addListener)
			{
				mInitListeners.add(listener);
			}
		}
	}

	public void removeInitListener(EngineInitListener listener)
	{
		synchronized (mInitListeners)
		{
			mInitListeners.remove(listener);
		}
	}

	public void registerQuareRexInitListener(QuareRexInitialisationListener listener, boolean addIfAlreadyValidating)
	{
		synchronized (mQuareRexListeners)
		{
			// With addIfAlreadyValidating, a listener joining mid-validation gets the start
			// callback and is stored, while one joining after completion is only told of
			// completion.
			if (addIfAlreadyValidating && (mQuareRexValidationStarted || mQuareRexValidationCompleted))
			{
				if (!mQuareRexValidationCompleted)
				{
					listener.onQuareRexValidationStarted();
					mQuareRexListeners.add(listener);
				}
				else
				{
					listener.onQuareRexInitialisationComplete();
				}
			}
			else if (!mQuareRexValidationCompleted)
			{
				mQuareRexListeners.add(listener);
			}
		}
	}

	public void removeQuareRexInitListener(QuareRexInitialisationListener listener)
	{
		synchronized (mQuareRexListeners)
		{
			mQuareRexListeners.remove(listener);
		}
	}

	public void notifyInitComplete(Context context, boolean userInterrupted)
	{
		// A user interruption overrides any engine result, success included.
		if (userInterrupted)
		{
			mEngineError = Engine.Error.ERROR_USERINTERRUPTED;
		}

		// Only start guidance updates if the engine initialised successfully
		if(mEngineError == Engine.Error.ERROR_NONE)
		{
			mActiveGuidanceUpdate = new ActiveGuidanceUpdateThread(context);
			mActiveGuidanceUpdate.start();
		}

		// Null means startEngineInit never recorded a result; it is counted as an unknown failure,
		// and since this runs after the thread check no guidance thread starts.
		if (mEngineError == null)
		{
			mEngineError = Engine.Error.ERROR_UNKNOWN;
		}
		
		synchronized (mInitListeners)
		{
			// Set inside the lock so a concurrent registerInitListener is either in the set before
			// the loop below or sees the completed flag.
			mEngineInitAttemptComplete = true;
			if (mEngineError == Engine.Error.ERROR_NONE)
			{
				for (EngineInitListener l : mInitListeners)
				{
					l.onEngineInitComplete(mEngine);
				}

				// Cleared only on success; failed listeners stay registered.
				mInitListeners.clear();
			}
			else
			{
				for (EngineInitListener l : mInitListeners)
				{
					l.onEngineInitFailed(mEngineError);
				}
			}
		}
	}
	
	public void notifyQuareRexValidationStarted()
	{
		synchronized (mQuareRexListeners)
		{
			// There must only be a single notification of validation start!
			boolean okToSend = !mQuareRexValidationStarted && !mQuareRexValidationCompleted;
			// A second start notification, or one after completion, fails this assertion.
			Assert.assertTrue(okToSend);
			
			mQuareRexValidationStarted = true;
			for (QuareRexInitialisationListener l : mQuareRexListeners)
			{
				l.onQuareRexValidationStarted();
			}
		}
	}


	public void notifyQuareRexInitialisationComplete()
	{
		synchronized (mQuareRexListeners)
		{
			// Repeat calls are ignored; the set can be cleared because later registrations are
			// answered directly by registerQuareRexInitListener.
			if (!mQuareRexValidationCompleted)
			{
				mQuareRexValidationCompleted = true;
				for (QuareRexInitialisationListener l : mQuareRexListeners)
				{
					l.onQuareRexInitialisationComplete();
				}

				mQuareRexListeners.clear();
			}
		}
	}
	
	public boolean quareRexInitialisationCompleted()
	{
		return mQuareRexValidationCompleted;
	}

	public IAppLocaliser getLocaliser()
	{
		return mAppLocaliser;
	}

	public Engine getEngine() throws EngineException
	{
        // With no error recorded yet, or after shutdown, this returns whatever mEngine holds,
        // which may be null.
        if (mEngineError != null  && Engine.Error.ERROR_NONE != mEngineError)
        {
        	throw new EngineException(mEngineError);
        }
		
		return mEngine;
	}


	public Engine.Error startEngineInit(String basePath,
										String unitID,
										String sdCardID, 
										String debugFlagsString,
										QuareRexConfig quareRexConfig,
										Context context,
										IAppLocaliser appLocaliser, 
										POITypeMapping poiTypeMapping)
	{
		mAppLocaliser = appLocaliser;
		String grammarDirectory = context.getApplicationInfo().dataDir + "/lib";
		File grammarDirectories = new File(grammarDirectory);
		// Falls back to /system/lib when the app's lib directory is missing or empty.
		if(!grammarDirectories.isDirectory() || (grammarDirectories.list().length == 0))
		{
			grammarDirectory = "/system/lib";
		}
	
		try 
		{
			
			mEngine = Engine.createJupiterEngine(basePath, unitID, sdCardID, debugFlagsString, mTaskExecutor, mAppLocaliser, grammarDirectory, poiTypeMapping);
		}
		finally
		{
			// Runs even if creation throws, and the exception still propagates; a null engine is
			// recorded as ERROR_UNKNOWN, and mEngine keeps any earlier value if creation threw.
			mEngineError = (null == mEngine) ? Engine.Error.ERROR_UNKNOWN : mEngine.getError(); 
		}
		return mEngineError;
	}


	public DataStore getDataStore() 
	{
		return mDataStore;
	}

	/**
	 * Blocks until QuareRexResources is registered. Requires the engine to exist already.
	 */
	public void initDataStore(final Context context, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder)
    {
	    // Wait for the QuareRexResources object to become available
	    SingletonObjectRegistry objectRegistry = SingletonObjectRegistry.getInstance();
	    // Blocks until the resources are registered; a null result gives a data store without them
	    // and no MapSafe file.
	    QuareRexResources cmResources = objectRegistry.getObjectWait(QuareRexResources.class);

	    if (null != cmResources)
	    {
	    	// Needs mEngine, so startEngineInit must have produced an engine first.
	    	mDataStore = new DataStore(context, cmResources, mEngine.getLocationResolver(), defaultLocationNameBuilder);
	    	writeOutMapsafeInfo(cmResources);
	    }
	    else
	    {
	    	// Data store without QuareRex resources
	    	mDataStore = new DataStore(mEngine.getLocationResolver(), defaultLocationNameBuilder);
	    }

	    ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
	    // Built after the data store because it takes it; notifyShutdown destroys it.
	    mActiveGuidancePersistenceListener = new ActiveGuidancePersistenceListener(activeGuidanceManager, mDataStore);	    
    }
	
	public void writeOutMapInfo(final  String externalFileLocation)
	{
		String baseVendorID = mEngine.getBaseMapVendorId();
		String detailVendorID = mEngine.getDetailMapVendorId();
		String baseMapVersion = mEngine.getBaseMapVersion();
		String detailMapVersion = mEngine.getDetailMapVersion();

		File mapInfoFile = new File(externalFileLocation);
		try
		{
			XmlSerializer s = Xml.newSerializer();

			// FileWriter replaces any existing file; the writer closes in the finally block and
			// any failure is logged, not thrown.
			BufferedWriter xmlWriter = new BufferedWriter(new FileWriter(mapInfoFile));
			try
			{
				s.setOutput(xmlWriter);
				s.startDocument("UTF-8", null);

				final String NAMESPACE = "";

				// Text nodes supply the line breaks and indentation; the result is MapInfo holding
				// BaseMap and DetailedMap, each with MapVersion and VendorID.
				s.text("\n").startTag(NAMESPACE, "MapInfo");
				s.text("\n  ").startTag(NAMESPACE, "BaseMap");
				s.text("\n    ").startTag(NAMESPACE, "MapVersion").text(baseMapVersion).endTag(NAMESPACE, "MapVersion");
				s.text("\n    ").startTag(NAMESPACE, "VendorID").text(baseVendorID).endTag(NAMESPACE, "VendorID");
				s.text("\n  ").endTag(NAMESPACE, "BaseMap");				
				s.text("\n  ").startTag(NAMESPACE, "DetailedMap");
				s.text("\n    ").startTag(NAMESPACE, "MapVersion").text(detailMapVersion).endTag(NAMESPACE, "MapVersion");
				s.text("\n    ").startTag(NAMESPACE, "VendorID").text(detailVendorID).endTag(NAMESPACE, "VendorID");
				s.text("\n  ").endTag(NAMESPACE, "DetailedMap");				
				s.text("\n").endTag(NAMESPACE, "MapInfo");
				s.text("\n").endDocument();
			}
			finally
			{
				xmlWriter.close();
			}
		}
		catch (Exception e)
		{
			Logger.e(LOG_TAG, "Error writing to '"+mapInfoFile+"'", e);
		}
	}
	
	private static void writeOutMapsafeInfo(final QuareRexResources cmResources)
	{
		EngineServiceParameters engineParams = EngineServiceParameters.getInstance();
		MapsafeAccessToken mat = engineParams.getMapsafeAccessToken();
		String provider;
		String token;
		if (null != mat)
		{
			provider = mat.getProvider();
			token = mat.getToken();
		}
		else
		{
			// If there is no access token, concoct an invalid substitute: 
			provider = "";
			token = "";
		}
		
		EngineServiceParameters params = EngineServiceParameters.getInstance();
		String filesPath = params.getEngineFilesPath(); 
		
		
		// Write out an xml file containing the MapSafe device, user and access information.
		File mapSafeInfoFile = new File(filesPath + "/MapSafeInfo.xml");		
		try
		{
			// Overwrites the file each time; only IOException is caught and logged.
			BufferedWriter writer = new BufferedWriter(new FileWriter(mapSafeInfoFile));
			try
			{
				QuareRexConfig quareRexConfig = params.getQuareRexConfig();
				// Write the XML manually:
				writer.write("<?xml version=\"1.0\"?>\n");
				writer.write("<MapSafeInfo>\n");
				// Config values are concatenated into the markup as they are.
				writer.write("  <DeviceID>"+quareRexConfig.mDeviceID+"</DeviceID>\n");
				writer.write("  <UserID>"+quareRexConfig.mMapsafeUserId+"</UserID>\n");
				writer.write("  <ApiKey>"+quareRexConfig.mApiKey+"</ApiKey>\n");
				writer.write("  <AccessToken>\n");
				writer.write("    <Provider>"+provider+"</Provider>\n");
				writer.write("    <Token>"+token+"</Token>\n");
				writer.write("  </AccessToken>\n");
				writer.write("</MapSafeInfo>\n");
			}
			finally
			{
				writer.close();
			}
		}
		catch (IOException e)
		{	
			Logger.e(LOG_TAG, "Error writing to '"+mapSafeInfoFile+"'", e);
		}
	}

		
    public synchronized void pauseEngine(final Context context)
    {
    	Logger.d(LOG_TAG, "Pause all the engine tasks");
    	try
    	{
    		if (null != mActiveGuidanceUpdate)
    		{
    			mActiveGuidanceUpdate.setRunning(false); // Standalone thread, not managed by the engine service
    		}
			// Pause order: guidance thread, location updates, engine tasks, then traffic.
			pauseLocationListener(context);
			mEngine.requestFreezeEngineTasks();
			// Cancels a traffic resume still pending from resumeEngine, so pausing within 5
			// seconds of a resume leaves traffic suspended.
			mResumeTrafficHandler.removeCallbacks(mResumeTraffic);
			mEngine.getTrafficManager().onSuspend();
		}
    	catch (EngineException e)
		{
    		Logger.e(LOG_TAG, "Engine not initialised properly", e);
		}
    }

    public synchronized void resumeEngine(final Context context)
    {
    	Logger.d(LOG_TAG, "Resume all the engine tasks");
    	try
		{
    		resumeLocationListener(context);
	    	mEngine.unfreezeEngineTasks();
			// Traffic resumes 5000 ms later on the main thread unless pauseEngine cancels it
			// first.
			mResumeTrafficHandler.postDelayed(mResumeTraffic,5000);
			if (null != mActiveGuidanceUpdate)
			{
				// The guidance thread restarts last, after engine tasks are unfrozen.
				mActiveGuidanceUpdate.setRunning(true);
			}
		}
    	catch (EngineException e)
		{
    		Logger.e(LOG_TAG, "Engine not initialised properly", e);
		}
    }
    
	public void startLocationListener(LastGPSFixManager lastGPSFixManager)
    {
		WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();

		// The old listener is unregistered so that only one listener receives updates.
		if (null != mLocationListener)
		{
			// Unregister any old listener
			locationManager.removeUpdates(mLocationListener);
		}
		
		Logger.d(LOG_TAG, "Start location listening");
		mLocationListener = new GPSLocationListener(mEngine.getLocationDataReceiver(), lastGPSFixManager);
		// Push the last know position to the new listener object
		mLocationListener.repushMostRecentData();
		locationManager.requestLocationUpdates(0, 0f, mLocationListener, true, Looper.getMainLooper()); 
		// Clears any pause left over from a listener stopped while paused.
		mLocationListenerPaused = false;
    }


	public void stopLocationListener()
	{
		WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();

		if (null != mLocationListener)
		{
			Logger.d(LOG_TAG, "Stop location listening");
			locationManager.removeUpdates(mLocationListener);
		}

		// The paused flag is left as it is; pause and resume do nothing until
		// startLocationListener makes a new listener.
		mLocationListener = null;
	}
	
	public void resumeLocationListener(final Context context)
	{
		if (mLocationListenerPaused && null != mLocationListener)
		{
			WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();

			// The manager is resumed before updates are requested again, and the latest data is
			// pushed only afterwards.
			locationManager.resume();
			locationManager.requestLocationUpdates(0, 0f, mLocationListener, false, Looper.getMainLooper());
			mLocationListenerPaused = false;
			mLocationListener.repushMostRecentData();
		} 
	}


	public void pauseLocationListener(final Context context)
	{
		if (!mLocationListenerPaused && null != mLocationListener)
		{
			WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();

			// Updates are removed before the manager itself is paused.
			locationManager.removeUpdates(mLocationListener);
			locationManager.pause();
			mLocationListenerPaused = true;
		}
	}
	
	public GPSLocationListener getLocationListener() 
	{
		return mLocationListener;
	}

	public ActiveGuidancePersistenceListener getActiveGuidancePersistenceListener() 
	{
		return mActiveGuidancePersistenceListener;
	}
	
	public void notifyShutdown()
	{
		// clearEngineManager must run before this.
		Assert.assertNull(smEngineManager);

		if (null != mActiveGuidanceUpdate)
		{
			// askToExit does not wait for the thread, which may still finish an update in
			// progress.
			mActiveGuidanceUpdate.askToExit();
			mActiveGuidanceUpdate = null;
		}
		
		if (null != mActiveGuidancePersistenceListener)
		{
			mActiveGuidancePersistenceListener.destroy();
			mActiveGuidancePersistenceListener = null;
		}

		for (OnShutdownListener listener : mOnShutdownListeners)
		{
			listener.onShutdown();
		}

		mOnShutdownListeners.clear();
		
		// The executor stops before the engine is destroyed.
		mTaskExecutor.shutdown();

		if (null != mEngine)
		{
			mEngine.destroy();
			mEngine = null;
		}
		
		for (OnPostShutdownListener listener : mOnPostShutdownListeners)
		{
			listener.onPostShutdown();
		}

		mOnPostShutdownListeners.clear();
		
		// Released last, so a waiting constructor proceeds only after the engine is destroyed and
		// post-shutdown listeners have run.
		smAllowCreatingEngineManager.release();
	}
}
