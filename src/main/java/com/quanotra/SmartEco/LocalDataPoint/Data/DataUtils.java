/*
 * Builds IDataWrapper views over the data point and search result types and reads typed values out
 * of a wrapper or a search result by key. The general create dispatches on the runtime type and
 * hands each case to a typed overload that constructs one wrapper. The getters read a key's value,
 * at index 0 for search results, and parse it, returning null rather than throwing when the text
 * is missing or not a number.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.MovieDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

@SuppressWarnings("HardCodedStringLiteral")
public final class DataUtils {

    /**
     * The checks run in this order, so a point matching more than one type gets the first matching
     * wrapper; a point of none of these types yields null, which callers must handle.
     */
    public static IDataWrapper create( final LocalDataPointManager.LocalDataPoint pnt ) {
        if( pnt instanceof SearchDataPoint )
            return create( (SearchDataPoint)pnt );

        if( pnt instanceof MovieDataPoint )
            return create( (MovieDataPoint)pnt );

        if( pnt instanceof ISearchResult )
            return create( (ISearchResult)pnt );

        return null;
    }

    public static IDataWrapper create( final ISearchResult result ) {
        return new DataWrapperSearchResult( result );
    }

    /**
     * The merged result is not wrapped directly: the wrapper builds a new SearchDataPoint around
     * it.
     */
    public static IDataWrapper create( final MergedSearchResult result ) {
        return new DataWrapperSearchDataPoint( result );
    }

    public static IDataWrapper create( final SearchDataPoint point ) {
        return new DataWrapperSearchDataPoint( point );
    }

    public static IDataWrapper create( final MovieDataPoint point ) {
        return new DataWrapperMovieDataPoint( point );
    }

    public static String getString( final IDataWrapper data, final String key ) {
        return data.getValueForKey( key );
    }

    /**
     * Integer.valueOf throws NumberFormatException for a null string too, so a missing key and a
     * non-numeric value like "abc" both return null, while "42" returns 42.
     */
    public static Integer getInteger( final IDataWrapper data, final String key ) {
        Integer value = null;

        try {
            value = Integer.valueOf( data.getValueForKey(key) );
        }
        catch( NumberFormatException e ) { /* do nothing*/ }

        return value;
    }

    /**
     * As with getInteger, a null or unparsable value such as "1.5" yields null instead of an
     * exception.
     */
    public static Long getLong( final IDataWrapper data, final String key ) {
        Long value = null;

        try {
            value = Long.valueOf( data.getValueForKey(key) );
        }
        catch( NumberFormatException e ) { /* do nothing*/ }

        return value;
    }

    /**
     * Float.valueOf on null throws NullPointerException, not NumberFormatException, so the null
     * check is needed; "3.5" gives 3.5f, "x" gives null.
     */
    public static Float getFloat( final IDataWrapper data, final String key ) {
        Float value = null;

        try {
            final String str = data.getValueForKey(key);
            if( str != null )
                value = Float.valueOf( str );
        }
        catch( NumberFormatException e ) { /* do nothing*/ }

        return value;
    }

    /**
     * Only the first value (index 0) of a multi-valued key is returned.
     */
    public static String getString( final ISearchResult data, final String key ) {
        return data.valueForKeyAtIndex( key, 0l );
    }

    public static Integer getInteger( final ISearchResult data, final String key ) {
        Integer value = null;

        try {
            value = Integer.valueOf( data.valueForKeyAtIndex(key, 0l) );
        }
        catch( NumberFormatException e ) { /* do nothing*/ }

        return value;
    }

    public static Float getFloat( final ISearchResult data, final String key ) {
        Float value = null;

        try {
            final String str = data.valueForKeyAtIndex(key, 0l);
            if( str != null )
                value = Float.valueOf( str );
        }
        catch( NumberFormatException e ) { /* do nothing*/ }

        return value;
    }


}
