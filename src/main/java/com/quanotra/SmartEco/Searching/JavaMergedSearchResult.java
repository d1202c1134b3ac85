/*
 * Presents one search result as a merged result with a single entry, forwarding reference counting
 * to it. JavaSearchResultList wraps each plain result this way and then drops its own reference.
 */
package com.quanotra.SmartEco.Searching;

import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;

import java.util.HashSet;
import java.util.Set;

/**
 * A simple class that wraps a single {@link ISearchResult} as an {@link IMergedSearchResult}.
 */
  public class JavaMergedSearchResult implements IMergedSearchResult {
    /**
     * The constructor retains it, so the caller keeps and must release its own reference.
     */
    private ISearchResult mSearchResult;
    public JavaMergedSearchResult(ISearchResult searchResult) {
      mSearchResult = searchResult;
      mSearchResult.retain();
    }
	  
    @Override
    public void retain() {
      mSearchResult.retain();
    }

    @Override
    public void release() {
      mSearchResult.release();
    }

    @Override
    public void logRefCount() {
      mSearchResult.logRefCount();
    }

    @Override
    public ISearchResult getResultItem() {
      // Retains before returning, so every caller owns a reference and must release it.
      mSearchResult.retain();
      return mSearchResult;
    }

    @Override
    public ISearchResult getResultItem(int listIndex) {
      // Only index 0 exists; any other index yields null.
      return listIndex == 0 ? getResultItem() : null;
    }

    @Override
    public int getResultCount() {
      return 1;
    }

    @Override
    public Set<String> getProviders() {
      // Builds a new set holding just this result's provider name on each call.
      Set<String> providersSet = new HashSet<String>();
      providersSet.add(mSearchResult.getProviderName());
      return providersSet;
    }
  }
