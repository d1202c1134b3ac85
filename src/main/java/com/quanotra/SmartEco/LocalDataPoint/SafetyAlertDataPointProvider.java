/*
 * Turns the nearby safety alerts reported by the engine into this provider's alert list, and
 * answers speed-limit queries from the alerts it tracks. updateRawEvents picks the long-distance
 * or near update by mode, reads the distance to the route end and passes both to filterAlerts,
 * which rebuilds mAlertEvents. A static, reference-counted map of audible alerts is shared by all
 * instances: an instance in audible mode rewrites it each update, while one in visible mode reads
 * it so those alerts always appear in its own list. filterAlerts, destroy and getSpeedLimit all
 * lock on the class to touch that map.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;
import com.quanotra.mutable.MutableLong;

import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

public class SafetyAlertDataPointProvider extends AlertDataPointProvider  implements SpeedLimitLookup{

    private static final String TAG = "SafetyAlertDataPointProvider";
    private static final boolean LOG = false;

    /**
     * Caps both the entries placed in mAlertEvents per update and the size of the tracked audible
     * map, which keeps at most this many audible alerts to merge in visible mode.
     */
    private static final int MAX_AUDIBLE_ALERTS = 10;
    /**
     * Only school zones count as area alerts; isAreaAlert folds the point variant into this type
     * before checking.
     */
    private static final Set<SafetyAlert.Type> AREA_ALERTS = EnumSet.of(SafetyAlert.Type.TYPE_SCHOOL_ZONE);

    private final IAppLocaliser mAppLocaliser;
    private final Engine        mEngine;
    /**
     * Keyed by safety alert id; the map holds one reference to each value and is static, so every
     * instance sees the same entries.
     */
    private static final SmartMap<Long, AlertDataPoint> mAudibleAlerts = new SmartMap<Long, AlertDataPoint>();
    private final SafetyAlertTypeFilter mAlertTypeFilter;
    /**
     * False selects the near update and audible notification handling; true selects the
     * long-distance update and merging of the tracked audible alerts.
     */
    private boolean mUseVisibleAlerts;

    public SafetyAlertDataPointProvider(Engine engine,
                                        IAppLocaliser appLocaliser,
                                        boolean useVisibleSettings,
                                        SafetyAlertTypeFilter alertTypeFilter)
    {
        super(engine.getActiveGuidanceManager());
        mEngine = engine;
        mAppLocaliser = appLocaliser;
        mUseVisibleAlerts = useVisibleSettings;
        mAlertTypeFilter = alertTypeFilter;
    }

    // ------------------------------------------------------------------------

    public static boolean isAreaAlert(final SafetyAlert.Type alertType)
    {
        // For example TYPE_SCHOOL_ZONE_POINT becomes TYPE_SCHOOL_ZONE, so both variants report
        // true.
        SafetyAlert.Type uniformAlertType = (alertType == SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT)
                                            ? SafetyAlert.Type.TYPE_SCHOOL_ZONE
                                            : alertType;
        return AREA_ALERTS.contains(uniformAlertType);
    }

    @Override
    protected boolean checkIfUpdateNeeded(boolean rerouteSinceLastUpdate)
    {
        // Every cycle regathers the raw events regardless of reroutes.
        return true;
    }

    /**
     * Gather the immediate list of alert events
     *
     * @return {@code true} if there is an active route, otherwise {@code false}
     *
     */
    @Override
    protected boolean updateRawEvents()
    {
        boolean success = false;
        // With no alerts manager the method returns false and leaves mAlertEvents untouched.
        SafetyAlertsManager alertsManager = mEngine.getSafetyAlertsManager();
        if (alertsManager != null) {
            final LinkedList<SafetyAlertsManager.SafetyAlertAndDistance> activeAlerts = new LinkedList<SafetyAlertsManager.SafetyAlertAndDistance>();

            if (mUseVisibleAlerts) {
                alertsManager.longDistanceUpdate(activeAlerts);
            }
            else {
                alertsManager.update(activeAlerts);
            }

            ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();
            final MutableLong directDistToDest = new MutableLong();
            final ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

            activeGuidanceManager.getGuidanceInfo(guidanceInfo);
            // Only the distance is requested (time is null); the finally block releases
            // guidanceInfo even if the call throws.
            try {
                guidanceInfo.getTimeAndDistanceToEnd(null, directDistToDest);
            }
            finally {
                guidanceInfo.release();
            }

            // Filtering must run before the loop below releases each alert's key-value pairs.
            filterAlerts(activeAlerts, directDistToDest.mValue);

            for (SafetyAlertsManager.SafetyAlertAndDistance alert : activeAlerts) {
                if (alert.mSafetyAlert != null) {
                    alert.mSafetyAlert.mKeyValuePairs.release();
                }
            }

            // The director is used only to test whether a route is active and is released at once.
            RouteDirector currentRouteDirector = mEngine.getActiveGuidanceManager().getActive();

            if (null != currentRouteDirector) {
                currentRouteDirector.release();
                success = true;
            }
        }
        return success;
    }

    /**
     * Rebuilds mAlertEvents from the nearby safety alerts of enabled types,
     * sorted by distance and limited to MAX_AUDIBLE_ALERTS entries, and
     * updates the tracked audible alerts.
     *
     * @param alerts the list of the nearby safety alerts from the SDK.
     * @param directDistToDest the distance to the end of the route.
     */
    private void filterAlerts(LinkedList<SafetyAlertsManager.SafetyAlertAndDistance> alerts, long directDistToDest)
    {
        // Holds the candidate alerts for this update, later sorted nearest first and drained one
        // at a time into nextNew.
        final SmartList<AlertDataPoint> newAlerts = new SmartList<AlertDataPoint>();
        // Collects area types (school zone variants folded together) whose alert was already
        // notified, so further alerts of those types are muted below.
        final Set<SafetyAlert.Type> existingAreaAlertingTypes = EnumSet.<SafetyAlert.Type>noneOf(SafetyAlert.Type.class);

        // The class lock guards the static mAudibleAlerts against the other instance and
        // getSpeedLimit.
        synchronized (SafetyAlertDataPointProvider.class) {

            for (final SafetyAlertsManager.SafetyAlertAndDistance activeAlert : alerts) {
                if ((activeAlert.mSafetyAlert != null) &&
                    (mAlertTypeFilter.isAlertEnabled(activeAlert.mSafetyAlert.mType))) {

                    // Reuse the already tracked audible alert object for this id, if any.
                    AlertDataPoint newAlert = mAudibleAlerts.getRetained(activeAlert.mSafetyAlert.mID);
                    // Only ids not yet tracked get a new object; for a route end at 5000 and an
                    // alert at 1200 the distance from the end is 5000 - 1200 = 3800.
                    if (newAlert == null) {
                        long distanceToEventFromRouteEnd = 0;
                        // Alerts beyond the route end get a distance of 0.
                        if (directDistToDest > activeAlert.mDistance) {
                            distanceToEventFromRouteEnd = directDistToDest - activeAlert.mDistance;
                        }
                        newAlert = new AlertDataPoint( activeAlert.mSafetyAlert,
                                                       distanceToEventFromRouteEnd,
                                                       mAppLocaliser );
                        // New audible alerts need a notification.
                        if (!mUseVisibleAlerts) {
                            newAlert.setAudioNotificationStatus(AlertDataPoint.NotificationType.REQUIRED);
                            mRequestImmediateAggregation = true;
                        }
                    }
                    else if ((!mUseVisibleAlerts) &&
                             (isAreaAlert(activeAlert.mSafetyAlert.mType)) &&
                             (newAlert.getAudioNotificationStatus() == AlertDataPoint.NotificationType.NOTIFIED)) {
                        // An already notified area alert means we are inside that area, so its
                        // folded type is recorded.
                        final SafetyAlert.Type alertType = (activeAlert.mSafetyAlert.mType == SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT)
                                                            ? SafetyAlert.Type.TYPE_SCHOOL_ZONE
                                                            : activeAlert.mSafetyAlert.mType;
                        existingAreaAlertingTypes.add(alertType);
                    }
                    // Both reused and new objects get the fresh distance from this update.
                    newAlert.setEventDist(activeAlert.mDistance);
                    newAlerts.add(newAlert);
                    // Balances the reference taken by getRetained or by construction.
                    newAlert.release();
                }
            }

            // Orders by ALERT_DISTANCE_COMPARATOR so the merging below walks alerts nearest first.
            Collections.sort(newAlerts.getModifiableRawList(), ALERT_DISTANCE_COMPARATOR);

            final HashSet<Long> includedAlerts = new HashSet<Long>();
            AlertDataPoint nextNew = null;

            mAlertEvents.clear();

            if (!newAlerts.isEmpty()) {
                // Each alert taken out this way is released after it is handled, whether or not it
                // was added.
                nextNew = newAlerts.removeNonReleased(0);
            }

            // Shared by both merge loops; it never drops below zero because each loop stops at
            // zero.
            int spaceAvailable = MAX_AUDIBLE_ALERTS;

            // Tracked audible alerts must all be listed, with nearer new alerts slotted before
            // them while the space left exceeds what the remaining audible ones need.
            if (mUseVisibleAlerts) {

                // Because mAudibleAlerts is a map, we can guarantee we won't
                // add the same audible alert twice to the mAlertsEvents list.
                final SmartList<AlertDataPoint> audibleToInclude = new SmartList<AlertDataPoint>();

                for (final AlertDataPoint alertDataPoint : mAudibleAlerts.valuesNonRetained())
                {
                    final SafetyAlert safetyAlert = alertDataPoint.getSafetyAlert();
                    if (mAlertTypeFilter.isAlertEnabled(safetyAlert.mType)) {
                        audibleToInclude.add(alertDataPoint);
                    }
                }

                Collections.sort(audibleToInclude.getModifiableRawList(), ALERT_DISTANCE_COMPARATOR);

                int spaceRequired = audibleToInclude.size();

                for (final LocalDataPointManager.LocalDataPoint p : audibleToInclude) {
                    if (!(p instanceof AlertDataPoint)) {
                        Logger.e(TAG, "Can't include a non-safety alert in a safety alert list");
                        continue;
                    }

                    AlertDataPoint mustInclude = (AlertDataPoint)p;

                    // Include non-audible alerts that are appropriately close to us.
                    while ((nextNew != null) && (spaceAvailable > spaceRequired) &&
                           (mustInclude.getDistanceToEnd() < nextNew.getDistanceToEnd())) {

                        // The same id can be both a new alert and a tracked audible one;
                        // includedAlerts keeps it from being listed twice.
                        if (!includedAlerts.contains(nextNew.getEventID())) {
                            includedAlerts.add(nextNew.getEventID());
                            mAlertEvents.add(nextNew);
                            --spaceAvailable;
                        }
                        nextNew.release();

                        if (newAlerts.isEmpty()) {
                            nextNew = null;
                        }
                        else {
                            nextNew = newAlerts.removeNonReleased(0);
                        }
                    }

                    // Now include our audible alert.
                    if (!includedAlerts.contains(mustInclude.getEventID())) {
                        includedAlerts.add(mustInclude.getEventID());
                        mAlertEvents.add(mustInclude);
                        --spaceAvailable;
                    }

                    --spaceRequired;

                    // New alerts go in only while space exceeds the audible alerts still needed,
                    // and the map never holds more than MAX_AUDIBLE_ALERTS, so reaching zero here
                    // means every audible alert is placed, which the assertion below checks.
                    if (spaceAvailable == 0) {
                        break;
                    }
                }

                audibleToInclude.release();
                Assert.assertEquals(0L, spaceRequired);
            }

            // Fills what space remains with the rest of the new alerts in distance order; in
            // audible mode this is the only loop that fills the list.
            while ((nextNew != null) && (spaceAvailable > 0)) {
                if (!includedAlerts.contains(nextNew.getEventID())) {
                    mAlertEvents.add(nextNew);
                    --spaceAvailable;
                }
                nextNew.release();
                if (newAlerts.isEmpty()) {
                    nextNew = null;
                }
                else {
                    nextNew = newAlerts.removeNonReleased(0);
                }
            }

            // In audible mode the tracked map is rebuilt from the first MAX_AUDIBLE_ALERTS listed
            // entries.
            if (!mUseVisibleAlerts) {
                final SmartMap<Long, AlertDataPoint> newMap = new SmartMap<Long, AlertDataPoint>();

                for (AlertDataPoint alertDataPoint : mAlertEvents) {
                    SafetyAlert.Type alertType = alertDataPoint.getSafetyAlert().mType;
                    alertType = (alertType == SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT)
                                ? SafetyAlert.Type.TYPE_SCHOOL_ZONE
                                : alertType;
                    // For two school zone alerts with neither notified yet, the first keeps its
                    // status and records the type, and the second is marked NOTIFIED so only one
                    // notification plays.
                    if (existingAreaAlertingTypes.contains(alertType)) {
                        // If we're already in an alert area or we double nominate, don't notify.
                        Logger.i(TAG, "Not notifying for a " + alertType + " alert as we're " +
                                      "already inside one or detected duplicate notifications");
                        alertDataPoint.setAudioNotificationStatus(AlertDataPoint.NotificationType.NOTIFIED);
                    }
                    else if (isAreaAlert(alertType)) {
                        existingAreaAlertingTypes.add(alertType);
                    }
                    newMap.put(alertDataPoint.getEventID(), alertDataPoint);
                    // Removing each listed id from the old map leaves there only alerts that fell
                    // out of the list, which are then marked DROPPED.
                    mAudibleAlerts.remove(alertDataPoint.getEventID());
                    if (newMap.size() >= MAX_AUDIBLE_ALERTS) {
                        break;
                    }
                }

                for (AlertDataPoint alertDataPoint : mAudibleAlerts.valuesNonRetained()) {
                    alertDataPoint.setAudioNotificationStatus(AlertDataPoint.NotificationType.DROPPED);
                }

                // After the swap newMap holds the old entries, so clearing it releases them.
                mAudibleAlerts.swap(newMap);

                // Releases the alerts that are no longer tracked.
                newMap.clear();
            }

            // nextNew is still set when space ran out, and its reference must be released too.
            if (nextNew != null) {
                nextNew.release();
            }

            newAlerts.release();
        }
    }

    @Override
    public void destroy()
    {
        // The tracked audible alerts are shared by every instance and outlive them, so the
        // audible one, which fills them, releases them.
        if (!mUseVisibleAlerts) {
            synchronized (SafetyAlertDataPointProvider.class) {
                mAudibleAlerts.clear();
            }
        }
        super.destroy();
    }

    /**
     * Returns null unless we are inside an area alert with a nonzero limit; an event distance of
     * zero or less counts as inside. Inside zones of 30 and 20 the result is 20.
     */
    @Override
    public SpeedLimitLookup.SpeedLimit getSpeedLimit()
    {
        SpeedLimitLookup.SpeedLimit lowestSpeedLimit = null;
        synchronized (SafetyAlertDataPointProvider.class) {
            for(final AlertDataPoint alertDataPoint : mAudibleAlerts.valuesNonRetained()) {
                SafetyAlert sa = alertDataPoint.getSafetyAlert();

                // Lowest speed limit of the area alerts we are currently inside.
                if (isAreaAlert(sa.mType)
                    && (sa.mSpeedLimit.mSpeed != 0)
                    && (alertDataPoint.getEventDistance() <= 0)
                    && ((lowestSpeedLimit == null) ||
                    (lowestSpeedLimit.mValue > sa.mSpeedLimit.mSpeed))) {
                    final LocationProvider.SpeedUnit unit = sa.mSpeedLimit.mKPH ? LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR
                            : LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR;
                    lowestSpeedLimit = new SpeedLimitLookup.SpeedLimit(sa.mSpeedLimit.mSpeed, unit);
                }
            }
        }
        return lowestSpeedLimit;
    }

    /**
     * Not supported for safety alerts.
     *
     * @return {@code NO_CHANGE}.
     */
    @Override
    protected LocalDataPointManager.ListChangeType refreshDistances(boolean eventsAreOnRoute)
    {
        // The return is reached only if Assert.fail returns.
        Assert.fail();

        return LocalDataPointManager.ListChangeType.NO_CHANGE;
    }

    /**
     * Owns one reference to each stored value: put retains it, remove and clear release it,
     * getRetained gives the caller its own reference, and valuesNonRetained returns the live map
     * values without retaining them, so callers must not release those values.
     */
    private static class SmartMap<K, V extends ReferenceCountable>
    {
        private Map<K, V> mMap = new HashMap<K, V>();
        public SmartMap() {}

        public V getRetained(K key)
        {
            final V value = mMap.get(key);
            if (value != null) {
                value.retain();
            }
            return value;
        }

        public Collection<V> valuesNonRetained()
        {
            return mMap.values();
        }

        public void put(K key, V newValue)
        {
            // The new value is retained before the old one is released, so putting the same object
            // again under its key leaves its count unchanged.
            final V oldValue = mMap.put(key, newValue);
            newValue.retain();
            if (oldValue != null) {
                oldValue.release();
            }
        }

        public void remove(K key)
        {
            final V oldValue = mMap.remove(key);
            if (oldValue != null) {
                oldValue.release();
            }
        }

        public int size()
        {
            return mMap.size();
        }

        /**
         * Exchanges the backing maps without touching any counts, so srcMap then owns this map's
         * former entries.
         */
        public void swap(SmartMap<K, V> srcMap)
        {
            Map<K, V> temp = mMap;
            mMap = srcMap.mMap;
            srcMap.mMap = temp;
        }

        public void clear()
        {
            for(final V value : mMap.values()) {
                if (value != null) {
                    value.release();
                }
            }
            mMap.clear();
        }
    }
}
