/*
 * Stand-in for the native engine (libEML): RouteResult. A route is straight legs from the start
 * through the destinations; the legs of destinations passed over (RouteDirector.fastForwardDests)
 * are empty. Lengths are great-circle, times follow the speed that the preset assumes (fastest
 * 90 km/h, shortest 70, least freeways 60, bike 15, walking 5). No start position gives
 * CALC_ERROR_BAD_START_LOCATION; a destination outside the map description's areas gives the
 * off-road warning. A traffic detour's route avoids the traffic events that brought it.
 * Instructions: one at the start, then one at the end of each leg. Guidance, simulation, traffic
 * and alerts measure positions along the route by projection onto its legs.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.DestinationEstimate;
import com.quanotra.EML.Navigation.LegStatistics;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteStatistics;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@Implements(RouteResult.class)
public class ShadowRouteResult
{
    private GeographicCoord mStart;
    private List<Location> mDestinations;
    private int mFirst;
    private RouteUserPreferences mPrefs;
    private double mSpeed;
    /** Distance along the route from the start to each destination. */
    private long[] mEnd;
    private Routing.CalcError mError = Routing.CalcError.CALC_ERROR_NOT_SET;
    private final Set<Routing.CalcWarning> mWarnings = EnumSet.noneOf(Routing.CalcWarning.class);
    private final Set<Long> mAvoided = new HashSet<Long>();

    public static ShadowRouteResult of(RouteResult result)
    {
        return result == null ? null : (ShadowRouteResult) Shadow.extract(result);
    }

    /** The route from start (null: none known) to destinations[first..]. */
    static RouteResult create(GeographicCoord start, List<Location> destinations, int first, RouteUserPreferences prefs)
    {
        RouteResult result = ShadowEngine.create(RouteResult.class);
        ShadowRouteResult route = of(result);
        route.mStart = start;
        route.mDestinations = new ArrayList<Location>(destinations);
        route.mFirst = first;
        route.mPrefs = prefs;
        route.mSpeed = speed(prefs.mPreset);
        route.mEnd = new long[destinations.size()];
        if (start == null)
        {
            route.mError = Routing.CalcError.CALC_ERROR_BAD_START_LOCATION;
            return result;
        }
        long along = 0;
        for (int i = first; i < destinations.size(); i++)
        {
            along += Math.round(ShadowGeographicDistance.distance(route.legStart(i), route.legEnd(i)));
            route.mEnd[i] = along;
            if (ShadowEngine.areaAt(route.legEnd(i)) == null)
            {
                route.mWarnings.add(i == destinations.size() - 1 ? Routing.CalcWarning.CALC_WARNING_OFF_ROAD_FINAL_DEST
                        : Routing.CalcWarning.CALC_WARNING_OFF_ROAD_INT_DEST);
            }
        }
        return result;
    }

    private static double speed(RouteUserPreferences.Preset preset)
    {
        switch (preset == null ? RouteUserPreferences.Preset.PRESET_CAR_FASTEST : preset)
        {
        case PRESET_CAR_SHORTEST:
            return 70 / 3.6;
        case PRESET_AVOID_FREEWAYS:
            return 60 / 3.6;
        case PRESET_BIKE:
            return 15 / 3.6;
        case PRESET_PEDESTRIAN:
            return 5 / 3.6;
        default:
            return 90 / 3.6;
        }
    }

    // The route, for the other parts of the stand-in.
    public boolean isCalculated() { return mError == Routing.CalcError.CALC_ERROR_NOT_SET; }
    public Routing.CalcError getError() { return mError; }
    public Set<Routing.CalcWarning> getCalcWarnings() { return EnumSet.copyOf(mWarnings); }
    public int getFirst() { return mFirst; }
    /** The ids of the traffic events that the route avoids. */
    public Set<Long> getAvoided() { return mAvoided; }
    public List<Location> getAllDestinations() { return new ArrayList<Location>(mDestinations); }
    public int getLastLeg() { return mDestinations.size() - 1; }
    public long getLength() { return mEnd[getLastLeg()]; }
    public long legStartDistance(int leg) { return leg <= mFirst ? 0 : mEnd[leg - 1]; }
    public long legEndDistance(int leg) { return mEnd[leg]; }
    public GeographicCoord legStart(int leg) { return leg <= mFirst ? mStart.clone() : legEnd(leg - 1); }
    public GeographicCoord legEnd(int leg) { return mDestinations.get(leg).getPosition(); }
    public long timeFor(double metres) { return Math.round(metres / mSpeed); }
    public double getSpeed() { return mSpeed; }
    public int getInstructionCount() { return isCalculated() ? mDestinations.size() - mFirst + 1 : 0; }
    /** The leg at whose end instruction k lies; the start instruction lies at the first leg's start. */
    public int instructionLeg(long k) { return (int) Math.min(Math.max(k - 1, 0) + mFirst, getLastLeg()); }
    public long instructionDistance(long k) { return k == 0 ? 0 : mEnd[instructionLeg(k)]; }

    /**
     * Where a position lies along the route, from leg fromLeg on: {distance from the start, metres
     * off the route, leg}, on the nearest leg (the earlier one of equals).
     */
    public double[] locate(GeographicCoord position, int fromLeg)
    {
        double[] best = null;
        for (int leg = Math.max(fromLeg, mFirst); leg <= getLastLeg(); leg++)
        {
            double[] v = ShadowGeographicDistance.flat(legStart(leg), legEnd(leg));
            double[] w = ShadowGeographicDistance.flat(legStart(leg), position);
            double squared = v[0] * v[0] + v[1] * v[1];
            double t = squared == 0 ? 0 : Math.max(0, Math.min(1, (w[0] * v[0] + w[1] * v[1]) / squared));
            double off = Math.hypot(w[0] - t * v[0], w[1] - t * v[1]);
            if (best == null || off < best[1])
            {
                best = new double[] { legStartDistance(leg) + t * (mEnd[leg] - legStartDistance(leg)), off, leg };
            }
        }
        return best;
    }

    /** The point at a distance along the route, and the heading there: {latitude, longitude, heading}. */
    public double[] pointAt(double along)
    {
        int leg = mFirst;
        while (leg < getLastLeg() && along > mEnd[leg])
        {
            leg++;
        }
        GeographicCoord a = legStart(leg), b = legEnd(leg);
        double length = mEnd[leg] - legStartDistance(leg);
        double t = length == 0 ? 1 : Math.max(0, Math.min(1, (along - legStartDistance(leg)) / length));
        double[] v = ShadowGeographicDistance.flat(a, b);
        double heading = (Math.toDegrees(Math.atan2(v[0], v[1])) + 360) % 360;
        return new double[] { a.getLatitude() + t * (b.getLatitude() - a.getLatitude()),
                a.getLongitude() + t * (b.getLongitude() - a.getLongitude()), heading };
    }

    private LegStatistics statistics(int fromLeg, int toLeg)
    {
        LegStatistics stats = new LegStatistics();
        stats.length = mEnd[toLeg] - legStartDistance(fromLeg);
        stats.travelTime = timeFor(stats.length);
        stats.numTurns = Math.max(0, toLeg - fromLeg + 1);
        stats.boundsRect = new GeographicRect();
        stats.boundsRect.expandToIncludeCoord(legStart(fromLeg));
        for (int leg = fromLeg; leg <= toLeg; leg++)
        {
            stats.boundsRect.expandToIncludeCoord(legEnd(leg));
        }
        return stats;
    }

    @Implementation
    protected List<Location> getDestinations()
    {
        return new ArrayList<Location>(mDestinations.subList(mFirst, mDestinations.size()));
    }

    @Implementation
    protected RouteUserPreferences getUserPrefs()
    {
        return mPrefs;
    }

    /** The map data is on board. */
    @Implementation
    protected double getDownloadProgress()
    {
        return 1.0;
    }

    @Implementation
    protected boolean hasPath()
    {
        return isCalculated();
    }

    @Implementation
    protected boolean hasGuidance()
    {
        return isCalculated();
    }

    @Implementation
    protected boolean hasFirstGuidance()
    {
        return isCalculated();
    }

    /** Per leg, one leg for each destination (empty where passed over), and the whole route. */
    @Implementation
    protected RouteStatistics getStatistics()
    {
        RouteStatistics stats = new RouteStatistics();
        stats.leg = new ArrayList<LegStatistics>();
        for (int leg = 0; leg <= getLastLeg(); leg++)
        {
            stats.leg.add(statistics(Math.max(leg, mFirst), leg));
        }
        stats.total = statistics(mFirst, getLastLeg());
        return stats;
    }

    @Implementation
    protected List<DestinationEstimate> calcDestinationEstimates()
    {
        List<DestinationEstimate> estimates = new ArrayList<DestinationEstimate>();
        for (long end : mEnd)
        {
            DestinationEstimate estimate = new DestinationEstimate();
            estimate.mDistanceToDestination = end;
            estimate.mTimeToDestination = timeFor(end);
            estimates.add(estimate);
        }
        return estimates;
    }

    /** The path on from where the position lies along the route (all of it for null). */
    @Implementation
    protected List<GeographicCoord> getPathPoints(GeographicCoord from)
    {
        List<GeographicCoord> points = new ArrayList<GeographicCoord>();
        if (isCalculated())
        {
            double[] at = from == null ? new double[] { 0, 0, mFirst } : locate(from, mFirst);
            double[] point = pointAt(at[0]);
            points.add(new GeographicCoord(point[0], point[1]));
            for (int leg = (int) at[2]; leg <= getLastLeg(); leg++)
            {
                points.add(legEnd(leg));
            }
        }
        return points;
    }

    @Implementation
    protected List<GeographicCoord> getPathPoints(GeographicCoord from, long maxItemsToShowBeforeOrigin)
    {
        return getPathPoints(from);
    }

    @Implementation
    protected List<GeographicCoord> getPathPolyline(GeographicCoord from)
    {
        return getPathPoints(from);
    }

    @Implementation
    protected boolean isSameAs(RouteResult other)
    {
        return of(other) == this;
    }
}
