/*
 * Configures the engine's online search once the engine has finished initialising, and retries
 * later if setup fails while the device is offline. The constructor registers an init listener
 * with EngineManager. Its callbacks record the engine, or null on failure, under the task's
 * monitor and wake the background thread. doInBackground runs setupQuareRex, which builds
 * URL-encoded factory parameters from the registry's config and EngineServiceParameters, blocks
 * until init is reported, then configures the engine. Success is reported to EngineManager. A
 * failure with no active network registers a NetworkListener, which on the first connected
 * broadcast unregisters itself and runs a fresh task.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;

import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexOnlineFactoryParams;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class SetupQuareRexUSSTask extends AsyncTask<Void, Void, Void>
{
	/**
	 * Describes the network listener whose purpose is to listen for changes in 
	 * the connectivity. 
	 */
	public class NetworkListener extends BroadcastReceiver 
	{
		/**
		 * Kept so the receiver can unregister itself from the context it was registered on, and so
		 * it can hand that context to the retry task.
		 */
		private final Context mContext;
		
		public NetworkListener(Context context) 
		{
			mContext = context;
		}
		@Override
		public void onReceive(Context context, Intent i) 
		{
			ConnectivityManager cm =
					(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
			// Connectivity broadcasts also arrive on disconnects, so only a connected active
			// network triggers the retry; otherwise the receiver stays registered for the next
			// change.
			if (activeNetwork != null &&
					activeNetwork.isConnected()) 
			{
				// Turn it off as we are going to register.
				mContext.unregisterReceiver(this);
				// A new task is needed because an AsyncTask instance can be executed only once;
				// its constructor registers its own init listener.
				SetupQuareRexUSSTask task = new SetupQuareRexUSSTask(mContext);
				// If the network was unavailable when trying to register for USS can retry now.
				task.execute();
			}
		}
	} /* NetworkListener */
	
	private static final String TAG = "SetupQuareRexUSSTask";

	private final Context   mContext;

	private Engine mEngine = null;
	/**
	 * Set by both callbacks so the wait loop in setupQuareRex also ends when init fails; mEngine
	 * is then null.
	 */
	private boolean mEngineInitFinished = false;
	/**
	 * The callbacks can run on another thread, so both fields are written under the task's
	 * monitor, and notifyAll wakes the thread blocked in setupQuareRex.
	 */
	private EngineManager.EngineInitListener mListener = new EngineManager.EngineInitListener()
	{
		@Override
		public void onEngineInitComplete(Engine engine) 
		{
			synchronized (SetupQuareRexUSSTask.this) 
			{
				mEngine = engine;
				mEngineInitFinished = true;
				SetupQuareRexUSSTask.this.notifyAll();
			}
		}

		@Override
		public void onEngineInitFailed(Engine.Error error) 
		{
			synchronized (SetupQuareRexUSSTask.this) 
			{
				mEngine = null;
				mEngineInitFinished = true;
				SetupQuareRexUSSTask.this.notifyAll();
			}
		}
	};

	public SetupQuareRexUSSTask(Context context)
	{
		mContext = context;
		EngineManager.getEngineManager().registerInitListener(mListener);
	}

	/**
	 * Returns true only when the engine initialised and was configured. It returns false for a
	 * null device token, an encoding failure, an interrupted wait or a failed init.
	 */
	public boolean setupQuareRex()
	{
		boolean setupOK = false;

		QuareRexOnlineFactoryParams factoryParams = new QuareRexOnlineFactoryParams();

		SingletonObjectRegistry registry = SingletonObjectRegistry.getInstance();

		QuareRexResources quareRexResources = registry.getObjectWait(QuareRexResources.class);
		QuareRexConfig config = quareRexResources.getConfig();

		EngineServiceParameters engineParams = EngineServiceParameters.getInstance();

		// Writes into the config object held by the registry. A null token skips all setup, so the
		// method returns false without waiting for the engine.
		config.mDeviceToken = engineParams.fetchQuareRexDeviceToken();
		if (config.mDeviceToken != null)
		{	    
			try 
			{
				// URL-encoded so the values survive in the search server request; for example, a
				// token a+b becomes a%2Bb.
				String encodedDeviceToken = URLEncoder.encode(config.mDeviceToken, "utf-8");
				String encodedAPIKey = URLEncoder.encode(config.mApiKey, "utf-8");

				factoryParams.mServerURL = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.UnifiedSearchServer);
				factoryParams.mQuareRexAPIKey = encodedAPIKey;
				factoryParams.mQuareRexDeviceToken = encodedDeviceToken;
				MapsafeAccessToken msToken = engineParams.getMapsafeAccessToken();
				// The Mapsafe token is optional; without it, the two factory fields keep their
				// constructed values.
				if (msToken != null)
				{
					factoryParams.mMapsafeToken = URLEncoder.encode(msToken.getToken(), "utf-8");
					factoryParams.mMapsafeTokenProvider = URLEncoder.encode(msToken.getProvider(), "utf-8");
				}
				// Parameters are built before the lock is taken, so only the engine handoff is
				// synchronised; the loop re-checks the flag after every wakeup.
				synchronized (this)
				{
					while (!mEngineInitFinished)
					{
						try {
							this.wait();
						} catch (InterruptedException e) {
							Logger.e(TAG, "Interrupted while waiting for the engine");
							// An interrupt abandons setup and reports failure; no retry listener
							// is registered when a network is present.
							return setupOK;
						}
					}
					if (mEngine != null)
					{
						mEngine.configureQuareRexOnline(factoryParams);
						setupOK = true;
					}
					else
					{
						Logger.e(TAG, "Engine failed to initialise. Returning.");
					}
				}
			} 
			catch (UnsupportedEncodingException e) 
			{
				Logger.e(TAG, "Could not build up URL request for USS, QuareRex search has not been set up", e);
			}
		}

		return setupOK;
	}

	@Override
	protected Void doInBackground(Void... args)
	{
		if (!setupQuareRex())
		{
			// Only check network connectivity if registration failed (we should login when connectivity is back
			// to register the USS).
			{
				ConnectivityManager cm =
						(ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
				if (activeNetwork != null &&
						activeNetwork.isConnected()) 
				{
					Logger.e(TAG, "setupQuareRex failed while network connection was present.");
				}
				else
				{
					// The receiver retries once, on the next connected broadcast. Any failure
					// while offline ends here, not only a network failure.
					IntentFilter networkFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
					mContext.registerReceiver(new NetworkListener(mContext), networkFilter);	
				}
			}
		}
		else
		{
			// Only reached after configureQuareRexOnline has run on an initialised engine.
			EngineManager.getEngineManager().notifyQuareRexInitialisationComplete();
		}
		return null;
	}
	
}
