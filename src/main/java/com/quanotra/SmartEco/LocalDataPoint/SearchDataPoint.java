/*
 * Wraps one or more provider search results for the same place as a single local data point. A
 * constructor stores results in a map keyed by upper-cased provider name and picks a preferred
 * result. That result answers every name, address, key-value and position call by delegation.
 * Provider-specific getters (rating, reviews, deals, check-ins, fuel price, brand, unit, fuel
 * type) instead look up one provider's entry and fall back to zero, false, an empty string or a
 * caller default. Reference counting is passed on to every stored result, and the distance is
 * cached separately so it can be updated after construction.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.KeywordMatchInfo;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchDataPoint implements LocalDataPointManager.LocalDataPoint, ISearchResult {

    private static final String LOG_TAG = "SearchDataPoint";

    // The order of this prioritized provider list determines which resulting SearchResult object
    // will be used to return the values for getPosition(), getName() and the dynamic keys.
    private static List<String> smProviderPriority = new ArrayList<String>();
    static {
        // Entries are upper-cased so they match the keys of mResults, which both constructors also
        // upper-case; list position is priority, earliest first.
        smProviderPriority.add("Yelp".toUpperCase());
        smProviderPriority.add("Foursquare".toUpperCase());
        smProviderPriority.add("Gas prices".toUpperCase());
        smProviderPriority.add("MotorMouth".toUpperCase());
        smProviderPriority.add("Mobile01".toUpperCase());
        smProviderPriority.add("MenuMania".toUpperCase());
    }

    // private cached values
    private long mDistance = 0;

    /**
     * The preferred result, which all interface getters delegate to; it is never null once a
     * constructor returns.
     */
    private final SearchResult mSearchResult;

    /**
     * AGGREGATED_SEARCH for points built from a merged result, otherwise the type the caller
     * passed in.
     */
    private final LocalDataPointManager.PointType mDataPointType;

    /**
     * Type of the provider that won selection; for the single-result constructor it equals
     * mDataPointType.
     */
    private final LocalDataPointManager.PointType mPreferredDataPointType;

    /**
     * At most one result per upper-cased provider name; a second result for the same provider is
     * never stored.
     */
    private final HashMap<String, SearchResult> mResults =
            new HashMap<String, SearchResult>();

    /**
     * Matches names ignoring case. Both fuel-price providers map to the same type. Any name not
     * listed yields TEMPLATE, and every listed name also appears in the priority list.
     */
    private static LocalDataPointManager.PointType dataPointTypeFromProvider(String name) {
        if (name.equalsIgnoreCase("Foursquare")) {
            return LocalDataPointManager.PointType.FOURSQUARE;
        }
        else if (name.equalsIgnoreCase("Gas prices")) {
            return LocalDataPointManager.PointType.GASBUDDY;
        }
        else if (name.equalsIgnoreCase("MotorMouth")) {
            return LocalDataPointManager.PointType.GASBUDDY;
        }
        else if (name.equalsIgnoreCase("Yelp")) {
            return LocalDataPointManager.PointType.YELP;
        }
        else if (name.equalsIgnoreCase("Mobile01")) {
            return LocalDataPointManager.PointType.MOBILE01;
        }
        else if (name.equalsIgnoreCase("MenuMania")) {
            return LocalDataPointManager.PointType.MENUMANIA;
        }

        else {
            return LocalDataPointManager.PointType.TEMPLATE;
        }
    }

    /**
     * Example: if the merged result holds only the fourth and fifth providers in priority order,
     * the loop below skips the first three and stops at the fourth. The fourth becomes preferred
     * even though the fifth is also stored.
     */
    public SearchDataPoint(MergedSearchResult mergedResult) {
        mDataPointType = LocalDataPointManager.PointType.AGGREGATED_SEARCH;

        // Null or empty input is rejected before the map is touched, so no result is stored or
        // released.
        if(mergedResult == null || mergedResult.getResultCount() == 0) {
            throw new IllegalArgumentException("MergedSearchResult is empty");
        }

        String providerName;
        for (int i = 0; i < mergedResult.getResultCount(); i++) {
            SearchResult res = mergedResult.getResultItem(i);
            providerName = res.getProviderName().toUpperCase();
            // The first result per provider wins; a later duplicate is released here because it is
            // dropped and this object keeps no reference to it.
            if (mResults.get(providerName) == null){
                mResults.put(providerName, res);
            }
            else {
                Logger.e(LOG_TAG, "Duplicated search results for provider " + providerName);
                res.release();
            }
        }
        SearchResult result = null;
        LocalDataPointManager.PointType type = null;
        // Walks priority order, not merged-result order, so the preferred result does not depend
        // on the order in which providers appear.
        for (String key : smProviderPriority) {
            if (mResults.containsKey(key)) {
                result = mResults.get(key);
                type = dataPointTypeFromProvider(key);
                break;
            }
        }

        // Reached only when no stored key is in the priority list. The entry taken is whichever
        // the HashMap iterator returns first, so with several unknown providers the choice is
        // unspecified, and the type here is TEMPLATE. The map is non-empty at this point because
        // the first result is always stored.
        if (result == null) {
            // this is the case when a 3rd party provider shows up.
            Map.Entry<String, SearchResult> pair = mResults.entrySet().iterator().next();
            if (pair != null) {
                result = pair.getValue();
                type = dataPointTypeFromProvider(pair.getKey());
            }
        }

        mPreferredDataPointType = type;
        mSearchResult = result;

        if (mSearchResult == null) {
            throw new IllegalArgumentException("MergedSearchResult contains nothing of interest");
        }
        // Seeds the cached distance; updateDistance may replace it later, while
        // getDistanceFromOrigin keeps reading the raw result.
        mDistance = mSearchResult.getDistanceFromOrigin();
    }

    /**
     * Wraps one result. Unlike the merged constructor, it takes its own reference through retain,
     * which this object's release gives back.
     */
    public SearchDataPoint(SearchResult searchResult, LocalDataPointManager.PointType dataPointType) {
        if(searchResult == null || dataPointType == null) {
            throw new IllegalArgumentException();
        }
        mPreferredDataPointType = dataPointType;
        mDataPointType = dataPointType;
        mSearchResult = searchResult;
        mDistance = mSearchResult.getDistanceFromOrigin();
        mResults.put(searchResult.getProviderName().toUpperCase(), searchResult);
        mSearchResult.retain();
    }

    /**
     * This is a helper function for POI disambiguation
     * @return the preferred search result
     */
    public SearchResult getRawSearchResult() {
        return mSearchResult;
    }

    /**
     * @return a copy of all search results, one per provider
     */
    public List<SearchResult> getAllRawSearchResults() {
        return new ArrayList<SearchResult>(mResults.values());
    }

    /**
     * @return the number of providers with a search result
     */
    public int getSearchResultsCount() {
        return mResults.size();
    }

    /** return true if search results contain a Yelp search result
     * @return boolean indicating yes or no
     */
    public boolean hasYelpResult(){
        return mResults.containsKey("Yelp".toUpperCase());
    }

    /** return true if search results contain a four square search result
     * @return boolean indicating yes or no
     */
    public boolean hasFoursqaureResult(){
        return mResults.containsKey("Foursquare".toUpperCase());
    }

    public LocalDataPointManager.PointType getPreferredDataPointType() {
        return mPreferredDataPointType;
    }

    /** return quarerex ID associated with the POI if any.
     * @return the quarerex ID or empty string if none.
     */
    public String getQuareRexID() {
        // Reads only the preferred result's GUID value at index 0; isSameAs uses it as the first
        // test of identity.
        return mSearchResult.valueForKeyAtIndex("GUID", 0);
    }

    /**
     * Synchronized with updateDistance, so a 64-bit write is never seen half done and the latest
     * value is visible across threads.
     */
    public synchronized long getDistance() {
        return mDistance;
    }

    public synchronized void updateDistance(long distance) {
        mDistance = distance;
    }

    /**
     * @return the photo URL of the preferred search result, or null if none
     */
    public String getPhotoPath() {
    	// Only the preferred result is consulted; an image on another provider's result is
    	// ignored.
    	if(mSearchResult.doesKeyExist("image")){
    		return mSearchResult.valueForKeyAtIndex("image", 0);
    		}
        return null;
    }

    /** return the Yelp rating
     * @return the rating, or 0 if there is none or it can't be parsed
     */
    public float getRating() {
        // Example: a rating text of 4.5 returns 4.5. An empty or non-numeric text makes parseFloat
        // throw NumberFormatException, which is logged and turned into 0.
        SearchResult r = mResults.get("Yelp".toUpperCase());
        String str = null;
        if (r != null) {
            str = r.valueForKeyAtIndex("rating", 0);
        }
        if(str != null) {
            try {
                return Float.parseFloat(str);
            } catch(NumberFormatException e) {
                // this might come from a server and we don't want to crash for that
                Logger.e("YelpDataPoint", "bad rating key value: " + str);
            }
        }
        return 0;
    }

    /**
     * Reads from the same provider entry as getRating. A missing entry, a missing key or
     * non-integer text such as 12.0 returns 0.
     */
    public int getTotalReviewCount() {
        SearchResult r = mResults.get("Yelp".toUpperCase());
        String str = null;
        if (r != null){
            str = r.valueForKeyAtIndex("total_reviews", 0);
        }
        if(str != null) {
            try {
                return Integer.parseInt(str);
            } catch(NumberFormatException e) {
                // this might come from a server and we don't want to crash for that
                Logger.e("YelpDataPoint", "bad review count key value: " + str);
            }
        }
        return 0;
    }

    /** does the POI offer a deal
     * @return yes if POI offers deal otherwise no
     */
    public boolean hasDeal() {
        // The rating provider's deals key is checked first, and the menu provider's only when that
        // gives false. Only the presence of the key counts; its value is never read.
        SearchResult r = mResults.get("Yelp".toUpperCase());
        boolean hasDeal = false;

        if (r != null){
            hasDeal = r.doesKeyExist("deals");
        }

        if (!hasDeal) {
            r = mResults.get("MenuMania".toUpperCase());
            if (r != null) {
                hasDeal = r.doesKeyExist("deals");
            }
        }
        return hasDeal;
    }

    /**
     * Empty text is skipped before parsing, so it returns 0 without a log entry; other unparsable
     * text is logged. The count is returned as a float.
     */
    public float getCheckinCount() {
        SearchResult r = mResults.get("Foursquare".toUpperCase());
        String str = null;
        if (r != null) {
            str = r.valueForKeyAtIndex("total_checkin", 0);
        }
        if(str != null && ! str.isEmpty()) {
            try {
                return Float.parseFloat(str);
            } catch(NumberFormatException e) {
                // this might come from a server and we don't want to crash for that
                Logger.e("FourSquareDataPoint", "bad total_checkin key value: " + str);
            }
        }
        return 0;
    }

    public boolean hasSpecial() {
        // Checks only the check-in provider's deals key; hasDeal covers the other two providers.
        SearchResult r = mResults.get("Foursquare".toUpperCase());
        return r == null ? false : r.doesKeyExist("deals");
    }

    /**
     * The gas-prices entry wins when both fuel providers are stored. It returns null when neither
     * is stored, and each fuel getter turns that into its fallback.
     */
    private SearchResult getGasResult() {
        SearchResult r = mResults.get("Gas prices".toUpperCase());
        if (r == null) {
            r = mResults.get("MotorMouth".toUpperCase());
        }
        return r;
    }

    /**
     * Example: a fuel_price of 3.459 returns 3.459. No fuel result, a missing key or empty text
     * returns 0.
     */
    public float getPrice() {

        SearchResult r = getGasResult();
        String str = null;
        if ( r != null) {
            str = r.valueForKeyAtIndex("fuel_price", 0);
        }
        if (str != null && ! str.isEmpty()) {
            try {
                return Float.parseFloat(str);
            } catch (NumberFormatException e) {
                // this might come from a server and we don't want to crash for that
                Logger.e("GasDataPoint", "bad fuel_price key value: " + str);
            }
        }
        return 0;
    }

    /**
     * A null brand and the exact text Unbranded both become an empty string, so callers can test
     * isEmpty; other casings of Unbranded pass through unchanged.
     */
    public String getBrandName() {
        SearchResult r;
        String brand_name = "";
        r = getGasResult();
        if (r != null) {
            brand_name = r.valueForKeyAtIndex("brand", 0);
        }
        return ((brand_name == null) || brand_name.equals("Unbranded")) ? "" : brand_name;
    }

    /**
     * A stored value replaces the default only when it is non-null and non-empty. With default L,
     * a missing key gives L, and a stored value of gal gives gal.
     */
    public String getPriceUnit(String defaultValue) {
        SearchResult r = getGasResult();
        String str = defaultValue;

        if (r != null) {
            str = r.valueForKeyAtIndex("fuel_price_unit", 0);
        }
        if (str == null || str.isEmpty()){
            str = defaultValue;
        }
        return str;
    }

    /**
     * Same fallback rule as getPriceUnit, applied to the fuel_type key.
     */
    public String getFuelType(String defaultValue) {

        SearchResult r = null;
        String str = defaultValue;

        r = getGasResult();
        if (r != null) {
            str = r.valueForKeyAtIndex("fuel_type", 0);
        }

        if (str == null || str.isEmpty()){
            str = defaultValue;
        }
        return str;
    }

    //--------------------------------------
    // LocalDataPoint interface methods
    //--------------------------------------
    @Override
    public GeographicCoord getPosition() {
        // A fresh coordinate is filled by the preferred result. Null is returned instead of an
        // unfilled object when that result reports no position.
        GeographicCoord pos = new GeographicCoord();
        if (mSearchResult.getPosition(pos) == false) {
            pos = null;
        }
        return pos;
    }

    @Override
    public LocalDataPointManager.PointType getDataPointType() {
        return mDataPointType;
    }

    @Override
    public boolean isSameAs(LocalDataPointManager.LocalDataPoint otherData) {
        // Only another SearchDataPoint can match. Example: GUIDs A and A match, A and B differ,
        // and A against an empty GUID differs. Two empty GUIDs fall back to comparing the
        // preferred raw results.
        boolean result = false;
        if(otherData instanceof SearchDataPoint) {
            SearchDataPoint otherLD = (SearchDataPoint) otherData;
            String thisID = getQuareRexID();
            String otherID = otherLD.getQuareRexID();

            // only one of them has an ID, not the same
            if (thisID.isEmpty() != otherID.isEmpty()) {
                result = false;
            }
            else if (thisID.isEmpty() == false) {
                //both have ID check IDs only
                result = thisID.equals(otherID);
            }
            else {
                // neither of them has an ID
                result = mSearchResult.isSameAs(otherLD.getRawSearchResult());
            }
        }
        return result;
    }

    //------------------------------------------------------------------------
    // Reference counting methods
    //------------------------------------------------------------------------
    @Override
    public void release() {
        // Releases every stored result, not only the preferred one, so each result in the map gets
        // one release per call.
        for (SearchResult sr : mResults.values()) {
            if (sr != null) {
                sr.release();
            }
        }
    }

    @Override
    public void retain() {
        // Mirrors release over the same set of results; pairing retain and release on this object
        // keeps the counts of all stored results in step.
        for (SearchResult sr : mResults.values()) {
            if (sr != null) {
                sr.retain();
            }
        }
    }

    @Override
    public void logRefCount() {
        for (SearchResult sr : mResults.values()) {
            if (sr != null) {
                sr.logRefCount();
            }
        }
    }

    //------------------------------------------------------------------------------------------
    // INameAndAddress interface methods
    //------------------------------------------------------------------------------------------
    @Override
    public String getName() {
        // This and the address calls below read the preferred result only.
        return mSearchResult.getName();
    }

    @Override
    public List<Integer> getPOITypeIDs() {
        return mSearchResult.getPOITypeIDs();
    }

    @Override
    public int getNativeID_INameAndAddress() {
        return mSearchResult.getNativeID_INameAndAddress();
    }

    @Override
    public IAddressComponents getAddressComponents() {
        return mSearchResult.getAddressComponents();
    }

    @Override
    public String getAddressComponent(INameAndAddress.AddressComponentType componentType) {
        return mSearchResult.getAddressComponent(componentType);
    }

    @Override
    public List<String> getAddressLines() {
        return mSearchResult.getAddressLines();
    }

    @Override
    public boolean isRichPOI() {
        return mSearchResult.isRichPOI();
    }

    //------------------------------------------------------------------------------------------
    // IKeyValuePairs interface methods
    //------------------------------------------------------------------------------------------
    @Override
    public int getNativeID_IKeyValuePairs() {
        // Key-value lookups see only the preferred result; other providers' keys are reachable
        // through the provider-specific getters or getAllRawSearchResults.
        return mSearchResult.getNativeID_IKeyValuePairs();
    }

    @Override
    public boolean doesKeyExist(String key) {
        return mSearchResult.doesKeyExist(key);
    }

    @Override
    public long numberOfKeys() {
        return mSearchResult.numberOfKeys();
    }

    @Override
    public String keyForIndex(long idx) {
        return mSearchResult.keyForIndex(idx);
    }

    @Override
    public long numberOfValuesForKey(String key) {
        return mSearchResult.numberOfValuesForKey(key);
    }

    @Override
    public String valueForKeyAtIndex(String key, long idx) {
        return mSearchResult.valueForKeyAtIndex(key, idx);
    }

    //------------------------------------------------------------------------------------------
    // ISearchResult interface methods
    //------------------------------------------------------------------------------------------
    @Override
    public boolean getPosition(GeographicCoord pos) {
        return mSearchResult.getPosition(pos);
    }

    @Override
    public SearchResultType getType() {
        return mSearchResult.getType();
    }

    @Override
    public Location getLocation() {
        return mSearchResult.getLocation();
    }

    @Override
    public int getDistanceFromOrigin() {
        // Reads the raw result on each call, so it ignores any value set by updateDistance.
        return mSearchResult.getDistanceFromOrigin();
    }

    @Override
    public int getDetourDistance() {
        return mSearchResult.getDetourDistance();
    }

    @Override
    public boolean getOriginPosition(GeographicCoord pos) {
        return mSearchResult.getOriginPosition(pos);
    }

    @Override
    public String getProviderName() {
        return mSearchResult.getProviderName();
    }

    @Override
    public long getKeywordMatchRank() {
        // This and getKeywordMatch return constants instead of delegating, so a SearchDataPoint
        // always reports rank 0 and no keyword match.
        return 0;
    }

    @Override
    public KeywordMatchInfo getKeywordMatch(INameAndAddress.AddressComponentType componentType) {
        return null;
    }

}
