/*
 * Builds the list of geo-reminder data points shown to the user from a reminder service that
 * connects asynchronously: connection callbacks store the service and register a listener, and its
 * trigger and finish events add and remove reminders in a shared occurrence list. Each updateList
 * call copies that shared state under the object lock and refreshes distances once the position
 * has moved far enough. It then removes points that are neither active nor shown as installed,
 * adds missing ones, and orders active reminders first and then by distance. It also plays an
 * alert for reminders that became active since the previous call. Shared fields are guarded by
 * synchronizing on the instance, and destroy stops reconnection and detaches the listener.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.ChimeGuidanceSound;
import com.quanotra.EML.Engine;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.DynamicGuidance;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultFactory;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.GeoReminder.FilteredReminderNotifierAdapter;
import com.quanotra.SmartEco.GeoReminder.IReminderService;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.GeoReminder.ReminderServiceConnection;
import com.quanotra.SmartEco.GeoReminder.ReminderUtils;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * Data source for Geo Reminders.
 *
 */
public class GeoReminderDataPointProvider implements LocalDataPointManager.Provider {
    private final static String TAG = GeoReminderDataPointProvider.class.getName();

    /**
     * Option keys read from CommonConfig in the constructor; the two boolean options default to
     * true.
     */
    private final static String SHOW_INSTALLED_REMINDERS_OPTION = "ShowInstalledReminders";
    private final static String PLAY_SOUND_OPTION = "PlayAlertSoundOnNewAlert";
    private final static String PROVIDER_NAME_OPTION = "ProviderName";
    /**
     * Minimum distance between the previous and current position, as returned by
     * LocationResolver.calcDistance, before all point distances are recomputed.
     */
    private final static long MAX_UPDATE_DISTANCE = 10;

    /**
     * Written into each created point's "provider" key; defaults to the empty string when the
     * option is absent.
     */
    private String mProviderId;
    private Engine mEngine;
    private DataStore mDataStore;

    /**
     * Reference position for the distance check; replaced on every needUpdateDistances call.
     */
    private GeographicCoord mLastPosition = null;
    private ReminderServiceConnection mReminderServiceConnection = null;
    /**
     * Set by the ready callback and cleared on disconnect; while null, updateList empties the
     * list.
     */
    private IReminderService mReminderService = null;

    /**
     * Reminders triggered and not yet finished, written by the listener callbacks and read by
     * updateList, all under the instance lock.
     */
    private List<Reminder> mReminderOccurrenceList = new LinkedList<>(); //Always access this list synchronized
    /**
     * Copy of the occurrence list taken by the previous updateList call, used to find newly active
     * reminders for the alert sound.
     */
    private List<Reminder> mPreviousOccurrenceList = new LinkedList<>();

    /**
     * Set by destroy so the connection callbacks stop retrying.
     */
    private boolean mDestroyed = false;
    private boolean mShowInstalledReminders = true;
    private boolean mPlaySound = true;
    /**
     * Wraps mReminderServiceListener; this wrapper, not the raw listener, is added to and removed
     * from the service.
     */
    private FilteredReminderNotifierAdapter mFilteredReminderServiceListener;

    /**
     * Rejects any null argument, reads the options and starts connecting; the service arrives
     * later through mReminderConnectionListener, so mReminderService stays null until then.
     */
    public GeoReminderDataPointProvider(CommonConfig options, Context context, DataStore dataStore, Engine engine) {
        if (options == null || context == null || dataStore == null || engine == null) {
            throw new IllegalArgumentException("Null parameters in constructor");
        }

        mShowInstalledReminders = options.getBoolean(SHOW_INSTALLED_REMINDERS_OPTION, true);
        mPlaySound = options.getBoolean(PLAY_SOUND_OPTION, true);
        mProviderId = options.getString(PROVIDER_NAME_OPTION, "");
        // Created before connecting so the ready callback has a listener to register.
        mFilteredReminderServiceListener = new FilteredReminderNotifierAdapter(context, mReminderServiceListener);

        mReminderServiceConnection = new ReminderServiceConnection(context, mReminderConnectionListener);

        if (!mReminderServiceConnection.connect(ReminderServiceConnection.ReminderServiceType.LOCATIONMANAGER)) {
            Logger.d(TAG, "GeoReminderDataPointProvider 'connect' failed. No source for GeoReminderDataPoints");
        }

        mEngine = engine;
        mDataStore = dataStore;

        // Seeds mLastPosition so the first needUpdateDistances call has a coordinate to clone and
        // compare.
        MovingPos location = engine.getLocationProvider().getMostRecentPos();
        mLastPosition = location.mGeographicCoord;
    }

    /**
     * Returns NO_CHANGE, DISTANCES_UPDATED or LIST_CHANGED; LIST_CHANGED overrides
     * DISTANCES_UPDATED when the set of reminders in the list differs from before, or when a
     * missing service forces a non-empty list to be cleared.
     */
    @Override
    public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list) {
        LocalDataPointManager.ListChangeType result = LocalDataPointManager.ListChangeType.NO_CHANGE;
        List<Integer> elementsToBeRemoved = new ArrayList<>();
        Set<Reminder> activeReminderSet = new HashSet<>();
        Set<Reminder> installedRemindersSet = new HashSet<>();

        // Reminders present before any change, compared with the final set to decide LIST_CHANGED.
        Set<Reminder> previousReminders = getReminderFromDataPoints(list);

        boolean isReminderServiceAvailable;
        boolean showInstalledReminders;
        boolean playAlert;
        Engine engine;
        IReminderService reminderService;
        Set<Reminder> activeRemindersInPreviousIteration;

        // All shared state is copied under the lock so the list work below runs without holding
        // it. The previous-occurrence list is rotated here, so each call compares against exactly
        // the prior call's snapshot.
        synchronized (this) {
            isReminderServiceAvailable = (mReminderService != null);
            showInstalledReminders = mShowInstalledReminders;
            playAlert = mPlaySound;
            engine = mEngine;
            reminderService = mReminderService;
            activeReminderSet.addAll(mReminderOccurrenceList);
            if (isReminderServiceAvailable) {
                installedRemindersSet.addAll(mReminderService.getInstalledReminders());
            }

            activeRemindersInPreviousIteration = new HashSet<>(mPreviousOccurrenceList);
            mPreviousOccurrenceList.clear();
            mPreviousOccurrenceList.addAll(mReminderOccurrenceList);
        }

        if (needUpdateDistances()) {
            updateDistances(engine, list);
            result = LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
        }

        if (!isReminderServiceAvailable) {
            Logger.d(TAG, "No reminder service connection. Clear list of data points and return");
            if (list.size() != 0) {
                list.clear();
                result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
            }

        } else {
            //Remove all datapoints that are neither shown as installed nor active
            for (int i = 0; i < list.size(); i++) {
                SearchDataPoint point = (SearchDataPoint) list.getNonRetained(i);
                Reminder currentReminder = ReminderUtils.toReminder(point);

                // Installed reminders keep their point only when the ShowInstalledReminders option
                // is on; active reminders keep theirs either way.
                boolean isInstalled = showInstalledReminders && installedRemindersSet.contains(currentReminder);
                boolean mustBePresentBecauseActive = activeReminderSet.contains(currentReminder);

                if (!isInstalled && !mustBePresentBecauseActive) {
                    elementsToBeRemoved.add(i);
                }
            }
            // Removing from the highest index first keeps the lower indices valid; for collected
            // indices [1, 3], index 3 goes first, then 1.
            Collections.reverse(elementsToBeRemoved);
            for (Integer i : elementsToBeRemoved) {
                list.removeAndRelease(i);
            }

            //Add missing datapoints for active reminders
            Set<Reminder> currentRemindersInList = getReminderFromDataPoints(list);
            for (Reminder reminder : activeReminderSet) {
                if (!currentRemindersInList.contains(reminder)) {
                    // Returns null when the service has no installed location for the reminder, in
                    // which case no point is added.
                    SearchDataPoint newDataPoint = createDataPointForReminder(mProviderId, engine.getLocationProvider(), reminderService, reminder);
                    if (newDataPoint != null) {
                        list.add(newDataPoint);
                        newDataPoint.release();
                    }
                }
                // The alert depends only on the reminder being new since the previous call, not on
                // whether its point was just added, so several new reminders post several alerts.
                if (!activeRemindersInPreviousIteration.contains(reminder) && playAlert) {
                    Logger.d(TAG, "Reporting new active reminder. Playing alert sound");
                    playReminderAlert(engine);
                }

            }

            //Add missing datapoints for installed reminders
            if (showInstalledReminders) {
                // Recomputed because active reminders were just added; without this an active
                // reminder that is also installed would be added twice.
                currentRemindersInList = getReminderFromDataPoints(list);
                for (Reminder reminder : installedRemindersSet) {
                    if (!currentRemindersInList.contains(reminder)) {
                        SearchDataPoint newDataPoint = createDataPointForReminder(mProviderId, engine.getLocationProvider(), reminderService, reminder);
                        if (newDataPoint != null) {
                            list.add(newDataPoint);
                            newDataPoint.release();
                        }


                    }
                }
            }

            list.sort(new GeoReminderSearchDataPointComparator(activeReminderSet));

            Set<Reminder> currentReminders = getReminderFromDataPoints(list);
            // Only set membership counts, so a reorder or a distance update alone does not yield
            // LIST_CHANGED.
            if (!currentReminders.equals(previousReminders)) {
                result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
            }
        }

        return result;
    }

    /**
     * Called when running in background. Should stop all active updates and free as much resources as possible
     */
    @Override
    public void stopBackgroundUpdates() {

    }

    /**
     * Enable disable network updates
     *
     * @param networkUpdatingEnabled true to enable updates false otherwise
     * @return networkUpdatingSuccessfullyChanged true if the parameter was applicable and we successfully enabled/disabled it
     */
    @Override
    public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled) {
        // Network updating has no meaning for this provider, so the request is reported as not
        // applied.
        return false;
    }

    /**
     * Free all allocated resources needed for this object. Future calls are not expected to succeed.
     */
    @Override
    public void destroy() {
        // mDestroyed is set before disconnecting so a later disconnect or failure callback does
        // not reconnect.
        synchronized (this) {
            mDestroyed = true;
            mReminderOccurrenceList.clear();
            if (mReminderService != null) {
                mReminderService.removeListener(mFilteredReminderServiceListener);
            }
            if (mReminderServiceConnection != null) {
                mReminderServiceConnection.disconnect();
            }

        }
    }

    @Override
    public boolean isSearchProvider() {
        return false;
    }

    @Override
    public boolean isAggregate() {
        return false;
    }

    /**
     * Makes the current position the new reference on every call and reports whether it lies at
     * least MAX_UPDATE_DISTANCE from the old one. For example, a move of 12 returns true, while a
     * move of 8 returns false and the next call measures from the new spot. An invalid fix returns
     * false but still becomes the reference.
     */
    private boolean needUpdateDistances() {
        //Update distances as we move
        MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
        GeographicCoord lastLocation;
        synchronized (this) {
            lastLocation = mLastPosition.clone();
            mLastPosition = location.mGeographicCoord;
        }

        if (location.isValid()) {
            LocationResolver resolver = mEngine.getLocationResolver();
            if (resolver.calcDistance(location.mGeographicCoord, lastLocation) >= MAX_UPDATE_DISTANCE) {
                return true;           
            }
        }

        return false;
    }

    /**
     * Both events only edit mReminderOccurrenceList under the instance lock; list changes and the
     * alert sound happen in the next updateList.
     */
    private IReminderService.ReminderNotificationListener mReminderServiceListener = new IReminderService.ReminderNotificationListener() {
        @Override
        public void onReminderTriggered(Reminder reminder, long timestamp, Location location) {
            synchronized (GeoReminderDataPointProvider.this) {
                Logger.d(TAG, "Triggered reminder : " + reminder.getName());
                // A repeated trigger adds the reminder again; the HashSet in updateList collapses
                // such duplicates.
                mReminderOccurrenceList.add(reminder); //This will result in the list of visible reminders being updated
                //Play the warning sound is done in 'update list' 
            }
        }

        @Override
        public void onReminderFinshed(Reminder reminder, Location location) {
            synchronized (GeoReminderDataPointProvider.this) {
                Logger.d(TAG, "Finished reminder : " + reminder.getName());
                // Removes every equal entry, so duplicates from repeated triggers all disappear on
                // one finish.
                for (Iterator<Reminder> iterator = mReminderOccurrenceList.iterator(); iterator.hasNext(); ) {
                    Reminder actualItem = iterator.next();
                    if (actualItem.equals(reminder)) {
                        iterator.remove();
                    }
                }
            }
        }
    };

    /**
     * Copies the reminder location's key-value pairs except "provider", stores providerId as
     * "provider" and keeps the old value under "reminderOriginalLocationProvider". It adds the
     * reminder's name, text, radius and type, then builds a TEMPLATE SearchDataPoint from a new
     * location carrying those pairs. The finally block releases the intermediate location, search
     * result and pairs even when an exception is thrown.
     */
    private static SearchDataPoint createFromLocationAndReminder(String providerId, LocationProvider provider, Location location, Reminder reminder) {
        Location newLocation = null;
        SearchResult newSearchResult = null;

        MutableKeyValuePairs kvps = MutableKeyValuePairs.create();
        try {
            // Only the first value (index 0) of each key is copied.
            for (long i = 0; i < location.numberOfKeys(); i++) {
                String key = location.keyForIndex(i);

                if (!key.equals("provider")) {
                    kvps.addValueForKey(location.valueForKeyAtIndex(key, 0), key);
                }
            }

            LocationResolver locationResolver = EngineManager.getEngineManager().getEngine().getLocationResolver();

            kvps.addValueForKey(providerId, "provider");
            kvps.addValueForKey(location.valueForKeyAtIndex("provider", 0), "reminderOriginalLocationProvider"); //Store the original provider to differentiate search and reminder locations

            kvps.addValueForKey(reminder.getName(), "reminderName");
            kvps.addValueForKey(reminder.getText(), "reminderText");

            kvps.addValueForKey(Integer.toString(reminder.getRadius()), "reminderRadius");

            // Stored as the enum ordinal, so the stored value depends on the declaration order of
            // the reminder type enum.
            kvps.addValueForKey(Integer.toString(reminder.getType().ordinal()), "reminderType");

            newLocation = locationResolver.createNetworkOrOffroadLocation(location.getPosition(), location.getAddressComponents(), kvps);

            String searchResultType = location.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE);
            SearchResultType type = PersistedLocation.stringToSearchResultType(searchResultType);

            MovingPos currentLocation = provider.getMostRecentPos();
            // The search result gets its distance from the provider's current position.
            newSearchResult = SearchResultFactory.createFromLocation(newLocation, type, providerId, currentLocation.mGeographicCoord);

            return new SearchDataPoint(newSearchResult, LocalDataPointManager.PointType.TEMPLATE);

        } finally {
            if (newLocation != null) {
                newLocation.release();
            }

            if (newSearchResult != null) {
                newSearchResult.release();
            }

            kvps.release();
        }
    }

    /**
     * Returns null when the service has no installed location for the reminder; the fetched
     * location is released on every path.
     */
    private static SearchDataPoint createDataPointForReminder(String providerId, LocationProvider provider, IReminderService service, Reminder reminder) {
        Location location = null;

        try {
            location = service.getInstalledReminderLocation(reminder);

            if (location == null) {
                return null;
            }

            return createFromLocationAndReminder(providerId, provider, location, reminder);

        } finally {
            if (location != null) {
                location.release();
            }
        }
    }

    /**
     * Sets each point's distance to the current position; with an invalid fix nothing changes,
     * though updateList still reports DISTANCES_UPDATED.
     */
    private static void updateDistances(Engine engine, LocalDataPointManager.LocalDataPointList list) {
        MovingPos location = engine.getLocationProvider().getMostRecentPos();
        if (location.isValid()) {
            LocationResolver resolver = engine.getLocationResolver();
            for (int i = 0; i < list.size(); i++) {
                SearchDataPoint pnt = (SearchDataPoint) list.getNonRetained(i);
                pnt.updateDistance(resolver.calcDistance(pnt.getPosition(), location.mGeographicCoord));
            }
        }
    }

    /**
     * Maps each point back to a Reminder through ReminderUtils; points that map to equal reminders
     * count once.
     */
    private static Set<Reminder> getReminderFromDataPoints(LocalDataPointManager.LocalDataPointList list) {
        HashSet<Reminder> result = new HashSet<>();

        for (int i = 0; i < list.size(); i++) {
            SearchDataPoint point = (SearchDataPoint) list.getNonRetained(i);
            result.add(ReminderUtils.toReminder(point));
        }

        return result;
    }

    private ReminderServiceConnection.ReminderServiceConnectionCallback mReminderConnectionListener = new ReminderServiceConnection.ReminderServiceConnectionCallback() {
        @Override
        public void onReminderServiceConnectedAndReady(IReminderService service) {
            synchronized (GeoReminderDataPointProvider.this) {
                mReminderService = service;
                mReminderService.addListener(mFilteredReminderServiceListener);
                // Hands the data store to the service once it is ready.
                service.setStore(mDataStore);
            }
        }

        @Override
        public void onConnectionFailed() {
            synchronized (GeoReminderDataPointProvider.this) {
                Logger.d(TAG, "Failed to connect to reminder service");
                if (!mDestroyed) {
                    Logger.d(TAG, "Retrying to connect");
                    // Retries at once while not destroyed; a failed connect call is only logged.
                    if (!mReminderServiceConnection.connect(ReminderServiceConnection.ReminderServiceType.LOCATIONMANAGER)) {
                        Logger.d(TAG, "GeoReminderDataPointProvider 'connect' failed. No source for GeoReminderDataPoints");
                    }

                }
            }
        }

        @Override
        public void onReminderServiceDisconnected() {
            synchronized (GeoReminderDataPointProvider.this) {
                Logger.d(TAG, "Received disconnection from reminder services. Clearing list of reminders");
                mReminderService = null;
                // Active reminders are dropped with the service; updateList then clears the list
                // because mReminderService is null.
                mReminderOccurrenceList.clear(); //data points will be removed in 'update list'

                if (!mDestroyed) {
                    Logger.d(TAG, "Retrying to connect");
                    if (!mReminderServiceConnection.connect(ReminderServiceConnection.ReminderServiceType.LOCATIONMANAGER)) {
                        Logger.d(TAG, "GeoReminderDataPointProvider 'connect' failed. No source for GeoReminderDataPoints");
                    }
                }
            }
        }
    };

    /**
     * Orders active reminders before inactive ones and, within each group, by ascending distance.
     * For example, an active point at 500 precedes an inactive one at 20, and inactive points at
     * 30 and 20 sort as 20, 30.
     */
    private static class GeoReminderSearchDataPointComparator implements Comparator<LocalDataPointManager.LocalDataPoint> {
        private final Set<Reminder> mActiveReminders;

        public GeoReminderSearchDataPointComparator(Set<Reminder> activeReminders) {
            mActiveReminders = activeReminders;
        }

        @Override
        public int compare(LocalDataPointManager.LocalDataPoint lhs, LocalDataPointManager.LocalDataPoint rhs) {
            int comparison = 1;

            SearchDataPoint leftPoint = (SearchDataPoint) lhs;
            SearchDataPoint rightPoint = (SearchDataPoint) rhs;

            Reminder leftPointReminder = ReminderUtils.toReminder(leftPoint);
            Reminder rightPointReminder = ReminderUtils.toReminder(rightPoint);

            boolean leftPointIsActive = mActiveReminders.contains(leftPointReminder);
            boolean rightPointIsActive = mActiveReminders.contains(rightPointReminder);

            if (!leftPointIsActive && rightPointIsActive) {
                comparison = 1;
            } else if (leftPointIsActive && !rightPointIsActive) {
                comparison = -1;
            } else {
                if (leftPoint.getDistance() < rightPoint.getDistance()) {
                    comparison = -1;
                } else if (leftPoint.getDistance() <= rightPoint.getDistance()) {
                    comparison = 0;
                } else {
                    comparison = 1;
                }
            }

            return comparison;
        }
    }

    /**
     * Posts the chime to the main looper so it plays there whatever thread runs updateList;
     * nothing plays if the engine has no dynamic guidance.
     */
    private void playReminderAlert(final Engine engine) {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable playWarningSound = new Runnable() {
            @Override
            public void run() {
                DynamicGuidance guidance = engine.getDynamicGuidance();
                if (guidance != null) {
                    guidance.queueSampleChime(ChimeGuidanceSound.cgsAlertGong);
                }
            }
        };

        handler.post(playWarningSound);
    }
}
