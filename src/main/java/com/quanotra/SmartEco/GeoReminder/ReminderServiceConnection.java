package com.quanotra.SmartEco.GeoReminder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

/**
 * This class abstracts the developer from the specific type of
 * reminder service used. It abstracts the two branches of the many 
 * android versions supported
 */
public class ReminderServiceConnection {
	
	public static final String TAG = ReminderServiceConnection.class.getName();
	
	/**
	 * Listener of connection results
	 */
	public interface ReminderServiceConnectionCallback {
		
		/**
		 * This method will be called once the connection with the service
		 * has been done and the service is ready to be used
		 * @param aService
		 */
		void onReminderServiceConnectedAndReady(IReminderService aService);

		/**
		 * This method is called when the connection with the reminder service is not possible
		 */
		void onConnectionFailed();
		
		/**
		 * This method will be called with the reminder service
		 * has been disconnected
		 */
		void onReminderServiceDisconnected();
	}
	
	/**
	 * Different reminder services
	 */
	public enum ReminderServiceType {
		GOOGLEPLAY,
		LOCATIONMANAGER,
		AUTODETECT
	}
	
	/**
	 * Context used to bind services
	 */
	private Context mContext;
	
	/**
	 * Callback to be used to indicate connections
	 */
	private ReminderServiceConnectionCallback mListener;
	
	/**
	 * This holds the service only between binding and readiness, and is cleared after the
	 * callback.
	 */
	private IReminderService mConnecting;
	
	/**
	 * This is the android listener of connection
	 */
	private ServiceConnection mConnection = new ServiceConnection() {
		
		// TODO: Mantener configuracion del servicio seleccionado
		// y aver lanzado
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // This is called when the connection with the service has been
            // established, giving us the service object we can use to
            // interact with the service.  Because we have bound to a explicit
            // service that we know is running in our own process, we can
            // cast its IBinder to a concrete class and directly access it.
            ReminderService.LocalBinder binder = (ReminderService.LocalBinder) service;
            // The cast holds only because both service classes run in this process and return a
            // LocalBinder.
            mConnecting = (ReminderService) binder.getService();
		
	    	// The Google Play service is not ready until connectToGooglePlay reports back through
	    	// mConnectionResult.
	    	if (mConnecting instanceof GooglePlayReminderService) {
				// For google play request result we add a listener to the service
				GooglePlayReminderService tempService = (GooglePlayReminderService)mConnecting;
				tempService.connectToGooglePlay(mConnectionResult);
	    	}
	    	else {
	    		// Any ReminderService other than GooglePlayReminderService must be a
	    		// LocationProviderReminderService, or this cast throws ClassCastException.
	    		LocationProviderReminderService tempService = (LocationProviderReminderService)mConnecting;
	    		Engine engine = EngineManager.getEngineManager().getEngine();
	        	LocationProvider locationProvider = engine.getLocationProvider();
	
	        	tempService.setLocationProvider(locationProvider);
	    				
	    		// For location manager the service is available inmediately
	    		mListener.onReminderServiceConnectedAndReady(mConnecting);
	    		mConnecting = null;
	    	}
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Logger.d("MainActivity", "Disconnection from reminder service");
            // Android calls this when the service is lost unexpectedly, not after unbindService.
            mListener.onReminderServiceDisconnected();
        }
	};
	
	/**
	 * This listener is used to catch when connection with google play call result is there
	 */
	private IReminderService.ReminderRequestListener mConnectionResult = new IReminderService.ReminderRequestListener() {

		@Override
		public void onRequestFailed(int aResultCode) {
			Logger.d(TAG, "Unable to connect to googleplay: " + aResultCode +  " Disconnect.");
			// The service stays bound after a failure, so disconnect is still needed.
			mListener.onConnectionFailed();
			mConnecting = null;
		}

		@Override
		public void onRequestSucceeded() {
			mListener.onReminderServiceConnectedAndReady(mConnecting);
			mConnecting = null;
		}
	};
	
	
	/**
	 * Creates a new instance of ReminderServiceConnection
	 * @param aContext The context to be used
	 * @param aListener Listener of connection results
	 */
	public ReminderServiceConnection(Context aContext, ReminderServiceConnectionCallback aListener) {
		
		if ((aContext == null) || (aListener == null))
			throw new IllegalArgumentException("Constructor parameters cannot be null");
		
		mContext = aContext;
		mListener = aListener;
	}
	
	/**
	 * Commands this connection object to connect to the given type of reminder service
	 * @param aService
	 * @return if the connection is possible or not
	 */
	public boolean connect(ReminderServiceType aService) {
		
		// GOOGLEPLAY forces the Google Play service without checking availability. Only AUTODETECT
		// checks it.
		boolean googleplayPreference = 
				(aService == ReminderServiceType.GOOGLEPLAY)
					||
				((aService == ReminderServiceType.AUTODETECT) &&  isGooglePlayAvailable(mContext));
		
		boolean result;
		
		// Connecting to the service.
		if (googleplayPreference) {
			Intent connectionIntent = new Intent(mContext, GooglePlayReminderService.class);
			// BIND_AUTO_CREATE starts the service if needed. A false result means no connection
			// callback will arrive.
			result = mContext.bindService(connectionIntent, mConnection, Context.BIND_AUTO_CREATE);
			Logger.d(TAG, "Binding to GooglePlayReminderService result: " + result);
		}
		else {
			Intent connectionIntent = new Intent(mContext, LocationProviderReminderService.class);
			result = mContext.bindService(connectionIntent, mConnection, Context.BIND_AUTO_CREATE);
			Logger.d(TAG, "Binding to LocationManagerReminderService result: " + result);
		}
		return result;
	}
	
	/**
	 * Disconnects from the corresponding service
	 */
	public void disconnect() {
		// unbindService throws IllegalArgumentException if this connection is not bound.
		mContext.unbindService(mConnection);
	}
	
	/**
	 * Checks if google play is available in Android version
	 * @param aContext
	 * @return true if google play is available
	 */
	private static boolean isGooglePlayAvailable(Context aContext) {
		// Any result other than SUCCESS counts as unavailable, including when an update is
		// required.
		return (GooglePlayServicesUtil.isGooglePlayServicesAvailable(aContext)) == ConnectionResult.SUCCESS;
	}
}
