package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class MapPOIConditionalProvider extends SearchBaseProvider {

    private static final String CONFIG_PROVIDER_TO_EXTEND = "ProviderToExtend";
    private static final boolean DETAILED_LOGGING = false;
    private static final String TAG = MapPOIConditionalProvider.class.getSimpleName();
    private static final int MAX_RESULT_COUNT = 15;
    private static final long DISTANCE_THRESHOLD = 100;
    private static final int MAX_POI_OF_EACH_TYPE = 3;
    private static final int INTERNAL_SEARCH_MAX_RESULT_COUNT = 100;
    /**
     * The expected count is 15 minus the points already shown by the extended providers. For
     * example, 12 extended points leave 3 to fill here, and 15 or more leave 0.
     */
    private static final int MIN_EXTENDED_PROVIDERS_RESULTS = MAX_RESULT_COUNT;

    private final DataPointVisibilityProvider mVisibilityProvider; //Module to check for visibility settings for a posType
    private final Comparator<SearchDataPoint> mDistanceCompare = new Comparator<SearchDataPoint>() {
        @Override
        public int compare(SearchDataPoint searchResultDataPoint, SearchDataPoint searchResultDataPoint2) {
            return (int) Math.signum(searchResultDataPoint.getDistance() - searchResultDataPoint2.getDistance());
        }
    };
    private final LocalDataPointManager mManager; //Module to provide the data points list
    //List of providers that are being extended and whose results are being used to conditionally provide POI
    private final List<ProviderListener> mListeners = new LinkedList<>();
    private final DoughnutSearchParameters mSearchParams;
    private final IPOITypeManager mPOITypeManager;
    private int mCurrentMapResultsReturned;
    private int mMaxResultsToReturn;
    private DataPointVisibilityProvider.OnChangeListener mVisibilityListener
            = new DataPointVisibilityProvider.OnChangeListener() {
        @Override
        public void onDataPointVisibilityChange() {
            setRelevantSettingsChanged();
        }
    };
    private boolean mConfigDone = false;

    public MapPOIConditionalProvider(CommonConfig config, Engine engine, LocalDataPointManager manager,
                                     DoughnutSearchParameters searchParams,
                                     DataPointVisibilityProvider visibilityProvider,
                                     IPOITypeManager poiTypeManager) throws
            CommonConfig.ConfigurationException {
        super(engine);
        mSearchParams = searchParams;
        List<String> providersToExtend = config.getStringList(CONFIG_PROVIDER_TO_EXTEND,
                new LinkedList<String>());

        for (String provider : providersToExtend) {
            Maybelog("Listening to provider " + provider);
            mListeners.add(new ProviderListener(provider));
        }
        //Visibility provider
        mVisibilityProvider = visibilityProvider;
        // A visibility change can hide or show types, so it marks the settings as changed.
        mVisibilityProvider.addChangeListener(mVisibilityListener);
        //Manager to get the result list of the list being extended
        mManager = manager;
        //POI to string converter
        mPOITypeManager = poiTypeManager;

        mMaxResultsToReturn = 0;
    }

    /**
     * Creates a search, asynchronously.
     * Each provider implement its own behaviour here.
     * @return SearchHandle object or null if cannot perform search for any reason
     */
    @Override
    protected SearchHandle createSearch() {
        // Listeners are registered on the first search, not in the constructor. Until then, every
        // extended list is empty and the expected count is 15.
        if (!mConfigDone) {
            //Start listening to the extended providers on the first search
            for (ProviderListener listener : mListeners) {
                mManager.addListener(listener, listener.mProvider);
            }
            mConfigDone = true;
        }
        int newNumberOfExtendedResults = calculateNumberOfExtendedResults();
        SearchHandle searchResultHandler = null;
        Maybelog("Creating a new search handler for filling the missing "
                + newNumberOfExtendedResults);
        SearchSession searchSession;
        SearchFactory searchFactory = mEngine.getSearchFactory();
        MovingPos movingPos = mEngine.getLocationProvider().getMostRecentPos();
        if (movingPos.isValid() && searchFactory != null) {
            //Create search session using current location
            searchSession = searchFactory.createSearchSessionPOI(movingPos.mGeographicCoord);
            RouteResult currentActiveRoute = getCurrentActiveRoute();
            try {
                // Distances are truncated to whole units before being passed to the engine.
                int distanceFromRoute = (int) calcMaxDistance();
                int endDetourDistance = (int) calcAlongRouteEndDetourDistance();
                //Check for route guidance being active
                if (currentActiveRoute != null) {//Perform and "Along Route Search" type of search around current route
                    Maybelog("On route: AlongRoute search with maxDistance / maxDetourDistance "
                            + distanceFromRoute + " / " + endDetourDistance);
                    searchResultHandler = searchFactory.createPOIAlongRouteSearch(
                            currentActiveRoute, "",
                            INTERNAL_SEARCH_MAX_RESULT_COUNT, null, distanceFromRoute,
                            endDetourDistance, true, searchSession);
                } else {
                    // Perform a standard POI Search
                    Maybelog("Not on route: Performing standar keyword search");
                    searchResultHandler = searchFactory.createPOISearch(null, "",
                            INTERNAL_SEARCH_MAX_RESULT_COUNT, null, searchSession);
                }
            } finally {
                // getCurrentActiveRoute hands over a route that this method must release, even if
                // creating the search throws.
                if (currentActiveRoute != null) {
                    currentActiveRoute.release();
                }
                searchSession.release();
            }
        } else {
            Maybelog("Not ready to perform the search");
        }
        return searchResultHandler;
    }

    /**
     * A new search is needed when the super class requires it and there are results to provide or
     * previously returned. A change in the expected number of results marks the settings as changed.
     */
    @Override
    protected boolean needRunNewSearch() {
        // Read before calculating, because calculateNumberOfExtendedResults overwrites
        // mMaxResultsToReturn.
        int previousExtendedResults = getLastNumberOfExtendedResults();
        int currentExtendedResults = calculateNumberOfExtendedResults();
        int currentMapPOIReturned;
        synchronized (this) {
            currentMapPOIReturned = mCurrentMapResultsReturned;
        }
        // A search runs only if the superclass asks for one and there is either room to fill or
        // earlier results to withdraw. A zero count still triggers one search so old map POIs are
        // replaced by an empty result.
        boolean neededBySuper = super.needRunNewSearch()
                && (currentExtendedResults != 0 || currentMapPOIReturned != 0);
        boolean expectedResultsChanged = currentExtendedResults != previousExtendedResults;
        // This only flags the settings as changed. The return value still comes from neededBySuper
        // alone.
        if (expectedResultsChanged) {
            setRelevantSettingsChanged();
        }
        Maybelog("Is new search needed: Needed by super class? " + neededBySuper
                + " number of expected results changed? " + expectedResultsChanged);
        return neededBySuper;
    }

    /**
     * Filter the current list by removing the POI of the current list that will be replaced by the new search
     * @param list Current point list
     */
    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> list) {
        Maybelog("filterCurrentList called. Forcing new search the next time");
        // With nothing expected, every map POI already shown is dropped.
        if (getLastNumberOfExtendedResults() == 0) {
            Maybelog("Max number of Map POI to return is 0. Removing all results");
            list.clear();
        } else {
            filterResults(list);
        }
    }

    /**
     * Callback for a search result
     * @param in Search results
     * @param out List to fill with the selected results
     * @param searchProgress The progress of the search
     */
    @Override
    protected void postProcessResultList(SearchResultList in, SmartList<SearchDataPoint> out,
                                         SearchProgress searchProgress) {
        Maybelog("Post processing search result");
        // Intermediate batches leave out untouched. Only the final batch is filtered and selected.
        if (searchProgress == SearchProgress.SearchProgressContinuing) {
            //Ignore until we have the last one
            Maybelog("Ignoring post processing as it is not the last one. Number of results ="
                    + in.getResultCount());
        } else {
            int currentExtendedResults;
            //Store all the results in a smart list for easy handling
            SmartList<SearchDataPoint> smartList = toSmartList(in);
            try {
                // Removing hidden POI types and duplicates from the consideration
                filterResults(smartList);
                currentExtendedResults = calculateNumberOfExtendedResults();
                //Filter items based on its type, put one of each in the out list
                for (int i = 1; out.size() < currentExtendedResults && i <= MAX_POI_OF_EACH_TYPE;
                     i++) {
                    addInstanceOfEachType(smartList, out, i);
                }
                // Cutting if more than max results were fetched
                if (out.size() > currentExtendedResults) {
                    // A single round can overshoot the target. Cutting the tail drops the
                    // later-round points before the distance sort.
                    out.subList(currentExtendedResults, out.size()).clear();
                }
                // Sorting comes after selection and trimming, so it only changes the display
                // order, not which points are chosen.
                out.sort(mDistanceCompare);
            } finally {
                smartList.release();
            }
            Maybelog("End post processing from " + in.getResultCount() + " to "
                    + out.size() + " results");
            synchronized (this) {
                // Guarded because needRunNewSearch reads this value under the same lock.
                mCurrentMapResultsReturned = out.size();
            }
        }
    }

    /**
     * When destroyed, remove the listener and clear the list
     */
    @Override
    public void destroy() {
        Maybelog("Provider being destroyed");
        // Unregistering before listener.destroy() means no onChanged call arrives after mList is
        // set to null.
        for (ProviderListener listener : mListeners) {
            mManager.removeListener(listener, listener.mProvider);
            listener.destroy();
        }
        mListeners.clear();
        mVisibilityProvider.removeChangeListener(mVisibilityListener);
        super.destroy();
    }

    /**
     * Query the engine for current guidance state and return a Route if active, null otherwise
     * @return RouteResult instance containing current route data or null if not on guidance
     */
    private RouteResult getCurrentActiveRoute() {
        RouteResult currentRoute = null;
        RouteDirector currentRouteDirector = mEngine.getActiveGuidanceManager().getActive();
        if (currentRouteDirector != null) {
            try {
                currentRoute = currentRouteDirector.getRegistered();
            } finally {
                currentRouteDirector.release();
            }
        }
        return currentRoute;
    }

    /**
     * Converts SearchResultList values into a SmartList to access its objects
     * @param searchResultList Search result from it is going to read
     * @return a SmartList with all the items in the Search results
     */
    private SmartList<SearchDataPoint> toSmartList(SearchResultList searchResultList) {
        SmartList<SearchDataPoint> resultsList = new SmartList<>();
        for (int i = 0; i < searchResultList.getResultCount(); i++) {
            SearchResult item = searchResultList.getResultItem(i);
            try {
                SearchDataPoint searchResultDataPoint = new SearchDataPoint(item,
                        LocalDataPointManager.PointType.TEMPLATE);
                try {
                    resultsList.add(searchResultDataPoint);
                } finally {
                    searchResultDataPoint.release();
                }
            } finally {
                item.release();
            }
        }
        return resultsList;
    }

    /**
     * Remove from list the items that are not visible (UI settings) or the ones that are
     * in the list being extended
     * @param list List to remove data from
     */
    private void filterResults(SmartList<? extends LocalDataPointManager.LocalDataPoint> list) {
        POITypeMapping poiTypeMapping = mPOITypeManager.getPOITypeMapping();
        DataPointVisibilityProvider dataPointVisibility = mVisibilityProvider;
        LocationResolver locationResolver = mEngine.getLocationResolver();
        LocalDataPointManager.LocalDataPointList providersDataPoints = getProvidersPOI();
        try {
            // Iterating backwards keeps the indices of unvisited items valid after
            // removeAndRelease.
            for (int i = list.size() - 1; i >= 0; i--) {
                //Iterate backwards so we can delete directly as we go
                LocalDataPointManager.LocalDataPoint baseItem = list.getNonRetained(i);
                boolean removeCurrentItem;
                if (baseItem instanceof SearchDataPoint) {
                    SearchDataPoint item = (SearchDataPoint) baseItem;
                    boolean isVisible = dataPointVisibility
                            .isDataPointVisible(item.getPOITypeIDs());
                    boolean posDuplicated = isDuplicatedResult(item, providersDataPoints,
                            locationResolver);
                    removeCurrentItem = item == null || !isVisible || posDuplicated;
                    if (removeCurrentItem) {
                        Maybelog("Removing item. Position? " + i + " Type? "
                                + poiTypeMapping.getName(item.getPOITypeIDs()) + " Visible? "
                                + isVisible + " duplicated? " + posDuplicated);
                    } else {
                        Maybelog("Keeping Position? " + i + " type "
                                + poiTypeMapping.getName(item.getPOITypeIDs()));
                    }
                } else {
                    // Anything that is not a SearchDataPoint is dropped, so later steps can assume
                    // the type.
                    Logger.e(TAG, "unexpected LocalDataPoint is not a SearchResultDataPoint. Removing from list");
                    removeCurrentItem = true;
                }
                if (removeCurrentItem) {
                    //Remove current POI
                    list.removeAndRelease(i);
                }
            }
        } finally {
            // The combined snapshot from getProvidersPOI is released even if filtering throws.
            providersDataPoints.release();
        }
    }

    /**
     * Add to the "out" list the given instance (by order) of each POI type found in the "in" list
     * @param in List with the data
     * @param out Out list to fill
     * @param numberOfInstance Which instance of each type is added
     */
    private void addInstanceOfEachType(SmartList<SearchDataPoint> in,
                                       SmartList<SearchDataPoint> out, int numberOfInstance) {
        POITypeMapping poiTypeMapping = mPOITypeManager.getPOITypeMapping();
        //Maintain the number of instances of each type found
        HashMap<String, Integer> numberOfPOIOfEachType = new HashMap<>();
        for (int i = 0; i < in.size(); i++) {
            SearchDataPoint searchResult = in.getNonRetained(i);
            // Counting is keyed by type name, not ID, so IDs that map to the same name share one
            // count.
            String typeName = poiTypeMapping.getName(searchResult.getPOITypeIDs());
            Integer element = numberOfPOIOfEachType.get(typeName);
            if (element == null) {
                element = 0;
            }
            element = element + 1;
            //Add item if it is the requested instance of its type
            if (element == numberOfInstance) {
                Maybelog(" Adding found " + numberOfInstance + " item of type " + typeName);
                out.add(searchResult);
            } else {
                Maybelog(" Ignoring " + numberOfInstance + " item of type " + typeName);
            }
            numberOfPOIOfEachType.put(poiTypeMapping.getName(searchResult.getPOITypeIDs())
                    , element);
        }
    }

    /**
     * @return Current expected number of results to return
     */
    private synchronized int calculateNumberOfExtendedResults() {
        int totalResults = 0;
        for (ProviderListener listener : mListeners) {
            totalResults += listener.mList.size();
        }
        if (totalResults < MIN_EXTENDED_PROVIDERS_RESULTS) {
            mMaxResultsToReturn = MIN_EXTENDED_PROVIDERS_RESULTS - totalResults;
        } else {
            mMaxResultsToReturn = 0;
        }
        return mMaxResultsToReturn;
    }

    /**
     * @return Last expected number of results to return
     */
    private synchronized int getLastNumberOfExtendedResults() {
        return mMaxResultsToReturn;
    }

    /**
     * Compare a given POI against the values in listOfPOI and determine if it is duplicated or not
     * @param poi POI to be compared
     * @param listOfPOI List to be used as comparison
     * @param locationResolver A LocationResolver instance
     * @return true if poi is found to be near/equal to any of the values in the list
     * false otherwise
     */
    private static boolean isDuplicatedResult(SearchDataPoint poi, LocalDataPointManager.LocalDataPointList listOfPOI,
                                              LocationResolver locationResolver) {
        for (int i = 0; i < listOfPOI.size(); i++) {
            LocalDataPointManager.LocalDataPoint current = listOfPOI.getNonRetained(i);
            if (current instanceof ISearchResult) {
                ISearchResult item = (ISearchResult) current;
                GeographicCoord posItem = new GeographicCoord();
                GeographicCoord posInputPOI = new GeographicCoord();
                item.getPosition(posItem);
                poi.getPosition(posInputPOI);
                long distance = locationResolver.calcDistance(posItem, posInputPOI);
                // A point counts as a duplicate only if both conditions hold: the names are equal
                // ignoring case, and the calcDistance result is below 100. A same-named point
                // further away is kept.
                if (item.getName().equalsIgnoreCase(poi.getName())
                        && distance < DISTANCE_THRESHOLD) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void Maybelog(String message) {
        // Detailed logging is disabled
    }

    /**
     * Calculate the search distance based on current speed
     * @return calculated max range to get DataPoints
     */
    private float calcMaxDistance() {
        MovingPos movingPos = mEngine.getLocationProvider().getMostRecentPos();
        // An invalid position falls back to the minimum radius.
        float maxDistance = mSearchParams.mOuterRadiusMin;
        if (movingPos.isValid()) {
            // Speed scales the radius, clamped to the configured min and max. For example, with
            // min 500, max 5000 and coefficient 60: 20 m/s gives 1200, and 5 m/s gives 300, raised
            // to 500.
            float maximum = movingPos.mSpeedMs * mSearchParams.mOuterRadiusCoefficient;
            maxDistance = Math.min(Math.max(maximum, mSearchParams.mOuterRadiusMin),
                    mSearchParams.mOuterRadiusMax);
        }
        return maxDistance;
    }

    /**
     * Calculate the end detour distance (used by engine AlongRoute search) based on the speed
     * @return calculated end detour distance
     */
    private float calcAlongRouteEndDetourDistance() {
        MovingPos movingPos = mEngine.getLocationProvider().getMostRecentPos();
        float endDetourDistanceMeter = mSearchParams.mEndDetourDistanceMin;
        if (movingPos.isValid()) {
            // The same speed-scaled clamp as calcMaxDistance, using the end-detour parameters.
            float maximum = movingPos.mSpeedMs * mSearchParams.mEndDetourDistanceCoefficient;
            endDetourDistanceMeter = Math.min(
                    Math.max(maximum, mSearchParams.mEndDetourDistanceMin),
                    mSearchParams.mEndDetourDistanceMax);
        }
        return endDetourDistanceMeter;
    }

    /**
     * Get a list of the concatenation of all the items in all the providers being listened
     * (mListeners list)
     * @return List of all the items of the providers being extended
     */
    private synchronized LocalDataPointManager.LocalDataPointList getProvidersPOI() {
        LocalDataPointManager.LocalDataPointList result = new LocalDataPointManager.LocalDataPointList();
        for (ProviderListener listener : mListeners) {
            result.addAll(listener.mList);
        }
        return result;
    }

    /**
     * Notify if changes in input lists happen so we can remove and add results based on these
     */
    protected class ProviderListener implements LocalDataPointManager.LocalDataPointListener {

        LocalDataPointManager.LocalDataPointList mList = new LocalDataPointManager.LocalDataPointList();
        String mProvider;

        ProviderListener(String provider) {
            mProvider = provider;
        }

        @Override
        public void onChanged(LocalDataPointManager.LocalDataPointList newData) {
            // Locks the outer instance so swapping the list cannot race with getProvidersPOI or
            // calculateNumberOfExtendedResults.
            synchronized (MapPOIConditionalProvider.this) {
                Maybelog("Listener to provider " + mProvider + " has new data of size "
                        + newData.size());
                // The old list is released before the incoming one is adopted and retained. The
                // first call releases the empty list created with the field.
                mList.release();
                mList = newData;
                mList.retain();
            }
        }

        @Override
        public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList newData) {
            //Ignore it
        }

        public void destroy() {
            mList.release();
            mList = null;
            mProvider = null;
        }
    }

}
