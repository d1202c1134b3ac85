/*
 * Stand-in for the native engine (libEML): SearchResultsMerger. Groups the results given that are
 * the same place (Places.merge), keeping their order.
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultsMerger;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.List;

@Implements(SearchResultsMerger.class)
public class ShadowSearchResultsMerger
{
    @Implementation
    protected SearchResultList mergeResults(List<SearchResult> results)
    {
        return ShadowSearchResultList.create(Places.merge(results));
    }
}
