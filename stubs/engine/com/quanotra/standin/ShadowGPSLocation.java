/*
 * Stand-in for the native engine (libEML): GPSLocation. Holds the fix it was made with (position,
 * altitude, speed, heading, validity) and returns it; distances are great-circle.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.IPosition;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(GPSLocation.class)
public class ShadowGPSLocation
{
    private GeographicCoord mPosition = new GeographicCoord(0.0, 0.0);
    private float mAltitude, mSpeed, mHeading;
    private boolean mHasHeading, mValid;

    public static ShadowGPSLocation of(GPSLocation location)
    {
        return (ShadowGPSLocation) Shadow.extract(location);
    }

    /** A new GPSLocation, as the native side makes one; a negative heading means none. */
    public static GPSLocation create(GeographicCoord position, float altitude, float speedMS, float heading, boolean valid)
    {
        int id = ShadowEngine.nextID();
        GPSLocation location = ReflectionHelpers.callConstructor(GPSLocation.class,
                ClassParameter.from(int.class, id), ClassParameter.from(int.class, id));
        ShadowGPSLocation shadow = of(location);
        shadow.mPosition = position.clone();
        shadow.mAltitude = altitude;
        shadow.mSpeed = speedMS;
        shadow.mHasHeading = heading >= 0;
        shadow.mHeading = Math.max(heading, 0);
        shadow.mValid = valid;
        return location;
    }

    /** A copy of the fix (position, altitude, speed, heading or none) that is valid. */
    public static GPSLocation copyOf(GPSLocation location)
    {
        ShadowGPSLocation fix = of(location);
        return create(fix.mPosition, fix.mAltitude, fix.mSpeed, fix.mHasHeading ? fix.mHeading : -1, true);
    }

    @Implementation
    protected GeographicCoord getPosition()
    {
        return mPosition.clone();
    }

    @Implementation
    protected float getAltitude()
    {
        return mAltitude;
    }

    @Implementation
    protected float getSpeed()
    {
        return mSpeed;
    }

    @Implementation
    protected boolean hasHeading()
    {
        return mHasHeading;
    }

    @Implementation
    protected float getHeading()
    {
        return mHeading;
    }

    @Implementation
    protected boolean isValid()
    {
        return mValid;
    }

    @Implementation
    protected long distanceTo(IPosition position)
    {
        return Math.round(ShadowGeographicDistance.distance(mPosition, position.getPosition()));
    }
}
