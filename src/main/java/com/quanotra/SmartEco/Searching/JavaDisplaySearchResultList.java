package com.quanotra.SmartEco.Searching;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

/**
 * A simple class that wraps a {@link ISearchResultList}, allowing it
 * to be backed by an updatable array list.
 */
public class JavaDisplaySearchResultList implements ISearchResultList {
  /**
   * An interface used to filter the individual search results in a {@link ISearchResultList}.
   *
   */
  public interface ISearchResultFilter {
    /**
     * Determines whether or not a specific search result index should be included
     * in an {@link ISearchResultList}.
     * @param index The index of the search result.
     * @param searchResultList The search result list.
     * @return true if the search result matches the filter.
     */
    boolean matches(int index, JavaDisplaySearchResultList searchResultList);
  }

  private final SmartList<ISearchResult> mOriginalSearchResultListContents;
  private final ISearchResultList mOriginalList;
  private final int mResultCount;
  /**
   * Maps display position to original index. Sorting reorders only this list, so original indexes
   * stay valid for calls into mOriginalList.
   */
  private final ArrayList<Integer> mOrderedIndexes;

  /**
   * Constructor.
   *
   * @param originalList The "original" search result list.
   */
  public JavaDisplaySearchResultList(final ISearchResultList originalList) {
    mOriginalSearchResultListContents = new SmartList<ISearchResult>();
    mOrderedIndexes = new ArrayList<Integer>();
    // A null original gives an empty list: item getters return null and counts return 0.
    if (originalList != null) {
      int originalIndex;
      mOriginalList = originalList;
      // Holds the original list for this wrapper's lifetime, balanced by release().
      mOriginalList.retain();
      // The count is fixed here; later changes to the original are not seen.
      mResultCount = originalList.getResultCount();
      for (originalIndex = 0; originalIndex < mResultCount; ++originalIndex) {
        final ISearchResult result = originalList.getResultItem(originalIndex);
        // The reference from getResultItem is released once the item is in the contents list, even
        // if add throws.
        try {
          mOriginalSearchResultListContents.add(result);
          mOrderedIndexes.add(originalIndex);
        } finally {
          result.release();
        }
      }
    } else {
      mOriginalList = null;
      mResultCount = 0;
    }
  }
  
  @Override
  public Map<String, SearchResultList> getResultsSegregatedByProviderName() {
    if (mOriginalList != null) {
      return mOriginalList.getResultsSegregatedByProviderName();
    } else {
      return null;
    }
  }

  @Override
  public ISearchResult getResultItem(int listIndex) {
    ISearchResult result = null;
    // Out-of-range indexes give null. A returned item is retained, and the caller releases it.
    if (listIndex >= 0 && listIndex < mResultCount) {
      final int searchResultIndex = mOrderedIndexes.get(listIndex);
      result = mOriginalSearchResultListContents.getNonRetained(searchResultIndex);
      result.retain();
    }
    return result;
  }

  public int getResultItemCount(int listIndex) {
    int count = 0;
    // Out-of-range indexes give 0. In range, mResultCount > 0 guarantees mOriginalList is set.
    if (listIndex >= 0 && listIndex < mResultCount) {
      final int searchResultIndex = mOrderedIndexes.get(listIndex);
      final IMergedSearchResult mergedSearchResult = mOriginalList.getMergedResults(searchResultIndex);
      try {
        count = mergedSearchResult.getResultCount();
      } finally {
        mergedSearchResult.release();
      }
    }
    return count;
  }

  /**
   * Gets the original (not sorted) search result with the specified offset index.
   *
   * @param listIndex The sorted list index of the search result.
   * @param offsetIndex The original index of the search result within the offset results (if there are any).
   *                   Zero indexed.
   * @return The result or null if it couldn't be retrieved.
   */
  public ISearchResult getOffsetResultItem(int listIndex, int offsetIndex) {
    ISearchResult result = null;
    if (listIndex >= 0 && listIndex < mResultCount && offsetIndex >= 0) {
      final int searchResultIndex = mOrderedIndexes.get(listIndex);
      final IMergedSearchResult mergedSearchResult = mOriginalList.getMergedResults(searchResultIndex);
      try {
        result = mergedSearchResult.getResultItem(offsetIndex);
      } finally {
        mergedSearchResult.release();
      }
    }
    return result;
  }

  @Override
  public int getResultCount() {
    return mResultCount;
  }
  
  @Override
  public void retain() {
    // Retains both the original list and the contents, so each stays paired with release().
    if (mOriginalList != null) {
      mOriginalList.retain();
      mOriginalSearchResultListContents.retain();
    }
  }
  
  @Override
  public void release() {
    if (mOriginalList != null) {
      mOriginalList.release();
      mOriginalSearchResultListContents.release();
    }
  }

  @Override
  public void logRefCount() {
    if (mOriginalList != null) {
      mOriginalList.logRefCount();
    }
  }

  /**
   * Sorts the search result list.
   *
   * @param comparator The comparator to use to sort the search results.
   */
  public void sort(final Comparator<ISearchResult> comparator) {
    // Reorders only the index list. The comparator gets non-retained items that it must not
    // release or keep. Collections.sort is stable, so equal items keep their original order.
    Collections.sort(mOrderedIndexes, new Comparator<Integer>() {

      @Override
      public int compare(Integer lhs, Integer rhs) {
        ISearchResult lhsr = mOriginalSearchResultListContents.getNonRetained(lhs);
        ISearchResult rhsr = mOriginalSearchResultListContents.getNonRetained(rhs);
        return comparator.compare(lhsr, rhsr);
      }
      });
  }

  /**
   * Gets the search results that have been merged because they pointed at the same search result
   * (from multiple providers).
   * @param listIndex This list index of the first entry for the merged search results.
   */
  @Override
  public IMergedSearchResult getMergedResults(int listIndex) {
    IMergedSearchResult mergedResults = null;
    if (listIndex >= 0 && listIndex < mResultCount) {
      final int searchResultIndex = mOrderedIndexes.get(listIndex);
      // The display index is translated through the sorted order before asking the original list.
      mergedResults = mOriginalList.getMergedResults(searchResultIndex);
    }
    return mergedResults;
  }
}
