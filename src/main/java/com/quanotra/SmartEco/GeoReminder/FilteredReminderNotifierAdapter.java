/*
 * Wraps another ReminderNotificationListener and drops triggers that arrive within one minute of
 * the same reminder finishing, so quickly leaving and re-entering a geofence edge is not reported.
 * onReminderFinshed records each finish time per reminder, and onReminderTriggered compares the
 * current time against it. A forwarded trigger is remembered in a set, and only those reminders
 * get their finish forwarded, which keeps the wrapped listener's trigger and finish calls paired.
 */
package com.quanotra.SmartEco.GeoReminder;

import android.content.Context;

import com.quanotra.EML.Location;
import com.quanotra.SmartEco.GeoReminder.IReminderService.ReminderNotificationListener;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class FilteredReminderNotifierAdapter implements ReminderNotificationListener
{
	private ReminderNotificationListener mWrappedListener;
	/**
	 * Time in milis that a reminder must be inactive before to be processed again.
	 * Reminders that are reactivated in a short period of time 
	 * (for example entering and exiting a reminder geofence in 5 seconds) are not 
	 * notify.
	 */
	private final long MIN_TIME_OUTSIDE_REMINDER_AREA_TO_TRIGGER = 1 * 60 * 1000; //1 minute
	/**
	 * Last finish time per reminder, keyed through Reminder's equals and hashCode; entries are
	 * overwritten but never removed here.
	 */
	private Map<Reminder, Long> mLastReminderDeactivation;
	/**
	 * Reminders whose trigger was forwarded and whose finish has not yet arrived.
	 */
	private HashSet<Reminder> mRemindersNotified = new HashSet<Reminder>();

	private static final String TAG = FilteredReminderNotifierAdapter.class.getName();

	public FilteredReminderNotifierAdapter(Context context, ReminderNotificationListener wrapped)
	{
		mWrappedListener = wrapped;
		mLastReminderDeactivation = new HashMap<Reminder, Long>();
	}

	@Override
	public void onReminderTriggered(Reminder triggeredReminder,
			long eventMillis, Location lastPosition) 
	{
		// A reminder that has never finished gets a value just over the threshold, so its first
		// trigger is forwarded.
		long timeOutside = MIN_TIME_OUTSIDE_REMINDER_AREA_TO_TRIGGER+1; //Set default value to trigger
		if (mLastReminderDeactivation.containsKey(triggeredReminder))
		{
			// Example: a finish recorded 30000 ms ago gives 30000, which is not above 60000, so
			// the trigger is dropped; 61000 ms would be forwarded.
			timeOutside =
					System.currentTimeMillis() - 
					mLastReminderDeactivation.get(triggeredReminder);
		}
		
		if (timeOutside > MIN_TIME_OUTSIDE_REMINDER_AREA_TO_TRIGGER)
		{
			Logger.d(TAG, "Received reminder " + triggeredReminder.getId() +
					" to be processed immediately (inactive for " + timeOutside +
					" milis)");
			//Published triggered time.
			mWrappedListener.onReminderTriggered(triggeredReminder, triggeredReminder.getTimestamp(), lastPosition);
			mRemindersNotified.add(triggeredReminder);
		}
		else
		{
			Logger.d(TAG, "Received reminder " + triggeredReminder.getId() +
					" that does not need to be triggered as it has been reactivated in " + 
					timeOutside);
		}
	}

	@Override
	public void onReminderFinshed(Reminder reminder, Location lastPosition) 
	{
		// Recorded even for dropped reminders, so one that flickers every 30 s stays suppressed
		// until it stays out for over a minute.
		mLastReminderDeactivation.put(reminder, System.currentTimeMillis());
		if (!mRemindersNotified.contains(reminder))
		{
			Logger.d(TAG, "Received reminder finished. It was filtered so it is not going to be notified" +
					reminder.getId());
		}
		else
		{
			Logger.d(TAG, "Active reminder finished. Notifying");
			mWrappedListener.onReminderFinshed(reminder, lastPosition);
		}
		// After removal, the next finish is not forwarded unless a new trigger is forwarded first.
		mRemindersNotified.remove(reminder);
	}
}
