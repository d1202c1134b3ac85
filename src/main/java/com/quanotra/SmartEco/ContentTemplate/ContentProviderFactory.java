/*
 * Builds a LocalDataPointManager.Provider from a configuration's Type entry, passing each provider
 * the shared services and settings captured at construction. Types are matched case-insensitively
 * in two passes. The first covers providers built from the configuration itself, whose
 * constructors may throw CommonConfig.ConfigurationException, which makes create return null. The
 * second runs only when the first matched nothing and covers data point providers built from the
 * shared services, with MotorMouth also reading one flag from the configuration. A missing Type is
 * logged as an error and an unmatched one at debug level, and both end with null.
 */
package com.quanotra.SmartEco.ContentTemplate;

import android.content.Context;

import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.FoursquareDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.GasSettingsProvider;
import com.quanotra.SmartEco.LocalDataPoint.GeoReminderDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.MenuManiaDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.Mobile01DataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.MotorMouthDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.ParkingDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.AggregatedAlertProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.AggregatedSearchProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.QuareRexGasProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.QuareRexPoiProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.MapBasedProvider;
import com.quanotra.SmartEco.LocalDataPoint.Provider.MapPOIConditionalProvider;
import com.quanotra.SmartEco.LocalDataPoint.RedBoxDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.YelpDataPointProvider;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Map;

/**
 * Factory to create content providers
 * 
 * The factory creates content providers
 * based on the parameters from the
 * configuration
 * 
 */
public class ContentProviderFactory {
	
	private final Engine mEngine;
	private final DoughnutSearchParameters mDoughnutSearchParameters;
	private final DataPointVisibilityProvider mDataPointVisibilityProvider;
	private final IPOITypeManager mPoiTypeManager;
	private final GasSettingsProvider mGasSettingsProvider;
	/**
	 * Passed unchanged to QuareRexGasProvider; it has the same shape as CommonConfig's key to
	 * string-list map.
	 */
	private final Map<String, ArrayList<String>> mFuelTypeTranslationTable;
	/**
	 * Passed to the QuareRexPoi, QuareRexGas, MotorMouth and gas prices providers.
	 */
	private final boolean mDoAlongRoute;
	/**
	 * Used only by the parking provider.
	 */
	private final boolean mRestrictedToOriginCountry;
	private final LocalDataPointManager mLocalManager;
	private final Context mContext;
	private final DataStore mStore;
	/**
	 * Each alert kind gets its own filter: close alerts take the audible one, far alerts the
	 * visible one and truck alerts the truck one.
	 */
	private final SafetyAlertTypeFilter mAudibleSafetyAlertSettingsListener;
	private final SafetyAlertTypeFilter mVisibleSafetyAlertSettingsListener;
	private final SafetyAlertTypeFilter mTruckSafetyAlertSettingsListener;
	
	public static final String TAG = ContentProviderFactory.class.getSimpleName();
	/**
	 * Configuration key whose value chooses the provider branch in create.
	 */
	public static final String PROVIDER_TYPE = "Type";
	public static final String PROVIDER_CMD_POI = "QuareRexPOI";
	public static final String PROVIDER_CMD_GAS = "QuareRexGas";
	public static final String PROVIDER_MAP_POI = "MapBasedPOI";
	public static final String PROVIDER_MAP_POI_CONDITIONAL = "MapPOIConditionalProvider";
	public static final String PROVIDER_GEOREMINDER = "GeoReminder";
	/**
	 * These type strings follow the string form of LocalDataPointManager.ListType constants, so
	 * renaming a constant changes which Type values match.
	 */
	public static final String PROVIDER_AGGREGATED_SEARCH = LocalDataPointManager.ListType.AGGREGATEDSEARCH.toString();
	public static final String PROVIDER_AGGREGATED_ALERT = LocalDataPointManager.ListType.AGGREGATEDALERT.toString();
	public static final String PROVIDER_SAFETY_ALERT_CLOSE = LocalDataPointManager.ListType.SAFETYALERTCLOSE.toString();
	public static final String PROVIDER_SAFETY_ALERT_FAR = LocalDataPointManager.ListType.SAFETYALERTFAR.toString();
	public static final String PROVIDER_TRUCK_ALERT = LocalDataPointManager.ListType.TRUCKALERT.toString();
	public static final String PROVIDER_TRAFFIC = LocalDataPointManager.ListType.TRAFFIC.toString();
	public static final String PROVIDER_YELP = LocalDataPointManager.ListType.YELP.toString();
	public static final String PROVIDER_FOURSQUARE = LocalDataPointManager.ListType.FOURSQUARE.toString();
	public static final String PROVIDER_MOTORMOUTH = LocalDataPointManager.ListType.MOTORMOUTH.toString();
	public static final String PROVIDER_GAS_PRICES = LocalDataPointManager.ListType.GAS_PRICES.toString();
	public static final String PROVIDER_MOBILE01 = LocalDataPointManager.ListType.MOBILE01.toString();
	public static final String PROVIDER_PARKING = LocalDataPointManager.ListType.PARKING.toString();
	public static final String PROVIDER_MENUMANIA = LocalDataPointManager.ListType.MENUMANIA.toString();
	public static final String PROVIDER_REDBOX = LocalDataPointManager.ListType.REDBOX.toString();

	/**
	 * Boolean configuration key read only for MotorMouth.
	 */
	private static final String DO_MAP_POI_SEARCHES = "MapPOISearches";
	
	
	/**
	 * Only stores its arguments; none is checked for null.
	 */
	public ContentProviderFactory(Engine engine,
								  LocalDataPointManager localManager,
								  DoughnutSearchParameters doughnutSearchParameters,
	                              DataPointVisibilityProvider dataPointVisibilityProvider,
	                              IPOITypeManager poiTypeManager,
	                              GasSettingsProvider gasSettingsProvider,
	                              SafetyAlertTypeFilter audibleSafetyAlertSettingsListener,
	                              SafetyAlertTypeFilter visibleSafetyAlertSettingsListener,
	                              SafetyAlertTypeFilter truckSafetyAlertSettingsListener,
	                              Map<String, ArrayList<String>> fuelTypeTranslationTable,
	                              boolean doAlongRoute,
	                              boolean restrictedToOriginCountry,
								  Context applicationContext,
								  DataStore mapsafeStore) {

		mEngine = engine;
		mLocalManager = localManager;
		mDoughnutSearchParameters = doughnutSearchParameters;
		mDataPointVisibilityProvider = dataPointVisibilityProvider;
		mPoiTypeManager = poiTypeManager;
		mGasSettingsProvider = gasSettingsProvider;
		mFuelTypeTranslationTable = fuelTypeTranslationTable;
		mDoAlongRoute = doAlongRoute;
		mRestrictedToOriginCountry = restrictedToOriginCountry;
		mContext = applicationContext;
		mStore = mapsafeStore;
		mAudibleSafetyAlertSettingsListener = audibleSafetyAlertSettingsListener;
		mVisibleSafetyAlertSettingsListener = visibleSafetyAlertSettingsListener;
		mTruckSafetyAlertSettingsListener = truckSafetyAlertSettingsListener;
	}
	
	
	/**
	 * Creates a Content Provider from configuration
	 * 
	 * @param config Configuration to use for content provider creation
	 * 
	 * @return A LocalDataPointManager.Provider on success, null else
	 */
	public LocalDataPointManager.Provider create(CommonConfig config) {
		LocalDataPointManager.Provider p = null;
		
		// An absent Type key gives null, while a present but empty <Type/> gives "" and ends as an
		// unknown type in the second pass.
		String type = config.getString(PROVIDER_TYPE, null);

		if (type == null) {
			Logger.e(TAG, "ContentProvider type undefined");
		} else {
			// A ConfigurationException from any first-pass constructor returns null at once and
			// skips the second pass.
			try {
				if (type.equalsIgnoreCase(PROVIDER_CMD_POI)) {
					p = new QuareRexPoiProvider(
						config,
						mEngine,
						mDoughnutSearchParameters,
						mDataPointVisibilityProvider,
						mDoAlongRoute);
				} else if (type.equalsIgnoreCase(PROVIDER_CMD_GAS)) {
					p = new QuareRexGasProvider(
						config,
						mEngine,
						mDoughnutSearchParameters,
						mGasSettingsProvider,
						mFuelTypeTranslationTable,
						mDoAlongRoute);
				} else if (type.equalsIgnoreCase(PROVIDER_MAP_POI)) {
					p = new MapBasedProvider(
						config,
						mEngine
						);
				} else if (type.equalsIgnoreCase(PROVIDER_MAP_POI_CONDITIONAL)) {
					p = new MapPOIConditionalProvider(
						config,
						mEngine,
						mLocalManager,
						mDoughnutSearchParameters,
						mDataPointVisibilityProvider,
						mPoiTypeManager);
				}					
				//Geo Reminder
				else if (type.equalsIgnoreCase(PROVIDER_GEOREMINDER))
				{
					// Unlike the other first-pass providers, this one receives the application
					// context and data store.
					GeoReminderDataPointProvider georemdp;
					georemdp = new GeoReminderDataPointProvider(config,mContext,mStore,mEngine);
					p = georemdp;
				} else if (type.equalsIgnoreCase(PROVIDER_AGGREGATED_SEARCH)) {
					// Aggregated providers get the type string as written in the configuration, in
					// its original case, and not the configuration itself.
					p = new AggregatedSearchProvider(
					type, 
					mEngine,
					mLocalManager);
				} 
				else if (type.equalsIgnoreCase(PROVIDER_AGGREGATED_ALERT))
				{
					p = new AggregatedAlertProvider(
						type,
						mEngine,
						mLocalManager);
				}
				
			} catch (CommonConfig.ConfigurationException e) {
				Logger.d(TAG, "Failed to configure ContentProvider: " + type);
				return null;
			}
		}
	
		//Data point providers
		if (p == null && type != null) {
			if (type.equalsIgnoreCase(PROVIDER_TRAFFIC)) {
				// Traffic, RedBox and the three safety alert providers fetch the localiser from
				// the EngineManager singleton each time one is created.
				p = new TrafficDataPointProvider(mEngine,
												 EngineManager.getEngineManager().getLocaliser());
			} else if (type.equalsIgnoreCase(PROVIDER_YELP)) {
				p = new YelpDataPointProvider(mEngine,
											  mDoughnutSearchParameters,
											  mDataPointVisibilityProvider);
			}else if (type.equalsIgnoreCase(PROVIDER_FOURSQUARE)) {
				p = new FoursquareDataPointProvider(mEngine,
											  mDoughnutSearchParameters,
											  mDataPointVisibilityProvider);
			} else if (type.equalsIgnoreCase(PROVIDER_MOTORMOUTH)) {
				// The map POI flag is read with getBoolean, so
				// <MapPOISearches>TRUE</MapPOISearches> gives true while a missing key or "yes"
				// gives false.
				p = new MotorMouthDataPointProvider(mEngine,
													mDoughnutSearchParameters,
													mGasSettingsProvider,
													mDoAlongRoute,
													config.getBoolean(DO_MAP_POI_SEARCHES, false));
			} else if (type.equalsIgnoreCase(PROVIDER_GAS_PRICES)) {
				p = new GasDataPointProvider(mEngine,
											 mDoughnutSearchParameters,
											 mGasSettingsProvider,
											 mDoAlongRoute);
			} else if (type.equalsIgnoreCase(PROVIDER_MOBILE01)) {
				p = new Mobile01DataPointProvider(mEngine,
						mDoughnutSearchParameters,
						mDataPointVisibilityProvider);
			} else if (type.equalsIgnoreCase(PROVIDER_PARKING)) {
				// Parking needs only the engine and the origin-country restriction, with no search
				// parameters.
				p = new ParkingDataPointProvider(mEngine,
						mRestrictedToOriginCountry);
			} else if (type.equalsIgnoreCase(PROVIDER_MENUMANIA)) {
				p = new MenuManiaDataPointProvider(mEngine,
				 					  mDoughnutSearchParameters,
				 					  mDataPointVisibilityProvider);
			} else if (type.equalsIgnoreCase(PROVIDER_REDBOX)) {
				p = new RedBoxDataPointProvider(mEngine,
											 	EngineManager.getEngineManager().getLocaliser());
			} else if (type.equalsIgnoreCase(PROVIDER_SAFETY_ALERT_CLOSE)) {
				// Close and truck alerts pass false and far alerts pass true as the third
				// argument, each paired with its own filter.
				p = new SafetyAlertDataPointProvider(mEngine,
						EngineManager.getEngineManager().getLocaliser(), false, mAudibleSafetyAlertSettingsListener);
			} else if (type.equalsIgnoreCase(PROVIDER_SAFETY_ALERT_FAR)) {
				p = new SafetyAlertDataPointProvider(mEngine,
						EngineManager.getEngineManager().getLocaliser(), true, mVisibleSafetyAlertSettingsListener);
			} else if (type.equalsIgnoreCase(PROVIDER_TRUCK_ALERT)) {
				p = new SafetyAlertDataPointProvider(mEngine,
						EngineManager.getEngineManager().getLocaliser(), false, mTruckSafetyAlertSettingsListener);
			} else {
				// Unknown types only log at debug level, and p stays null, which callers must
				// handle.
				Logger.d(TAG, "Unknown ContentProvider type: " + type);
			} 
		}
		
		// Null here means a missing Type or an unmatched type; a configuration failure has already
		// returned null above.
		return p;
	}
}
