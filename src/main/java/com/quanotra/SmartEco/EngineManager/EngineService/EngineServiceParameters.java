/*
 * Supplies the engine service's startup configuration through abstract accessors that the app
 * implements. It is held in one static instance that must be registered before the service starts.
 * Debug flags come from a comma-separated string parsed once on first use, and debug properties
 * come from an optional Properties table set by a subclass. EngineService reads the instance on
 * its creation thread, and InitQuareRexTask reads it again when setting up QuareRex.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import android.content.Context;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public abstract class EngineServiceParameters {
    /**
     * Null until registerInstance runs; EngineService throws if it finds no instance when creating
     * the engine.
     */
    private static EngineServiceParameters smInstance;

    private Properties mDebugProperties;
    private Set<String> mAppDebugFlags;

    public static EngineServiceParameters getInstance() { return smInstance; }
    /**
     * A second registration throws even when it passes the same object, so once set the instance
     * cannot be replaced through this class.
     */
    public static void registerInstance(EngineServiceParameters instance) {
        if (smInstance != null) // only one instance may be registered
            throw new RuntimeException("You cannot initialize the EngineServiceParemeters twice");
        smInstance = instance;
    }

    protected void setDebugProperties(Properties debugProperties) {
        mDebugProperties = debugProperties;
    }

    // Engine Initialisation Parameters
    public abstract Context getContext();
    public abstract boolean clearQuareRexOnStartup();
    public abstract boolean clearMapsafeOnStartup();
    public abstract MapsafeAccessToken getMapsafeAccessToken();
    public abstract void notifyQuareRexCleared();
    public abstract void notifyMapsafeCleared();
    public abstract QuareRexConfig getQuareRexConfig();
    public abstract String getMapID();

    public abstract String getDeviceID();
    public abstract String getEngineFilesPath();

    public abstract String getAppDebugString();
    /**
     * Built once and cached, so later changes to the debug string are not seen. For example,
     * "gps,trace" yields {"gps","trace"}, and a null string gives an empty set. String.split drops
     * trailing empty pieces but keeps interior ones, so "a,,b" also adds "".
     */
    public Set<String> getAppDebugFlags() {
        if (mAppDebugFlags == null) {
            mAppDebugFlags = new HashSet<String>();
            String flagStr = getAppDebugString();
            if (flagStr != null) {
                for (String flag : flagStr.split(",")) {
                    mAppDebugFlags.add(flag);
                }
            }
        }
        return mAppDebugFlags;
    }

    public boolean isAppDebugFlagSet(String flag) {
        return getAppDebugFlags().contains(flag);
    }

    public abstract String getQuareRexDir();

    public abstract String getTrafficReplayFile();
    public abstract String getTrafficRecordFile();

    public abstract String getCacheStatusReplayFile();
    public abstract String getCacheStatusRecordFile();

    public abstract POITypeMapping getPOITypeMapping();

    public abstract IAppLocaliser createAppLocaliser();

    public abstract LastGPSFixManager createLastGPSFixManager();
    public abstract String getGPSReplayFile();

    /**
     * @see com.quanotra.EML.Engine#setUnits
     */
    public abstract Engine.Units getEngineUnits();

    public abstract Boolean getDisableRDSTMCTrafficFlag();

    public abstract Boolean getDisableIPTrafficFlag();

    abstract public String fetchQuareRexDeviceToken();

    public abstract DataStore.IDefaultLocationNameBuilder getDataStoreDefaultNameBuilder();

    /**
     * Called after a route has been persisted.
     */
    public abstract void notifyActiveRoutePersisted(long localPeristenceId);

    public abstract boolean isWeatherMapSupported();

    // Debug Parameter Accessor Methods
    public boolean checkBoolDebugProperty(String propName, boolean defValue) {
        // Boolean.valueOf is true only for "true" in any letter case, so a present value such as
        // "yes" or "1" gives false rather than the default.
        boolean ret = defValue;
        String propVal = getDebugProperty(propName, null);
        if (propVal != null)
            ret = Boolean.valueOf(propVal);
        return ret;
    }

    /**
     * Returns the default when no Properties were set or when the key is absent.
     */
    public String getDebugProperty(String propName, String defValue) {
        String ret = defValue;
        if (mDebugProperties != null) {
            String configStr = mDebugProperties.getProperty(propName);
            if (configStr != null) {
                ret = configStr;
            }
        }
        return ret;
    }

    public boolean hasDebugProperty(String propName) {
        // containsKey checks only this table's own entries, while getProperty also searches any
        // defaults table the Properties object was built with.
        return mDebugProperties == null ? false : mDebugProperties.containsKey(propName);
    }
}
