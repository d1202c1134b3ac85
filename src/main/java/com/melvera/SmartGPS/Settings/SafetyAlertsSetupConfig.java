/*
 * Supplies the safety alert setup values: a context, the Trapster connection parameters and a
 * fixed map from alert type to provider config. The map is built once in a static block and shared
 * by every instance. The Trapster parameters are built per instance in the constructor from the
 * server URL provider, string resources, the device's Android ID and a database path in app
 * storage.
 */
package com.melvera.SmartGPS.Settings;

import android.content.Context;
import android.provider.Settings;

import com.melvera.SmartGPS.R;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;

import java.io.File;
import java.util.Collections;
import java.util.EnumMap;
import java.util.Map;

/**
 * Configuration of ISafetyAlertsSetupConfig for SmartGPS application.
 */
public class SafetyAlertsSetupConfig implements ISafetyAlertsSetupConfig {

    /**
     * A read-only map that sends four mobile and live speed types to the Trapster provider and
     * eight fixed-location types to the POI provider, each with the boolean set true. Types not
     * listed have no entry.
     */
    public static final Map<SafetyAlert.Type, AlertConfig> ALERT_TYPES_MAP;
    private static final String TRAPSTER_ALERTS_DB = "trapsterAlerts.db";

    static {
        // EnumMap iterates in the enum's declaration order, whatever the insertion order.
        Map<SafetyAlert.Type, AlertConfig> map = new EnumMap<SafetyAlert.Type, AlertConfig>(SafetyAlert.Type.class);

        AlertConfig trapsterDefault = new AlertConfig(ProviderType.Trapster, true);

        map.put(SafetyAlert.Type.TYPE_SPEED_MOBILE, trapsterDefault);
        map.put(SafetyAlert.Type.TYPE_SPEED_KNOWN_MOBILE, trapsterDefault);
        map.put(SafetyAlert.Type.TYPE_SPEED_LIVE_POLICE, trapsterDefault);
        map.put(SafetyAlert.Type.TYPE_SPEED_KNOWN_ENFORCEMENT, trapsterDefault);

        AlertConfig poiDefault = new AlertConfig(ProviderType.POI, true);

        map.put(SafetyAlert.Type.TYPE_RED_LIGHT, poiDefault);
        map.put(SafetyAlert.Type.TYPE_RED_LIGHT_AND_SPEED, poiDefault);
        map.put(SafetyAlert.Type.TYPE_SPEED_FIXED, poiDefault);
        map.put(SafetyAlert.Type.TYPE_SPEED_AVERAGE, poiDefault);
        map.put(SafetyAlert.Type.TYPE_RAILROAD_CROSSING, poiDefault);
        map.put(SafetyAlert.Type.TYPE_ACCIDENT_BLACKSPOT, poiDefault);
        map.put(SafetyAlert.Type.TYPE_SCHOOL_ZONE, poiDefault);
        map.put(SafetyAlert.Type.TYPE_SCHOOL_ZONE_POINT, poiDefault);

        // Wrapped as unmodifiable, so callers of getAlertConfigs cannot change the shared map.
        ALERT_TYPES_MAP = Collections.unmodifiableMap(map);
    }

    private final Context mContext;
    private final TrapsterParameters mTrapsterParams;

    public SafetyAlertsSetupConfig(Context context) {

        // ANDROID_ID is read from secure settings and passed to Trapster as the device id.
        String androidDeviceId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

        mContext = context;

        // Despite the variable name, this is the app-specific external files directory, or the
        // internal files directory when external storage is unavailable.
        File externalFilesDir = context.getExternalFilesDir(null);
        String internalStorage = (externalFilesDir != null ? externalFilesDir : context.getFilesDir()).getAbsolutePath();

        // Adds a trailing slash when it is missing, so the database name is joined as a child of
        // the directory.
        if (!internalStorage.endsWith("/")) {
            internalStorage += "/";
        }

        String trapsterDatabaseFilePath = internalStorage + TRAPSTER_ALERTS_DB;
        mTrapsterParams = new TrapsterParameters(
                ServerURLProvider.getServerURL(ServerURLProvider.ServerType.TrapsterServer),
                context.getString(R.string.TRAPSTER_API_KEY),
                context.getString(R.string.TRAPSTER_APP_CODE),
                androidDeviceId,
                trapsterDatabaseFilePath);
    }

    @Override
    public Context getContext() {
        return mContext;
    }

    @Override
    public TrapsterParameters getTrapsterParams() {
        return mTrapsterParams;
    }

    @Override
    public Map<SafetyAlert.Type, AlertConfig> getAlertConfigs() {
        return ALERT_TYPES_MAP;
    }

}
