/*
 * Supplies the engine with this app's folders, IDs, preferences and debug switches. The
 * constructor reads debug.xml from the engine files folder once; if it loads, the debug getters
 * read their values from it and fall back to a default for each. getQuareRexConfig parses the
 * bundled asset on its first call only, using the device ID. It then rewrites three folder fields
 * as absolute folders under the quarerex folder, creating any that are missing. Units, the
 * localiser and the last fix manager come from shared preferences, and the device token comes from
 * the store's registration config.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.Util.AddressFormatter;
import com.quanotra.Common.QuareRexConfigUtils;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.Location;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.EngineManager.EngineService.LastGPSFixManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.Util.EngineStringLocaliser;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The engine parameters of this app. The engine files are the bundle folder, which is the external
 * files folder; the QuareRex folders lie below it. The QuareRex settings come from an asset that
 * ships with the app, and debug.xml in the external files folder, if present, gives the debug
 * properties.
 */
public final class MainEngineServiceParams extends EngineServiceParameters {
    private static final String LOG_TAG = "MainEngineServiceParams";

    private static final String QUAREREX_CONFIG_ASSET = "QuareRexConfig.xml";
    private static final String QUAREREX_FOLDER = "quarerex";
    /**
     * The file is read with Properties.loadFromXML, so it must be in the Java properties XML
     * format.
     */
    private static final String DEBUG_PROPERTIES_FILE = "debug.xml";

    private final MainApplication mApplication;
    private QuareRexConfig mQuareRexConfig;

    public MainEngineServiceParams(MainApplication application) {
        mApplication = application;

        String engineFilesPath = getEngineFilesPath();
        // When external storage is unavailable the path is null, and no debug file is looked for.
        File debugFile = engineFilesPath == null ? null : new File(engineFilesPath, DEBUG_PROPERTIES_FILE);
        if (debugFile != null && debugFile.exists()) {
            Properties debugProperties = new Properties();
            try {
                // The inner finally closes the stream even when parsing fails. Open, parse and
                // close errors, including InvalidPropertiesFormatException, which extends
                // IOException, all reach the catch below.
                InputStream in = new FileInputStream(debugFile);
                try {
                    debugProperties.loadFromXML(in);
                } finally {
                    in.close();
                }
                // Reached only after a successful load, so a broken file sets no debug properties
                // and every debug getter uses its default.
                setDebugProperties(debugProperties);
            } catch (IOException e) {
                Logger.e(LOG_TAG, "Cannot read " + debugFile, e);
            }
        }
    }

    /**
     * Null until NavigatorService has registered the parameters.
     */
    public static MainEngineServiceParams getInstance() {
        // The cast fails with ClassCastException if the registered parameters are of another type.
        return (MainEngineServiceParams) EngineServiceParameters.getInstance();
    }

    /**
     * Null when external storage is not available.
     */
    public static String getEngineFilesPath(Context context) {
        File externalFilesDir = context.getExternalFilesDir(null);
        return externalFilesDir == null ? null : externalFilesDir.getAbsolutePath();
    }

    @Override
    public Context getContext() {
        return mApplication;
    }

    @Override
    public String getEngineFilesPath() {
        return getEngineFilesPath(mApplication);
    }

    @Override
    public String getQuareRexDir() {
        // Gives "<files>/quarerex", where <files> is the external files folder.
        return getEngineFilesPath() + "/" + QUAREREX_FOLDER;
    }

    /**
     * Read once; callers share the same object. Folder names in the asset are taken as relative to
     * the QuareRex folder and are created when missing.
     */
    @Override
    public synchronized QuareRexConfig getQuareRexConfig() {
        // The method is synchronized, so concurrent first calls parse the asset only once, and
        // later callers get the same object.
        if (mQuareRexConfig == null) {
            InputStream in = null;
            try {
                in = mApplication.getAssets().open(QUAREREX_CONFIG_ASSET);
            } catch (IOException e) {
                // The failure is only logged; in stays null and is still passed to
                // configFromInputStream.
                Logger.e(LOG_TAG, "Cannot open " + QUAREREX_CONFIG_ASSET, e);
            }
            try {
                mQuareRexConfig = QuareRexConfigUtils.configFromInputStream(in, getDeviceID());
            } finally {
                if (in != null) {
                    try {
                        in.close();
                    } catch (IOException e) {
                        Logger.w(LOG_TAG, "Cannot close " + QUAREREX_CONFIG_ASSET);
                    }
                }
            }
            // The names are rewritten after parsing; for example, a hybrid folder name "h" becomes
            // "<files>/quarerex/h", created if missing.
            mQuareRexConfig.mHybridDir = quareRexFolder(mQuareRexConfig.mHybridDir);
            mQuareRexConfig.mMapsafeDir = quareRexFolder(mQuareRexConfig.mMapsafeDir);
            mQuareRexConfig.mSmartDataDataLocation = quareRexFolder(mQuareRexConfig.mSmartDataDataLocation);
        }
        return mQuareRexConfig;
    }

    private String quareRexFolder(String name) {
        // A null name stays null, and no folder is created for it.
        if (name == null) {
            return null;
        }
        File folder = new File(getQuareRexDir(), name);
        // A failed mkdirs is only logged, and the path is returned anyway.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Logger.e(LOG_TAG, "Cannot create " + folder);
        }
        return folder.getAbsolutePath();
    }

    /**
     * The engine's unit ID is this device's ID.
     */
    @Override
    public String getMapID() {
        return getDeviceID();
    }

    @Override
    public String getDeviceID() {
        return mApplication.getDeviceID();
    }

    /**
     * The device token of the app's registration; empty while the device is not registered.
     */
    @Override
    public String fetchQuareRexDeviceToken() {
        // Each call builds a new config over the same preference keys, so it returns the token
        // stored at that moment.
        return StoreInstance.createRegistrationConfig(mApplication).getDeviceToken();
    }

    /**
     * No single sign-on provider is used.
     */
    @Override
    public MapsafeAccessToken getMapsafeAccessToken() {
        return null;
    }

    @Override
    public boolean clearQuareRexOnStartup() {
        // Each debug flag defaults to false when debug.xml is absent or failed to load.
        return checkBoolDebugProperty("clearQuareRexOnStartup", false);
    }

    @Override
    public boolean clearMapsafeOnStartup() {
        return checkBoolDebugProperty("clearMapsafeOnStartup", false);
    }

    @Override
    public void notifyQuareRexCleared() {
        Logger.i(LOG_TAG, "QuareRex data cleared");
    }

    @Override
    public void notifyMapsafeCleared() {
        Logger.i(LOG_TAG, "Mapsafe data cleared");
    }

    @Override
    public String getAppDebugString() {
        // The app debug and cache status getters default to an empty string, while the traffic and
        // GPS file getters default to null.
        return getDebugProperty("appDebugFlags", "");
    }

    @Override
    public String getTrafficReplayFile() {
        return getDebugProperty("trafficReplayFile", null);
    }

    @Override
    public String getTrafficRecordFile() {
        return getDebugProperty("trafficRecordFile", null);
    }

    @Override
    public String getCacheStatusReplayFile() {
        return getDebugProperty("cacheStatusReplayFile", "");
    }

    @Override
    public String getCacheStatusRecordFile() {
        return getDebugProperty("cacheStatusRecordFile", "");
    }

    @Override
    public String getGPSReplayFile() {
        return getDebugProperty("gpsReplayFile", null);
    }

    @Override
    public Boolean getDisableRDSTMCTrafficFlag() {
        // The boolean from checkBoolDebugProperty is boxed to match the Boolean return type.
        return checkBoolDebugProperty("disableRDSTMCTraffic", false);
    }

    @Override
    public Boolean getDisableIPTrafficFlag() {
        return checkBoolDebugProperty("disableIPTraffic", false);
    }

    @Override
    public POITypeMapping getPOITypeMapping() {
        return mApplication.getPoiTypeManager().getPOITypeMapping();
    }

    @Override
    public IAppLocaliser createAppLocaliser() {
        return new EngineStringLocaliser(mApplication,
                PreferenceManager.getDefaultSharedPreferences(mApplication),
                VoiceSelection.VOICE_PREFERENCE_KEY);
    }

    @Override
    public LastGPSFixManager createLastGPSFixManager() {
        return new SmartPhoneLastGPSFixManager(mApplication,
                mApplication.getSharedPreferences(SmartPhoneLastGPSFixManager.SETTING_SMARTPHONE_GPS, Context.MODE_PRIVATE));
    }

    /**
     * The units preference holds an Engine.Units name; imperial until one is stored.
     */
    @Override
    public Engine.Units getEngineUnits() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mApplication);
        // The stored value must be an exact enum name such as "UNITS_IMPERIAL"; any other string
        // makes valueOf throw and falls back to imperial.
        String units = prefs.getString(mApplication.getString(R.string.PREF_KEY_UNITS), Engine.Units.UNITS_IMPERIAL.name());
        try {
            return Engine.Units.valueOf(units);
        } catch (IllegalArgumentException e) {
            Logger.w(LOG_TAG, "Unknown units '" + units + "'");
            return Engine.Units.UNITS_IMPERIAL;
        }
    }

    /**
     * A location without a name is named after the first part of its address.
     */
    @Override
    public DataStore.IDefaultLocationNameBuilder getDataStoreDefaultNameBuilder() {
        // Each call returns a new builder, which asks AddressFormatter for the title of the
        // location's address.
        return new DataStore.IDefaultLocationNameBuilder() {
            @Override
            public String getDefaultLocationName(Location location) {
                return new AddressFormatter(location).getTitle();
            }
        };
    }

    @Override
    public void notifyActiveRoutePersisted(long localPeristenceId) {
        Logger.d(LOG_TAG, "Active route persisted: " + localPeristenceId);
    }

    @Override
    public boolean isWeatherMapSupported() {
        return false;
    }
}
