/*
 * Finds points of interest through the engine's QuareRex search factory, around the latest
 * position or along a route, using constraints from configuration. When the configuration enables
 * deals and the visibility provider shows them, it runs two searches, one with a deals key added
 * and one without. The two are combined through the base search factory's linked search. A result
 * is kept when its POI types are visible, or when it carries deals while deals are visible. Kept
 * results are sorted by the configured sort keys with deals first, cut to 15 and re-sorted by
 * distance. Visibility changes flag the settings as changed through a listener that lives from the
 * constructor to destroy.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

public class QuareRexPoiProvider extends QuareRexBaseProvider {
    // ----------
    // CONSTANTS
    // ----------
    private static final String CONFIG_HAS_DEALS = "HasDeals";
    private static final String CONFIG_CONSTRAINTS = "Constraints";
    private static final String CONFIG_SORT_KEYS = "SortKeys";
    
    // -------------
    // PRIVATE DATA
    // -------------
    private boolean mHasDeals;

    /**
     * Both comparators are reused across sorts; CompareDealSortKeyList reads mSortKeyList each
     * time it compares.
     */
    private final CompareDealSortKeyList mCompareDealSortKeyList = new CompareDealSortKeyList();
    private final CompareDealDistance mCompareDealDistance = new CompareDealDistance();
    
    private HashMap<String, String> mConstraints = new HashMap<String, String>();
    /**
     * Names of numeric fields to sort by, compared in list order, filled from the keys of the
     * SortKeys section.
     */
    private ArrayList<String> mSortKeyList = new ArrayList<String>();

    private final VisibilityListener mVisibilityListener = new VisibilityListener();
    private final DataPointVisibilityProvider mVisibilityProvider;
    
	public QuareRexPoiProvider(CommonConfig config, Engine engine, DoughnutSearchParameters searchParameters, DataPointVisibilityProvider visibilityProvider, boolean doAlongRoute) throws CommonConfig.ConfigurationException {
    	super(engine, searchParameters, doAlongRoute, true);
    	
    	mVisibilityProvider = visibilityProvider;
    	// Registered until destroy removes it.
    	mVisibilityProvider.addChangeListener(mVisibilityListener);
    	
    	// Configure the provider using metadata from the configuration file.
    	configure(config);
    }
    
	@Override
	public void destroy() {
		// Unregistering first stops visibility changes from reaching this provider while the base
		// class tears down.
		mVisibilityProvider.removeChangeListener(mVisibilityListener);
		
		super.destroy();
	}
	
    @Override
    protected SearchHandle createDoughnutSearch(float innerRadius, float outerRadius, float viewAngle) {
    	// Stays null when no valid position is known, so no search is started.
    	SearchHandle retVal = null;
    	MovingPos position = mEngine.getLocationProvider().getMostRecentPos();
    		
    	// Don't start a Quarerex search until we actually have a position.
    	if (position.isValid()) {
    		QuareRexSearchFactory factory = mEngine.getQuareRexSearchFactory();

    		// Up to 100 results normally, 15 when data usage is minimized.
    		int maxResultCount = 100;
    		if (isDataUsageMinimized())
    			maxResultCount = 15;
    		
        	List<SearchResult> completedResults = new ArrayList<SearchResult>();
        	
    		// Request Lookahead Deals And Native Points At Once
    		if (mHasDeals && mVisibilityProvider.areDealsVisible()) {
                SearchFactory baseFactory = mEngine.getSearchFactory();
                
                // Two separate copies of the constraints, because only the deal search gets the
                // extra deals key with an empty value.
                MutableKeyValuePairs baseConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
                MutableKeyValuePairs quarerexConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
                quarerexConstraints.addValueForKey("", "deals");
                
                SearchHandle dealHandle = null;
                SearchHandle nativeDataHandle = null;
                
                try {                
                    // Both sub-searches use the same area and limit and share completedResults,
                    // differing only in their constraints.
                    dealHandle = factory.createDoughnutSearch(position, innerRadius, outerRadius, viewAngle, "", maxResultCount, quarerexConstraints, completedResults, mNetworkUpdatingEnabled);
                    nativeDataHandle = factory.createDoughnutSearch(position, innerRadius, outerRadius, viewAngle, "", maxResultCount, baseConstraints, completedResults, mNetworkUpdatingEnabled);
                    
                    // The linked search combines the two handles under one result limit. The
                    // finally block releases the sub-handles and constraint copies even if a
                    // creation call throws, and the null checks cover handles never created.
                    retVal = baseFactory.createLinkedSearch(dealHandle, nativeDataHandle, maxResultCount);
                }
                finally {
                	quarerexConstraints.release();
                	baseConstraints.release();
                	
                	if (dealHandle != null)
                		dealHandle.release();
                	
                	if (nativeDataHandle != null)
                		nativeDataHandle.release();
                }            	
    		}
    		
    		// Without Lookahead Deals, Request A Single Search
    		else {
    			// A single search with only the configured constraints; the copy is released even
    			// if creation throws.
    			MutableKeyValuePairs quarerexConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
    			try {
        			retVal = factory.createDoughnutSearch(position, innerRadius, outerRadius, viewAngle, "", maxResultCount, quarerexConstraints, completedResults, mNetworkUpdatingEnabled);
    			}
    			finally {
    				quarerexConstraints.release();
    			}
    		}
    	}
    		
    	return retVal;
    }

    @Override 
	protected SearchHandle createAlongRouteSearch(RouteResult route, int minDistance, int maxDistance, int startDetourDistance, int endDetourDistance) {
		SearchHandle retVal = null;
		MovingPos position = mEngine.getLocationProvider().getMostRecentPos();
		
		// Don't start a Quarerex search until we actually have a position.
        if (position.isValid()) {
        	QuareRexSearchFactory factory = mEngine.getQuareRexSearchFactory();

    		int maxResultCount = 100;
    		if (isDataUsageMinimized())
    			maxResultCount = 15;

        	List<SearchResult> completedResults = new ArrayList<SearchResult>();
        	
    		// Request Lookahead Deals And Native Points At Once
    		if (mHasDeals && mVisibilityProvider.areDealsVisible()) {
                SearchFactory baseFactory = mEngine.getSearchFactory();
                
                MutableKeyValuePairs baseConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
                MutableKeyValuePairs quarerexConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
                quarerexConstraints.addValueForKey("", "deals");
                
                SearchHandle dealHandle = null;
                SearchHandle nativeDataHandle = null;
                
                try {                
                    dealHandle = factory.createAlongRouteSearch(route, position.mGeographicCoord, "", maxResultCount, quarerexConstraints, completedResults, minDistance, maxDistance, startDetourDistance, endDetourDistance, mNetworkUpdatingEnabled);
                    nativeDataHandle = factory.createAlongRouteSearch(route, position.mGeographicCoord, "", maxResultCount, baseConstraints, completedResults, minDistance, maxDistance, startDetourDistance, endDetourDistance, mNetworkUpdatingEnabled);
                    
                    retVal = baseFactory.createLinkedSearch(dealHandle, nativeDataHandle, maxResultCount);
                }
                finally {
                	quarerexConstraints.release();
                	baseConstraints.release();
                	
                	if (dealHandle != null)
                		dealHandle.release();
                	
                	if (nativeDataHandle != null)
                		nativeDataHandle.release();
                }            	
    		}
    		
    		// Without Lookahead Deals, Request A Single Search
    		else {
    			// A single along-route search with only the configured constraints, released in
    			// the same way.
    			MutableKeyValuePairs quarerexConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
    			try {
    				retVal = factory.createAlongRouteSearch(route, position.mGeographicCoord, "", maxResultCount, quarerexConstraints, completedResults, minDistance, maxDistance, startDetourDistance, endDetourDistance, mNetworkUpdatingEnabled);
    			}
    			finally {
    				quarerexConstraints.release();
    			}
    		}
        }
        
        return retVal;
    }
    
    // --------------------------------
    // CLASS-BASED METHOD IMPLEMENTATOR
    // --------------------------------
    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> currentList) {
        // Remove Any That Don't Fulfill Criteria  	
        int index = 0;
        while (index < currentList.size()) {
        	SearchDataPoint dataPoint = (SearchDataPoint) currentList.getNonRetained(index); 
        	
            // A point survives if its POI types are visible, or if deals are visible and it has a
            // deals key; postProcessResultList applies the same rule to new results.
            if (!mVisibilityProvider.isDataPointVisible(dataPoint.getPOITypeIDs()) && !(mVisibilityProvider.areDealsVisible() && dataPoint.doesKeyExist("deals"))) {
            	currentList.removeAndRelease(index);
                continue;
            }
            
            index++;
        }
    }
    
	@Override
	protected void postProcessResultList(SearchResultList searchResults, SmartList<SearchDataPoint> newList, SearchProgress searchProgress) {
		// Run through all of the search results to convert them into a Local Datapoint.
		for (int searchResultIndex = 0; searchResultIndex < searchResults.getResultCount(); searchResultIndex++) {
            SearchResult quarerexDataPoint = searchResults.getResultItem(searchResultIndex);

            SearchDataPoint dataPoint;
            try {
                // The raw result is released in the finally block whether or not the conversion
                // throws.
                dataPoint = new SearchDataPoint(quarerexDataPoint, LocalDataPointManager.PointType.TEMPLATE);
            }
            finally {
                quarerexDataPoint.release();
            }
            
            // Add The Data Point Only If The Category Is Active
            if (mVisibilityProvider.isDataPointVisible(dataPoint.getPOITypeIDs()) || (mVisibilityProvider.areDealsVisible() && dataPoint.doesKeyExist("deals"))) 
            	newList.add(dataPoint);
            
            // Released on both paths, whether or not the point was added.
            dataPoint.release();
		}
		
		// First Sort The List By Preferred Keys
        newList.sort(mCompareDealSortKeyList);

		// Trim The List Down To 15 Prioritized Items, Before Sorting By Distance
		if (newList.size() > 15)
    		newList.subList(15, newList.size()).clear();

		// Now Sort Just These 15 Items By Distance From The User
		newList.sort(mCompareDealDistance);
	}

    // ------------------
    // PRIVATE FUNCTIONS
    // ------------------
    private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
    	// Reads HasDeals, then the optional Constraints and SortKeys sections; only the keys of
    	// SortKeys are kept, its values are not read.
    	mHasDeals = config.getBoolean(CONFIG_HAS_DEALS, false);
    	
    	CommonConfig constraintsConfig = config.getConfig(CONFIG_CONSTRAINTS);
    	CommonConfig sortKeysConfig = config.getConfig(CONFIG_SORT_KEYS);
    	
    	if (constraintsConfig != null) {
    		for (String id : constraintsConfig.keySet())
    			mConstraints.put(id, constraintsConfig.getString(id, ""));
    	}
    	
    	if (sortKeysConfig != null) {
    		for (String id : sortKeysConfig.keySet())
    			mSortKeyList.add(id);
    	}
    }
	
    // -----------------
    // PRIVATE CLASSES
    // -----------------
    private static class CompareDealDistance implements Comparator<SearchDataPoint> {
    	@Override
		public int compare(SearchDataPoint point1, SearchDataPoint point2) {
			// First, sort by distance.
			int retVal = (int)Math.signum(point1.getDistance() - point2.getDistance());
			
			// If deal-status is different, use that instead.
			if (point1.doesKeyExist("deals") != point2.doesKeyExist("deals"))
				retVal = point2.doesKeyExist("deals") ? 1 : -1;
			
			return retVal;
		}
    }
    
	/**
	 * Deals first. Between points of equal deal status, each sort key is compared in list order,
	 * larger values first, and the first key that differs decides. Example: values 4.5 for point1
	 * and 3.0 for point2 give signum(3.0 - 4.5) = -1, so point1 comes first.
	 */
	private class CompareDealSortKeyList implements Comparator<SearchDataPoint> {
		@Override
		public int compare(SearchDataPoint point1, SearchDataPoint point2) {
			int retVal;
			
			// First, sort by preferred values.
			if (point1.doesKeyExist("deals") == point2.doesKeyExist("deals")) {
	            for (String sortKey : mSortKeyList) {
	            	retVal = (int) Math.signum(DataUtils.getFloat(point2, sortKey) - DataUtils.getFloat(point1, sortKey));
	            	if (retVal != 0)
	            		return retVal;
	            }
	        
	            // All keys are equal, or no keys are configured, so the points tie.
	            retVal = 0;
	            return retVal;
			}
			
			// Returns 1 when only point2 has deals, moving it ahead, and -1 when only point1 has
			// them.
			retVal = point2.doesKeyExist("deals") ? 1 : -1;
			return retVal; 
		}
	}
	
	private class VisibilityListener implements DataPointVisibilityProvider.OnChangeListener {
		@Override
		public void onDataPointVisibilityChange() {
			// Any visibility change flags the settings as changed through the base class.
			QuareRexPoiProvider.this.setRelevantSettingsChanged();
		}
	}
}
