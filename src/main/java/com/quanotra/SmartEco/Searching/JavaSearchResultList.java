package com.quanotra.SmartEco.Searching;

import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.Map;

/**
 * A simple class that wraps an array of search results,
 * implementing full {@link ISearchResultList} functionality.
 */
public class JavaSearchResultList implements ISearchResultList {
    private final IMergedSearchResult[] mResults;
	
    /**
     * Constructor.
     * @param results The array of merged search results, which this class takes ownership of.
     */
    public JavaSearchResultList(IMergedSearchResult[] results) {
        // The array is kept as given, not copied.
        mResults = results;
    }

    /**
     * Constructor.
     * @param results The array of search results, which this class takes ownership of.
     * The object takes ownership of the results (releases them when they are no longer needed).
     */
    public JavaSearchResultList(ISearchResult[] results) {
        // Each wrapper retains its result and then the passed-in reference is released. The list
        // ends up owning one reference per result: a result at count 1 goes to 2, then back to 1.
        final IMergedSearchResult[] mergedSearchResults = new JavaMergedSearchResult[results.length];
        for (int i = 0; i < results.length; ++i) {
            mergedSearchResults[i] = new JavaMergedSearchResult(results[i]);
            results[i].release();
        }
        mResults = mergedSearchResults;
    }

    @Override
    public void retain() {
        for (IMergedSearchResult mergedSearchResult : mResults) {
            mergedSearchResult.retain();
        }
    }
    
    @Override
    public void release() {
        for (IMergedSearchResult mergedSearchResult : mResults) {
            mergedSearchResult.release();
        }
    }

    @Override
    public ISearchResult getResultItem(int listIndex) {
    	// No bounds check here, so an index outside 0 to length-1 throws
    	// ArrayIndexOutOfBoundsException. The returned item is retained.
    	final ISearchResult result = mResults[listIndex].getResultItem();
    	return result;
	}

    @Override
    public void logRefCount() {
        for (IMergedSearchResult mergedSearchResult : mResults) {
            mergedSearchResult.logRefCount();
        }
    }
    
    @Override
    public Map<String, SearchResultList> getResultsSegregatedByProviderName() {
      // Per-provider grouping is not available for this list.
      throw new UnsupportedOperationException();
    }

    @Override
    public int getResultCount() {
        return mResults.length;
    }
    
    @Override
    public IMergedSearchResult getMergedResults(int listIndex) {
      IMergedSearchResult mergedResult = null;
      if (listIndex >= 0 && listIndex < mResults.length) {
        mergedResult = mResults[listIndex];
        // The returned merged result is retained, and the caller releases it. Out-of-range indexes
        // give null.
        mergedResult.retain();
      }
        return mergedResult;
    }

}
