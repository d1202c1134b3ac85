/*
 * Replays a recorded location log as Android Location fixes. The constructor opens the data source
 * and reads the first event. Each processMessage call then advances to the next event, copies it
 * into the caller's Location and returns the delay in ms before the next call. When the log runs
 * out, playback seeks back to the start and asks for a longer pause. mNextGPSLogEvent holds the
 * event just delivered, and its timestamp drives the next delay.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;
import android.os.Bundle;

import com.quanotra.EML.LocationData;
import com.quanotra.EML.LocationDataSource;
import com.quanotra.EML.TrafficUpdateData;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

class GPSLogLogSource implements LogSource
{
    private final TimeStampedLocationData mNextGPSLogEvent = new TimeStampedLocationData();
    private final LocationDataSource mDataSource;
    /**
     * Log time in ms since epoch past which playback rewinds; Long.MAX_VALUE when LAST_OFFSET is
     * negative or the source is invalid, so then only the end of the log rewinds.
     */
    private final long mMilisSinceEpocToLoop;

    /**
     * This class does the jupiter source log event into android location object
     * conversion and some time stamp conversion
     */
    public GPSLogLogSource(String logFileName)
    {
        mDataSource = new LocationDataSource(logFileName);

        if (mDataSource.isValid())
        {
            // Reads the first event without the loop check; with START_OFFSET 0 the fastForward
            // call below does nothing.
            updateNextGPSLogEvent(CHANGE_TIME);
            fastForward(START_OFFSET);

            mMilisSinceEpocToLoop = LAST_OFFSET < 0 ? Long.MAX_VALUE : calcMillisSinceEpoc(mNextGPSLogEvent.mLocData)
                            + (LAST_OFFSET * 1000);
        }
        else
        {
            mMilisSinceEpocToLoop = Long.MAX_VALUE;
            Logger.e("MOCK_GPS", "GPS replay file [" + logFileName + "] is not a valid location data source.");
        }
    }

    @Override
    public void destroy()
    {
        mDataSource.release();
    }

    /**
     * Returns true only when playback wrapped to the start, because the log ran out or, with
     * changeTime set, the loop time was passed. If the rewind finds no event, the event becomes
     * null and false is returned; callers detect this with isValid().
     */
    private boolean updateNextGPSLogEvent(boolean changeTime)
    {
        boolean TimeHasChanged = false;
        LocationData locData = new LocationData();
        TrafficUpdateData trafficData = new TrafficUpdateData();
        if (!mDataSource.getNextUpdate(locData, trafficData))
        {
            TimeHasChanged = true;
        }
        else
        {
            mNextGPSLogEvent.setLocData(locData);
            if (changeTime && (mMilisSinceEpocToLoop < mNextGPSLogEvent.mTimeStamp))
            {
                TimeHasChanged = true;
            }
        }

        if (TimeHasChanged)
        {
            if (!mDataSource.getSeekedUpdate(0.0f, locData, trafficData))
            {
                mNextGPSLogEvent.setLocData(null);
                return false;
            }
            mNextGPSLogEvent.setLocData(locData);
            TimeHasChanged = true;
        }

        if (changeTime && TimeHasChanged)
        {
            // skip to the start offset after looping
            fastForward(START_OFFSET);
        }
        return TimeHasChanged;
    }

    /**
     * Advances until log time moves addSeconds * TIME_SPEED ms past the current event, the log
     * wraps, or no event remains. It passes CHANGE_TIME, which is false, so the nested call never
     * re-enters fastForward.
     */
    private void fastForward(int addSeconds)
    {
        if (addSeconds > 0 && mNextGPSLogEvent.isValid())
        {
            long startTime = mNextGPSLogEvent.mTimeStamp;
            while (!updateNextGPSLogEvent(CHANGE_TIME) && mNextGPSLogEvent.isValid())
            {
                if ((mNextGPSLogEvent.mTimeStamp - startTime) >= (addSeconds * TIME_SPEED))
                {
                    break;
                }
            }
        }
    }

    private static long calcMillisSinceEpoc(LocationData locData)
    {
        if (locData == null)
        {
            return -1;
        }
        
        // The zone is set before the time is computed, so the date is read as UTC midnight;
        // UTCTimeStamp is then added as seconds, e.g. 3600 adds 3,600,000 ms.
        Calendar UTCCalendar = new GregorianCalendar(locData.year, locData.month, locData.day, 0, 0, 0);
        UTCCalendar.setTimeZone(TimeZone.getTimeZone("UTC"));
        return UTCCalendar.getTimeInMillis() + locData.UTCTimeStamp * 1000;
    }

    private static void populateLocationWithLocationData(Location location, TimeStampedLocationData locData)
    {
        location.setLatitude(locData.mLocData.lat);
        location.setLongitude(locData.mLocData.lon);
        location.setSpeed((float) locData.mLocData.speed);
        location.setAltitude(locData.mLocData.altitude);
        location.setBearing((float) locData.mLocData.heading);
        location.setAccuracy(locData.mLocData.horizontalAccuracy);        
        // The fix is stamped with the current wall-clock time, not the logged time.
        location.setTime(new Date().getTime());

        Bundle extras = new Bundle();
        extras.putFloat(ExtraLocationExtras.EXTRA_HDOP, locData.mLocData.HDOP);
        extras.putInt(ExtraLocationExtras.EXTRA_NUM_SATELLITES, locData.mLocData.numSatellitesUsed);
        extras.putInt(ExtraLocationExtras.EXTRA_FIX_QUALITY, locData.mLocData.fixQuality);

        location.setExtras(extras);
    }

    // sub class for time stamp conversion
    private static class TimeStampedLocationData
    {
        /**
         * Null when no event is available; setLocData(null) also sets mTimeStamp to -1.
         */
        LocationData mLocData;
        long mTimeStamp;

        boolean isValid()
        {
            return null != mLocData;
        }

        void setLocData(LocationData locData)
        {
            mLocData = locData;
            mTimeStamp = calcMillisSinceEpoc(locData);
        }
    }

    @Override
    public int processMessage(Location loc)
    {
        // Stays -1 when the source is invalid or no event remains.
        int delay = -1;
        if (mDataSource.isValid())
        {
            long oldTimeStamp = mNextGPSLogEvent.mTimeStamp;
            if (updateNextGPSLogEvent(true))
            {
                // After a rewind, the next call waits RESTART_TIME seconds, 10000 ms.
                delay = RESTART_TIME * 1000;
            }
            else
            {
                if (!mNextGPSLogEvent.isValid())
                {
                    return delay;
                }

                // A negative old timestamp means no earlier event existed, so 1 s is used.
                if (oldTimeStamp < 0)
                {
                    delay = 1000;
                }
                else
                {
                    // At TIME_SPEED 1000, events 2000 ms apart give a 2000 ms delay, so playback
                    // runs in real time.
                    delay = (int) (mNextGPSLogEvent.mTimeStamp - oldTimeStamp) * 1000 / TIME_SPEED;
                }
            }
            // Runs on a rewind too, so the log's first event is delivered before the pause.
            populateLocationWithLocationData(loc, mNextGPSLogEvent);
        }
        return delay;
    }

    private static final boolean CHANGE_TIME = false;
    private static final int START_OFFSET = 0;
    private static final int LAST_OFFSET = -1;
    private static final int RESTART_TIME = 10;
    private static final int TIME_SPEED = 1000;// 1 x speed
}
