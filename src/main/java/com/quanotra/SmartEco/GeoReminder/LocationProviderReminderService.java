/*
 * Reminder service that evaluates geofences itself by polling a LocationProvider instead of using
 * a platform geofencing API. onCreate creates a main-looper Handler. setLocationProvider then
 * starts a runnable that reads the latest position every 3 seconds. When that position is more
 * than 50 m from the last processed one, it is checked against every installed reminder. A
 * reminder whose inside or outside state differs from what its active flag implies gets an ENTRY
 * or EXIT event through the base class. Adding and removing change the base class storage directly
 * and call the listener synchronously.
 */
package com.quanotra.SmartEco.GeoReminder;

import android.content.Intent;
import android.location.Location;
import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.GeoReminder.IReminderService.ReminderRequestListener;
import com.quanotra.SmartEco.GeoReminder.Reminder.ReminderType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.LinkedList;
import java.util.List;

public class LocationProviderReminderService extends ReminderService 
{
	private static final float GEOFENCE_DISTANCE_RESOLUTION_IN_METERS = 50;
	private static final long GEOFENCE_TIME_RESOLUTION_IN_MILLIS = 3000L;
	
	private static final String TAG = LocationProviderReminderService.class.getName();
	/**
	 * When null, positions are not read, but the polling runnable keeps rescheduling itself until
	 * onDestroy.
	 */
	private LocationProvider mLocationProvider;
	private Handler mHandler;
	
	private Runnable mLocationProviderPolling = new Runnable() 
	{
		// Starts at latitude and longitude 0, so the first real position is normally processed.
		// Afterwards it holds the last processed position, not the latest one read.
		private Location mLastLocation = new Location("");
		
		@Override
		public void run() 
		{
			if (mLocationProvider != null)
			{
					GeographicCoord actualPos =
							mLocationProvider.getMostRecentPos().mGeographicCoord;
					Location actual = new Location("");
					actual.setLatitude(actualPos.getLatitude());
					actual.setLongitude(actualPos.getLongitude());
					// Example: a move of 40 m from the last processed point is ignored, while 60 m
					// is processed and becomes the new reference, so slow drift adds up until it
					// passes 50 m.
					if (mLastLocation.distanceTo(actual) > GEOFENCE_DISTANCE_RESOLUTION_IN_METERS)
					{
						mLastLocation.setLatitude(actualPos.getLatitude());
						mLastLocation.setLongitude(actualPos.getLongitude());
						onLocationChanged(actual);
					}
			}
			// Removing first keeps at most one pending post, even if setLocationProvider posted
			// the runnable again.
			mHandler.removeCallbacks(mLocationProviderPolling);
			mHandler.postDelayed(mLocationProviderPolling, GEOFENCE_TIME_RESOLUTION_IN_MILLIS);
		}
	};

	/**
	 * mHandler exists only after onCreate, so this must be called once the service is created.
	 */
	public void setLocationProvider(LocationProvider locationProvider)
	{
		mLocationProvider = locationProvider;
		if (mLocationProvider != null)
		{
			mHandler.post(mLocationProviderPolling);
		}
	}

	@Override
	public boolean addReminder(Reminder reminder, 
			com.quanotra.EML.Location acctualLocation,
			ReminderRequestListener resultListener) 
	{
		// Stored immediately and evaluated on the next processed position.
		super.addReminder(reminder, acctualLocation);
		if (resultListener != null)
		{
			resultListener.onRequestSucceeded();
		}
		return true;
	}

	@Override
	public boolean removeRemindersById(List<String> remindersIdList,
			ReminderRequestListener resultListener) 
	{
		super.removeReminders(remindersIdList);
		if (resultListener != null)
		{
			resultListener.onRequestSucceeded();
		}
		return true;
	}

	@Override
	public boolean removeReminders(List<Reminder> reminders,
			ReminderRequestListener resultListener) 
	{
		List<String> list = new LinkedList<String>();
		for (Reminder reminder : reminders)
		{
			list.add(reminder.getId());
		}
		super.removeReminders(list);
		if (resultListener != null)
		{
			resultListener.onRequestSucceeded();
		}
		return true;
	}
	
	@Override
    public void onCreate() 
    {
        super.onCreate();
        mHandler = new Handler(getMainLooper());
	}

	@Override
    public void onDestroy() 
	{
		// Stops the polling loop before the service ends.
		mHandler.removeCallbacks(mLocationProviderPolling);
		mLocationProvider = null;
        super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) 
	{
		Logger.d(TAG, "Received start intent " + startId + ": " + intent);
		// Start intents carry nothing for this service; all work comes from polling.
		return START_STICKY;
	}

	private void onLocationChanged(Location location)
	{
		List<Reminder> reminders = getInstalledReminders();
		for (Reminder reminder : reminders)
		{
			// A copy of the current location moved to the reminder's centre, so distanceTo gives
			// the distance to that centre in metres.
			Location loc = new Location(location);
			loc.setLatitude(reminder.getLatitude());
			loc.setLongitude(reminder.getLongitude());
			boolean isInsideReminderArea =
					(location.distanceTo(loc) <= reminder.getRadius());
			// The user was inside if an ENTRY reminder is active or an EXIT reminder is inactive.
			// Example: an inactive EXIT reminder with radius 100 m, now 120 m away, gives isInside
			// false and wasInside true, so an EXIT event fires.
			boolean wasInsideReminderArea = 
					((reminder.getType() == ReminderType.ENTRY && isActive(reminder.getId())) ||
					(reminder.getType() == ReminderType.EXIT && !isActive(reminder.getId()))); 
			if (isInsideReminderArea != wasInsideReminderArea)
			{
				ReminderType type;
				if (isInsideReminderArea)
				{
					type = ReminderType.ENTRY;
				}
				else
				{
					type = ReminderType.EXIT;
				}
				onReminderEvent(reminder.getId(), type);
			}
		}
	}
	
}
