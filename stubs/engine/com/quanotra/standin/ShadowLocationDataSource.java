/*
 * Stand-in for the native engine (libEML): LocationDataSource. A GPS log is a text file of NMEA
 * RMC sentences ($GPRMC/$GNRMC, time, status A, latitude, longitude, knots, course, date); each
 * active sentence is one update, read in order; seeking goes to the first update at the given
 * fraction of the log's great-circle length. A missing or empty file is not valid.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.LocationData;
import com.quanotra.EML.LocationDataSource;
import com.quanotra.EML.TrafficUpdateData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@Implements(LocationDataSource.class)
public class ShadowLocationDataSource
{
    private final List<String[]> mFixes = new ArrayList<String[]>();
    /** Great-circle metres along the log to each fix, made at the first seek. */
    private double[] mAlong;
    private int mNext;

    @Implementation
    protected void nativeConstructor(String filename)
    {
        try
        {
            for (String line : Files.readAllLines(Paths.get(filename), StandardCharsets.ISO_8859_1))
            {
                String[] f = line.trim().split("\\*")[0].split(",");
                if (f.length >= 10 && f[0].startsWith("$") && f[0].endsWith("RMC") && f[2].equals("A"))
                {
                    mFixes.add(f);
                }
            }
        }
        catch (IOException e)
        {
            mFixes.clear();
        }
    }

    @Implementation
    protected boolean isValid()
    {
        return !mFixes.isEmpty();
    }

    @Implementation
    protected synchronized boolean getNextUpdate(LocationData outLocation, TrafficUpdateData outTrafficUpdate)
    {
        if (mNext >= mFixes.size())
        {
            return false;
        }
        fill(mFixes.get(mNext++), outLocation);
        return true;
    }

    @Implementation
    protected synchronized boolean getSeekedUpdate(float fractionDistance, LocationData outLocation, TrafficUpdateData outTrafficUpdate)
    {
        if (mFixes.isEmpty())
        {
            return false;
        }
        if (mAlong == null)
        {
            mAlong = new double[mFixes.size()];
            GeographicCoord last = position(mFixes.get(0));
            for (int i = 1; i < mAlong.length; i++)
            {
                GeographicCoord next = position(mFixes.get(i));
                mAlong[i] = mAlong[i - 1] + ShadowGeographicDistance.distance(last, next);
                last = next;
            }
        }
        mNext = 0;
        while (mNext < mAlong.length - 1 && mAlong[mNext] < fractionDistance * mAlong[mAlong.length - 1])
        {
            mNext++;
        }
        fill(mFixes.get(mNext++), outLocation);
        return true;
    }

    private static GeographicCoord position(String[] f)
    {
        return new GeographicCoord(degrees(f[3], 2) * (f[4].equals("S") ? -1 : 1),
                degrees(f[5], 3) * (f[6].equals("W") ? -1 : 1));
    }

    /** NMEA (d)ddmm.mmmm to degrees. */
    private static double degrees(String value, int degreeDigits)
    {
        return Double.parseDouble(value.substring(0, degreeDigits)) + Double.parseDouble(value.substring(degreeDigits)) / 60.0;
    }

    private static void fill(String[] f, LocationData out)
    {
        GeographicCoord position = position(f);
        out.lat = position.getLatitude();
        out.lon = position.getLongitude();
        out.speed = f[7].isEmpty() ? 0 : Double.parseDouble(f[7]) * 0.514444;
        out.heading = f[8].isEmpty() ? 0 : Double.parseDouble(f[8]);
        out.UTCTimeStamp = Integer.parseInt(f[1].substring(0, 2)) * 3600 + Integer.parseInt(f[1].substring(2, 4)) * 60
                + Integer.parseInt(f[1].substring(4, 6));
        out.day = Integer.parseInt(f[9].substring(0, 2));
        out.month = Integer.parseInt(f[9].substring(2, 4)) - 1; // java.util.Calendar month, as GPSLogLogSource reads it
        out.year = 2000 + Integer.parseInt(f[9].substring(4, 6));
        out.isActive = true;
        out.numSatellitesUsed = -1;
        out.HDOP = -1;
        out.fixQuality = 1;
        out.horizontalAccuracy = -1;
    }
}
