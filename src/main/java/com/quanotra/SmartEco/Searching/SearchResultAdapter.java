package com.quanotra.SmartEco.Searching;

import android.content.Context;

import com.quanotra.EML.Searching.IMergedSearchResult;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;

/**
 * This adapter embodies search results returned by the search API.  The results of the search may pass through filters and
 * sorting algorithms prior to being visible.  The underlying search results are refcounted.
 */
public class SearchResultAdapter extends BaseSearchResultAdapter {
	
	/**
	 * Convenience interface to allow easy sorting of search results.
	 */
	public interface SearchResultSort extends Comparator<ISearchResult> {
		
	}
	
	/**
	 * Convenience interface to allow easy filtering of search results.
	 */
	public interface SearchResultFilter {
		
		/**
		 * @param item A result item which may or may not be visible in the result list.
		 * @return {@code true} if the search result is to be shown.
		 */
		public boolean include(ISearchResult item);
		
	}
	
	/**
	 * A listener interface which is to be notified when the user clicks on the "Go" button associated with the row.
	 */
	public interface GoButtonClickListener {
		
		/**
		 * The method of the GoButtonClickListener interface to be implemented.  This method
		 * is called when the user taps on the "go" button to navigate to the destination.
		 * @param position The position (row) clicked in the list.
		 */
		public void onGoButtonClicked(int position);
		
	}
	
	/**
	 * A sorted search result list, obtained from the search API.
	 */
	private ISearchResultList mSearchResultList;

	/**
	 * A mapping from display position (0-based row index) to search result index.
	 */
	private Integer[] mSortFilterMap;
	
	/**
	 * The number of results after filtering.
	 */
	private int mResultCount;
	
	/**
	 * Sort method for search results.  May be null.
	 */
	private SearchResultSort mSorter;
	
	/**
	 * Filter for search results before sorting.  May be null.
	 */
	private SearchResultFilter mFilter;
	
	/**
	 * Constructor.
	 * @param ctx The context.
	 * @param manager Taxonomy manager to be used for resolving the POI icon for the name and address.
	 * @param locationIconProvider Provides location icons.
	 * @param resourceLayoutID The layout resource ID of the rows
	 * @param viewIDs A mapping from the fields of the name and address to the children views within the rows.
	 */
	public SearchResultAdapter(Context ctx, IPOITypeManager manager, IResourceProvider locationIconProvider, int resourceLayoutID,
			Map<BaseNameAndAddressAdapter.FieldName, Integer> viewIDs)
	{
		super(ctx, manager, locationIconProvider, resourceLayoutID, viewIDs);
	}
	
	/**
	 * Build the filtered, sorted index map.
	 */
	private void buildSortFilterMap() {
		// With no list the adapter is empty and the map is cleared. This branch also calls
		// notifyDataSetChanged.
		if (mSearchResultList == null) {
			mResultCount = 0;
			mSortFilterMap = null;
			notifyDataSetChanged();
		}
		else {
			int size = mSearchResultList.getResultCount();
			Integer[] newMap = null;
			int sortFilterCount = 0;
			if (size > 0) {
				// The map is sized to the full result count and filtered-out slots stay null.
				// Nulls sort to the end, so only the first sortFilterCount entries are visible
				// rows. For example, with 5 results and a filter keeping 0, 2 and 3, and no
				// sorter, the map becomes [0, 2, 3, null, null] and the count is 3.
				newMap = new Integer[size];
				if (mFilter != null) {
					for (int i = 0; i < size; i++) {
						// Each fetched item carries a reference. It is released in the finally
						// block even when the filter throws.
						ISearchResult item = mSearchResultList.getResultItem(i);
						try {
							newMap[i] = mFilter.include(item) ? i : null;
							if (newMap[i] != null) {
								++sortFilterCount;
							}
						}
						finally {
							item.release();
						}
					}
				}
				else {
					for (int i = 0; i < size; i++) {
						newMap[i] = i;	
					}
					sortFilterCount = size;
				}
				
				// Filtered-out (null) entries are sorted to the end
				Arrays.sort(newMap, new Comparator<Integer>() {
					@Override
					public int compare(Integer lhs, Integer rhs) {
						int ret = 0;
						if (rhs == null) {
							ret = lhs == null ? 0 : -1;
						}
						else if (lhs == null) {
							ret = 1;
						}
						else {
							if (mSorter != null) {
								// The sorter compares the preferred member of each merged group,
								// not the plain item at that index. Both are released whether or
								// not compare throws.
								ISearchResult left = getPreferrableResult(lhs.intValue());
								ISearchResult right = getPreferrableResult(rhs.intValue());
								try {
									ret = mSorter.compare(left, right);
								}
								finally {
									left.release();
									right.release();
								}
							}
							else {
								// With no sorter the original result order is kept. Indices lie in
								// 0..size-1, so the subtraction cannot overflow.
								ret = lhs.intValue() - rhs.intValue();
							}
						}
						return ret;
					}
				});
			}
			
			mResultCount = sortFilterCount;
			mSortFilterMap = newMap;
			notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns the current search result comparator method.
	 * @return The search result comparator method.  May be null.
	 */
	public SearchResultSort getSorter() {
		return mSorter;
	}
	
	/**
	 * Allows users of this adapter to change the comparator used to sort results.
	 * @param comparator The search result comparator method.  May be null.
	 */
	public void setSorter(SearchResultSort comparator) {
		mSorter = comparator;
		buildSortFilterMap();
	}
	
	/**
	 * Returns the current search result filter method.
	 * @return The search result filter.  May be null.
	 */
	public SearchResultFilter getFilter() {
		return mFilter;
	}
	
	/**
	 * Allows users of this adapter to change the filter used to filter results.
	 * @param predicate The search result filter method.  May be null.
	 */
	public void setFilter(SearchResultFilter predicate) {
		mFilter = predicate;
		buildSortFilterMap();
	}
	
	/**
	 * Allows updating of the adapter with a new search result list.
	 * @param searchResultList The new list of search results.  May be null.
	 */
	public void changeSearchResultList(ISearchResultList searchResultList) {
		// Passing the current list again neither retains nor releases it, so its refcount is
		// unchanged and only the map is rebuilt. Otherwise the old list is released before the new
		// one is retained.
		if (mSearchResultList != searchResultList) {
			if (mSearchResultList != null) { 
				mSearchResultList.release();
				mResultCount = 0;
			} 
			mSearchResultList = searchResultList;
	
			if (mSearchResultList != null) {
				mSearchResultList.retain();
			}
		}
		// Runs on every call, even when the list is unchanged, so filter and sort are re-applied.
		buildSortFilterMap();
	}
	
	/**
	 * Gives the result list currently used in this adapter to the caller.
	 * @return The results used in this adapter.  May return null if no list has been set.
	 * The value returned must be released by the caller.
	 */
	public ISearchResultList getSearchResultList() {
		if (mSearchResultList != null) {
			// The extra reference taken here belongs to the caller.
			mSearchResultList.retain();
		}
		return mSearchResultList;
	}
	
	@Override
	public int getCount() {
		return mResultCount;
	}

	@Override
	public ISearchResult getItem(int position) {
		// Indices map through the sort/filter table when one exists. A null slot, meaning a
		// filtered-out row, throws. The returned item carries a reference the caller must release.
		if (mSortFilterMap == null || mSortFilterMap[position] != null) {
			return getPreferrableResult(mSortFilterMap != null ? mSortFilterMap[position] : position);
		}
		else {
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * Returns the result at the given index, preferring the Yelp result among merged results.
	 */
	private ISearchResult getPreferrableResult(int position) {
		// The merged group is released in the finally block after the chosen item has been taken
		// from it.
		IMergedSearchResult merged = mSearchResultList.getMergedResults(position);
		try {
			if (merged.getResultCount() > 1) {
				// Scans from the last member to the first. The first member whose provider name
				// matches is returned unreleased, and every other member fetched is released.
				for (int iMergedResultCount = merged.getResultCount() - 1; iMergedResultCount >= 0; --iMergedResultCount) {
					ISearchResult res = merged.getResultItem(iMergedResultCount);
					if (res.getProviderName().equals("Yelp")) {
						return res;
					}
					else {
						res.release();
					}
				}
				return merged.getResultItem(1);
			}
			else {
				// A group with one member uses the plain result at the same index.
				return mSearchResultList.getResultItem(position);
			}
		}
		finally {
			merged.release();
		}
	}

	/**
	 * Obtains the merged search result instance at the specified position in the result list.
	 * @param position The 0-based result index.
	 * @return The merged search result (refcount increased).
	 */
	protected IMergedSearchResult getMergedSearchResult(int position) {
		if (mSortFilterMap == null || mSortFilterMap[position] != null) {
			return mSearchResultList.getMergedResults(mSortFilterMap == null ? position : mSortFilterMap[position]);
		}
		else {
			throw new IndexOutOfBoundsException();
		}
	}
	
	/**
	 * This method returns the hash code of the search result instance at the given index.
	 */
	@Override
	public long getItemId(int position) {
		// The ID is the hash of the plain result at the mapped index, not of the preferred merged
		// member.
		if (mSortFilterMap == null || mSortFilterMap[position] != null) {
			int searchResultIndex = mSortFilterMap == null ? position : mSortFilterMap[position];
			ISearchResult item = mSearchResultList.getResultItem(searchResultIndex);
			try {
				return item.hashCode();
			}
			finally {
				item.release();
			}
		}
		else {
			throw new IndexOutOfBoundsException();
		}
	}
}
