/*
 * Reference-counted interface over a merged group of search results, giving a result count,
 * indexed access to the grouped results and the names of their providers.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.Set;

//-------------------------------------------------------------------------------------------------
public interface IMergedSearchResult extends ReferenceCountable {


    public int getResultCount();

    public ISearchResult getResultItem();
    
    public ISearchResult getResultItem(int i);

    public Set<String> getProviders();


}
