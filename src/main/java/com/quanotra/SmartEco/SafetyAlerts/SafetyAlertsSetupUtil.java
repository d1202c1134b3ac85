/*
 * Turns the app's alert configuration into safety alert providers registered with an engine's
 * alerts manager. setupAllProviders walks the map from getAlertConfigs and sets up each distinct
 * provider type once through its own setup method. Each of those methods builds a factory, obtains
 * a provider and hands it to configProvider, which adds it to the manager, enables every alert
 * type mapped to that type and notifies the optional listener. An IllegalStateException from a
 * setup method propagates and stops setup of types later in the map's iteration order. Amber Alert
 * is the exception, because it is set up later from a callback.
 */
package com.quanotra.SmartEco.SafetyAlerts;

import com.quanotra.EML.Alerts.AmberAlertsProvider;
import com.quanotra.EML.Alerts.AmberAlertsProviderFactory;
import com.quanotra.EML.Alerts.QuareRexPhantomAlertsProviderFactory;
import com.quanotra.EML.Alerts.ISafetyAlertsProvider;
import com.quanotra.EML.Alerts.POIAlertsProviderFactory;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Alerts.SafetyAlertsProvider;
import com.quanotra.EML.Alerts.TrapsterSafetyAlertsProviderFactory;
import com.quanotra.EML.Alerts.TruckAlertsProviderFactory;
import com.quanotra.EML.Alerts.WeatherAlertsProviderFactory;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig.AlertConfig;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig.ProviderType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashSet;
import java.util.Map;

/**
 * Encapsulates a set of commonly used utility functions to configure and add alert providers to the safety alert engine
 *
 */
public class SafetyAlertsSetupUtil
{
    private static final String LOG_TAG = SafetyAlertsSetupUtil.class.getSimpleName();

    /**
     * Relative path that setupTruckAlerts appends to the app's external files directory.
     */
    private static final String TRUCK_ALERTS_CONFIG_FILENAME = "resources/Jupiter/TruckAlertsConfiguration.csv";

    private final Engine mEngine;

    private final SafetyAlertsManager mAlertsManager;

    private final ISafetyAlertsSetupConfig mSourceConfig;

    /**
     * May be null; configProvider checks it before calling.
     */
    private final IAlertProviderListener mListener;

    /**
     * Creates a util instance to configure safety alert providers for an engine
     *
     * @param engine The engine that will receive the updates from the provider
     * @param sourceConfig The configuration handler
     * @param listener Listener notified when a provider has been configured. Can be null.
     */
    public SafetyAlertsSetupUtil(Engine engine, ISafetyAlertsSetupConfig sourceConfig, IAlertProviderListener listener)
    {
        mEngine = engine;
        // Fetched once here, so every provider that configProvider adds goes to this engine's
        // manager, including the Amber Alert provider whose factory arguments come from the engine
        // EngineManager returns later.
        mAlertsManager = mEngine.getSafetyAlertsManager();
        mSourceConfig = sourceConfig;
        mListener = listener;
    }

    /**
     * Sets up all alert providers that have been configured in @link #ISafetyAlertsSetupConfig.getAlertConfigs()
     */
    public void setupAllProviders()
    {
        // Several alert types can map to one provider type, and configProvider enables all of them
        // in one pass. Example: two types mapped to Trapster and one to POI give one Trapster
        // setup enabling two types and one POI setup enabling one.
        final HashSet<ProviderType> configuredProviders = new HashSet<ProviderType>();

        // The interface requires this map to be non-null with at least one entry, and it is not
        // checked here. configProvider reads the map again, so both calls must return the same
        // mappings.
        Map<SafetyAlert.Type, AlertConfig> alertDefaultSettings = mSourceConfig.getAlertConfigs();
        for (AlertConfig alertConfig : alertDefaultSettings.values())
        {
            ProviderType providerType = alertConfig.mProviderType;

            // only configure each provider type once
            if (configuredProviders.contains(providerType))
            {
                continue;
            }

            configuredProviders.add(providerType);

            switch (providerType)
            {
            case PhantomALERT:
                setupPhantomALERT();
                break;

            case Trapster:
                setupTrapsterAlerts();
                break;

            case POI:
                setupPOIAlerts();
                break;

            case AmberAlert:

                //
                // The Amber Alert initialisation requires QuareRex initialisation to have completed.
                // Register a listener to receive a notification when QuareRex initialisation completes.
                //
                EngineManager.getEngineManager().registerQuareRexInitListener(new EngineManager.QuareRexInitialisationListener()
                {
                    @Override
                    public void onQuareRexValidationStarted()
                    {
                        // Not used.
                    }

                    // Runs when EngineManager reports QuareRex initialisation complete, not during
                    // setupAllProviders, so an exception from setupAmberAlert surfaces in whatever
                    // invokes this callback rather than in the caller of setupAllProviders.
                    @Override
                    public void onQuareRexInitialisationComplete()
                    {
                        final Engine engine = EngineManager.getEngineManager().getEngine();
                        setupAmberAlert(engine.getQuareRexSearchFactory(), engine.getLocationResolver());
                    }

                }, true);

                // Amber Alert counts as configured as soon as the listener is registered, so a
                // second Amber entry in the map never registers another listener.
                break;

            case Truck:
                setupTruckAlerts();
                break;

            case WeatherAlert:
                setupWeatherAlerts();
                break;
            }
        }
    }

    /**
     * Each setup method follows the same steps: create a factory, get a provider, pass it to
     * configProvider, then release both in finally, whether configuration succeeded or threw.
     */
    private void setupPOIAlerts()
    {
        POIAlertsProviderFactory safetyAlertsProviderFactory = new POIAlertsProviderFactory(mEngine);
        ISafetyAlertsProvider provider = null;

        try
        {
            provider = safetyAlertsProviderFactory.getSafetyAlertsProvider();

            configProvider(provider, ProviderType.POI);
        }
        finally
        {
            // The factory is released even when getSafetyAlertsProvider or configProvider throws;
            // the provider is released only if one was obtained.
            safetyAlertsProviderFactory.release();
            if (provider != null)
            {
                provider.release();
            }
        }
    }

    /**
     * Called only from the QuareRex initialisation callback in setupAllProviders, with the search
     * factory and location resolver of the engine current at that time.
     */
    private void setupAmberAlert(QuareRexSearchFactory quareRexSearchFactory, LocationResolver locationResolver)
    {
        AmberAlertsProviderFactory amberAlertsProviderFactory = new AmberAlertsProviderFactory(quareRexSearchFactory, locationResolver);
        ISafetyAlertsProvider provider = null;

        try
        {
            provider = amberAlertsProviderFactory.getSafetyAlertsProvider();

            configProvider(provider, ProviderType.AmberAlert);
        }
        finally
        {
            amberAlertsProviderFactory.release();
            if (provider != null)
            {
                provider.release();
            }
        }
    }

    private void setupTrapsterAlerts()
    {
        ISafetyAlertsSetupConfig.TrapsterParameters trapsterParams = mSourceConfig.getTrapsterParams();
        // Trapster is the only provider type that needs extra parameters. The interface allows
        // null, and a Trapster entry without parameters aborts here before any factory is created.
        if (trapsterParams == null)
        {
            throw new IllegalStateException("No trapster parameters have been configured");
        }

        // The five parameters go straight into the factory in constructor order; the cache
        // database path must be absolute, per the parameter contract.
        TrapsterSafetyAlertsProviderFactory safetyAlertsProviderFactory = new TrapsterSafetyAlertsProviderFactory(
                trapsterParams.mBaseURL, trapsterParams.mAPIKey, trapsterParams.mAppCode, trapsterParams.mDeviceID, trapsterParams.mDBFilePath, mEngine);

        ISafetyAlertsProvider provider = null;

        try
        {
            provider = safetyAlertsProviderFactory.getSafetyAlertsProvider();

            configProvider(provider, ProviderType.Trapster);
        }
        finally
        {
            safetyAlertsProviderFactory.release();
            if (provider != null)
            {
                provider.release();
            }
        }
    }

    private void setupPhantomALERT()
    {
        QuareRexPhantomAlertsProviderFactory safetyAlertsProviderFactory = new QuareRexPhantomAlertsProviderFactory(mEngine);
        ISafetyAlertsProvider provider = null;

        try
        {
            provider = safetyAlertsProviderFactory.getSafetyAlertsProvider();

            configProvider(provider, ProviderType.PhantomALERT);
        }
        finally
        {
            safetyAlertsProviderFactory.release();
            if (provider != null)
            {
                provider.release();
            }
        }
    }

    private void setupTruckAlerts()
    {
        // Builds the CSV path under the app's external files directory. Example: /data/files
        // becomes /data/files/ and then
        // /data/files/resources/Jupiter/TruckAlertsConfiguration.csv.
        String truckAlertsConfigFileName = mSourceConfig.getContext().getExternalFilesDir(null).getAbsolutePath();

        // Adds a separator only when it is missing, so a directory already ending in a slash does
        // not produce a double slash.
        if (!truckAlertsConfigFileName.endsWith("/"))
        {
            truckAlertsConfigFileName += "/";
        }

        truckAlertsConfigFileName += TRUCK_ALERTS_CONFIG_FILENAME;
        TruckAlertsProviderFactory truckAlertsProviderFactory = new TruckAlertsProviderFactory(mEngine, truckAlertsConfigFileName);
        ISafetyAlertsProvider provider = null;

        try
        {
            provider = truckAlertsProviderFactory.getSafetyAlertsProvider();

            configProvider(provider, ProviderType.Truck);
        }
        catch (IllegalStateException e)
        {
            // Logs the failure, such as a missing provider reported by configProvider, then
            // rethrows so the caller still sees it; the finally block still releases the factory
            // and any provider.
            Logger.e(LOG_TAG, e.getMessage());
            throw e;
        }
        finally
        {
            truckAlertsProviderFactory.release();
            if (provider != null)
            {
                provider.release();
            }
        }
    }

    /**
     * Unlike the other setup methods this one is public. A direct call skips the once-per-type
     * check in setupAllProviders, so it adds another provider each time it is called.
     */
    public void setupWeatherAlerts()
    {
        WeatherAlertsProviderFactory weatherAlertsProviderFactory = new WeatherAlertsProviderFactory();
        ISafetyAlertsProvider provider = null;

        try
        {
            provider = weatherAlertsProviderFactory.getSafetyAlertsProvider();

            configProvider(provider, ProviderType.WeatherAlert);
        }
        catch (IllegalStateException e)
        {
            Logger.e(LOG_TAG, e.getMessage());
            throw e;
        }
        finally
        {
            weatherAlertsProviderFactory.release();
            if (provider != null)
            {
                provider.release();
            }
        }
    }

    /**
     * Shared final step for every provider type. A null provider means the factory could not
     * supply one, and it is reported as an IllegalStateException naming the type.
     */
    private void configProvider(ISafetyAlertsProvider provider, ProviderType providerType)
    {
        if (provider == null)
        {
            throw new IllegalStateException(providerType + " provider was not available");
        }

        // The manager has separate addProvider overloads for the two concrete provider classes, so
        // the provider is cast to whichever class it is; any other implementation is logged and
        // rejected before any alert type is enabled.
        if (provider instanceof SafetyAlertsProvider)
        {
            mAlertsManager.addProvider((SafetyAlertsProvider)provider);
        }
        else if (provider instanceof AmberAlertsProvider)
        {
            mAlertsManager.addProvider((AmberAlertsProvider)provider);
        }
        else
        {
            Logger.e(LOG_TAG, "Unable to add provider of unknown implementation: " + provider);
            throw new IllegalStateException(providerType + ": Unable to add provider of unknown implementation: " + provider);
        }

        int alertsForProvider = 0;

        // Enables every alert type whose config names this provider type. The default audible and
        // visible flags of AlertConfig are not read here.
        for (Map.Entry<SafetyAlert.Type, AlertConfig> entry : mSourceConfig.getAlertConfigs().entrySet())
        {
            AlertConfig alertConfig = entry.getValue();
            if (alertConfig.mProviderType == providerType)
            {
                SafetyAlert.Type alertType = entry.getKey();

                // Setup the provider to process each alert type that we configured it for...
                provider.configureUpdate(alertType, true);
                alertsForProvider++;
            }
        }

        // When reached from setupAllProviders the count is at least one, since the type came from
        // the same map. A direct setupWeatherAlerts call with no WeatherAlert entries ends here.
        if (alertsForProvider == 0)
        {
            throw new IllegalStateException("No alerts configured for provider " + providerType);
        }

        // The listener receives the provider before the calling setup method's finally block
        // releases its reference.
        if (mListener != null)
        {
            mListener.onProviderConfigured(providerType, provider);
        }
        // Example: two alert types mapped to Trapster log "Trapster configured with 2 supported
        // alerts".
        Logger.d(LOG_TAG, providerType + " configured with " + alertsForProvider + " supported alerts");
    }

    /**
     * Passed to the constructor and called once for each provider that configProvider finishes,
     * after its alert types are enabled.
     */
    public static interface IAlertProviderListener
    {
        public void onProviderConfigured(ProviderType providerType, ISafetyAlertsProvider alertProvider);
    }
}
