/*
 * Stand-in for the native engine (libEML): LocationProvider. The current position is the last fix
 * that the location feed pushed (LocationDataReceiver.setNewGPSData), or the manual location while
 * one is set. Validity: CURRENT for a manual location or a valid last fix off (0, 0), LAST_KNOWN
 * when only an earlier fix was, INVALID before any. Interpolated positions are the current one.
 * The speed limit is the default of the map description's area at the position (0: none).
 * Simulation: while simulating, the current position moves along the route that guidance follows,
 * at the route's speed times the speed factor, by the app's clock, from the start of each new route
 * (calculated from where the car is), and stops at the route's end (and stays where it was when
 * guidance leaves the route, until the simulation stops).
 */
package com.quanotra.standin;

import android.os.SystemClock;

import com.quanotra.Common.GPSData;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationProvider.Validity;
import com.quanotra.mutable.MutableEnum;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocationProvider.class)
public class ShadowLocationProvider
{
    private GPSData mLastFix, mLastGoodFix;
    private GPSLocation mManual;

    public static ShadowLocationProvider of(LocationProvider provider)
    {
        return (ShadowLocationProvider) Shadow.extract(provider);
    }

    /** A fix from the location feed. */
    synchronized void onFix(GPSData fix)
    {
        mLastFix = fix;
        GeographicCoord position = fix.getPosition();
        if (fix.isValid() && position != null && (position.getLatitude() != 0.0 || position.getLongitude() != 0.0))
        {
            mLastGoodFix = fix;
        }
    }

    private synchronized Validity validity()
    {
        if (mManual != null || (mLastGoodFix != null && mLastGoodFix == mLastFix))
        {
            return Validity.CURRENT_LOCATION;
        }
        return mLastGoodFix != null ? Validity.LAST_KNOWN_LOCATION : Validity.INVALID_LOCATION;
    }

    private synchronized GPSLocation current(MutableEnum validity)
    {
        GPSLocation simulated = simulated(validity);
        if (simulated != null)
        {
            return simulated;
        }
        Validity valid = validity();
        if (validity != null)
        {
            validity.mValue = valid;
        }
        if (mManual != null)
        {
            return ShadowGPSLocation.copyOf(mManual);
        }
        GPSData fix = mLastGoodFix;
        if (fix == null)
        {
            return ShadowGPSLocation.create(new GeographicCoord(0.0, 0.0), 0, 0, -1, false);
        }
        return ShadowGPSLocation.create(fix.getPosition(), fix.getAltitude(), fix.getSpeed(), fix.getHeading(), true);
    }

    private MovingPos currentPos(MutableEnum validity)
    {
        ShadowGPSLocation location = ShadowGPSLocation.of(current(validity));
        MovingPos pos = new MovingPos();
        pos.mGeographicCoord = location.getPosition();
        pos.mAltitudeMetres = location.getAltitude();
        pos.mSpeedMs = location.getSpeed();
        pos.mHeadingDegrees = location.getHeading();
        ((ShadowMovingPos) Shadow.extract(pos)).mValid = location.isValid();
        return pos;
    }

    @Implementation
    protected GPSLocation getLocation()
    {
        return current(null);
    }

    @Implementation
    protected GPSLocation getLocation(MutableEnum validity)
    {
        return current(validity);
    }

    @Implementation
    protected GPSLocation getInterpolatedLocation()
    {
        return current(null);
    }

    @Implementation
    protected GPSLocation getInterpolatedLocation(MutableEnum validity)
    {
        return current(validity);
    }

    @Implementation
    protected MovingPos getMostRecentPos()
    {
        return currentPos(null);
    }

    @Implementation
    protected MovingPos getMostRecentPos(MutableEnum validity)
    {
        return currentPos(validity);
    }

    @Implementation
    protected MovingPos getInterpolatedPos(MutableEnum validity)
    {
        return currentPos(validity);
    }

    @Implementation
    protected float getMeanSpeed(long durationMS)
    {
        return ShadowGPSLocation.of(current(null)).getSpeed();
    }

    @Implementation
    protected synchronized void setManualLocation(GPSLocation location)
    {
        mManual = ShadowGPSLocation.copyOf(location);
    }

    @Implementation
    protected synchronized void setManualLocation(Location location)
    {
        mManual = ShadowGPSLocation.create(location.getPosition(), location.getAltitude(), 0, -1, true);
    }

    @Implementation
    protected synchronized void cancelManualLocation()
    {
        mManual = null;
    }

    /** The area's default limit; the unit (LocationProvider.SpeedUnit) goes into the argument. */
    @Implementation
    protected short lookupSpeedLimit(MutableEnum validityFlag)
    {
        MutableEnum validity = new MutableEnum();
        GPSLocation location = current(validity);
        ShadowEngine.Area area = validity.mValue == Validity.INVALID_LOCATION ? null
                : ShadowEngine.areaAt(ShadowGPSLocation.of(location).getPosition());
        if (area == null)
        {
            return 0;
        }
        validityFlag.mValue = area.mMph ? LocationProvider.SpeedUnit.SPEED_UNIT_MILES_PER_HOUR
                : LocationProvider.SpeedUnit.SPEED_UNIT_KM_PER_HOUR;
        return area.mSpeedLimit;
    }

    // Simulation.
    Engine mEngine;
    private boolean mSimulating, mSimulationRunning;
    private float mSpeedFactor = 1;
    /** Metres along mSimulatedRoute at mSince. */
    private double mSimulated;
    private ShadowRouteResult mSimulatedRoute;
    private long mSince;
    /** The last simulated position: latitude, longitude, heading. */
    private double[] mSimulatedPoint;

    /** The engine's current position, or null without a valid one. */
    public static GeographicCoord positionOf(Engine engine)
    {
        MutableEnum validity = new MutableEnum();
        GPSLocation location = engine.getLocationProvider().getLocation(validity);
        return validity.mValue == Validity.INVALID_LOCATION ? null : ShadowGPSLocation.of(location).getPosition();
    }

    /** The route simulated on, with the distance along it brought up to now; null without one. */
    private synchronized ShadowRouteResult advance()
    {
        ShadowRouteResult route = mEngine == null ? null
                : ShadowActiveGuidanceManager.of(mEngine.getActiveGuidanceManager()).getRoute();
        if (route == null || !route.isCalculated())
        {
            return null;
        }
        long now = SystemClock.uptimeMillis();
        if (route != mSimulatedRoute)
        {
            // A new route starts where the car is.
            mSimulatedRoute = route;
            mSimulated = 0;
        }
        else if (mSimulationRunning)
        {
            mSimulated += (now - mSince) / 1000.0 * route.getSpeed() * mSpeedFactor;
        }
        mSince = now;
        mSimulated = Math.min(mSimulated, route.getLength());
        return route;
    }

    /** While simulating, the simulated position; where the route was left once guidance has none. */
    private synchronized GPSLocation simulated(MutableEnum validity)
    {
        ShadowRouteResult route = mSimulating ? advance() : null;
        if (route != null)
        {
            mSimulatedPoint = route.pointAt(mSimulated);
        }
        if (!mSimulating || mSimulatedPoint == null)
        {
            return null;
        }
        if (validity != null)
        {
            validity.mValue = Validity.CURRENT_LOCATION;
        }
        float speed = route != null && mSimulationRunning && mSimulated < route.getLength()
                ? (float) (route.getSpeed() * mSpeedFactor) : 0;
        return ShadowGPSLocation.create(new GeographicCoord(mSimulatedPoint[0], mSimulatedPoint[1]), 0, speed,
                (float) mSimulatedPoint[2], true);
    }

    @Implementation
    protected synchronized boolean startSimulation(boolean allowChangeInRoute)
    {
        mSimulated = 0;
        mSimulatedPoint = null;
        mSimulating = mSimulationRunning = true;
        if (advance() == null)
        {
            mSimulating = false;
        }
        return mSimulating;
    }

    /** Pauses a running simulation, runs a paused one. */
    @Implementation
    protected synchronized void toggleSimulation(boolean restart)
    {
        advance();
        mSimulationRunning = !mSimulationRunning;
    }

    @Implementation
    protected synchronized void stopSimulation()
    {
        mSimulating = false;
    }

    @Implementation
    protected synchronized boolean isSimulating()
    {
        return mSimulating;
    }

    @Implementation
    protected synchronized float getSimulationSpeedFactor()
    {
        return mSpeedFactor;
    }

    @Implementation
    protected synchronized void setSimulationSpeedFactor(float speedFactor)
    {
        advance();
        mSpeedFactor = speedFactor;
    }

    @Implementation
    protected synchronized float getSimulationProgress()
    {
        ShadowRouteResult route = advance();
        return route == null || route.getLength() == 0 ? 0 : (float) (mSimulated / route.getLength());
    }

    @Implementation
    protected synchronized void setSimulationProgress(float progress)
    {
        ShadowRouteResult route = advance();
        if (route != null)
        {
            mSimulated = progress * route.getLength();
        }
    }

    /** The first instruction ahead of the simulated position (the last one at the end). */
    @Implementation
    protected synchronized long getNextSimulationInstruction()
    {
        ShadowRouteResult route = advance();
        long next = 0;
        while (route != null && next < route.getInstructionCount() - 1 && route.instructionDistance(next) <= mSimulated)
        {
            next++;
        }
        return next;
    }

    /** Moves to the instruction before the given one, so that it is the next. */
    @Implementation
    protected synchronized void setNextSimulationInstruction(long instruction)
    {
        ShadowRouteResult route = advance();
        if (route != null)
        {
            mSimulated = route.instructionDistance(Math.max(instruction - 1, 0));
        }
    }

    @Implementation
    protected synchronized void skipToNextSimulationInstruction()
    {
        long next = getNextSimulationInstruction();
        ShadowRouteResult route = advance();
        if (route != null)
        {
            mSimulated = route.instructionDistance(next);
        }
    }
}
