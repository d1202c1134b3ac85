/*
 * Stand-in for the native engine (libEML): ActiveGuidanceManager, its GuidanceInfo and the native
 * side of IActiveGuidanceListener.NativeAdapter. setActive follows a route director's registered
 * route, calculating until the next update (a route that lacked a start position is calculated
 * again once there is one), and tells the listeners. update() places the engine's position on the
 * nearest leg from the current one on: within 30 m of the leg's end, or past it on a later leg, a
 * via point (left by resume) or the destination is reached; otherwise guidance is normal, or the
 * location unknown without a position. pause holds it until resume. GuidanceInfo is a snapshot
 * (state, route, current leg, distance travelled); times follow the route's speed, and traffic
 * delays come from ShadowTrafficManager. With traffic detours calculated (setTrafficSettings), traffic
 * ahead on the current leg brings a detour (the rest of the route from the position, avoiding
 * those events) and the traffic detour state, until it is accepted (guidance follows it) or
 * rejected; auto-registered detours are accepted at once. Each event brings one detour per route.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

@Implements(ActiveGuidanceManager.class)
public class ShadowActiveGuidanceManager
{
    private static final double ARRIVAL_METRES = 30;
    static final double ON_ROUTE_METRES = 100;

    /** The native side of a listener: the listener it calls. */
    @Implements(IActiveGuidanceListener.NativeAdapter.class)
    public static class ShadowListenerAdapter
    {
        private IActiveGuidanceListener mListener;

        @Implementation
        protected void __constructor__(IActiveGuidanceListener listener)
        {
            mListener = listener;
        }
    }

    @Implements(ActiveGuidanceManager.GuidanceInfo.class)
    public static class ShadowGuidanceInfo
    {
        private State mState = State.STATE_INACTIVE;
        private RouteResult mResult;
        private int mLeg;
        private double mTravelled;

        private ShadowRouteResult route()
        {
            return ShadowRouteResult.of(mResult);
        }

        private void set(MutableLong time, MutableLong distance, double metres)
        {
            long rounded = mResult == null ? 0 : Math.max(0, Math.round(metres));
            if (time != null)
            {
                time.mValue = mResult == null ? 0 : route().timeFor(rounded);
            }
            if (distance != null)
            {
                distance.mValue = rounded;
            }
        }

        @Implementation
        protected State getState()
        {
            return mState;
        }

        @Implementation
        protected RouteResult getRouteResult()
        {
            return mResult;
        }

        @Implementation
        protected boolean sameResultAs(ActiveGuidanceManager.GuidanceInfo other)
        {
            return ((ShadowGuidanceInfo) Shadow.extract(other)).mResult == mResult;
        }

        @Implementation
        protected List<Location> getOrigDestinations()
        {
            return mResult == null ? new ArrayList<Location>() : route().getAllDestinations();
        }

        @Implementation
        protected List<Location> getOrigDestinations(long from)
        {
            List<Location> destinations = getOrigDestinations();
            return new ArrayList<Location>(destinations.subList((int) Math.min(from, destinations.size()), destinations.size()));
        }

        @Implementation
        protected long getDestinationCount()
        {
            return getOrigDestinations().size();
        }

        @Implementation
        protected Location getDestination(long index)
        {
            return index >= 0 && index < getDestinationCount() ? getOrigDestinations().get((int) index) : null;
        }

        @Implementation
        protected long getNextDestinationIx()
        {
            return mLeg;
        }

        @Implementation
        protected long getNextInstructionIx()
        {
            return mResult == null ? 0 : mLeg - route().getFirst() + 1;
        }

        @Implementation
        protected long getInstructionCount()
        {
            return mResult == null ? 0 : route().getInstructionCount();
        }

        @Implementation
        protected GuidanceInstruction getInstruction(long index)
        {
            return ShadowGuidanceInstruction.create(route(), index);
        }

        @Implementation
        protected void getTimeAndDistanceToInstruction(long index, MutableLong time, MutableLong distance)
        {
            set(time, distance, mResult == null ? 0 : route().instructionDistance(index) - mTravelled);
        }

        @Implementation
        protected void getTimeAndDistanceToEnd(MutableLong time, MutableLong distance)
        {
            set(time, distance, mResult == null ? 0 : route().getLength() - mTravelled);
        }

        @Implementation
        protected void getTimeAndDistanceToNextDestination(MutableLong time, MutableLong distance)
        {
            set(time, distance, mResult == null ? 0 : route().legEndDistance(mLeg) - mTravelled);
        }

        /** Seconds of delay from the traffic on the route up to the next destination. */
        @Implementation
        protected long getTrafficDelayToNextDest(MutableBoolean includesClosedRoads)
        {
            List<TrafficEvent> events = new ArrayList<TrafficEvent>();
            List<Float> delays = new ArrayList<Float>();
            if (mResult != null)
            {
                ShadowTrafficManager.onRoute(route(), mTravelled, route().legEndDistance(mLeg), events,
                        new ArrayList<Long>(), delays);
            }
            long delay = 0;
            for (int i = 0; i < events.size(); i++)
            {
                delay += delays.get(i);
                includesClosedRoads.mValue |= events.get(i).getEventType() == TrafficEvent.EventType.EVENT_TYPE_CLOSED;
            }
            return delay;
        }
    }

    Engine mEngine;
    private final List<IActiveGuidanceListener.NativeAdapter> mListeners = new CopyOnWriteArrayList<IActiveGuidanceListener.NativeAdapter>();
    private RouteDirector mActive;
    private RouteResult mResult;
    private State mState = State.STATE_INACTIVE;
    private int mLeg;
    private double mTravelled;
    private boolean mAutoRegisterDetours;
    private boolean mCalculateDetours;
    private RouteResult mDetour;
    /** The ids of the events that have brought a detour on this route. */
    private final Set<Long> mDetoured = new HashSet<Long>();

    public static ShadowActiveGuidanceManager of(ActiveGuidanceManager manager)
    {
        return (ShadowActiveGuidanceManager) Shadow.extract(manager);
    }

    /** The route guidance follows, or null. */
    public synchronized ShadowRouteResult getRoute()
    {
        return ShadowRouteResult.of(mResult);
    }

    /**
     * Metres along the followed route from the distance travelled to a point within 100 m of the
     * route ahead; -1 behind or off it, or without a route.
     */
    synchronized double distanceAhead(GeographicCoord point)
    {
        ShadowRouteResult route = getRoute();
        if (route == null || !route.isCalculated())
        {
            return -1;
        }
        double[] at = route.locate(point, mLeg);
        return at[1] <= ON_ROUTE_METRES && at[0] >= mTravelled ? at[0] - mTravelled : -1;
    }

    @Implementation
    protected void addListener(IActiveGuidanceListener.NativeAdapter listener)
    {
        mListeners.add(listener);
    }

    @Implementation
    protected void removeListener(IActiveGuidanceListener.NativeAdapter listener)
    {
        mListeners.remove(listener);
    }

    @Implementation
    protected void setActive(RouteDirector route)
    {
        synchronized (this)
        {
            mActive = route;
            mResult = route == null ? null : route.getRegistered();
            mLeg = route == null ? 0 : getRoute().getFirst();
            mTravelled = 0;
            mState = route == null ? State.STATE_INACTIVE : State.STATE_CALCULATING;
            mDetour = null;
            mDetoured.clear();
        }
        for (IActiveGuidanceListener.NativeAdapter adapter : mListeners)
        {
            ((ShadowListenerAdapter) Shadow.extract(adapter)).mListener.onActiveRouteChange();
        }
    }

    @Implementation
    protected synchronized RouteDirector getActive()
    {
        return mActive;
    }

    @Implementation
    protected synchronized State getState()
    {
        return mState;
    }

    @Implementation
    protected synchronized boolean isDynamicGuidanceActive()
    {
        return mActive != null;
    }

    @Implementation
    protected synchronized void pause()
    {
        if (mActive != null)
        {
            mState = State.STATE_PAUSED;
        }
    }

    /** Out of a pause, or on from a via point reached. */
    @Implementation
    protected synchronized void resume()
    {
        if (mState == State.STATE_VIA_POINT_REACHED)
        {
            mLeg++;
            mState = State.STATE_NORMAL;
        }
        else if (mState == State.STATE_PAUSED)
        {
            mState = State.STATE_NORMAL;
        }
    }

    @Implementation
    protected void update()
    {
        // Outside the lock: while simulating, the position provider asks guidance for the route.
        GeographicCoord position = ShadowLocationProvider.positionOf(mEngine);
        RouteDirector active = getActive();
        if (active != null && position != null && !ShadowRouteResult.of(active.getRegistered()).isCalculated())
        {
            active.recalculate();
        }
        synchronized (this)
        {
            follow(position);
        }
    }

    private void follow(GeographicCoord position)
    {
        if (mActive == null || mState == State.STATE_PAUSED || mState == State.STATE_VIA_POINT_REACHED
                || mState == State.STATE_DESTINATION_REACHED)
        {
            return;
        }
        mResult = mActive.getRegistered();
        ShadowRouteResult route = getRoute();
        if (!route.isCalculated())
        {
            return;
        }
        mLeg = Math.max(mLeg, route.getFirst());
        if (position == null)
        {
            mState = State.STATE_LOCATION_UNKNOWN;
            return;
        }
        double[] at = route.locate(position, mLeg);
        if (at[2] > mLeg || route.legEndDistance(mLeg) - at[0] <= ARRIVAL_METRES)
        {
            mTravelled = route.legEndDistance(mLeg);
            mState = mLeg == route.getLastLeg() ? State.STATE_DESTINATION_REACHED : State.STATE_VIA_POINT_REACHED;
        }
        else
        {
            mTravelled = at[0];
            mState = mDetour == null ? State.STATE_NORMAL : State.STATE_TRAFFIC_DETOUR;
            if (mCalculateDetours && mDetour == null)
            {
                offerDetour(position);
            }
        }
    }

    private void offerDetour(GeographicCoord position)
    {
        ShadowRouteResult route = getRoute();
        List<TrafficEvent> events = new ArrayList<TrafficEvent>();
        ShadowTrafficManager.onRoute(route, mTravelled, route.legEndDistance(mLeg), events, new ArrayList<Long>(),
                new ArrayList<Float>());
        List<Long> fresh = new ArrayList<Long>();
        for (TrafficEvent event : events)
        {
            if (mDetoured.add(event.getEventID()))
            {
                fresh.add(event.getEventID());
            }
        }
        if (!fresh.isEmpty())
        {
            mDetour = ShadowRouteResult.create(position, route.getAllDestinations(), mLeg, route.getUserPrefs());
            ShadowRouteResult.of(mDetour).getAvoided().addAll(route.getAvoided());
            ShadowRouteResult.of(mDetour).getAvoided().addAll(fresh);
            mState = State.STATE_TRAFFIC_DETOUR;
            if (mAutoRegisterDetours)
            {
                acceptTrafficDetour();
            }
        }
    }

    @Implementation
    protected synchronized void setTrafficSettings(boolean autoRegisterTrafficDetours, boolean calculateTrafficDetours)
    {
        mAutoRegisterDetours = autoRegisterTrafficDetours;
        mCalculateDetours = calculateTrafficDetours;
    }

    @Implementation
    protected synchronized RouteResult getTrafficDetour()
    {
        return mDetour;
    }

    /** Guidance follows the detour offered; false without one. */
    @Implementation
    protected synchronized boolean acceptTrafficDetour()
    {
        if (mDetour == null)
        {
            return false;
        }
        ShadowRouteDirector.of(mActive).register(mDetour);
        mResult = mDetour;
        mTravelled = 0;
        mDetour = null;
        mState = State.STATE_NORMAL;
        return true;
    }

    /** Guidance keeps its route; false without a detour offered. */
    @Implementation
    protected synchronized boolean rejectTrafficDetour()
    {
        if (mDetour == null)
        {
            return false;
        }
        mDetour = null;
        mState = State.STATE_NORMAL;
        return true;
    }

    @Implementation
    protected synchronized void getGuidanceInfo(ActiveGuidanceManager.GuidanceInfo guidanceInfo)
    {
        ShadowGuidanceInfo info = (ShadowGuidanceInfo) Shadow.extract(guidanceInfo);
        info.mState = mState;
        info.mResult = mResult;
        info.mLeg = mLeg;
        info.mTravelled = mTravelled;
    }

    /**
     * The traffic on the followed route up to the next destination (distances from the position,
     * delays in seconds) and the distance to the end; null without a route.
     */
    @Implementation
    protected synchronized RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> events, List<Long> distances,
            List<Float> delays, MutableLong distanceToEnd)
    {
        ShadowRouteResult route = getRoute();
        if (route == null || !route.isCalculated())
        {
            return null;
        }
        ShadowTrafficManager.onRoute(route, mTravelled, route.legEndDistance(mLeg), events, distances, delays);
        distanceToEnd.mValue = Math.round(route.getLength() - mTravelled);
        return mActive;
    }
}
