/*
 * Wraps a SearchResult as a local data point and forwards nearly all key-value and search result
 * calls to it. Two values live in the wrapper itself: the provider name, taken from the result or
 * supplied by the caller, and a distance that starts as the result's distance from origin and can
 * later be changed under the object's lock. The typed getters read a key's first value and fall
 * back to 0, logging an error for unparsable text. Two points are judged the same by their GUID
 * values when both have one, otherwise by the result's own comparison.
 */
package com.quanotra.SmartEco.LocalDataPoint.DataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.KeywordMatchInfo;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * SearchResultDataPoint wraps a {@link SearchResult} as a local data point.
 *
 * This class provides an interface very similar to a {@link SearchResult} by implementing
 * {@link ISearchResult}.
 */
@SuppressWarnings({"NonBooleanMethodNameMayNotStartWithQuestion", "UnusedDeclaration"})
public class SearchResultDataPoint implements LocalDataPointManager.LocalDataPoint, ISearchResult {

    private static final String LOG_TAG = "SearchResultDataPoint";

    private final SearchResult mResult;
    private final String mProvider;

    // Guarded by this object's monitor through getDistance and updateDistance;
    // getDistanceFromOrigin still reads the wrapped result, so the two differ after an update.
    private long mDistance;

    public SearchResultDataPoint( final SearchResult result ) {
        Assert.assertNotNull( result );

        mResult = result;
        mProvider = result.getProviderName();
        mDistance = result.getDistanceFromOrigin();
    }

    // The given provider replaces the result's own name in getProviderName; the distance still
    // starts from the result.
    public SearchResultDataPoint( final SearchResult result, final String provider ) {
        Assert.assertNotNull( result );

        mResult = result;
        mProvider = provider;
        mDistance = result.getDistanceFromOrigin();
    }

    // Synchronized so a value set by updateDistance on another thread is seen here.
    public synchronized long getDistance() {
        return mDistance;
    }

    public synchronized void updateDistance( final long distance ) {
        mDistance = distance;
    }

    public String getString( final String key ) {
        return mResult.valueForKeyAtIndex( key, 0 );
    }

    // A missing key returns 0 silently, "2.5" returns 2.5f, and "n/a" returns 0 with an error
    // logged, so callers cannot tell a stored zero from a missing or bad value.
    public float getFloat( final String key ) {
        float v = 0.0f;

        final String s = mResult.valueForKeyAtIndex( key, 0 );
        if( s != null ) try {
            v = Float.parseFloat( s );
        }
        catch( NumberFormatException e ) {
            Logger.e( LOG_TAG, "bad float key: " + key + " with value: " + s );
        }

        return v;
    }

    // Same rules as getFloat: "12" gives 12, while "12.0" fails Integer.parseInt, logs an error
    // and gives 0.
    public int getInt( final String key ) {
        int v = 0;

        final String s = mResult.valueForKeyAtIndex( key, 0 );
        if( s != null ) try {
            v = Integer.parseInt( s );
        }
        catch( NumberFormatException e ) {
            Logger.e( LOG_TAG, "bad integer key: " + key + " with value: " + s );
        }

        return v;
    }

    @Override
    public LocalDataPointManager.PointType getDataPointType() {
        // Every instance reports the TEMPLATE type, whatever the wrapped result is.
        return LocalDataPointManager.PointType.TEMPLATE;
    }

    // Fills a fresh coordinate from the result and returns null when the result reports no
    // position.
    @Override
    public GeographicCoord getPosition() {
        GeographicCoord result = new GeographicCoord();
        if( !mResult.getPosition( result ) ) result = null;
        return result;
    }

    // Only another SearchResultDataPoint can match; any other point type yields false.
    @Override
    public boolean isSameAs( final LocalDataPointManager.LocalDataPoint other ) {
        boolean result = false;

        if( other instanceof SearchResultDataPoint ) {
            final SearchResultDataPoint o = (SearchResultDataPoint)other;

            final String guid1 = mResult.valueForKeyAtIndex( "GUID", 0 );
            final String guid2 = o.mResult.valueForKeyAtIndex( "GUID", 0 );

            // if we don't have guid on both then do normal search result "is same"
            if( guid1.isEmpty() ^ guid2.isEmpty() ) {
                result = false;
            }
            else if( !guid1.isEmpty() ) {
                result = guid1.equals( guid2 );
            }
            else {
                result = mResult.isSameAs( o.mResult );
            }
        }

        return result;
    }

    // reference counting

    @Override
    public void retain() {
        // Reference counting is delegated to the wrapped result, so this point and the result
        // share one count.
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
    public int getNativeID_INameAndAddress() {
        return mResult.getNativeID_INameAndAddress();
    }

    @Override
    public IAddressComponents getAddressComponents() {
        return mResult.getAddressComponents();
    }

    @Override
    public String getAddressComponent( INameAndAddress.AddressComponentType componentType ) {
        return mResult.getAddressComponent( componentType );
    }

    @Override
    public List< String > getAddressLines() {
        return mResult.getAddressLines();
    }

    @Override
    public String getName() {
        return mResult.getName();
    }

    @Override
    public List< Integer > getPOITypeIDs() {
        return mResult.getPOITypeIDs();
    }

    @Override
    public boolean isRichPOI() {
        return mResult.isRichPOI();
    }

    // IKeyValuePairs interface implementation

    @Override
    public int getNativeID_IKeyValuePairs() {
        return mResult.getNativeID_IKeyValuePairs();
    }

    @Override
    public boolean doesKeyExist( final String key ) {
        return mResult.doesKeyExist( key );
    }

    @Override
    public long numberOfKeys() {
        return mResult.numberOfKeys();
    }

    @Override
    public String keyForIndex( final long index ) {
        return mResult.keyForIndex( index );
    }

    @Override
    public long numberOfValuesForKey( final String key ) {
        return mResult.numberOfValuesForKey( key );
    }

    @Override
    public String valueForKeyAtIndex( final String key, final long index ) {
        return mResult.valueForKeyAtIndex( key, index );
    }

    // ISearchResult interface implementation

    @Override
    public boolean getPosition( final GeographicCoord pos ) {
        return mResult.getPosition( pos );
    }

    @Override
    public SearchResultType getType() {
        return mResult.getType();
    }

    @Override
    public Location getLocation() {
        return mResult.getLocation();
    }

    // Reads the result's original distance, not the value kept by updateDistance.
    @Override
    public int getDistanceFromOrigin() {
        return mResult.getDistanceFromOrigin();
    }

    @Override
    public int getDetourDistance() {
        return mResult.getDetourDistance();
    }

    @Override
    public boolean getOriginPosition( final GeographicCoord pos ) {
        return mResult.getOriginPosition( pos );
    }

    @Override
    public String getProviderName() {
        // Returns the stored provider, which with the two-argument constructor may differ from the
        // result's own name.
        return mProvider;
    }

    @Override
    public long getKeywordMatchRank() {
        return mResult.getKeywordMatchRank();
    }

    @Override
    public KeywordMatchInfo getKeywordMatch( INameAndAddress.AddressComponentType componentType ) {
        return mResult.getKeywordMatch( componentType );
    }
}
