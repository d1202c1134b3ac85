/*
 * Finds gas stations through the engine's QuareRex search factory, either in a doughnut around the
 * latest position or along a route. Each search sends the configured constraints plus a fuel_type
 * pattern built from the current fuel setting. Each result set is filtered against the enabled and
 * disabled brand lists from GasSettingsProvider, sorted by GasComparator and cut to 15 points. The
 * listener registered in the constructor reacts to brand list and fuel type changes by flagging
 * the settings as changed. A sort order change only raises mSortOrderHasChanged, which the next
 * updateList call consumes to re-sort the existing list without a new search.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;
import com.quanotra.SmartEco.LocalDataPoint.GasSettingsProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class QuareRexGasProvider extends QuareRexBaseProvider {
	// ----------
	// CONSTANTS
	// ----------
	private static final String CONFIG_CONSTRAINTS = "Constraints";
	private static final String NON_BRANDED_NAME = "Other";
	
    // -------------
    // PRIVATE DATA
    // -------------
	private final HashMap<String, String> mConstraints = new HashMap<String, String>(); 
	/**
	 * Set by the listener on a sort order change and cleared by getAndSet in updateList, so
	 * several changes arriving before one updateList call cause a single re-sort.
	 */
	private final AtomicBoolean mSortOrderHasChanged = new AtomicBoolean(false);
	
	private final GasSettingsOnChangeListener mGasSettingsOnChangeListener = new GasSettingsOnChangeListener();
	private final GasSettingsProvider mGasSettingsProvider;
	/**
	 * Maps a fuel type name from the settings to the list of values it is searched as; a fuel type
	 * missing from the table is searched under its own name.
	 */
	private final Map<String, ArrayList<String>> mFuelTypeTranslationTable;

	public QuareRexGasProvider(CommonConfig config, Engine engine, DoughnutSearchParameters searchParameters, GasSettingsProvider gasSettingsProvider, Map<String, ArrayList<String>> fuelTypeTranslationTable, boolean doAlongRoute) throws CommonConfig.ConfigurationException {
		super(engine, searchParameters, doAlongRoute, true);

		mGasSettingsProvider = gasSettingsProvider;
		// The listener stays registered until destroy removes it.
		mGasSettingsProvider.addOnChangeListener(mGasSettingsOnChangeListener);		
		
		mFuelTypeTranslationTable = fuelTypeTranslationTable;
		
    	// Configure the provider using metadata from the configuration file.
    	configure(config);
	}
    
	@Override
	public void destroy() {
		// Unregistering first stops settings changes from reaching this provider while the base
		// class tears down.
		mGasSettingsProvider.removeOnChangeListener(mGasSettingsOnChangeListener);
		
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

    		// Up to 100 results normally, 15 when data usage is minimized, which equals the number
    		// of points postProcessResultList keeps.
    		int maxResultCount = 100;
    		if (isDataUsageMinimized())
    			maxResultCount = 15;
    		
        	// Handed to the factory as its completed-results list; this method does not read it
        	// afterwards.
        	List<SearchResult> completedResults = new ArrayList<SearchResult>();
        	
    		// Each search gets a fresh copy of the configured constraints, so the fuel_type entry
    		// added below never lands in mConstraints. The finally block releases the copy even if
    		// adding the constraint or creating the search throws.
    		MutableKeyValuePairs quarerexConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
    		try {
    			addFuelTypeConstraint(quarerexConstraints);
    			
    			retVal = factory.createDoughnutSearch(position, innerRadius, outerRadius, viewAngle, "", maxResultCount, quarerexConstraints, completedResults, mNetworkUpdatingEnabled);
    		}
    		finally {
    			quarerexConstraints.release();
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
        	
    		// Same constraint copy and release as the doughnut search; only the factory call
    		// differs, taking the route and the position's geographic coordinate.
    		MutableKeyValuePairs quarerexConstraints = LocalDataPointUtils.convertMap(MutableKeyValuePairs.create(), mConstraints);
    		try {
    			addFuelTypeConstraint(quarerexConstraints);
    			
    			retVal = factory.createAlongRouteSearch(route, position.mGeographicCoord, "", maxResultCount, quarerexConstraints, completedResults, minDistance, maxDistance, startDetourDistance, endDetourDistance, mNetworkUpdatingEnabled);
    		} 
    		finally {
    			quarerexConstraints.release();
    		}
    		
        }
        return retVal;
    }
	
	@Override
	public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList currentList) {
		// The base result stands unless a sort order change is pending.
		LocalDataPointManager.ListChangeType retVal = super.updateList(currentList);

        // The List Hasn't Changed Due To The Map Event, But We Need To Handle A Sort Order Change
        if (mSortOrderHasChanged.getAndSet(false)) {
            // The current points are copied into a temporary list because the list is cleared and
            // refilled in the new order; every point must be a SearchDataPoint for the cast to
            // hold.
            SmartList<SearchDataPoint> newList = new SmartList<SearchDataPoint>();
            try {
            	for (LocalDataPointManager.LocalDataPoint pnt : currentList)
            		newList.add((SearchDataPoint) pnt);

            	currentList.clear();
            	newList.sort(new GasComparator(mGasSettingsProvider));
                currentList.addAll(newList);    
            }
            finally {
            	// The temporary list is released whether or not the re-sort succeeded.
            	newList.release();
            }
            
            // Reported as changed even when the new order equals the old one.
            retVal = LocalDataPointManager.ListChangeType.LIST_CHANGED;
        }
		
		return retVal;
	}

    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> currentList) {
    	 // Gas Points Are Not Kept Between Searches
    	 currentList.clear();
    }
	
	@Override
	protected void postProcessResultList(SearchResultList searchResults, SmartList<SearchDataPoint> newList, SearchProgress numberNetworkedSearches) {
		// The Brand Lists Come From The Gas Settings
    	String[] checkedBrandList = mGasSettingsProvider.getEnabledBrandList();
    	String[] uncheckedBrandList = mGasSettingsProvider.getDisabledBrandList();
    	// Whether the pseudo-brand is enabled decides what happens to stations whose brand is in
    	// neither list.
    	boolean nonBrandedEnabled = false;

    	// The Non-Branded Entity Is A Fake Brand, Known As "Other", So Doesn't Behave Like The Others
    	for (String checkedBrandName : checkedBrandList) {
    		if (NON_BRANDED_NAME.equalsIgnoreCase(checkedBrandName.trim())) {
    			nonBrandedEnabled = true;
    			break;
    		}
    	}
    	
		for (int searchResultIndex = 0; searchResultIndex < searchResults.getResultCount(); searchResultIndex++) {
            SearchResult quarerexDataPoint = searchResults.getResultItem(searchResultIndex);

            SearchDataPoint dataPoint;
            try {
                  // The raw result is released in the finally block whether or not the conversion
                  // throws, so only dataPoint needs releasing later.
                  dataPoint = new SearchDataPoint(quarerexDataPoint, LocalDataPointManager.PointType.TEMPLATE);
            }
            finally {
                  quarerexDataPoint.release();
            }
            
            // The Brand Must Be Allowed In The Filters In Order To Be Added To The List
            String brandName = DataUtils.getString(dataPoint, "brand").trim();
            
            // Brands Can Be Explicity Checked Or Unchecked By The User.  Take Note Here.
        	boolean checkedBrandFound = false;
        	for (String checkedBrandName : checkedBrandList) {
        		if (brandName.equalsIgnoreCase(checkedBrandName.trim())) {
        			checkedBrandFound = true;
        			break;
        		}
        	}
        	
            boolean uncheckedBrandFound = false;
            for (String uncheckedBrandName : uncheckedBrandList) {
            	if (brandName.equalsIgnoreCase(uncheckedBrandName.trim())) {
            		uncheckedBrandFound = true;
            		break;
            	}
            }

            // A Manually Disabled Entity Causes It To Be Disabled Of Course
        	// Brands Not In Either List Are Only Kept When The Non-Branded Entity Is Enabled
            if (checkedBrandFound || (!uncheckedBrandFound && nonBrandedEnabled))
            	newList.add(dataPoint);
  
            // Released on both paths, whether or not the point was added.
            dataPoint.release();
		}
		
        // Sorting before trimming keeps the 15 best stations in the chosen order, not the first 15
        // returned.
        newList.sort(new GasComparator(mGasSettingsProvider));

		if (newList.size() > 15)
    		newList.subList(15, newList.size()).clear();
	}    
    
    // ------------------
    // PRIVATE FUNCTIONS
    // ------------------
    private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
    	// The Constraints section is optional; each of its keys is copied with its string value,
    	// defaulting to empty.
    	CommonConfig constraintsConfig = config.getConfig(CONFIG_CONSTRAINTS);
    	
    	if (constraintsConfig != null) {
    		for (String id : constraintsConfig.keySet())
    			mConstraints.put(id, constraintsConfig.getString(id, ""));
    	}
    }

    /**
     * Adds a fuel_type pattern of anchored alternatives; with no fuel type set, nothing is added
     * and the search is not limited by fuel. Example: a table entry mapping X to [X1, X2] yields
     * ^X1$|^X2$, while a type Y absent from the table yields ^Y$. An entry with an empty list adds
     * an empty pattern.
     */
    private void addFuelTypeConstraint(MutableKeyValuePairs quarerexConstraints) {
  		String fuelType = mGasSettingsProvider.getFuelType();
          	
  		if (fuelType != null) {
  			StringBuilder fuelTypeConstraint = new StringBuilder();
  			
  			if (mFuelTypeTranslationTable.containsKey(fuelType)) {
  				List<String> translatedTypes = mFuelTypeTranslationTable.get(fuelType);
  				
  				for (String translatedType : translatedTypes) {
  					// The separator goes before every value except the first.
  					if (fuelTypeConstraint.length() != 0)
  						fuelTypeConstraint.append("|");
  					
                  	fuelTypeConstraint.append("^").append(translatedType).append("$");
  				}
  				
  				quarerexConstraints.addValueForKey(fuelTypeConstraint.toString(), "fuel_type");
  			}
  			else {
              	fuelTypeConstraint.append("^").append(fuelType).append("$");

              	quarerexConstraints.addValueForKey(fuelTypeConstraint.toString(), "fuel_type");
  			}	
  		}
  	}    

    // -----------------
    // PRIVATE CLASSES
    // -----------------
    private final class GasSettingsOnChangeListener implements GasSettingsProvider.OnChangeListener {
		/**
		 * postProcessResultList reads the disabled list afresh for every result set, so a change
		 * still applies from the next results without flagging the settings.
		 */
		@Override
		public void onDisabledBrandListChange() {
			// The Disabled Brand List Has No Bearing Under The Lookahead Filtering System
		}

		@Override
		public void onEnabledBrandListChange() {
			// Enabled brands drive both the result filter and the comparator weights, so the
			// provider's settings are flagged as changed through the base class.
			QuareRexGasProvider.this.setRelevantSettingsChanged();
		}

		@Override
		public void onFuelTypeChange() {
			QuareRexGasProvider.this.setRelevantSettingsChanged();
		}
		
		@Override
		public void onSortOrderChange() {
			// Only flagged here; updateList re-sorts the existing points on its next call.
			mSortOrderHasChanged.set(true);
		}
    }
    
    /**
     * Built anew for each sort, so it captures the sort order and brand weights current at that
     * moment.
     */
    private final class GasComparator implements Comparator<SearchDataPoint> {
        private static final String SORT_PRICE_KEY = "Price";
        private static final String SORT_BRAND_KEY = "Brand";
        
        private HashMap<String, Integer> mBrandWeight = new HashMap<String, Integer>();
        private int mNonBrandedWeight;
        
        /**
         * Both stay false when the sort order is null or names neither key, leaving distance as
         * the only criterion.
         */
        private boolean mPriceFirst;
        private boolean mBrandFirst;
        
        public GasComparator(GasSettingsProvider settingsProvider) {
            String sortPreference = settingsProvider.getSortOrder();
            if (sortPreference != null) {
                mPriceFirst = sortPreference.equalsIgnoreCase(SORT_PRICE_KEY);
                mBrandFirst = sortPreference.equalsIgnoreCase(SORT_BRAND_KEY);
            }
        
            String[] brandNames = QuareRexGasProvider.this.mGasSettingsProvider.getEnabledBrandList();
            // Earlier enabled brands weigh more: for [A, Other, B] the weights are A=3, OTHER=2,
            // B=1. Keys are upper case to match the lookups in compare. Brands not listed take
            // Other's weight, or 0 if Other is not enabled.
            for (int weightIndex = 0; weightIndex < brandNames.length; weightIndex++) {
            	String brandName = brandNames[weightIndex].trim();
            	mBrandWeight.put(brandName.toUpperCase(), brandNames.length - weightIndex);
            	
            	if (brandName.equalsIgnoreCase(NON_BRANDED_NAME))
            		mNonBrandedWeight = brandNames.length - weightIndex;
            }
        }
    	
    	@Override
        public int compare(SearchDataPoint point1, SearchDataPoint point2) {
            // Required Parameters
            long distance1 = point1.getDistance();
            long distance2 = point2.getDistance();
        
            // Determine Relative Distance To User
            int distDelta = (int) Math.signum(distance1 - distance2);
        
            int retVal = 0;
        
            // Price And Brand Only Matter When One Of Them Is The Sort Order
            if (mPriceFirst || mBrandFirst){
                // Obtain the Price, Brand, and Add in the Distance
                Float price1 = DataUtils.getFloat(point1, "fuel_price");
                Float price2 = DataUtils.getFloat(point2, "fuel_price");
                
                String brand1 = DataUtils.getString(point1, "brand").trim().toUpperCase();
                String brand2 = DataUtils.getString(point2, "brand").trim().toUpperCase();
                
                // Brand Weight Comes From The Settings
                Integer brandWeight1 = mBrandWeight.get(brand1);
                if (brandWeight1 == null)
                	brandWeight1 = mNonBrandedWeight;
                
                Integer brandWeight2 = mBrandWeight.get(brand2);
                if (brandWeight2 == null)
                	brandWeight2 = mNonBrandedWeight;
                
                // Compare Each Value To One Another When Applicable. A station without a price
                // sorts after the priced ones.
                int priceDelta = (int) Math.signum((price1 == null ? Float.MAX_VALUE : price1)
                        - (price2 == null ? Float.MAX_VALUE : price2));
                // The operands are reversed so the heavier brand sorts first: weights 3 and 1 give
                // signum(1 - 3) = -1, placing point1 ahead.
                int brandDelta = (int) Math.signum(brandWeight2 - brandWeight1);
        
                // Take The Ordering From The UI Into Account Using An Explicit Function
                if (mPriceFirst){
                    // Price first: equal prices fall back to brand weight, then to distance.
                    if (priceDelta == 0 && brandDelta != 0)
                        retVal = brandDelta;
                    else if (priceDelta == 0)
                        retVal = distDelta;
                    else
                        retVal = priceDelta;
                }
                else if (mBrandFirst){
                    // Brand first: equal weights fall back to price, then to distance.
                    if (brandDelta == 0 && priceDelta != 0)
                        retVal = priceDelta;
                    else if (brandDelta == 0)
                        retVal = distDelta;
                    else
                        retVal = brandDelta;
                }
            }
            else{
                return distDelta;
            }
            return retVal;
        }
    }

}
