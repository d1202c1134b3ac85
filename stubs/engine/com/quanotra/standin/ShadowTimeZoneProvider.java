/*
 * Stand-in for the native engine (libEML): TimeZoneProvider. The time zone at the position set is
 * the one of the map description's area there; elsewhere the nautical zone (longitude / 15 hours,
 * no daylight saving). Offsets are for the current time.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.TimeZoneProvider;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.Date;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

@Implements(TimeZoneProvider.class)
public class ShadowTimeZoneProvider
{
    private TimeZone mZone;

    @Implementation
    protected synchronized void setPosition(GeographicCoord coord)
    {
        ShadowEngine.Area area = ShadowEngine.areaAt(coord);
        mZone = area != null ? TimeZone.getTimeZone(area.mTimeZone)
                : new SimpleTimeZone((int) Math.round(coord.getLongitude() / 15.0) * 3600000, "nautical");
    }

    /** Raw UTC offset in hours; false before a position is set. */
    @Implementation
    protected synchronized boolean getTimeZoneOffset(MutableFloat utcOffset)
    {
        if (mZone == null)
        {
            return false;
        }
        utcOffset.mValue = mZone.getRawOffset() / 3600000.0f;
        return true;
    }

    /** Whether daylight saving is in effect now, and its shift in minutes. */
    @Implementation
    protected synchronized boolean getDayLightSaving(MutableBoolean enabled, MutableInteger offset)
    {
        if (mZone == null)
        {
            return false;
        }
        enabled.mValue = mZone.inDaylightTime(new Date());
        offset.mValue = mZone.getDSTSavings() / 60000;
        return true;
    }
}
