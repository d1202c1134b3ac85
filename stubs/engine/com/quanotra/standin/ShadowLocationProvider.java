/*
 * Stand-in for the native engine (libEML): LocationProvider. The current position is the last fix
 * that the location feed pushed (LocationDataReceiver.setNewGPSData), or the manual location while
 * one is set. Validity: CURRENT for a manual location or a valid last fix off (0, 0), LAST_KNOWN
 * when only an earlier fix was, INVALID before any. Interpolated positions are the current one.
 * The speed limit is the default of the map description's area at the position (0: none).
 */
package com.quanotra.standin;

import com.quanotra.Common.GPSData;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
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
        Validity valid = validity();
        if (validity != null)
        {
            validity.mValue = valid;
        }
        if (mManual != null)
        {
            ShadowGPSLocation manual = ShadowGPSLocation.of(mManual);
            return ShadowGPSLocation.create(manual.getPosition(), manual.getAltitude(), manual.getSpeed(),
                    manual.hasHeading() ? manual.getHeading() : -1, true);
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
        ShadowGPSLocation manual = ShadowGPSLocation.of(location);
        mManual = ShadowGPSLocation.create(manual.getPosition(), manual.getAltitude(), manual.getSpeed(),
                manual.hasHeading() ? manual.getHeading() : -1, true);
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
}
