/*
 * Android service that keeps reminders as Google Play services geofences and turns geofence
 * transition intents back into reminder events. All requests go through a LocationClient created
 * in onCreate. connectToGooglePlay starts the connection and queues result listeners, which the
 * connection callbacks answer; on connect, every installed reminder's geofence is re-added. Add
 * and remove requests are sent only while the client is connected, and the base class's stored
 * reminders change only in the result wrappers after Play services reports success. Transitions
 * come back as intents to this same service, where each triggering geofence's request id, the
 * reminder id, becomes an ENTRY or EXIT event.
 */
package com.quanotra.SmartEco.GeoReminder;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesClient.OnConnectionFailedListener;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationClient.OnAddGeofencesResultListener;
import com.google.android.gms.location.LocationClient.OnRemoveGeofencesResultListener;
import com.google.android.gms.location.LocationStatusCodes;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.GeoReminder.IReminderService.ReminderRequestListener;
import com.quanotra.SmartEco.GeoReminder.Reminder.ReminderType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * This implementation of reminders service takes care of geofencing requests
 * from GooglePlayServices and the communication with this SubComponent through
 * intents.
 */
public class GooglePlayReminderService extends ReminderService
{
	private static final String TAG = GooglePlayReminderService.class.getName();

	/**
	 * Created in onCreate; every other method assumes it already exists.
	 */
	private LocationClient mGeofencingClient;
	/**
	 * Listeners waiting for a connection result. They are only touched under the service's monitor
	 * and are cleared after each connect or failure.
	 */
	private List<ReminderRequestListener> mConnectionRequestListeners =
			new LinkedList<ReminderRequestListener>();
	
	/**
	 * On connect, the geofence of each installed reminder is added again, then requests queued
	 * while connecting are answered.
	 */
	private GooglePlayServicesClient.ConnectionCallbacks mGeofencingConnectionListener =
			new GooglePlayServicesClient.ConnectionCallbacks() 
	{

		@Override
		public void onConnected(Bundle arg0) 
		{
			synchronized (GooglePlayReminderService.this) 
			{
				List<Reminder> reminders = getInstalledReminders();
				for (Reminder reminder : reminders) 
				{
					// Not through addReminder, which sends nothing for a reminder equal to the
					// stored one, as each installed reminder is.
					List<Geofence> list = new LinkedList<Geofence>();
					list.add(ReminderToGeofence(reminder));
					// Each fence gets its own request, whose wrapper carries no location and no
					// listener; a success stores the reminder again through the base class.
					mGeofencingClient.addGeofences(list, PendingIntent.getService(getApplicationContext(), 0,
							new Intent(getApplicationContext(), GooglePlayReminderService.class), 0),
							new AddRequestListenerWrapper(reminder, null, null));
				}
				// Call listeners for rising pending request.
				Logger.d(TAG, "ReminderService successfully connect to Location service");
				for (ReminderRequestListener listener : mConnectionRequestListeners)
				{
					listener.onRequestSucceeded();
				}
				// Cleared so a later connection does not answer the same listeners twice.
				mConnectionRequestListeners.clear();
			}
		}

		@Override
		public void onDisconnected() 
		{
			Logger.d(TAG, "ReminderService disconnected from Location service. All users must reconnect.");
			// The service stops itself after a disconnect instead of reconnecting.
			GooglePlayReminderService.this.stopSelf();
		}
	};
	
	private OnConnectionFailedListener mGeofencingConnectionFailedListener =
			new OnConnectionFailedListener() 
	{

		@Override
		public void onConnectionFailed(ConnectionResult result) 
		{
			Logger.d(TAG, "ReminderService failed to connect to Location service: " + result);
			synchronized (GooglePlayReminderService.this)
			{
				for (ReminderRequestListener listener : mConnectionRequestListeners)
				{
					// Every queued listener receives the Play services error code.
					listener.onRequestFailed(result.getErrorCode());
				}
				mConnectionRequestListeners.clear();
			}
			GooglePlayReminderService.this.stopSelf();
		}
	};

	/**
	 * Always returns true. The outcome goes to resultListener: immediately if already connected,
	 * otherwise from the connection callbacks.
	 */
	public boolean connectToGooglePlay(ReminderRequestListener resultListener)
	{
		synchronized (this) 
		{
			boolean isConnecting = mGeofencingClient.isConnecting();
			boolean isConnected = mGeofencingClient.isConnected();
			// Both states are read under the monitor, so a listener cannot be queued after
			// onConnected has drained the queue.
			if (isConnected)
			{			
				Logger.d(TAG,"Connection already done");
				if (resultListener != null)
				{
					resultListener.onRequestSucceeded();
				}
			}
			else
			{
				if (resultListener != null)
				{
					mConnectionRequestListeners.add(resultListener);
				}
				// A connect already in progress is not restarted; the listener just joins the
				// queue.
				if (!isConnecting)
				{
					mGeofencingClient.connect();
				}

			}
			return true;
		}
	}
	
	@Override
	public boolean addReminder(Reminder reminder, Location acctualLocation,
			ReminderRequestListener resultListener) 
	{
		boolean added = false;
		// Returns false without sending anything when checkRemindersServiceReady fails, so callers
		// need an established connection first.
		if (checkRemindersServiceReady())
		{
			List<Geofence> list = new LinkedList<Geofence>();
			// Only a reminder that differs from the stored one with the same id is sent. An equal
			// one still returns true, with no request and no listener callback.
			if (!reminder.equals(super.getReminderById(reminder.getId()))) 
			{
				list.add(ReminderToGeofence(reminder));
			}
			if (list.size() > 0) 
			{
				List<Reminder> reminders = new LinkedList<Reminder>();
				reminders.add(reminder);
				Intent intent = new Intent(getApplicationContext(),GooglePlayReminderService.class);
				// This is the same service intent used in onConnected, so transitions for every
				// fence arrive in onStartCommand.
				PendingIntent intentoToReminderService = PendingIntent.getService(
						getApplicationContext(), 0, intent, 0);
				mGeofencingClient.addGeofences(list, intentoToReminderService,
						new AddRequestListenerWrapper(reminder, acctualLocation, resultListener));
			}
			added = true;
		}
		return added;
	}

	@Override
	public boolean removeRemindersById(List<String> remindersIdList,
			ReminderRequestListener resultListener) 
	{
		// Remove reminders from GooglePlayServices
		if (!checkRemindersServiceReady())
		{
			return false;
		}
		else
		{
			// An empty list sends nothing and returns true without calling the listener.
			if (remindersIdList.size() > 0) 
			{
				mGeofencingClient.removeGeofences(remindersIdList, new RemoveRequestListenerWrapper(remindersIdList,resultListener));
			}
		}
		return true;
	}

	@Override
	public boolean removeReminders(List<Reminder> reminders,
			ReminderRequestListener resultListener) 
	{
		// Remove reminders from GooglePlayServices
		if (!checkRemindersServiceReady())
		{
			return false;
		}
		else
		{
			// Play services keys geofences by request id, which ReminderToGeofence sets to the
			// reminder id.
			List<String> remindersIDs = new LinkedList<String>();
			for (Reminder reminder : reminders) 
			{
				remindersIDs.add(reminder.getId());
			}
			// An empty list sends nothing and returns true without calling the listener.
			if (reminders.size() > 0) 
			{
				mGeofencingClient.removeGeofences(remindersIDs, new RemoveRequestListenerWrapper(remindersIDs,resultListener));
			}
		}
		return true;
	}

	@Override
    public void onCreate() 
	{
        super.onCreate();
        // Only builds the client; connectToGooglePlay starts the connection.
        mGeofencingClient = new LocationClient(
                this,
                mGeofencingConnectionListener,
                mGeofencingConnectionFailedListener);
    }
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Logger.d(TAG, "Received geofecene intent " + startId + ": " + intent);
		int startMode = START_STICKY;
		// A sticky restart can deliver a null intent, which carries no transition to handle.
		if (intent == null)
		{
			Logger.d(TAG, "Received null intent. Ignore");
		}
		else if (LocationClient.hasError(intent))
		{
			Logger.d(TAG, "Received geofecene intent error!!! Stoping reminder service.");
			this.stopSelf();
			// Not sticky, so the system does not recreate the service after this error.
			startMode = START_NOT_STICKY;
		}
		else
		{
			int transitionType = LocationClient.getGeofenceTransition(intent);
			ReminderType type;
			// Fences register only enter and exit transitions, so any value other than enter is
			// treated as exit.
			if (transitionType == Geofence.GEOFENCE_TRANSITION_ENTER)
			{
				type = ReminderType.ENTRY;
			}
			else
			{
				type = ReminderType.EXIT;
			}
			List<Geofence> triggerList =
					LocationClient.getTriggeringGeofences(intent);
			for (Geofence geofence : triggerList) 
			{
				
				Logger.d(TAG, "Received Geofence with transition: " + transitionType + 
						" for geofence ID: " + geofence.getRequestId());
				// False means the base class has no installed reminder with this id, so the fence
				// is stale and is removed without a listener.
				if (!onReminderEvent(geofence.getRequestId(), type))
				{
					Logger.d(TAG, "Received intent to a not installed reminder... this means that this reminder is outdated and should not be installed. Trying to remove");
					// The removal is only possible while connected; otherwise the stale fence
					// stays and can fire again.
					if (mGeofencingClient.isConnected())
					{
						List<String> remindersIDs = new LinkedList<String>();
						remindersIDs.add(geofence.getRequestId());
						mGeofencingClient.removeGeofences(remindersIDs, new RemoveRequestListenerWrapper(remindersIDs,null));
					}
					else
					{
						Logger.d(TAG, "Not connected to googleplay. Ignoring outdated geofence.");
					}
				}
				
			}
		}
		return startMode;
	}
	
	/**
	 * Checks in order: Play services availability, a connect still in progress, then connected.
	 * Only a connected client that is not connecting returns true.
	 */
	private boolean checkRemindersServiceReady() 
	{
		boolean ready = false;
		int googlePlayStatus = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		if (googlePlayStatus != ConnectionResult.SUCCESS)
		{
			Logger.e(TAG, "GooglePlayServices not available" + googlePlayStatus);
		}
		else if (mGeofencingClient.isConnecting()) 
		{
			Logger.e(TAG, "GooglePlayServices not connected yet");
		} 
		else if (!mGeofencingClient.isConnected()) 
		{
			Logger.e(TAG, "Disconnected from googlePlay");
		}
		else
		{
			ready = true;
		}
		return ready;
	}

	private static Geofence ReminderToGeofence(Reminder reminder) 
	{
		// The request id is the reminder id, which onStartCommand hands back to onReminderEvent;
		// NEVER_EXPIRE keeps the fence until it is removed.
		return new Geofence.Builder()
		.setRequestId(reminder.getId())
		.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
		.setCircularRegion(reminder.getLatitude(), reminder.getLongitude(),
				reminder.getRadius()).setExpirationDuration(Geofence.NEVER_EXPIRE)
				.build();
	}

	/**
	 * Carries one add request's reminder, location and listener to the asynchronous result,
	 * storing the reminder in the base class only on success.
	 */
	private class AddRequestListenerWrapper implements
	OnAddGeofencesResultListener
	{
		private ReminderRequestListener mListener;
		private Reminder mRequestReminder;
		private Location mRequestLocation;

		public AddRequestListenerWrapper(Reminder requestReminder, Location location,
				ReminderRequestListener listenerToAdapt)
		{
			mListener = listenerToAdapt;
			mRequestReminder = requestReminder;
			mRequestLocation = location;
			// The location is optional for callers.
			if (mRequestLocation != null)
			{
				// Retained here and released in the finally block of the result callback, so each
				// non-null location gets exactly one retain and one release per request.
				mRequestLocation.retain();
			}
		}


		@Override
		public void onAddGeofencesResult(int statusCode,
				String[] geofenceRequestIds)
		{
			Logger.d(TAG, "onAddGeofencesResult Status: " + statusCode +
					" with listener: " + mListener);
			try 
			{
				// On failure the stored reminders stay as they were, and only the listener hears
				// the status code.
				if (statusCode != LocationStatusCodes.SUCCESS) 
				{
					// In case of failure notify listeners.
					if (mListener != null) 
					{
						mListener.onRequestFailed(statusCode);
					}
				} 
				else
				{
					// In case of success add reminders to the internal storage.
					GooglePlayReminderService.this.addReminder(mRequestReminder, mRequestLocation);
					if (mListener != null) 
					{
						mListener.onRequestSucceeded();
					}
				}
			} 
			finally
			{
				if (mRequestLocation != null)
				{
					mRequestLocation.release();
				}
			}
		}
	}

	/**
	 * Handles both remove callbacks the same way, removing the request's id list from the base
	 * class's storage on success.
	 */
	private class RemoveRequestListenerWrapper implements
	OnRemoveGeofencesResultListener
	{
		private ReminderRequestListener mListener;
		private List<String> mRequestRemindersIds;
		
		public RemoveRequestListenerWrapper(List<String> requestRemindersIds,
				ReminderRequestListener listenerToAdapt)
		{
			mListener = listenerToAdapt;
			mRequestRemindersIds = requestRemindersIds;
		}

		@Override
		public void onRemoveGeofencesByPendingIntentResult(int statusCode,
				PendingIntent arg1) 
		{
			Logger.d(TAG, "onRemoveGeofencesByPendingIntentResult Status: " + statusCode +
					" with listener: " + mListener);
			// On failure the stored reminders stay as they were; only the listener hears the
			// status code.
			if (statusCode != LocationStatusCodes.SUCCESS) 
			{
				Logger.d(TAG, "Error adding geofences...");
				if (mListener != null) 
				{
					mListener.onRequestFailed(statusCode);
				}
			} 
			else
			{
				// In case of success remove reminders from the internal storage.
				GooglePlayReminderService.this.removeReminders(mRequestRemindersIds);
				if (mListener != null) 
				{
					mListener.onRequestSucceeded();
				}
			}
		}

		@Override
		public void onRemoveGeofencesByRequestIdsResult(int statusCode,
				String[] arg1) 
		{
			Logger.d(TAG, "onRemoveGeofencesByRequestIdsResult Status: " + statusCode +
					" with listener: " + mListener);
			if (statusCode != LocationStatusCodes.SUCCESS) 
			{
				Logger.d(TAG, "Error adding geofences...");
				if (mListener != null) 
				{
					mListener.onRequestFailed(statusCode);
				}
			} 
			else
			{
				// In case of success remove reminders from the internal storage.
				GooglePlayReminderService.this.removeReminders(mRequestRemindersIds);
				if (mListener != null) 
				{
					mListener.onRequestSucceeded();
				}
			}
		}
		
	}
}
