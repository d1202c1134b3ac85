package com.quanotra.SmartEco.GeoReminder;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocationReminder;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Reminder service implements the base API of a geographical reminder. It is the implementor
 * of this class who decides how reminders are detected (timing) and what type of notification
 * is show to the user. This class is used as base cass by the two possible implementations of
 * a geoRemiderService. Depending on the availability of google play services on the target device
 * the implementation for the service is different. If google play is available then it is used as base
 * implementation.
 */
public abstract class ReminderService extends Service implements IReminderService {
	
	private static final String KEY_NOTIFICATION_TITLE = "notificationTitleString";
	private static final String KEY_NOTIFICATION_ID = "notificationId";
	private static final String KEY_NOTIFICATION_ICON_RESOURCE_ID = "notificationIconId";
	private static final String KEY_NOTIFICATION_INTENT_TO_TRIGGER_CLASS_NAME = "notificationClassNameToTrigger";
	/**
	 * Log tag
	 */
	private static final String TAG = ReminderService.class.getName();
	
	
	/**
	 * The preferences file to be used by this service
	 */
	private static final String PREFS_NAME = "ReminderServicePreferences";
	
	
	/**
	 * Local binder
	 */
	private final IBinder mBinder = new LocalBinder();
	
	
	/**
	 * Reminders installed on this reminder service
	 */
	private Map<String, Reminder> mInstalledReminders = Collections.synchronizedMap(new HashMap<String, Reminder>());
	/**
	 * Keeps all the locations of the installed reminders in memory in order to send them when a reminder is triggered or finished
	 */
	private Map<String, Location> mInstalledRemindersLocations = new HashMap<>();
	
	/**
	 * Reminders currently active
	 */
	private Map<String, Reminder> mActiveReminders = new HashMap<String, Reminder>();
	
	/**
	 * Store for the data associated with the reminder service
	 */
	private ReminderStore mReminderDB;
	
	/**
	 * Listening delegated objects
	 */
	private List<ReminderNotificationListener> mListeners = new LinkedList<ReminderService.ReminderNotificationListener>();
	
	/**
	 * Android notification manager shortcut
	 */
	private NotificationManager mNotificationManager;
	
	/**
	 * The id of the notification to return
	 */
	private int mNotificationId = 0;
	
	/**
	 * The drawable associated with the notification
	 */
	private int mNotificationIconId = -1;
	
	/**
	 * The text to show as title of notification
	 */
	private String mNotificationTitle = "";
	
	/**
	 * The class to launch
	 */
	private Class<?> mNotificationIntentClass = null;
	
	
	/**
	 * Data store from where to store/get the reminders
	 */
	private DataStore mRemoteDB;

	@Override
	public void configureNotifications(int aNotificationId, int aNotificationIconId,
				String aNotificationTitle, Class<?> aIntentToTriggerWhenClicked) {
		// Store in preferences to be able to recover it if needed
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	   
		// commit() writes synchronously, so the restore below reads the new values. A null
		// aIntentToTriggerWhenClicked throws NullPointerException here.
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt(KEY_NOTIFICATION_ID, aNotificationId);
		editor.putString(KEY_NOTIFICATION_TITLE, aNotificationTitle);
		editor.putInt(KEY_NOTIFICATION_ICON_RESOURCE_ID, aNotificationIconId);
		editor.putString(KEY_NOTIFICATION_INTENT_TO_TRIGGER_CLASS_NAME, aIntentToTriggerWhenClicked.getName());
		editor.commit();
		restoreNotificationConfiguration();
	}
	
	@Override
	public List<Reminder> getInstalledReminders() {
		// This returns a copy, so callers cannot change the installed map.
		return new LinkedList<Reminder>(mInstalledReminders.values());
	}

	@Override
	public Reminder getInstalledReminder(String aReminderId) {
		return getReminderById(aReminderId);
	}
	
	/**
	 * A cached Location is retained before it is returned, and callers release it, as
	 * notifyReminder does. The result is null when no store is set or the reminder is in neither
	 * the cache nor the store.
	 */
	@Override
	public Location getInstalledReminderLocation(Reminder aReminder) {
		Location result = null;
		if (mRemoteDB != null) {
			// Even if the reminder is stored in the remote DB, the location is also cached on memory to avoid continuous access to the DB
			synchronized (mInstalledRemindersLocations) {
				result = mInstalledRemindersLocations.get(aReminder.getId());
				
				if (result != null) 
					result.retain();
			}
			if (result == null) {
				Logger.d(TAG, "GRProvider: The reminder " + aReminder.getId() + " is not in the list of locations of the installed reminders. Using datastore to retrieve it");
				PersistedLocationReminder locInRemoteDB = ReminderUtils.getLocationReminderById(mRemoteDB, aReminder.getId());
				if (locInRemoteDB != null) {
					result = locInRemoteDB.getLocation();
					locInRemoteDB.release();
					// This caches only if the reminder is installed, replacing any cached
					// location.
					cachePersistedLocationReminder(result, aReminder);
				}
			}
		}
		return result;
	}
	
	@Override
	public boolean addListener(ReminderNotificationListener aListener) {
		if (aListener == null)
			throw new IllegalArgumentException("Cannot add a null listener");
		// A new listener gets a trigger for every reminder that is already active, so it does not
		// miss occurrences from before it registered.
		mListeners.add(aListener);
		
		// Notify the listener of the active reminders that it missed
		for (Reminder actReminder : mActiveReminders.values())
			notifyReminder(actReminder, aListener, false);
		return true;
	}
	
	@Override
	public boolean removeListener(ReminderNotificationListener aListener) {
		return mListeners.remove(aListener);
	}
	
	@Override
	public boolean isActive(String aReminderId) {
		return (mActiveReminders.containsKey(aReminderId));
	}

	@Override
	public void setStore(DataStore aDataStore) {
		mRemoteDB = aDataStore;
		// The sync below reads mRemoteDB in the background, so it needs a non-null store.
		syncWithStore();
	}
	
	@Override
	public void syncWithStore() {
		
		// Reading from remote DB can produce stalling in foreground
		// no issue to do this in a background async task
		
		final DataStore store = mRemoteDB;
		
		AsyncTask<DataStore, Void, List<PersistedLocationReminder>> notifyAsyncTask = new AsyncTask<DataStore, Void, List<PersistedLocationReminder>>() {

			@Override
			protected List<PersistedLocationReminder> doInBackground(DataStore... aDataStore) {
				
				DataStore.Transaction tr = aDataStore[0].beginTransaction();
				List<PersistedLocationReminder> result = ReminderUtils.getLocationReminders(tr, aDataStore[0]);
				Logger.d(TAG, "List of reminders in data store: " + result.size());
				tr.endTransaction();
				return result;
			}
			
			@Override
			protected void onPostExecute(
					List<PersistedLocationReminder> aResult) {
				// onPostExecute runs on the main thread, so update changes the reminder maps on
				// the same thread as the event handlers.
				update(aResult);
				
				// done with the list and with the reminders
				for (PersistedLocationReminder temp: aResult)
					temp.release();
			}
		};
		notifyAsyncTask.execute(store);
	}
	
	@Override
	public IBinder onBind(Intent aIntent) {
		return mBinder;
	}
		
	@Override
	public void onCreate() {
		super.onCreate();
		
		Logger.d(TAG, "onCreate");
		// Saved notification settings are restored before anything can post a notification, so the
		// unset icon value -1 is not used.
		restoreNotificationConfiguration();
		
		mReminderDB = new ReminderStore(this, PREFS_NAME);
		mNotificationManager = (NotificationManager) getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
		
		// Only reminders are restored from preferences. The location cache stays empty until a
		// store sync or a lookup fills it.
		List<Reminder> installedReminders = mReminderDB.restoreAll();
		for (Reminder tmpReminder : installedReminders) {
			mInstalledReminders.put(tmpReminder.getId(), tmpReminder);
		}
	}
	
	@Override
	public void onDestroy() {
		// Release all cached Locations
		synchronized (mInstalledRemindersLocations) {
			for (Location entry: mInstalledRemindersLocations.values()) {
				entry.release();
			}
			mInstalledRemindersLocations.clear();
		}
		
		super.onDestroy();
	}

	protected void createNotification(String aNotificationText) {
		
		NotificationCompat.Builder builder = new NotificationCompat.Builder(
			getApplication())
			.setContentTitle(mNotificationTitle)
			.setContentText(aNotificationText)
			// Hide the notification after its selected
		    .setAutoCancel(true);
		
		// The value -1 means no icon has been configured.
		if (mNotificationIconId != -1)
			builder.setSmallIcon(mNotificationIconId);

		// A notification is posted only when a target activity class is configured.
		if (mNotificationIntentClass != null) {
			
			// When the user clicks on the notification, this intent will be created
            Intent notificationIntent = new Intent(getApplication(),
            		mNotificationIntentClass);
            
            // Util flag to avoid creating a new intent if the activity already exists
            notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            
            // Create a pending intent with the given intent
            PendingIntent pendingNotificationIntent = PendingIntent.getActivity(
            		getApplication(), 0, notificationIntent, 0);
            
            // Set the pending intent and build the notification
            builder.setContentIntent(pendingNotificationIntent);

            // Every notification uses the same mNotificationId, so each one replaces the previous
            // one.
            Notification notification = builder.build();

            // Notify!
            mNotificationManager.notify(mNotificationId, notification);
		}
	}
	
	/**
	 * Adds a reminder/geofence into the system in the location specified
	 * If a reminder exists with same name and this is inside of it, the current
	 * reminder status is finished
	 * @param aReminder
	 * @param aLocation
	 */
	protected void addReminder(Reminder aReminder, Location aLocation) {
		// The in-memory store and preferences are updated first. The remote store is updated
		// later, in the background.
		addReminderToReminderDB(aReminder, aLocation);
		addReminderToRemoteDB(aReminder, aLocation, mRemoteDB);
	}
	
	/**
	 * Removes a reminder/geofence from the system
	 * If the removed reminder is active in that moment it is immediately finished
	 * @param aReminderIdsToRemove
	 */
	protected void removeReminders(List<String> aReminderIdsToRemove) {
		for (String actRemove: aReminderIdsToRemove) {
			if (isActive(actRemove)) {
				// This is looked up before the removal below, which would make
				// getInstalledReminder return null.
				Reminder dummy = getInstalledReminder(actRemove);
				for (ReminderNotificationListener tmpListener: mListeners) {
					notifyReminder(dummy, tmpListener, true);
				}
			}
			removeReminderFromReminderDB(actRemove);
			removeReminderFromRemoteDB(actRemove, mRemoteDB);
		}
	}
	
	/**
	 * Lets the base class notify it that a reminder event has occured
	 * and that the reminder service code must take care of it
	 * @param aReminderId
	 * @param aEventType
	 * @return boolean : true if the event could be handled by the reminder service, false otherwise
	 */
	protected boolean onReminderEvent(String aReminderId, Reminder.ReminderType aEventType) {
		
		boolean result = false;
		
		Logger.d(TAG, "onReminderEvent " + aReminderId + " type: " + aEventType);
		
		// An event for an ID that is not installed is ignored and returns false.
		Reminder tmpReminder = mInstalledReminders.get(aReminderId);
		if (tmpReminder != null) {
			// An event of the reminder's own type starts an occurrence, and the opposite type ends
			// it. For example, an EXIT event finishes an active ENTRY reminder.
			if (tmpReminder.getType() != aEventType) {
				Reminder ocurrenceReminder = mActiveReminders.get(tmpReminder.getId());
				// If the current tmp active reminder info exist
				if (ocurrenceReminder != null) {
					
					mActiveReminders.remove(tmpReminder.getId());
					// Iterate over listeners to call the finish functionality
					Iterator<ReminderNotificationListener> iterator = mListeners.iterator();
					while (iterator.hasNext()) {
						ReminderNotificationListener tmpListener = iterator.next();
						notifyReminder(ocurrenceReminder, tmpListener, true);
					}
					
					// Finished reminders are immediately removed by the notification bar
					mNotificationManager.cancel(mNotificationId);
					
					// Generate a notification with the currently active reminder, if exists.
					
					// Search for the more recently created notification
					long actualActiveReminderTimestamp = 0;
					String newestActiveReminderName = null;
					// Occurrence timestamps come from System.currentTimeMillis(), so any active
					// occurrence beats the starting value of 0.
					for (Reminder tmpReminderEntry : mActiveReminders.values()) {
						if (tmpReminderEntry.getTimestamp() > actualActiveReminderTimestamp) {
							actualActiveReminderTimestamp = tmpReminderEntry.getTimestamp();
							newestActiveReminderName = tmpReminderEntry.getName();
						}
					}

					// if there is a more recent notification active and no listener is attached then it is shown
					if ((newestActiveReminderName != null) && (mListeners.isEmpty()))
						createNotification(newestActiveReminderName);
				}
			}
			else {
				// Create a new ocurrence
				Reminder ocurrenceReminder = new Reminder(tmpReminder, System.currentTimeMillis());
				
				// Iterate over listeners to call the trigger functionality
				Iterator<ReminderNotificationListener> iterator = mListeners.iterator();
				while (iterator.hasNext()) {
					ReminderNotificationListener tmpListener = iterator.next();
					notifyReminder(ocurrenceReminder, tmpListener, false);
				}
	
				// If we don't have activity then create a notification
				if (mListeners.isEmpty())
					createNotification(ocurrenceReminder.getName());
				// The map is keyed by ID, so a repeated trigger replaces the earlier occurrence
				// and its timestamp.
				mActiveReminders.put(ocurrenceReminder.getId(), ocurrenceReminder);
			}
			result = true;
		}
		
		return result;
	}
	
	protected Reminder getReminderById(String aReminderId) {
		// Return the configured reminder from the list of installed reminders
		return mInstalledReminders.get(aReminderId);
	}
	
	/**
	 * This method restores in memory the configuration of the notification:
	 * id, title, icon and Pending Intent.
	 * If the values cannot be restore before the corresponding method is called in the derived classes of this class
	 * they will have default values that are problematic in some cases (e.g.>> notification icon -1 and crash in lollipop) 
	 */
	private void restoreNotificationConfiguration() {
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		mNotificationId = settings.getInt(KEY_NOTIFICATION_ID, 0);
		mNotificationIconId = settings.getInt(KEY_NOTIFICATION_ICON_RESOURCE_ID, -1);
		mNotificationTitle = settings.getString(KEY_NOTIFICATION_TITLE, "");
		
		String tmpClassName = "";
		
		try {
			tmpClassName = settings.getString(KEY_NOTIFICATION_INTENT_TO_TRIGGER_CLASS_NAME, "");
			// If no class name is stored, Class.forName("") throws. mNotificationIntentClass then
			// keeps its previous value, which starts as null.
			mNotificationIntentClass = Class.forName(tmpClassName);
			
		} catch (ClassNotFoundException exc) {
			Logger.e(TAG, "Could not configure intent class for notifications...");
		}
	}
	
	/**
	 * Adds a reminder into this service, but does not notify inmediately
	 * @param aReminder
	 * @param aAssociatedLocation
	 */
	private void addReminderToReminderDB(Reminder aReminder, Location aAssociatedLocation) {
		
		// By design if we have an active reminder that matches other element
		// on the database (it could be changed in alt, etc) then we re-trigger all
		// listeners, but not creating a reference.
		// If it is not in our internal DB yet, we do not generate any notification
		if (mInstalledReminders.containsKey(aReminder.getId()) && isActive(aReminder.getId())) {
			// Listeners first see the old reminder finish, then the new one trigger.
			Logger.d(TAG,"updating info of active reminder and triggering it again" + aReminder.getId());
			for (ReminderNotificationListener actualListener: mListeners) {
				actualListener.onReminderFinshed(mInstalledReminders.get(aReminder.getId()), aAssociatedLocation);
				actualListener.onReminderTriggered(aReminder, aReminder.getTimestamp(), aAssociatedLocation);
			}
		}
		
		// The behavior of this service is to overwrite any existing reminder in case
		// reminder id and name are equal
		mInstalledReminders.put(aReminder.getId(), aReminder);
		
		// This must come after the put, because caching requires the reminder to be installed. An
		// existing cached location is replaced.
		cachePersistedLocationReminder(aAssociatedLocation, aReminder);
		
		// Save it into our internal db
		mReminderDB.save(aReminder);
		
	}
	
	/**
	 * Tries to Store the Reminder in the remote database in the background
	 * @param aReminder Reminder to store
	 * @param aAssociatedLocation Location associated with the reminder. 
	 * @param aStore Where to store the reminder
	 */
	private void addReminderToRemoteDB(final Reminder aReminder, final Location aAssociatedLocation, final DataStore aStore) {
		
		// Without a store or a location, nothing is written remotely.
		if ((aStore != null) && (aAssociatedLocation != null)){
			
			// The Location is retained here so it survives until the background write ends, and
			// the finally block releases it.
			aAssociatedLocation.retain();
			
			AsyncTask<Void, Void, Void> notifyAsyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... aVoid) {
					
					try {
						addReminderToRemoteDBSynchronously(aReminder, aAssociatedLocation, aStore);
					} finally {
						aAssociatedLocation.release();
					}
					return null;
				}
			};
			notifyAsyncTask.execute();
		}
	}
		
	/**
	 * Stores the Reminder in the remote database
	 * @param aReminder Reminder to store
	 * @param aAssociatedLocation Location associated with the reminder. 
	 * @param aDataStore Where to store the reminder
	 */
	private void addReminderToRemoteDBSynchronously(Reminder aReminder, Location aAssociatedLocation, DataStore aDataStore) {
		
		// The transaction is accepted only if the store call returns. endTransaction always runs,
		// and the persisted item is always released.
		DataStore.Transaction tr = aDataStore.beginTransaction();
		PersistedLocationReminder persisted = null;
		try {
			persisted = aDataStore.storeLocationReminder(tr, aReminder, aAssociatedLocation);
			tr.accept();
		} finally {
			tr.endTransaction();
			if (persisted != null) persisted.release();
		}
	}
	
	/**
	 * Removes a reminder from this service but does not notify any listeners 
	 * @param aReminderId
	 */
	private void removeReminderFromReminderDB(String aReminderId) {
		// The cached Location is released before its map entry is dropped.
		mInstalledReminders.remove(aReminderId);
		synchronized (mInstalledRemindersLocations) {
			Location oldLoc = mInstalledRemindersLocations.get(aReminderId);
			
			// The location may not be cached for this reminder
			if (oldLoc != null)
				oldLoc.release();
			mInstalledRemindersLocations.remove(aReminderId);
		}
		
		// Active state is dropped here without notifying listeners. removeReminders does that
		// before calling this method.
		mActiveReminders.remove(aReminderId);
		// Remove from our db
		mReminderDB.delete(aReminderId);
	}
	
	/**
	 * Removes the Reminder from the remote database in the background
	 * @param aReminderName Id of the reminder to be removed
	 * @param aStore The storage
	 */
	private void removeReminderFromRemoteDB(final String aReminderName, final DataStore aStore) {
		
		if (aStore != null){
			AsyncTask<Void, Void, Void> notifyAsyncTask = new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... aVoid) {
					removeReminderFromRemoteDBSynchronously(aReminderName, aStore);
					return null;
				}
			};
			notifyAsyncTask.execute();
		}
	}
	
	/**
	 * Removes reminder from remote DB
	 * @param aReminderName Id of the reminder to be removed
	 * @param aStore The storage
	 */
	private void removeReminderFromRemoteDBSynchronously(String aReminderName, DataStore aStore) {
		
		DataStore.Transaction tr = aStore.beginTransaction();
		PersistedLocationReminder persisted = ReminderUtils.getLocationReminderById(aStore, aReminderName);
		
		if (persisted != null) {
			persisted.removeFromAllSafes(tr);
			persisted.release();
		}
		
		// The transaction is accepted even when no persisted reminder was found.
		tr.accept();
		tr.endTransaction();
	}
	
	/**
	 * Notifies the user of the given reminder on an asynchronous task
	 * @param aReminder
	 * @param aListener
	 * @param aIsFinished
	 */
	private void notifyReminder(final Reminder aReminder,final ReminderNotificationListener aListener,final boolean aIsFinished) {
				
		// The location lookup may hit the store, so it runs in the background. The listener is
		// called on the main thread, and the location is released afterwards.
		AsyncTask<Reminder, Void, Location> notifyAsyncTask = new AsyncTask<Reminder, Void, Location>() {

			@Override
			protected Location doInBackground(Reminder... aReminder) {
				return getInstalledReminderLocation(aReminder[0]);
			}
			
			@Override
			protected void onPostExecute(Location aResult) {
				if (aIsFinished) {
					aListener.onReminderFinshed(aReminder, aResult);
				}
				else {
					aListener.onReminderTriggered(aReminder, aReminder.getTimestamp(), aResult);
				}
				
				// We are done with the location instance
				if (aResult != null) aResult.release();
			}
		};
		
		notifyAsyncTask.execute(aReminder);
	}
	
	
	/**
	 * This method updates a reminder service in order to consolidate the locations
	 * in geofences or area following this criteria:
	 * 1) Add the locations that are not yes in the service
	 * 2) Modify the locations that have changed their parameters
	 * 3) Remove the locations that are not longer in the list
	 * <br/>
	 * The following pseudocode describes the functionality:
	 * <br/>
	 * reminderStore = store.getPersistedLocationReminders(store)<br/>
	 * reminderServiceMap = reminderService.getProvisionedReminders();<br/>
	 * <br/>
	 * reminderStore.each {pr->
	 *    if (pr in reminderActiveService)<br/>
	 *       if (pr.parametersModified())<br/>
	 *          reminderActiveService.modify(pr)<br/>
	 *    else<br/>
	 *       reminderActiveService.add(pr)<br/>
	 * }<br/>
	 *<br/>
	 * reminderServiceMap.each {sr <br/>
	 *    if (!sr in reminderStore) <br/>
	 *       reminderActiveService.remove(sr)<br/>
	 * }<br/>
	 * @param aListPeristedLocationReminders
	 */
	private void update(List<PersistedLocationReminder> aListPeristedLocationReminders) {
		
		List<Reminder> toRemove = new LinkedList<Reminder>();
		Set<String> toAdd = new HashSet<String>();
		Set<String> toMod = new HashSet<String>();
		
		// 1) Get the reminders to add, modify and remove on this reminders service
		ReminderUtils.getRequiredUpdate(
			aListPeristedLocationReminders,
			this,
			toRemove,
			toAdd,
			toMod);
		
		Logger.d(TAG, "update: Add " + toAdd.size() + " Modify: " + toMod.size() + " Remove " + toRemove.size() +" of " + aListPeristedLocationReminders.size() + " available in datastore");
		
		for (PersistedLocationReminder tmpPlr: aListPeristedLocationReminders) {
			Reminder reminder = tmpPlr.getReminder();
			Location actLocation = tmpPlr.getLocation();
			// For reminders that are not installed yet, this does nothing, and
			// addReminderToReminderDB caches the location after the put.
			cachePersistedLocationReminder(actLocation, reminder);
			try{
				if (toAdd.contains(reminder.getId()) || toMod.contains(reminder.getId())) {
					Logger.d(TAG, "update: Adding / modifying " + reminder.getId());
					addReminderToReminderDB(reminder, actLocation);
				}
			} finally {
				// Release the reference to a Location on iteration
				actLocation.release();
			}
		}
		
		
		// Removals run after all adds and modifications.
		for (Reminder tmpReminder: toRemove) {
			Logger.d(TAG, "update: Removing " + tmpReminder.getId());
			removeReminderFromReminderDB(tmpReminder.getId());
		}
	}
	
	private void cachePersistedLocationReminder(Location aItem, Reminder aReminder) {
		
		// A reminder may be added without a location
		synchronized (mInstalledRemindersLocations) {
			if (aItem != null && mInstalledReminders.containsKey(aReminder.getId())) {
				aItem.retain();
				Location oldLoc = mInstalledRemindersLocations.put(aReminder.getId(), aItem);
				if (oldLoc != null)
					oldLoc.release();
			}
		}
	}
	
	/**
	 * Local binder used by the android to interact with this service
	 *
	 */
	public class LocalBinder extends Binder {
        public IReminderService getService() {
            // Return this service so clients can call public methods
            return ReminderService.this;
        }
    }
}
