/*
 * Stand-in for the native engine (libEML): TrafficManager. Its events are ShadowTrafficEvent's. An
 * event whose centre lies within 100 m of the route that guidance follows is on the route, at its
 * distance along it, unless the route avoids it (a traffic detour); apart from a route, events are
 * found by straight distance from the engine's position. There are no events until the first
 * update (IP traffic) has fetched them, once for the sandbox: later updates keep the same events.
 * Updates always succeed. There is no RDS receiver, so the traffic status is empty.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.mutable.MutableLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(TrafficManager.class)
public class ShadowTrafficManager
{
    /** The events that the first update fetched; null before it. */
    private static volatile List<TrafficEvent> smFetched;

    Engine mEngine;

    @Resetter
    public static void reset()
    {
        smFetched = null;
    }

    /** The events fetched so far. */
    private static List<TrafficEvent> fetched()
    {
        List<TrafficEvent> fetched = smFetched;
        return fetched != null ? fetched : new ArrayList<TrafficEvent>();
    }

    public static ShadowTrafficManager of(TrafficManager manager)
    {
        return (ShadowTrafficManager) Shadow.extract(manager);
    }

    /**
     * The events on the route between the distances from and to (from its start), nearest first,
     * with their distances from `from` and their delays; none on a route that failed.
     */
    static void onRoute(ShadowRouteResult route, double from, double to, List<TrafficEvent> events, List<Long> distances,
            List<Float> delays)
    {
        if (!route.isCalculated())
        {
            return;
        }
        Map<TrafficEvent, Double> found = new HashMap<TrafficEvent, Double>();
        for (TrafficEvent event : fetched())
        {
            double[] at = route.locate(event.getCentrePosition(), route.getFirst());
            if (at[1] <= ShadowActiveGuidanceManager.ON_ROUTE_METRES && at[0] > from && at[0] <= to
                    && !route.getAvoided().contains(event.getEventID()))
            {
                found.put(event, at[0] - from);
            }
        }
        addNearestFirst(found, events, distances, delays);
    }

    private static void addNearestFirst(Map<TrafficEvent, Double> found, List<TrafficEvent> events, List<Long> distances,
            List<Float> delays)
    {
        List<TrafficEvent> sorted = new ArrayList<TrafficEvent>(found.keySet());
        sorted.sort((a, b) -> Double.compare(found.get(a), found.get(b)));
        for (TrafficEvent event : sorted)
        {
            events.add(event);
            distances.add(Math.round(found.get(event)));
            delays.add(ShadowTrafficEvent.of(event).getDelay());
        }
    }

    /** The events within maxDistance of the position, nearest first, with distances and delays. */
    @Implementation
    protected List<TrafficEvent> getMergedTrafficEvents(List<Long> distances, List<Float> delays, long maxDistance)
    {
        List<TrafficEvent> events = new ArrayList<TrafficEvent>();
        GeographicCoord position = ShadowLocationProvider.positionOf(mEngine);
        Map<TrafficEvent, Double> found = new HashMap<TrafficEvent, Double>();
        for (TrafficEvent event : position == null ? new ArrayList<TrafficEvent>() : fetched())
        {
            double distance = ShadowGeographicDistance.distance(position, event.getCentrePosition());
            if (distance <= maxDistance)
            {
                found.put(event, distance);
            }
        }
        addNearestFirst(found, events, distances, delays);
        return events;
    }

    @Implementation
    protected boolean getDistanceToEvent(TrafficEvent event, MutableLong outDistance)
    {
        GeographicCoord position = ShadowLocationProvider.positionOf(mEngine);
        if (position != null)
        {
            outDistance.mValue = Math.round(ShadowGeographicDistance.distance(position, event.getCentrePosition()));
        }
        return position != null;
    }

    @Implementation
    protected String getProperty(String key)
    {
        return "";
    }

    @Implementation
    protected TrafficManager.UpdateStatus update(GeographicCoord position)
    {
        synchronized (ShadowTrafficManager.class)
        {
            if (smFetched == null)
            {
                smFetched = ShadowTrafficEvent.all();
            }
        }
        return TrafficManager.UpdateStatus.TRAFFIC_UPDATE_SUCCESS;
    }
}
