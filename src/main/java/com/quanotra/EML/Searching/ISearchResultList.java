package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.Map;

//-------------------------------------------------------------------------------------------------
/**
 * Allows access to the results of a search.
 */
public interface ISearchResultList extends ReferenceCountable {


    /**
     * @return the number of results in the container.
     */
    public int getResultCount();

    /**
     * @param i Getter index, must be less than getResultCount().
     * @return the result at the given index.
     */
    public ISearchResult getResultItem(int i);

    /**
     * @param index Getter index.
     * @return the merged search result for that index.
     */
    public IMergedSearchResult getMergedResults(int index);


    /**
     * @return the results, segregated by provider name.
     */
    public Map<String,SearchResultList> getResultsSegregatedByProviderName();

}
