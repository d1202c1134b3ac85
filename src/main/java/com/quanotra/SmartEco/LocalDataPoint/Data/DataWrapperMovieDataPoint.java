/*
 * Adapts a MovieDataPoint to IDataWrapper as a single-item wrapper: provider and key lookups go to
 * the point, while location, distance, name, type and POI type IDs are always null. The
 * constructor retains the point once, and retain, release and logRefCount forward to it, so the
 * wrapper and the point share one reference count.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.MovieDataPoint;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("SpellCheckingInspection")
public class DataWrapperMovieDataPoint implements IDataWrapper {

    private final MovieDataPoint mPoint;

    /**
     * The retain here means each wrapper created holds one reference that must be balanced by a
     * release through the wrapper.
     */
    public DataWrapperMovieDataPoint( final MovieDataPoint point ) {
        mPoint = point;
        // increase reference count
        mPoint.retain();
    }

    @Override
    public String getProvider() {
        return mPoint.getProviderName();
    }

    @Override
    public Location getLocation() {
        return null;
    }

    @Override
    public Long getDistance() {
        return null;
    }

    @Override
    public boolean hasKey( final String key ) {
        return mPoint.hasKey( key );
    }

    @Override
    public String getValueForKey( final String key ) {
        return mPoint.getValueForKey( key );
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public SearchResultType getType() {
        return null;
    }

    @Override
    public List<Integer> getPOITypeIDs() {
        return null;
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
     * A fresh one-element list holding the single provider name.
     */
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
     * As a collection of one, only index 0 is valid and it returns this same wrapper.
     */
    @Override
    public IDataWrapper getItem( final int index ) {
        if( index != 0 ) {
            throw new IndexOutOfBoundsException();
        }

        return this;
    }


}
