/*
 * Stand-in for the native engine (libEML): SearchResultList. Holds a search's results as groups
 * of results that are the same place (one result each unless the search merged them); an item is
 * the first of its group.
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(SearchResultList.class)
public class ShadowSearchResultList
{
    private List<List<SearchResult>> mGroups;

    static SearchResultList create(List<List<SearchResult>> groups)
    {
        SearchResultList list = ShadowEngine.create(SearchResultList.class);
        ((ShadowSearchResultList) Shadow.extract(list)).mGroups = new ArrayList<List<SearchResult>>(groups);
        return list;
    }

    @Implementation
    protected int getResultCount()
    {
        return mGroups.size();
    }

    @Implementation
    protected SearchResult getResultItem(int item)
    {
        return mGroups.get(item).get(0);
    }

    @Implementation
    protected MergedSearchResult getMergedResults(int item)
    {
        return ShadowMergedSearchResult.create(mGroups.get(item));
    }
}
