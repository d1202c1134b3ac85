/*
 * Stand-in for the native engine (libEML): MergedSearchResult. Holds the results that a merge found
 * to be the same place (from one or more providers), the first leading.
 */
package com.quanotra.standin;

import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

@Implements(MergedSearchResult.class)
public class ShadowMergedSearchResult
{
    private List<SearchResult> mResults;

    static MergedSearchResult create(List<SearchResult> results)
    {
        MergedSearchResult merged = ShadowEngine.create(MergedSearchResult.class);
        ((ShadowMergedSearchResult) Shadow.extract(merged)).mResults = new ArrayList<SearchResult>(results);
        return merged;
    }

    @Implementation
    protected int getResultCount()
    {
        return mResults.size();
    }

    @Implementation
    protected SearchResult getResultItem()
    {
        return mResults.get(0);
    }

    @Implementation
    protected SearchResult getResultItem(int i)
    {
        return mResults.get(i);
    }

    @Implementation
    protected Set<String> getProviders()
    {
        Set<String> providers = new LinkedHashSet<String>();
        for (SearchResult result : mResults)
        {
            providers.add(result.getProviderName());
        }
        return providers;
    }
}
