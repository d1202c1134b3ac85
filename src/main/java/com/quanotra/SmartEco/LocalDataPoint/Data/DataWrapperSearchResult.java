/*
 * Adapts a single ISearchResult to IDataWrapper, forwarding provider, location, key lookups, name,
 * type and POI IDs to the result and always reporting a null distance. The constructor retains the
 * result, and retain, release and logRefCount forward to it, so both share one count. It presents
 * itself as a collection of one: count 1, one provider, and getItem(0) returning itself.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.ArrayList;
import java.util.List;

public class DataWrapperSearchResult implements IDataWrapper {

    private final ISearchResult mResult;

    public DataWrapperSearchResult( final ISearchResult result ) {
        mResult = result;

        // increase reference count
        mResult.retain();
    }

    @Override
    public String getProvider() {
        return mResult.getProviderName();
    }

    @Override
    public Location getLocation() {
        return mResult.getLocation();
    }

    @Override
    public Long getDistance() {
        return null;
    }

    @Override
    public boolean hasKey( final String key ) {
        return mResult.doesKeyExist( key );
    }

    /**
     * Only the first value (index 0) of a multi-valued key is returned.
     */
    @Override
    public String getValueForKey( final String key ) {
        return mResult.valueForKeyAtIndex(key, 0);
    }

    @Override
    public String getName() {
        return mResult.getName();
    }

    @Override
    public SearchResultType getType() {
        return mResult.getType();
    }

    @Override
    public List<Integer> getPOITypeIDs() {
        return mResult.getPOITypeIDs();
    }

    @Override
    public void retain() {
        mResult.retain();
    }

    @Override
    public void release() {
        mResult.release();
    }

    @Override
    public void logRefCount() {
        mResult.logRefCount();
    }

    @Override
    public List<String> getProviders() {
        ArrayList<String> providers = new ArrayList<>( 1 );
        providers.add( this.getProvider() );
        return providers;
    }

    @Override
    public int getCount() {
        return 1;
    }

    /**
     * Any index other than 0 throws, since the wrapper is its only item.
     */
    @Override
    public IDataWrapper getItem( final int index ) {
        if( index != 0 ) {
            throw new IndexOutOfBoundsException();
        }

        return this;
    }


}
