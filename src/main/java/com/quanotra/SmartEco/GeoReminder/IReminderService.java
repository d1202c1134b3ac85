package com.quanotra.SmartEco.GeoReminder;

import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.List;

/**
 * Contract for reminder services. addReminder, removeRemindersById and removeReminders take a
 * ReminderRequestListener that reports the outcome, in some implementations asynchronously after
 * the call returns. Their boolean result reflects whether the request was accepted, not whether it
 * completed. Both implementations in this package accept a null ReminderRequestListener and then
 * report nothing. Reminder notification listeners receive onReminderTriggered when a reminder
 * becomes active and onReminderFinshed when it becomes inactive. onReminderTriggered carries an
 * event time in milliseconds and may come with the last known location. Reminders are identified
 * by their string id throughout: removal by id, isActive and getInstalledReminder all use the same
 * value returned by Reminder.getId. setStore should be called before syncWithStore, which reads
 * reminders from that store.
 */
public interface IReminderService {

	/**
	 * Listener to be notify when an async reminder request has finished.
	 */
	public interface ReminderRequestListener
	{
		/**
		 * The implementation of this method should take the required actions
		 * when a request ends with success.
		 */
		void onRequestSucceeded();
		
		/**
		 * The implementation of this method should take the required actions
		 * when a request ends with fail.
		 * @param statusCode The reason of the fail.
		 */
		void onRequestFailed(int statusCode);
	}

	/**
	 * Listener that must be passed in order to notify a reminder triggered to the user.
	 */
	public interface ReminderNotificationListener
	{
		/**
		 * This methods is called when a completed reminder occurs. Completed reminder here means
		 * that we're already in location (or out of it if it is an exit reminder) when
		 * we pass from inactive to active states (either by creating it or by updating it).
		 * @param reminder The reminder that has been completed.
		 * @param actualLocation The location that we have when the reminder was triggered.
		 */
		void onReminderTriggered(Reminder reminder, long eventMillis, Location actualLocation);
		
		/**
		 * This methods is called when a reminder state change from active to inactive state.
		 * In order to do this change the user should have passed trough the reminder cantainment area.
		 * If a user creates an enter reminder directly out of reminder containment area, then
		 * this method won't be called until the user makes a position change inside the reminder 
		 * containment area (triggering immediately onReminderTriggered method).
		 * @param reminder The reminder being set as inactive.
		 * @param actualLocation The last location already checked.
		 */
		void onReminderFinshed(Reminder reminder, Location actualLocation);
	}
	
	/**
	 * This method sets the persistence facility for storing reminders.
	 * @param store The persistent datastore to be used.
	 */
	public void setStore(DataStore store);
	
	
	/**
	 * This method could be used to synchronize internal installed reminders
	 * with reminders on the persistence back-end.
	 */
	public void syncWithStore();
	
	/**
	 * Queries for installed reminders.
	 * @return The list of installed reminders.
	 */
	public List<Reminder> getInstalledReminders();

	/**
	 * Queries for the a concrete installed reminder.
	 * @param reminderId The reminder identification queried.
	 * @return A reminder object if an installed reminder has the queried
	 * identification. Otherwise, returns null.
	 */
	public Reminder getInstalledReminder(String reminderId);
	
	/**
	 * Queries for the actual location of the installed remninder.
	 * @param reminder A reminder to find the geographic location.
	 * @return The geographic location of the queried reminder.
	 */
	public com.quanotra.EML.Location getInstalledReminderLocation(Reminder reminder);
	
	/**
	 * Queries for the current status of a reminder.
	 * @param reminderId The reminder indentification to get status about.
	 */
	public boolean isActive(String reminderId);
	
	/**
	 * This method make a request to add reminders to previous ones stored. 
	 * 
	 * @param reminder 
	 *            contains all information to create the local reminder for geofencing.
	 * @param acctualLocation
	 *            some implementations of the interface require the current location to create a reminder.
	 * @return True if the reminder were successfully queued. False otherwise.
	 */
	public boolean addReminder(Reminder reminder, 
			com.quanotra.EML.Location acctualLocation,
			ReminderRequestListener resultListener);
	
	/**
	 * This removes reminders from the internal storage.
	 * @param remindersIdList List with reminders ID to remove from the
	 * stored ones.
	 */
	public boolean removeRemindersById(List<String> remindersIdList,
			ReminderRequestListener resultListener);

	/**
	 * This removes reminders from the internal storage.
	 * @param reminders List with reminders to remove from the
	 * stored ones.
	 */
	public boolean removeReminders(List<Reminder> reminders,
			ReminderRequestListener resultListener);
	
	/**
	 * This method enables the pop-up of notifications within the OS notification
	 * bar with reminder triggered events.
	 * @param icon The icon to be drawn for notifications
	 * @param largeIcon A large icon that can be drawn in the notifications bar.
	 * @param eventTag The text to bind to the notification
	 * @param startedFrom The class to generate an intent after selecting the
	 * notification
	 */
	public void configureNotifications(int icon, int largeIcon, String eventTag, Class<?> startedFrom);
	
	
	
	/**
	 * Adds a listener for reminder events. 
	 * @param listener The listener to notify.
	 * @return True if the listener was added or false in other case.
	 */
	public boolean addListener(ReminderNotificationListener listener);
	 
	/**
	 * Removes a listener for reminder events. 
	 * @param listener The listener to remove.
	 * @return True if the listener was removed or false in other case.
	 */
	public boolean removeListener(ReminderNotificationListener listener);
}
