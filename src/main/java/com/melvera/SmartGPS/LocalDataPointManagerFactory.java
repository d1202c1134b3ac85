/*
 * Builds a LocalDataPointManager wired with traffic, safety-alert and search providers, and keeps
 * its network policy for the search lists in step with a preference. create builds the four search
 * providers on one shared search-parameter set and visibility provider, registers every provider
 * under a list type, and then applies the allowed networks read from settings.
 * createSharedPreferencesListener returns a listener that reapplies the same restriction when that
 * preference changes; the caller has to register it itself. Both paths convert the preference the
 * same way and apply it to the same SEARCH_LIST_TYPES.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.preference.PreferenceManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.SmartEco.LocalDataPoint.AggregateSearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.AggregatedAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.FoursquareDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListType;
import com.quanotra.SmartEco.LocalDataPoint.MotorMouthDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.YelpDataPointProvider;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.EnumSet;

/**
 * Creator of the data point manager.
 */
public final class LocalDataPointManagerFactory {
  /**
   * The list types whose providers obey the network restriction; the alert lists and
   * AGGREGATEDSEARCH are not in the set. MENUMANIA is included even though create registers no
   * provider for it.
   */
  private static final EnumSet<ListType> SEARCH_LIST_TYPES = EnumSet.of(ListType.FOURSQUARE, ListType.YELP, ListType.MENUMANIA, ListType.GAS_PRICES, ListType.MOTORMOUTH);

  /**
   * Throwing also blocks instantiation through reflection, so the class can only be used through
   * its static methods.
   */
  private LocalDataPointManagerFactory() {
    throw new RuntimeException("No instantiation allowed");
  }
  /**
   * Create a data point manager.
   * 
   * @param engine
   *          EML engine instance
   * @param localiser
   *          localiser of the current locale
   * @param settings
   *          settings containing preferences
   * @param application
   *          application instance
   * @param safetyAlertFilter
   *          filter for the safety alert providers
   * @return filled and not yet started data point manager
   */
  public static LocalDataPointManager create(final Engine engine, final IAppLocaliser localiser, final SharedPreferences settings, final MainApplication application, final SafetyAlertTypeFilter safetyAlertFilter) {
    // Visibility reads the default shared preferences of the application, not the settings
    // argument; the two are not necessarily the same store.
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
    DataPointVisibilityProvider dataPointVisibilityProvider = new PoiVisibilityProvider(preferences, application.getPoiTypeManager());
    GasSquareGasSettingsProvider gasSettingsProvider = new GasSquareGasSettingsProvider(application.getApplicationContext());
    // One parameter instance is passed to all four search providers, so changing a value here
    // changes the search area of each of them.
    DoughnutSearchParameters doughnutSearchParameters = new DoughnutSearchParameters(0.0f, 1000.0f, 18.0f, 6000.0f, 16000.0f, 220.0f, 30.0f, 360.0f, 11.3431700f, 100.0f, 1000.0f, 27.96f, 0, 0, 0);
    // The manager is returned without being started; starting it is left to the caller.
    LocalDataPointManager manager = new LocalDataPointManager(engine, application);
    /* Yelp search data point provider */
    SearchDataPointProvider yelpDataPointProvider = new YelpDataPointProvider(engine, doughnutSearchParameters, dataPointVisibilityProvider);

    /* Foursquare search data point provider */
    SearchDataPointProvider foursquareDataPointProvider = new FoursquareDataPointProvider(engine, doughnutSearchParameters, dataPointVisibilityProvider);

    /* GasSquare gas prices data point provider */
    SearchDataPointProvider gasSquareDataPointProvider = new GasDataPointProvider(engine, doughnutSearchParameters, gasSettingsProvider, false);

    /* MotorMouth search data point provider */
    SearchDataPointProvider motorMouthDataPointProvider = new MotorMouthDataPointProvider(engine, doughnutSearchParameters, gasSettingsProvider, false, false);

    // All four search providers are switched to reduced data usage before they are registered.
    yelpDataPointProvider.setMinimizeDataUsage(true);
    foursquareDataPointProvider.setMinimizeDataUsage(true);
    gasSquareDataPointProvider.setMinimizeDataUsage(true);
    motorMouthDataPointProvider.setMinimizeDataUsage(true);

    // Leaf providers are registered first and the two aggregate providers last. Those aggregate
    // providers are constructed with the manager itself, and the close safety-alert entry names
    // SAFETYALERTFAR, which is registered right after it.
    manager.addProvider(ListType.TRAFFIC, ListType.AGGREGATEDALERT, null, 5.0f, new TrafficDataPointProvider(engine, localiser));
    manager.addProvider(ListType.SAFETYALERTCLOSE, ListType.AGGREGATEDALERT, ListType.SAFETYALERTFAR, 2.0f, new SafetyAlertDataPointProvider(engine, localiser, false, safetyAlertFilter));
    manager.addProvider(ListType.SAFETYALERTFAR, null, null, 0.0f, new SafetyAlertDataPointProvider(engine, localiser, true, safetyAlertFilter));
    manager.addProvider(ListType.YELP, ListType.AGGREGATEDSEARCH, null, 2.0f, yelpDataPointProvider);
    manager.addProvider(ListType.FOURSQUARE, ListType.AGGREGATEDSEARCH, null, 2.0f, foursquareDataPointProvider);
    manager.addProvider(ListType.GAS_PRICES, ListType.AGGREGATEDSEARCH, null, 2.0f, gasSquareDataPointProvider);
    manager.addProvider(ListType.MOTORMOUTH, ListType.AGGREGATEDSEARCH, null, 2.0f, motorMouthDataPointProvider);
    manager.addProvider(ListType.AGGREGATEDALERT, null, null, 0.0f, new AggregatedAlertDataPointProvider(manager));
    manager.addProvider(ListType.AGGREGATEDSEARCH, null, null, 0.0f, new AggregateSearchDataPointProvider(engine, manager));

    // An unset preference falls back to the "all networks" entry string, and AllowedNetworksUtils
    // turns that string into the policy.
    NetworkConnectivity.AllowedNetworks searchSquareAllowedNetworks = AllowedNetworksUtils.getAllowedNetworks(application,
        settings.getString(application.getString(R.string.PREF_KEY_SQUAREUPDATES), application.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL)));
    manager.setAllowedNetworks(searchSquareAllowedNetworks, SEARCH_LIST_TYPES);

    return manager;
  }

  /**
   * Create the shared preference listener for the manager to act when preferences change.
   * 
   * @param localDataPointManager
   *          data point manager to act on
   * @param context
   *          context
   * @return the OnSharedPreferenceChangeListener
   */
  public static OnSharedPreferenceChangeListener createSharedPreferencesListener(final LocalDataPointManager localDataPointManager, final Context context) {
    // The anonymous listener keeps references to the manager and the context for as long as it
    // stays registered.
    return new OnSharedPreferenceChangeListener() {

      @Override
      public void onSharedPreferenceChanged(final SharedPreferences settings, final String key) {
        // Keys are compared with the localized resource string, and changes to any other key are
        // ignored.
        if (key.equals(context.getString(R.string.PREF_KEY_SQUAREUPDATES))) {
          // Uses the same default and conversion as create, so a changed preference gives the same
          // policy a fresh create would.
          localDataPointManager.setAllowedNetworks(AllowedNetworksUtils.getAllowedNetworks(context,
              settings.getString(key, context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))), SEARCH_LIST_TYPES);
        }
      }
    };
  }

}
