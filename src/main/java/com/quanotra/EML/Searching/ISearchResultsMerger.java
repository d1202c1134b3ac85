package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

//-------------------------------------------------------------------------------------------------
public interface ISearchResultsMerger extends ReferenceCountable {


    /**
     * Merges the given search results.
     * @param mergedResults The search results to merge.
     * @return the merged result list.
     */
    public ISearchResultList mergeResults(List<SearchResult> mergedResults);


}
