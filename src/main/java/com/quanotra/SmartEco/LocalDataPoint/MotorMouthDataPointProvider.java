/*
 * Supplies gas station points from the MotorMouth provider filtered by the configured fuel type,
 * and can top up short result lists with nearby map POIs of the gas category. The map path runs in
 * two asynchronous stages: a category search finds the gas station category result and caches it
 * in mGasTypeFilter, then a POI search around the position or along the active route retains its
 * finished result list in mPOIResultList. postProcessResultList consumes that list on the next
 * refresh, and filterCurrentList discards it when map POIs are enabled. Search handles, listeners
 * and results are shared with callbacks, so they are changed under the provider's monitor, and
 * mDestroyed stops callbacks from keeping anything after destroy.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.util.Log;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.Util.Assert;

import java.util.Set;
import java.util.TreeSet;

public class MotorMouthDataPointProvider extends GasDataPointProvider {
	private static String LOG_TAG =  MotorMouthDataPointProvider.class.getSimpleName();
	
	final boolean mDoAlongRoute;
	final boolean mAddMapPOIs;
	final GasSettingsProvider mGasSettingsProvider;

	private final Engine mEngine;

	/**
	 * Pending gas category search; while it is non-null scheduleMapSearch does not start another,
	 * and the category callback clears it when it finishes.
	 */
	private ScheduledSearch mCategorySearch;
	/**
	 * Pending POI search; while it is non-null scheduleMapSearch refuses to start another, so it
	 * must first be cancelled through cancelLastPOISearch.
	 */
	private ScheduledSearch mSearch;

	private POITypeSearchProgressListener mCategorySearchListener;
	private POISearchProgressListener mSearchProgressListener;
	/**
	 * Retained result list of the last completed POI search, released when it is replaced, in
	 * filterCurrentList and on destroy.
	 */
	private SearchResultList mPOIResultList;

	/**
	 * Gas category result used as the filter of the POI search; null until the category search
	 * finds it, and released by cancelAllSearches so the next map search repeats the category
	 * lookup.
	 */
	private SearchResult mGasTypeFilter;
	
	private boolean mDestroyed = false;

	/**
	 * Fuel types that postProcessResultList asserts the configured fuel type belongs to.
	 */
	private static final Set<String> knownGasTypes = new TreeSet<String>();

	/**
	 * Distance below which a map POI counts as the same station as a MotorMouth result, compared
	 * against the location resolver's distance.
	 */
	private static final long DISTANCE_THRESHOLD = 100;	
	/**
	 * Map POIs are only added while fewer than this many points are collected, and at most
	 * MAX_POI_RESULT_COUNT of them in one pass.
	 */
	private static final int MINIUMUM_RESULT_COUNT = 10;
	private static final int MAX_POI_RESULT_COUNT = 5;

	private static final int CATEGORY_SEARCH_MAX_RESULT_COUNT = 100;

	
	static {
		knownGasTypes.add("Unleaded");
		knownGasTypes.add("Diesel");
		knownGasTypes.add("Premium Unleaded 95");
		knownGasTypes.add("Premium Unleaded 98");
		knownGasTypes.add("Premium Diesel");
		knownGasTypes.add("Bio Diesel");
			knownGasTypes.add("E10");
		knownGasTypes.add("LPG");
	};

	// POI type ID of the gas station category
	private static final int POI_CATEGORY_GAS = 6850;

	public MotorMouthDataPointProvider(Engine engine, DoughnutSearchParameters doughnutSearchParameters, GasSettingsProvider gasSettingsProvider, boolean doAlongRoute, boolean addMapPOIs) {
		super(engine, doughnutSearchParameters, gasSettingsProvider, doAlongRoute);
		mEngine = engine;
		mDoAlongRoute	 = doAlongRoute;
		mAddMapPOIs		 = addMapPOIs;
		mGasSettingsProvider = gasSettingsProvider;
	}

	
	
	
	// we will filter the search route with the fuel type at the search back-end
	@Override
	protected MutableKeyValuePairs createConstraints() {
		MutableKeyValuePairs keyValuePairs = MutableKeyValuePairs.create();
		keyValuePairs.addValueForKey("MotorMouth", "provider");

		String expectedFuelType = mGasSettingsProvider.getFuelType();

		// With no configured fuel type, only the provider constraint is sent. Unleaded is anchored
		// so it matches exactly and not, for example, "Premium Unleaded 95"; other fuel types are
		// sent unanchored.
		if (expectedFuelType != null) {
			if(expectedFuelType.equalsIgnoreCase("Unleaded")) {
				
				// all search  keys are regex queries by default
				expectedFuelType = "^" + expectedFuelType + "$" ;
			}
			keyValuePairs.addValueForKey( expectedFuelType, "fuel_type");
		}
		return keyValuePairs;
	}


	// a point closer than DISTANCE_THRESHOLD to a MotorMouth result counts as a duplicate
	private boolean isDuplicatedResult(SearchDataPoint inputPOI,SmartList<? extends LocalDataPointManager.LocalDataPoint> outputList) {
		
		for (int i = 0; i < outputList.size(); ++i) {
			
			LocalDataPointManager.LocalDataPoint current    = outputList.getNonRetained(i);

			// Only entries that are MotorMouth search results are compared, so map POIs already
			// added are never checked against each other.
			if(current instanceof ISearchResult) {

				ISearchResult item = (ISearchResult) current;

				if(item.getProviderName().equalsIgnoreCase("MotorMouth")) {

					GeographicCoord posItem = new GeographicCoord();
					GeographicCoord posInputPOI = new GeographicCoord();

					item.getPosition(posItem);					
					inputPOI.getPosition(posInputPOI);
					
					if(mEngine.getLocationResolver().calcDistance(posItem, posInputPOI) < DISTANCE_THRESHOLD) {
						return true;
					}
				}
			}		
		}
		return false;
	}

	@Override
	protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> dataPoints) {
		// Any retained POI results are discarded after the base filtering; the next completed POI
		// search supplies new ones.
		super.filterCurrentList(dataPoints);
		if (mAddMapPOIs) {
			clearPOISearchResults();
		}
	}


	@Override
	protected void postProcessResultList(SearchResultList searchResults, SmartList<SearchDataPoint> collected) {
		super.postProcessResultList(searchResults, collected);

		// Walking backwards keeps removals from shifting points that are still to be checked.
		for (int i = collected.size() - 1; i >= 0; --i) {

			SearchDataPoint current = (SearchDataPoint) collected.getNonRetained(i);

			String  expectedFuelType = mGasSettingsProvider.getFuelType();


			if (expectedFuelType != null) {
				// make sure our assumption regarding accepted fueltypes is true
				Assert.assertTrue(knownGasTypes.contains(expectedFuelType));

				// A point whose fuel type differs from the configured one, ignoring case, is
				// removed and released; with no configured type every point stays.
				String   currentFuelType = current.getFuelType("");

				if (!expectedFuelType.equalsIgnoreCase(currentFuelType)){
					// bad gas type
					collected.removeAndRelease(i);
				}
			}
		}

		// if the current results do not fill out the MINIUMUM_RESULT_COUNT, we add in POIs to make up the quota
		if (mAddMapPOIs && collected.size() < MINIUMUM_RESULT_COUNT) {

			synchronized (this) {
				if(mPOIResultList != null) {

					int mapPOIs = 0;

					SearchDataPoint pnt;

					MovingPos location  = mEngine.getLocationProvider().getMostRecentPos();
					float maximumRange = calcDoughnutOuterRadius();

					// Example: with 6 MotorMouth points left, POIs are added until 10 are
					// collected (4 POIs); with 2 left, at most 5 POIs are added, for 7 in all.
					// Points beyond the doughnut's outer radius are skipped only when the position
					// is valid.
					for (int index = 0; index < mPOIResultList.getResultCount(); ++index) {

						SearchResult result = mPOIResultList.getResultItem(index);
						
						pnt = new SearchDataPoint(result, LocalDataPointManager.PointType.GASBUDDY);
						
						Location resultLoc = result.getLocation();
						
						// The finally block also runs on continue, so skipped points and their
						// results are still released.
						try {
							// skip points beyond the outer radius of the doughnut

							if(location.isValid()) {

								if(GeographicDistance.calculateSphericalDistance(location.mGeographicCoord, resultLoc.getPosition())  > maximumRange) {
									// point is too far removed from the center of its doughnut
									continue;
								}
							}
							if(isDuplicatedResult(pnt, collected) == false) {

								collected.add(pnt);
								++mapPOIs;
							}

						}
						finally {
							resultLoc.release();
							result.release();
							pnt.release();
						}

						if (collected.size() >= MINIUMUM_RESULT_COUNT) {
							// we now have enough search info, we're done
							break;
						}

						if(mapPOIs >= MAX_POI_RESULT_COUNT) {
							// we don't want to include too many map POIs

							break;
						}
					}
				}
			}
		}

	}

	private synchronized void scheduleCategorySearch() {
		// Does nothing without a valid position. Any earlier category listener is destroyed before
		// a new one replaces it, and the handle and session are released once the scheduled search
		// is stored.
		MovingPos location = mEngine.getLocationProvider().getMostRecentPos();

		if (location.isValid()) {
			SearchSession session = null;
			SearchHandle search = null;
			SearchFactory factory = mEngine.getSearchFactory();
			session = factory.createSearchSessionPOI(location.mGeographicCoord);
			try {
				if (mCategorySearchListener != null) {
					mCategorySearchListener.destroy();
				}
				mCategorySearchListener = new POITypeSearchProgressListener();
				search = factory.createPOITypeSearch(null, "", CATEGORY_SEARCH_MAX_RESULT_COUNT, session);
				mCategorySearch = search.scheduleToRun(mCategorySearchListener, false);
			}
			finally {
				if (search != null) {
					search.release();
				}
				session.release();
			}
		}
	}

	private synchronized void cancelLastPOISearch() {
		if (mSearch != null) {
			// Clearing mSearch here lets scheduleMapSearch start a new POI search.
			mSearch.cancel();
			mSearch.release();
			mSearch = null;
		}
		destroyPOISearchListener();
	}

	@Override
	public void stopBackgroundUpdates() {
		// This provider's own searches are cancelled before the base provider stops its updates.
		cancelAllSearches();
		super.stopBackgroundUpdates();
	}

	private synchronized void cancelAllSearches() {
		if (mCategorySearch != null) {
			mCategorySearch.cancel();
			mCategorySearch.release();
			mCategorySearch = null;
		}
		// Dropping the cached gas category means the next map search starts with the category
		// lookup again.
		if (mGasTypeFilter != null) {
			mGasTypeFilter.release();
			mGasTypeFilter = null;
		}
		if (mCategorySearchListener != null) {
			mCategorySearchListener.destroy();
			mCategorySearchListener = null;
		}
		cancelLastPOISearch();
	}

	@Override
	/*
	 * Schedules the provider search and, if map POIs are enabled,
	 * a POI search in the area as well
	 */
	protected void scheduleNewSearch() {
		// The previous POI search is cancelled first because scheduleMapSearch skips scheduling
		// while mSearch is set.
		super.scheduleNewSearch();
		if (mAddMapPOIs) {
			cancelLastPOISearch();
			scheduleMapSearch();
		}
	}

	/*
	 * Searches POI results in the current area and uses
	 * the POI results to fill out any empty slots in the
	 * list of gas stations
	 */
	private synchronized void scheduleMapSearch() {
		// Without the category filter this only starts the category search; its callback calls
		// scheduleMapSearch again once the filter is stored.
		if (mGasTypeFilter == null) {
			// make sure we have the gas station category ID saved
			// before running the POI search
			if (mCategorySearch == null) {
				scheduleCategorySearch();
			}
		}
		else {
			if (mSearch != null) {
				// search has already been scheduled, do not overwrite
				// the mSearch member variable
				Log.w(LOG_TAG, "Cannot scheduleMapSearch when the previous search is still running");
			}
			else {
				MovingPos location = mEngine.getLocationProvider().getMostRecentPos();

				if (location.isValid()) {
					SearchFactory searchFactory = mEngine.getSearchFactory();
					ActiveGuidanceManager  activeGuidanceMngr = mEngine.getActiveGuidanceManager();
					RouteDirector director = null;
					if(activeGuidanceMngr != null) {

						director = activeGuidanceMngr.getActive();
					}
					RouteResult routeResult = null;

					if (director != null) {
						routeResult = director.getRegistered();
					}

					SearchSession session = searchFactory.createSearchSessionPOI(location.mGeographicCoord);
					try {
						destroyPOISearchListener();
						mSearchProgressListener = new POISearchProgressListener();
						SearchHandle search;
						// An along-route search is used only when an active guidance director has
						// a registered route with a path and a non-empty polyline from the current
						// position; both kinds of search ask for up to 15 results.
						if (routeResult != null && routeResult.hasPath() &&
								routeResult.getPathPolyline(location.mGeographicCoord).size() > 0) {
							int MAX_DETOUR_DISTANCE = (int)calcAlongRouteMaximumDistance();
							int DETOUR_FORGIVENESS = (int)calcAlongRouteEndDetourDistance();
							search = searchFactory.createPOIAlongRouteSearch(
									routeResult,
									"", 
									15,
									mGasTypeFilter, 
									MAX_DETOUR_DISTANCE, 
									DETOUR_FORGIVENESS, 
									true, 
									session);
						}
						else {
							search = searchFactory.createPOISearch(null, "", 15, mGasTypeFilter, session);
						}
						mSearch = search.scheduleToRun(mSearchProgressListener, false);
						search.release();
					}
					finally {
						// Route, director and session are released here even if building or
						// scheduling the search throws.
						if(routeResult != null) {
							routeResult.release();
						}
						if (director != null) {
							director.release();
						}
						if (session != null) {
							session.release();
						}
					}
				}
			}
		}
	}

	private class POISearchProgressListener  extends JavaSearchListener {
		@Override
		public void onSearchProgress(SearchProgress iProgress, final float iAlongRoutePercentage, SearchResultList iResultList) {
			// Only a completed search replaces the retained list, and retaining it keeps it alive
			// beyond the callback. After destroy the old list is still cleared but nothing new is
			// kept. Other final states are logged and leave the list unchanged.
			if (iProgress == SearchProgress.SearchProgressCompleted) {
				synchronized (MotorMouthDataPointProvider.this) {
					clearPOISearchResults();
					if (!mDestroyed) {
						mPOIResultList = iResultList;
						mPOIResultList.retain();
					}
				}
			}
			else if (iProgress != SearchProgress.SearchProgressContinuing) {
				Log.e(LOG_TAG, "Error running POI search");
			}
		}
	};

	private class POITypeSearchProgressListener extends JavaSearchListener {
		@Override
		public void onSearchProgress(
				SearchProgress iProgress, float iAlongRoutePercentage, SearchResultList iResultList) {
			// Any final state, whether completed or failed, ends the category search; continuing
			// progress is ignored.
			if (iProgress != SearchProgress.SearchProgressContinuing) {
				SearchResult gasCategory = null;
				if (iProgress == SearchProgress.SearchProgressCompleted) {
					SearchResult result;
					int resultCount = iResultList.getResultCount();
					for (int i = 0; i < resultCount; ++i) {
						result = iResultList.getResultItem(i);
						try {
							if (result.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY) {
								// The matching item is retained because the finally block releases
								// every item it looked at, including this one.
								if (result.getPOITypeIDs().get(0) == POI_CATEGORY_GAS) {
									gasCategory = result;
									gasCategory.retain();
									break;
								}
							}
						}
						finally {
							if (result != null) {
								result.release();
							}
						}
					}
					if (gasCategory == null) {
						Log.e(LOG_TAG, "Category search did not find Gas Category #" + POI_CATEGORY_GAS);
					}
				}
				else {
					Log.e(LOG_TAG, "Error running Category search");
				}

				// Clearing mCategorySearch lets a later scheduleMapSearch retry the lookup when no
				// gas category was found. After destroy, a found category is stored only to be
				// released at once, and no map search is started.
				synchronized (MotorMouthDataPointProvider.this) {
					if (gasCategory != null) {
						mGasTypeFilter = gasCategory;
						if (!mDestroyed) {
							scheduleMapSearch();
						}
					}
					if (mCategorySearch != null) {
						mCategorySearch.release();
						mCategorySearch = null;
					}
					if (mDestroyed && mGasTypeFilter != null) {
						mGasTypeFilter.release();
						mGasTypeFilter = null;
					}
				}
			}
		}
	};

	private synchronized void destroyPOISearchListener() {
		if (mSearchProgressListener != null) {
			mSearchProgressListener.destroy();
			mSearchProgressListener = null;
		}
	}

	private synchronized void clearPOISearchResults() {
		if (mPOIResultList != null) {
			mPOIResultList.release();
			mPOIResultList = null;
		}
	}

	@Override
	public synchronized void destroy() {
		// The flag is set before cancelling so that callbacks which still arrive drop their
		// results.
		mDestroyed = true;
		cancelAllSearches();
		clearPOISearchResults();
		super.destroy();
	}

	/**
	 * Each listener owns a native adapter created at construction and returned by
	 * getNativeAdapter; after destroy that getter returns null.
	 */
	private abstract class JavaSearchListener
	implements ISearchProgressListener {
		private ISearchProgressListener.NativeAdapter mAdapter =
				new ISearchProgressListener.NativeAdapter(this);

		@Override
		public ISearchProgressListener.NativeAdapter getNativeAdapter() {
			return mAdapter;
		}

		public void destroy() {
			mAdapter.destroy();
			mAdapter = null;
		}
	}
}
