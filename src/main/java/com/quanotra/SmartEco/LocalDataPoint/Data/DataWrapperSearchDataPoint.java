/*
 * Adapts a SearchDataPoint, which can hold several raw search results, to IDataWrapper. Location,
 * distance, name, type, POI IDs and key lookups forward to the point, with key lookups reading
 * index 0. getCount, getProviders and getItem expose the individual raw results, each item wrapped
 * anew through DataUtils as a DataWrapperSearchResult. The provider name is fixed once at
 * construction, with one renaming case for GasBuddy points.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.ArrayList;
import java.util.List;

public class DataWrapperSearchDataPoint implements IDataWrapper {

    private final SearchDataPoint mPoint;
    /**
     * Set only in the constructors; may differ from the point's own provider name because of the
     * renaming rule.
     */
    private final String mProvider;

    /**
     * The retain here ties one reference on the point to this wrapper, released through release().
     */
    public DataWrapperSearchDataPoint( final SearchDataPoint point ) {

        mPoint = point;

        // increase reference count
        mPoint.retain();

        // GasBuddy points reporting the provider name "Jupiter" are exposed
        // under our provider name "Gas".
        if( mPoint.getDataPointType() == LocalDataPointManager.PointType.GASBUDDY && mPoint.getProviderName().equalsIgnoreCase("Jupiter")) {
            mProvider = "Gas";
        } else {
            mProvider = mPoint.getProviderName();
        }
    }

    /**
     * Builds its own SearchDataPoint from the merged result; this constructor makes no retain call
     * and applies no provider renaming.
     */
    public DataWrapperSearchDataPoint( final MergedSearchResult result ) {
        mPoint = new SearchDataPoint( result );
        mProvider = mPoint.getProviderName();
    }

    @Override
    public String getProvider() {
        return mProvider;
    }

    @Override
    public Location getLocation() {
        return mPoint.getLocation();
    }

    @Override
    public Long getDistance() {
        return mPoint.getDistance();
    }

    @Override
    public boolean hasKey( final String key ) {
        return mPoint.doesKeyExist( key );
    }

    @Override
    public String getValueForKey( final String key ) {
        return mPoint.valueForKeyAtIndex( key, 0 );
    }

    @Override
    public String getName() {
        return mPoint.getName();
    }

    @Override
    public SearchResultType getType() {
        return mPoint.getType();
    }

    @Override
    public List<Integer> getPOITypeIDs() {
        return mPoint.getPOITypeIDs();
    }

    @Override
    public void retain() {
        mPoint.retain();
    }

    @Override
    public void release() {
        mPoint.release();
    }

    @Override
    public void logRefCount() {
        mPoint.logRefCount();
    }

    /**
     * Entry i is the provider of raw result i, so the raw result list must hold at least
     * getCount() entries; for three results the list has three names in result order.
     */
    @Override
    public List<String> getProviders() {
        ArrayList<String> providers = new ArrayList<>( getCount() );
        List<SearchResult> results = mPoint.getAllRawSearchResults();
        for (int i = 0; i < getCount(); ++i) {
            providers.add(results.get(i).getProviderName());
        }
        return providers;
    }

    @Override
    public int getCount() {
        return mPoint.getSearchResultsCount();
    }

    /**
     * Valid indices run from 0 to getCount() minus 1; each call creates a new wrapper that retains
     * that raw result, so every returned item carries its own reference.
     */
    @Override
    public IDataWrapper getItem( final int index ) {
        return DataUtils.create( (ISearchResult)mPoint.getAllRawSearchResults().get(index) );
    }


}
