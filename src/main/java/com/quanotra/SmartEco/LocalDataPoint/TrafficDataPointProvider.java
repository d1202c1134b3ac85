/*
 * Keeps a list of traffic alert data points, each wrapping a traffic event from the engine. With
 * an active route it holds only the first event on the route; otherwise it holds all merged events
 * within a fixed radius. updateRawEvents rebuilds the list and resets the full-update countdown.
 * checkIfUpdateNeeded uses the guidance delay and that countdown to decide whether a rebuild is
 * due. Between rebuilds, refreshDistances updates the distances. convertEventsAndDelayTimes turns
 * the raw events, delays and distances into AlertDataPoint entries and stores the delay that later
 * checks compare against.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/// Provides traffic alert data points, taken from the active route
/// or from nearby traffic events
public class TrafficDataPointProvider extends AlertDataPointProvider
{
    // Logging helpers
    private static final boolean LOG            = false;
    private static final boolean LOG_DISTANCES  = false;
    private static final String  TAG            = "TrafficDataPointProvider";

    /*************************************************************************/

    private static final boolean mForceNearbyTraffic = false;

    /**
     * Passed as the distance limit to getMergedTrafficEvents when no route is returned.
     */
    private static final long mMaxEventDistanceNoRoute = 24140L; // 15 miles
    /**
     * Number of checks with an unchanged delay before a rebuild is forced. With 12, the counter
     * steps 11, 10 … 1 with no rebuild and reaches 0 on the twelfth check, which requests one.
     */
    private static int FULL_UPDATE_FREQUENCY = 12;

    /*************************************************************************/

    private final Engine mEngine;
    /**
     * Handed to every AlertDataPoint created in convertEventsAndDelayTimes.
     */
    private final IAppLocaliser mAppLocaliser;

    /**
     * Guidance traffic delay to the next destination, read at the last rebuild.
     * checkIfUpdateNeeded compares the current delay with it, and any difference triggers a
     * rebuild.
     */
    private long mLastDelayTime;

    /**
     * Decremented in checkIfUpdateNeeded only while the delay is unchanged. Because it starts at
     * 0, the first such check decrements it to -1 and so always requests a rebuild.
     */
    private int mCountdownToFullInstruction = 0;

    /*************************************************************************/

    // Constructor
    public TrafficDataPointProvider(Engine engine, IAppLocaliser appLocaliser)
    {
        // The base class receives the engine's guidance manager.
        super(engine.getActiveGuidanceManager());
        mEngine = engine;
        mAppLocaliser = appLocaliser;
    }

    /*************************************************************************/

    /// Indicate that a full parse is needed instead of simply updating distances
    public void doFullUpdate()
    {
        // With 1, the next check decrements to 0 and requests a rebuild even if the delay is
        // unchanged. updateRawEvents then sets the counter back to FULL_UPDATE_FREQUENCY.
        mCountdownToFullInstruction = 1;
    }

    /*************************************************************************/

    @Override
    protected LocalDataPointManager.ListChangeType refreshDistances(boolean eventsAreOnRoute)
    {
        LocalDataPointManager.ListChangeType listChanged;

        // For nearby events, each distance is fetched again from the traffic manager, and a
        // negative distance is stored as 0.
        if (!eventsAreOnRoute)
        {
            boolean orderChanged = false;
            TrafficManager trafficManager = mEngine.getTrafficManager();

            long prevDistToCheck = 0;
            for (AlertDataPoint dp : mAlertEvents)
            {
                MutableLong distanceToEvent = new MutableLong();
                trafficManager.getDistanceToEvent(dp.getTrafficEvent(), distanceToEvent);
                dp.setEventDist(distanceToEvent.mValue > 0 ? distanceToEvent.mValue : 0);

                // The list was sorted ascending at rebuild. If any distance is now smaller than
                // the one before it, the order is broken and LIST_CHANGED is returned. For
                // example, new distances 800 then 500 set orderChanged.
                if (prevDistToCheck > dp.getEventDistance())
                {
                    orderChanged = true;
                }
                prevDistToCheck = dp.getEventDistance();
            }
            listChanged = orderChanged ? LocalDataPointManager.ListChangeType.LIST_CHANGED :
                                         LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
        }
        else if (!refreshOnRouteDistances())
        {
            // When the base refresh of on-route distances returns false, NO_CHANGE is returned and
            // nothing is removed.
            listChanged = LocalDataPointManager.ListChangeType.NO_CHANGE;
        }
        else
        {
            // Remove on-route events that have been passed
            listChanged = LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
            // Walks backwards so that removeAndRelease does not shift indices still to be visited.
            for (int ii = mAlertEvents.size()-1; ii >= 0; --ii)
            {
                AlertDataPoint dp = mAlertEvents.getNonRetained(ii);

                long length = dp.getEffectLength();
                // An event is removed once it lies behind by more than its effect length. With a
                // length of 300, a distance of -250 keeps the event and -350 removes it.
                if (dp.getEventDistance() < -length)
                {
                    listChanged = LocalDataPointManager.ListChangeType.LIST_CHANGED;
                    mAlertEvents.removeAndRelease(ii);
                }
            }
        }

        return listChanged;
    }

    /*************************************************************************/

    @Override
    protected boolean updateRawEvents()
    {
        boolean eventsOnRoute;

        // After this, a forced rebuild comes on the FULL_UPDATE_FREQUENCY-th check that sees an
        // unchanged delay.
        mCountdownToFullInstruction = FULL_UPDATE_FREQUENCY;
        // Every entry is rebuilt from scratch in this call.
        mAlertEvents.clear();

        List<Float> alertEventDelayTimes = new ArrayList<Float>();

        mLastDelayTime = 0;

        List<TrafficEvent> eventList = new ArrayList<TrafficEvent>();
        List<Long> eventDistances = new LinkedList<Long>();
        MutableLong distToRouteDest = new MutableLong();
        ActiveGuidanceManager activeGuidanceManager
            = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();
        // Fills eventList, eventDistances, alertEventDelayTimes and distToRouteDest for the active
        // leg. A null result sends control to the nearby-events branch.
        RouteDirector routeForTraffic = activeGuidanceManager.getMergedTrafficAlongLeg(eventList,
                                                                                       eventDistances,
                                                                                       alertEventDelayTimes,
                                                                                       distToRouteDest);

        // If route is active and have dest coordinates
        if (routeForTraffic != null)
        {
            try
            {
                // Get the delay from guidance
                ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
                // The delay to the next destination becomes the delay of the on-route alert, in
                // place of the per-event delays.
                activeGuidanceManager.getGuidanceInfo(guidanceInfo);
                float delayToNextDest = guidanceInfo.getTrafficDelayToNextDest(new MutableBoolean());
                guidanceInfo.release();

                // Release route returned by Engine
                routeForTraffic.release();

                // Process the current traffic events and add them to the list
                convertEventsAndDelayTimes(eventList, alertEventDelayTimes, eventDistances, delayToNextDest, true);
                // Stored in the base class field only after conversion succeeds.
                mLastDistToRouteDest = distToRouteDest.mValue;
            }
            finally
            {
                // Every engine event is released, even if conversion threw.
                for (TrafficEvent trafficEvent : eventList)
                {
                    trafficEvent.release();
                }
            }

            // On route events found
            eventsOnRoute = true;
        }

        // Otherwise nearby events case
        else
        {
            // Release lists from failed call
            for (TrafficEvent trafficEvent : eventList)
            {
                // The call that returned null may still have filled eventList, so those events are
                // released before the list is replaced.
                trafficEvent.release();
            }

            List<Long> mergedDistances = new LinkedList<Long>();
            // Returns the merged events within mMaxEventDistanceNoRoute and fills their distances
            // and delays.
            eventList = mEngine.getTrafficManager().getMergedTrafficEvents(mergedDistances,
                                                                           alertEventDelayTimes,
                                                                           mMaxEventDistanceNoRoute);
            try
            {
                // Route delay 0 and false mean every typed event is kept, each with its own delay.
                convertEventsAndDelayTimes(eventList, alertEventDelayTimes, mergedDistances, 0, false);
            }
            finally
            {
                for (TrafficEvent trafficEvent : eventList)
                {
                    trafficEvent.release();
                }
            }

            // Sort events by increasing distance
            mAlertEvents.sort(ALERT_DISTANCE_COMPARATOR);
            eventsOnRoute = false;
        }

        // True only when the leg query returned a route.
        return eventsOnRoute;
    }

    /*************************************************************************/

    @Override
    protected boolean checkIfUpdateNeeded(boolean rerouteSinceLastUpdate)
    {
        // Defaults to true, so a reroute always requests a rebuild and leaves the countdown
        // untouched.
        boolean updateNeeded = true;
        if (!rerouteSinceLastUpdate)
        {
            // The && below short-circuits, so the countdown is decremented only when this delay
            // equals mLastDelayTime. A changed delay requests a rebuild without decrementing.
            long thisDelayTime = 0L;
            ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
            mEngine.getActiveGuidanceManager().getGuidanceInfo(guidanceInfo);
            try
            {
                // With guidance inactive, the current delay is taken as 0.
                if (guidanceInfo.getState() != ActiveGuidanceManager.State.STATE_INACTIVE)
                {
                    MutableBoolean includesClosedRoads =  new MutableBoolean();
                    thisDelayTime = guidanceInfo.getTrafficDelayToNextDest(includesClosedRoads);
                }
            }
            finally
            {
                // Released even if reading the state or the delay throws.
                guidanceInfo.release();
            }

            // If the route is the same
            //  AND the delay time is the same
            //  AND we are not doing an unconditional update
            //  THEN we do no updating this time
            updateNeeded = !(   (thisDelayTime == mLastDelayTime)
                             && (--mCountdownToFullInstruction > 0));
        }

        return updateNeeded;
    }

    /*************************************************************************/

    // Used for updateRawEvents on-route and near-route
    private void convertEventsAndDelayTimes(List<TrafficEvent> eventList,
                                            List<Float> alertEventDelayTimes,
                                            List<Long> eventDistances,
                                            float delayToNextDest,
                                            boolean trafficOnRoute)
    {
        // Reads the remaining route distance and the current delay once. It then appends one
        // AlertDataPoint per typed event to mAlertEvents, in list order, or only the first typed
        // event when trafficOnRoute is true.
        ActiveGuidanceManager activeGuidanceManager = mEngine.getActiveGuidanceManager();

        MutableLong distanceToEnd = new MutableLong();

        ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        activeGuidanceManager.getGuidanceInfo(guidanceInfo);
        try
        {
            // Only the distance output is wanted, so the time output is null.
            guidanceInfo.getTimeAndDistanceToEnd(null, distanceToEnd);

            MutableBoolean includesClosedRoads =  new MutableBoolean();
            // Stores the delay that checkIfUpdateNeeded later compares against.
            mLastDelayTime = guidanceInfo.getTrafficDelayToNextDest(includesClosedRoads);
        }
        finally
        {
            guidanceInfo.release();
        }

        // Post process results
        Iterator<Float> delayTimesIterator = alertEventDelayTimes.iterator();
        Iterator<Long>  distanceIterator = eventDistances.iterator();
        for(TrafficEvent triggerEdgeTrafficEvent : eventList)
        {
            // Skip events without a type
            if (triggerEdgeTrafficEvent.getEventType() == TrafficEvent.EventType.EVENT_TYPE_NOTHING)
            {
                continue;
            }

            // The iterators advance only for events that are not skipped, so the n-th typed event
            // takes the n-th delay and distance.
            Float delayTime = delayTimesIterator.next();
            long eventDist = distanceIterator.next();

            // Calculate the distance till the event
            long alertDistanceToEnd = distanceToEnd.mValue > eventDist ?
                                      distanceToEnd.mValue - eventDist :
                                      0;

            // The distance to the end is clamped at 0. With 10000 to the end and an event at 2500
            // it is 7500, and an event at 10000 or beyond gives 0. On route, the delay is the
            // whole delay to the next destination cast to int; otherwise it is the event's own
            // delay.
            int eventDelay = trafficOnRoute ? (int)delayToNextDest : delayTime.intValue();
            AlertDataPoint alertEvent = new AlertDataPoint(triggerEdgeTrafficEvent,
                                                           eventDelay,
                                                           alertDistanceToEnd,
                                                           mAppLocaliser);
            // The local reference is released in finally, after the add or if setEventDist or add
            // throws.
            try
            {
                alertEvent.setEventDist(eventDist);
                mAlertEvents.add(alertEvent);

            }
            finally
            {
                alertEvent.release();
            }

            // Only do this for the first event if it's on route
            if (trafficOnRoute)
            {
                // On route, only the first typed event becomes an alert.
                break;
            }
        }
    }

    /*************************************************************************/

    protected void logEventDistances()
    {
        // Logs one line per alert with its ID, distance, distance to end and effect length.
        for (AlertDataPoint e : mAlertEvents)
        {
            Logger.i(TAG, String.format("  Event %3d, Distance %5d, Dist to end %5d Length %5d", e.getEventID(), e.getEventDistance(), e.getDistanceToEnd(), e.getEffectLength()));
        }
    }
}
