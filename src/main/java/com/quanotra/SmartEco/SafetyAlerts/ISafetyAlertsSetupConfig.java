package com.quanotra.SmartEco.SafetyAlerts;

import android.content.Context;

import com.quanotra.EML.Alerts.SafetyAlert;

import java.util.Map;

/**
 * Interface for providing app specific configuration data for setting up alert providers
 *
 */
public interface ISafetyAlertsSetupConfig
{
    /**
     * Parameter configuration for trapster providers
     */
    public static class TrapsterParameters
    {
        /**
         * Base URL for the trapster backend
         */
        public final String mBaseURL;

        /**
         * API Key for the trapster backend
         */
        public final String mAPIKey;

        /**
         * Application code for the trapster backend
         */
        public final String mAppCode;

        /**
         * Device identifier
         */
        public final String mDeviceID;

        /**
         * Absolute path to the location where a database file for caching trapster alerts should be stored
         */
        public final String mDBFilePath;

        /**
         * Create a new instance of trapster alert parameters
         *
         * @param baseURL Base URL for the trapster backend
         * @param apiKey API Key for the trapster backend
         * @param appCode Application code for the trapster backend
         * @param deviceID Device identifier
         * @param dbFilePath Absolute path to the location where a database file for caching trapster alerts should be stored
         */
        public TrapsterParameters(String baseURL, String apiKey, String appCode, String deviceID, String dbFilePath)
        {
            // Values are stored exactly as given, with no null or format checks;
            // SafetyAlertsSetupUtil passes all five straight to the trapster provider factory.
            mBaseURL = baseURL;
            mAPIKey = apiKey;
            mAppCode = appCode;
            mDeviceID = deviceID;
            mDBFilePath = dbFilePath;
        }
    }

    /**
     * Available safety alert provider types
     */
    public static enum ProviderType
    {
        /**
         * SafetyAlertsSetupUtil.setupAllProviders switches over these constants with no default
         * case, so a new constant needs a matching case there or providers of that type are never
         * created.
         */
        PhantomALERT,
        Trapster,
        POI,
        AmberAlert,
        Truck,
        WeatherAlert
    }

    /**
     * Holds minimal configuration of an alert provider
     */
    public static class AlertConfig
    {
        /**
         * The provider type that is to be configured
         */
        public final ProviderType mProviderType;

        /**
         * Option to set the alert audible
         */
        public final boolean mDefaultAudible;

        /**
         * Option to set the alert visible
         */
        public final boolean mDefaultVisible;

        /**
         * Create a new instance of the alert configuration with different audible and visible options
         *
         * @param providerType Provider type
         * @param defaultVisible Set a visual representation
         * @param defaultAudible Set a audible representation
         */
        public AlertConfig(ProviderType providerType, boolean defaultVisible, boolean defaultAudible)
        {
            // The argument order is visible then audible, which is the reverse of the field order,
            // so callers must pass the visible flag first.
            mProviderType = providerType;
            mDefaultAudible = defaultAudible;
            mDefaultVisible = defaultVisible;
        }

        /**
         * Create a new instance of the alert configuration with the same audible and visible option
         *
         * @param providerType Provider type
         * @param defaultSetting Set the same audible and visibility level
         */
        public AlertConfig(ProviderType providerType, boolean defaultSetting)
        {
            // Both flags take the same value, e.g. AlertConfig(ProviderType.POI, true) gives an
            // alert that is both audible and visible.
            mProviderType = providerType;
            mDefaultAudible = defaultSetting;
            mDefaultVisible = defaultSetting;
        }
    }

    /**
     * Returns the context appropriate for the providers that are to be configured
     *
     * @return The context
     */
    public Context getContext();

    /**
     * Retrieves the parameters required to configure trapster alert providers
     *
     * @return The configuration parameters. May return null if it does not have the required parameters to configure
     *         trapster
     */
    public TrapsterParameters getTrapsterParams();

    /**
     * Retrieves a set of minimal alert configurations.
     * The configuration of an alert will generally contain the provider type that will be used for an alert type and some default audible
     * and visual settings. The caller will be responsible for setting up the provider types.
     *
     * @return Data structure that must not be null and must contain at least one entry
     */
    public Map<SafetyAlert.Type, AlertConfig> getAlertConfigs();
}
