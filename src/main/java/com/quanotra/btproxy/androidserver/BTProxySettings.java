/*
 * Reads and writes the proxy's settings in one private SharedPreferences file, each setting
 * through a static getter and setter pair that opens the file on every call.
 */
package com.quanotra.btproxy.androidserver;

import android.content.Context;
import android.content.SharedPreferences;

public final class BTProxySettings {
    public enum BLEAvailabilityState { NOT_CHECKED, BLE_SUPPORTED, BLE_NOT_SUPPORTED; }

    // Settings preferences
    public static final String PREFS_NAME = "btproxy_service_preferences";
    public static final String KEY_ATTEMPT_MFI_CONNECTION = "attemptMfiConnections";
    public static final String KEY_RUN_ON_RESTART = "runOnRestart";
    public static final String KEY_BLE_SUPPORT = "bleSupport";


    public static boolean getAttemptMFiConnectionsSetting(Context _context) {
        // Returns true when the setting has never been stored.
        SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return settings.getBoolean(KEY_ATTEMPT_MFI_CONNECTION, true);
    }

    public static void setAttemptMFiConnectionsSetting(Context _context, boolean isMfiAvailable) {
        SharedPreferences preferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putBoolean(KEY_ATTEMPT_MFI_CONNECTION, isMfiAvailable);
        // commit writes to storage before returning, so this call blocks on disk I/O.
        edit.commit();
    }

    public static BLEAvailabilityState getBLESupportSetting(Context _context) {
        SharedPreferences settings = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The enum is stored by ordinal, e.g. BLE_SUPPORTED as 1, so reordering the constants
        // changes the meaning of values already stored; NOT_CHECKED is returned when nothing has
        // been stored.
        int value = settings.getInt(KEY_BLE_SUPPORT, BLEAvailabilityState.NOT_CHECKED.ordinal());
        return BLEAvailabilityState.values()[value];
    }

    public static void setBLESupportSetting(Context _context, BLEAvailabilityState isBLEAvailable) {
        SharedPreferences preferences = _context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = preferences.edit();
        edit.putInt(KEY_BLE_SUPPORT, isBLEAvailable.ordinal());
        // Same synchronous commit as the other setter; the stored int is later indexed straight
        // into values().
        edit.commit();
    }
}
