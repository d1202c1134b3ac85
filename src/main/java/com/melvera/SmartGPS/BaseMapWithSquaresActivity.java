/*
 * Supplies the shared screen logic for activities that show a map with rolodex squares and a speed
 * limit sign; subclasses supply the rolodex views and their order string. When the engine becomes
 * ready, onEngineReady gives the map fragment the engine and location listener, then setupSquares
 * builds one Square per rolodex whose resolved name is a known type. Each Square registers itself
 * and a map icon provider with the LocalDataPointManager for its list type, and moves list
 * callbacks onto the UI thread. onResume and onPause resume and pause every square's flip
 * controller. onDestroy stops the self-reposting speed limit runnable and tears the squares down.
 */
package com.melvera.SmartGPS;

import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.Squares.AggregatedAlertAdapter;
import com.melvera.SmartGPS.Squares.AggregatedSearchAdapter;
import com.melvera.SmartGPS.Squares.RolodexFlipController;
import com.melvera.SmartGPS.Squares.SquaresPreferences;
import com.melvera.SmartGPS.Widget.SpeedLimitWidget;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InteractivityMediator.RolodexTypeIdentifier;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SpeedLimitLookup;
import com.quanotra.SmartEco.Util.SpeedLimitUtil;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.Locale;
import java.util.Map;

/**
 * A full screen map with a row of squares (rolodex cards) and a speed limit sign. Subclasses set
 * the content view and the map fragment in onCreate and name their rolodex views; once the engine
 * is ready the map is handed the engine and each square gets its adapter, its data list, its map
 * icons and an 8 s flip timer.
 */
public abstract class BaseMapWithSquaresActivity extends BaseActivityWithEngine {

	private static final String LOG_TAG = "BaseMapWithSquaresActivity";
	/** Refresh interval of the speed limit sign, in ms. */
	private static final int SPEED_LIMIT_UPDATE_INTERVAL = 1000;

	/**
	 * A Handler made with no looper argument binds to the thread that constructs the activity; the
	 * speed limit runnable is posted and reposted here.
	 */
	private final Handler mHandler = new Handler();
	/**
	 * Filled by setupSquares and emptied by onDestroy; a rolodex with an unknown name gets no
	 * Square, so this can be shorter than the rolodex list.
	 */
	private final ArrayList<Square> mSquares = new ArrayList<Square>();
	private MapFragment mMapFragment;
	private boolean mResumed;
	private Runnable mSpeedLimitRunnable;
	/**
	 * Created lazily on the first run that has an engine, and kept when the runnable is replaced,
	 * because destroySpeedLimitWidgetRunnable does not clear it.
	 */
	private SpeedLimitLookup mSpeedLimitLookup;

	/**
	 * Adds the rolodex views of the layout, each with its square name, in screen order.
	 */
	protected abstract void initRolodexViews(ArrayList<Rolodex> squares);

	/**
	 * Comma separated square names, one per rolodex in initRolodexViews order. An entry may hold
	 * country variants ("US:YELP_SEARCH/TW:MENUMANIA_SEARCH", see SquaresPreferences).
	 */
	protected abstract String getSquaresOrderString();

	/**
	 * @return the engine, or null until the engine is ready.
	 */
	protected Engine getEngine() {
		return isEngineReady() ? getMainApp().getEngine() : null;
	}

	protected final void setMapFragment(MapFragment mapFragment) {
		mMapFragment = mapFragment;
	}

	protected final MapFragment getMapFragment() {
		return mMapFragment;
	}

	protected SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * @return true between onResume and onPause.
	 */
	protected boolean getResumed() {
		return mResumed;
	}

	@Override
	protected void onEngineReady() {
		super.onEngineReady();

		// The map fragment is set in the subclass's onCreate, which has run by now.
		mMapFragment.onEngineReady(getMainApp().getEngine(), EngineManager.getEngineManager().getLocationListener());
		// Must follow the map fragment call, because each Square constructor asks mMapFragment for
		// its map controller.
		setupSquares();
	}

	@Override
	protected void onResume() {
		super.onResume();
		mResumed = true;
		// Before the engine is ready mSquares is empty, so an early resume does nothing here.
		for (final Square square : mSquares) {
			square.mFlipController.resume();
		}
	}

	@Override
	protected void onPause() {
		// The flag is cleared before the flip controllers pause, so getResumed already reports
		// false while they stop.
		mResumed = false;
		for (final Square square : mSquares) {
			square.mFlipController.pause();
		}
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// The runnable is removed first so that it cannot repost itself after the activity is
		// gone.
		destroySpeedLimitWidgetRunnable();
		for (final Square square : mSquares) {
			square.destroy();
		}
		// Clearing stops a later onResume or onPause from reaching squares that were already
		// destroyed.
		mSquares.clear();
		super.onDestroy();
	}

	/**
	 * Shows the current road's speed limit on the widget, in the engine's display units, refreshed
	 * every second until destroySpeedLimitWidgetRunnable. Nothing is shown before the engine is
	 * ready.
	 */
	protected void createSpeedLimitWidgetRunnable(final SpeedLimitWidget speedLimitWidget) {
		// Removes any earlier runnable first, so only one polling loop is ever posted.
		destroySpeedLimitWidgetRunnable();
		mSpeedLimitRunnable = new Runnable() {
			@Override
			public void run() {
				final Engine engine = getEngine();
				if (engine != null) {
					if (mSpeedLimitLookup == null) {
						mSpeedLimitLookup = new SpeedLimitUtil(null, engine.getLocationProvider());
					}
					speedLimitWidget.setSpeedLimit(mSpeedLimitLookup.getSpeedLimit(), engine.getUnits());
				}
				// Reposts even when the engine is still null, so the loop keeps polling and shows
				// the first limit within about 1000 ms of the engine becoming ready.
				mHandler.postDelayed(this, SPEED_LIMIT_UPDATE_INTERVAL);
			}
		};
		// The first run happens as soon as the handler gets to it, not after a delay.
		mHandler.post(mSpeedLimitRunnable);
	}

	protected void destroySpeedLimitWidgetRunnable() {
		if (mSpeedLimitRunnable != null) {
			// removeCallbacks drops the pending post, and nulling the field makes a second call do
			// nothing.
			mHandler.removeCallbacks(mSpeedLimitRunnable);
			mSpeedLimitRunnable = null;
		}
	}

	private void setupSquares() {
		final ArrayList<Rolodex> rolodexes = new ArrayList<Rolodex>();
		initRolodexViews(rolodexes);

		// An order string such as "A, US:X/TW:Y" splits into two entries, and each is trimmed
		// before mapping. The mapping also receives the default locale's country and the rolodex's
		// current name.
		final String[] order = getSquaresOrderString().split(",");
		final String country = Locale.getDefault().getCountry();
		final LocalDataPointManager manager = getMainApp().getLocalDataPointManager();
		final IResourceProvider resourceProvider = getMainApp().getResourceProvider();

		for (int i = 0; i < rolodexes.size(); i++) {
			final Rolodex rolodex = rolodexes.get(i);
			// When there are more rolodexes than entries, the extra rolodexes keep the names that
			// initRolodexViews gave them.
			if (i < order.length) {
				rolodex.setName(SquaresPreferences.mapSquaresStringToLocal(order[i].trim(), country, rolodex.getName()));
			}
			final String name = rolodex.getName();

			final LocalDataPointAdapter<?, ?> adapter;
			final LocalDataPointManager.ListType listType;
			// The resolved name selects the list type, layout, field map and update preference
			// key. The Yelp and aggregated search squares share the square_yelp layout, and only
			// the alert square uses the alert fields and the safety alert key.
			if (RolodexTypeIdentifier.YELP_SEARCH_SQUARE.equals(name)) {
				listType = LocalDataPointManager.ListType.YELP;
				adapter = new SearchDataPointAdapter(this, resourceProvider, R.layout.square_yelp, getSearchFields(),
						R.string.PREF_KEY_SQUAREUPDATES, R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE, listType, null);
			} else if (RolodexTypeIdentifier.FOURSQUARE_SEARCH_SQUARE.equals(name)) {
				listType = LocalDataPointManager.ListType.FOURSQUARE;
				adapter = new SearchDataPointAdapter(this, resourceProvider, R.layout.square_foursquare, getSearchFields(),
						R.string.PREF_KEY_SQUAREUPDATES, R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE, listType, null);
			} else if (RolodexTypeIdentifier.AGGREGATED_SEARCH_SQUARE.equals(name)) {
				listType = LocalDataPointManager.ListType.AGGREGATEDSEARCH;
				adapter = new AggregatedSearchAdapter(this, resourceProvider, R.layout.square_yelp, getSearchFields(),
						R.string.PREF_KEY_SQUAREUPDATES, R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE, listType, null);
			} else if (RolodexTypeIdentifier.AGGREGATED_ALERT_SQUARE.equals(name)) {
				listType = LocalDataPointManager.ListType.AGGREGATEDALERT;
				adapter = new AggregatedAlertAdapter(this, resourceProvider, R.layout.square_alerts, getAlertFields(),
						R.string.PREF_KEY_SAFETY_ALERT_UPDATES, R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE, listType, null);
			} else if (RolodexTypeIdentifier.GAS_SEARCH_SQUARE.equals(name)) {
				listType = LocalDataPointManager.ListType.GAS_PRICES;
				adapter = new SearchDataPointAdapter(this, resourceProvider, R.layout.square_gas, getSearchFields(),
						R.string.PREF_KEY_SQUAREUPDATES, R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE, listType, null);
			} else {
				Logger.w(LOG_TAG, "No square for rolodex " + name);
				// An unknown name is skipped: its rolodex gets no adapter, no flip controller and
				// no listener.
				continue;
			}
			mSquares.add(new Square(rolodex, adapter, manager, listType));
		}
	}

	/**
	 * A new EnumMap is built on each call, so no two adapters share a map; each field maps to the
	 * view id that shows it.
	 */
	private static Map<SearchDataPointAdapter.FieldName, Integer> getSearchFields() {
		final Map<SearchDataPointAdapter.FieldName, Integer> fields =
				new EnumMap<SearchDataPointAdapter.FieldName, Integer>(SearchDataPointAdapter.FieldName.class);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_TITLE, R.id.square_bottom_text);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_POITYPE, R.id.square_icon);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_DEAL, R.id.square_deal);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_PRICE, R.id.gas_square_price);
		fields.put(SearchDataPointAdapter.FieldName.FIELD_IMAGE, R.id.square_image);
		return fields;
	}

	private static Map<AlertDataPointAdapter.FieldName, Integer> getAlertFields() {
		final Map<AlertDataPointAdapter.FieldName, Integer> fields =
				new EnumMap<AlertDataPointAdapter.FieldName, Integer>(AlertDataPointAdapter.FieldName.class);
		fields.put(AlertDataPointAdapter.FieldName.FIELD_ALERT, R.id.square_bottom_text);
		fields.put(AlertDataPointAdapter.FieldName.FIELD_ICON, R.id.square_icon);
		fields.put(AlertDataPointAdapter.FieldName.FIELD_DELAY, R.id.square_delay);
		fields.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEVALUE, R.id.distance_value);
		fields.put(AlertDataPointAdapter.FieldName.FIELD_DISTANCEUNIT, R.id.distance_units);
		fields.put(AlertDataPointAdapter.FieldName.FIELD_ICONTEXT, R.id.square_icon_text);
		return fields;
	}

	/**
	 * One rolodex with its adapter and flip timer, and the listener that feeds the adapter and the
	 * map icons of the list's points.
	 */
	private final class Square implements LocalDataPointManager.LocalDataPointListener {
		final Rolodex mRolodex;
		final LocalDataPointAdapter<?, ?> mAdapter;
		final RolodexFlipController mFlipController;
		final LocalDataPointManager mManager;
		final LocalDataPointManager.ListType mListType;
		final MapViewIconProvider mIconProvider;
		/**
		 * Set only by destroy and read in the runnables on the UI thread, so a callback queued
		 * before destroy cannot reach the adapter after it has been given a null list.
		 */
		boolean mDestroyed;

		Square(final Rolodex rolodex, final LocalDataPointAdapter<?, ?> adapter, final LocalDataPointManager manager, final LocalDataPointManager.ListType listType) {
			mRolodex = rolodex;
			mAdapter = adapter;
			mManager = manager;
			mListType = listType;
			// The adapter is attached before the flip controller is built around the rolodex.
			rolodex.setAdapter(adapter);
			mFlipController = new RolodexFlipController(rolodex);
			mIconProvider = new MapViewIconProvider(mMapFragment.getMapController(),
					new PoiMapVisibilityProvider(getPrefs(), getMainApp().getPoiTypeManager()));
			// The icon provider is registered before this square, and destroy removes them in the
			// reverse order.
			manager.addListener(mIconProvider, listType);
			manager.addListener(this, listType);
		}

		@Override
		public void onChanged(final LocalDataPointManager.LocalDataPointList list) {
			// The manager may call from its worker; the list is held until the adapter has it.
			list.retain();
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// The release in the finally block balances the retain in onChanged even when
					// the square is destroyed or setList throws.
					try {
						if (!mDestroyed) {
							mAdapter.setList(list);
						}
					} finally {
						list.release();
					}
				}
			});
		}

		@Override
		public void onDistancesUpdated(final LocalDataPointManager.LocalDataPointList list) {
			// No retain here: the runnable refreshes the adapter's current list and never touches
			// the list passed in.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (!mDestroyed) {
						mAdapter.updateList();
					}
				}
			});
		}

		void destroy() {
			// Set first so that runnables still queued on the UI thread skip the adapter.
			mDestroyed = true;
			mFlipController.destroy();
			mManager.removeListener(this, mListType);
			mManager.removeListener(mIconProvider, mListType);
			mIconProvider.close();
			// The list is emptied before the rolodex drops the adapter.
			mAdapter.setList(null);
			mRolodex.setAdapter(null);
		}
	}
}
