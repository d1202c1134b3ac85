/*
 * Mutable record of one GPS fix, kept in public fields that callers and native code read and write
 * directly. The fields cover position, accuracy, satellites, time stamp, date, heading and speed.
 * Each constructor hands initialisation to a native routine, starting empty, from a GPSData value
 * or from a raw pointer. Reset and isValid are also native.
 */
package com.quanotra.EML;

import com.quanotra.Common.GPSData;

public final class LocationData {

    private LocationData(Void aVoid, int swigPointer) {
        nativeConstructor(aVoid, swigPointer);
    }

    public LocationData() {
        nativeConstructor();
    }

    public LocationData(GPSData _gpsData) {
        nativeConstructor(_gpsData);
    }

    private native void nativeConstructor(Void aVoid, int swigPointer);

    private native void nativeConstructor();

    private native void nativeConstructor(GPSData _gpsData);


    public native void reset();

    public native boolean isValid();

    private static native void initIDs();
    static {
        initIDs();
    }

    public double lat;
    public double lon;
    public float HDOP;
    public int numSatellitesUsed;
    public double altitude;
    public int UTCTimeStamp;
    public double heading;
    public double speed;
    public int month;
    public int day;
    public int year;
    public boolean isActive;
    public int fixQuality;
    public float horizontalAccuracy;
    public float verticalAccuracy;
}
