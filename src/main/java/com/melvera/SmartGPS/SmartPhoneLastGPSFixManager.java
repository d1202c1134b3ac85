package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;

/**
 * Class for storing/retrieving the last gps fix received.
 * It keeps track of the last gps fix made by the smartphone.
 */
public final class SmartPhoneLastGPSFixManager implements LastGPSFixManager {
    /**
     * Only the key constants below are used by this class.
     */
    public static final String SETTING_SMARTPHONE_GPS = "com.melvera.SmartGPS.Settings.LastGPS";
    private static final String SETTING_LAST_GPS_FIX_LATITUDE    = "gpslocationlistener.last_gps_fix.latitude";
    private static final String SETTING_LAST_GPS_FIX_LONGITUDE   = "gpslocationlistener.last_gps_fix.longitude";

    private final SharedPreferences mSettings;

    /**
     * Holds the raw bit pattern of a double, matching the format of the stored values.
     */
    private long mDefaultLocationLatitude;

    private long mDefaultLocationLongitude;

    /**
     * Create an instance of the smartphone last gps fix manager to persist and retrieve
     * data into the shared preferences.
     *
     * @param context the context used to read the default coordinates.
     * @param settings the shared preferences for storing configuration settings.
     */
    public SmartPhoneLastGPSFixManager(Context context, SharedPreferences settings) {
        // Parsing the default strings throws NumberFormatException if either resource is not a
        // number.
        mSettings = settings;

        // Set a default position.
        mDefaultLocationLatitude = Double.doubleToRawLongBits(
                Double.valueOf(context.getString(R.string.DEFAULT_LOCATION_LATITUDE)));
        mDefaultLocationLongitude = Double.doubleToRawLongBits(
                Double.valueOf(context.getString(R.string.DEFAULT_LOCATION_LONGITUDE)));
    }

    /**
     * Set method to persist into the shared preferences
     * the coordinates received from the gps signal.
     */
    @Override
    public void setCoordinates(double latitude, double longitude) {
        SharedPreferences.Editor settingsEditor = mSettings.edit();

        // SharedPreferences has no double type, so each coordinate is stored as its raw long bits.
        // This round-trips the exact double.
        settingsEditor.putLong(SETTING_LAST_GPS_FIX_LATITUDE,
                Double.doubleToRawLongBits(latitude));
        settingsEditor.putLong(SETTING_LAST_GPS_FIX_LONGITUDE,
                Double.doubleToRawLongBits(longitude));

        // apply writes to disk asynchronously; the in-memory values are visible at once.
        settingsEditor.apply();
    }

    /**
     * Get method to obtain from the shared preferences
     * the latitude coordinate received from the gps signal.
     */
    @Override
    public double getLatitude() {
        // Falls back to the default location until a fix has been stored.
        return Double.longBitsToDouble(
                mSettings.getLong(SETTING_LAST_GPS_FIX_LATITUDE,
                        mDefaultLocationLatitude));
    }

    /**
     * Get method to obtain from the shared preferences
     * the longitude coordinate received from the gps signal.
     */
    @Override
    public double getLongitude() {
        return Double.longBitsToDouble(
                mSettings.getLong(SETTING_LAST_GPS_FIX_LONGITUDE,
                        mDefaultLocationLongitude));
    }
}
