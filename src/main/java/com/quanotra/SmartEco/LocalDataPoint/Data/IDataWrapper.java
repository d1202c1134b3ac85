/*
 * Common reference-counted view over data points and search results, offering per-key string
 * values plus an indexed set of underlying items through getCount, getProviders and getItem.
 */
package com.quanotra.SmartEco.LocalDataPoint.Data;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.List;

public interface IDataWrapper extends ReferenceCountable {

    String getProvider();

    /** May be null */
    Location getLocation();

    /** May be null */
    Long getDistance();

    boolean hasKey( final String key );

    String getValueForKey( final String key );

    String getName();

    SearchResultType getType();

    List<Integer> getPOITypeIDs();

    int getCount();

    List<String> getProviders();

    /**
     * In the shown implementations the index must lie in 0 to getCount() minus 1.
     */
    IDataWrapper getItem( final int index );

}
