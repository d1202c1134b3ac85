package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * An implementation of a POI connection.  This can apply to a root connection, or a subcategory of another connection.
 */
class POISearchImpl extends SearchHub.ConnectionImpl implements IPOISearchConnection {
	
	/**
	 * One state object is shared by the root connection and every subcategory below it. Only the
	 * root creates it and only the root destroys it.
	 */
	private final POIConnectionSharedState mSharedState;
	private final ArrayList<POISearchImpl> mChildConnections = new ArrayList<POISearchImpl>();
	private final POISearchImpl mParentConnection;
	private final Set<SearchConnection.ISearchResultListener> mCategoryResultListeners, mItemResultListeners;
	private final boolean mAttachedToSharedState;
	/**
	 * This is the position in the tree's depth-first numbering. The root is always 0 and its
	 * descendants count up from 1.
	 */
	private int mConnectionPriority;
	
	/**
	 * Listener for category results.  All categories details are pushed forward to the listeners.
	 */
	private final SearchConnection.ISearchResultListener mCategoryResultListener = new SearchConnection.ISearchResultListener() {
		@Override
		public void onResultsReady(SearchProgress searchProgress, float searchRadiusKilometers, SearchResultList results) {
			dispatchResults(mCategoryResultListeners, searchProgress, searchRadiusKilometers, results);
		}
	};
	
	/**
	 * Listener for results on a category's items.  All item results are pushed forward to the listeners.
	 */
	private final SearchConnection.ISearchResultListener mItemResultListener = new SearchConnection.ISearchResultListener() {
		@Override
		public void onResultsReady(SearchProgress searchProgress, float searchRadiusKilometers, SearchResultList results) {
			dispatchResults(mItemResultListeners, searchProgress, searchRadiusKilometers, results);
		}
	};
	
	/**
	 * Constructor for POIs.
	 * @param basePosition the default point around which searches will take place.
	 */
	POISearchImpl(SearchHub searchHub, int connectionID, Handler handler, SearchFactory searchFactory, QuareRexSearchFactory quareRexSearchFactory, GeographicCoord basePosition) {
		super(searchHub, connectionID, handler, searchFactory, quareRexSearchFactory);
		
		// Since this is the root connection, we'll host POIConnectionSharedState.
		mParentConnection = null;
		mSharedState = new POIConnectionSharedState(searchFactory, handler, basePosition);
		
		mCategoryResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
		mItemResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
		
		mAttachedToSharedState = true;
		// The root passes a null category. mConnectionPriority is still its default of 0 at this
		// point.
		mSharedState.attachConnection(this, null, mCategoryResultListener, mItemResultListener, mConnectionPriority);
	}
	
	/**
	 * Constructor for a subcategory in a POI search.
	 */
	POISearchImpl(POISearchImpl parentConnection, int connectionID, SearchResult category) {
		super(parentConnection.mSearchHub, connectionID, parentConnection.mHandler, parentConnection.mSearchFactory, parentConnection.mQuareRexSearchFactory);
		
		// Retain the parent, and retrieve the parent's shared state.  Add ourselves as a child here.
		parentConnection.retain();
		mParentConnection = parentConnection;
		mSharedState = parentConnection.mSharedState;
		parentConnection.mChildConnections.add(this);
		mCategoryResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
		mItemResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
		
		// Rebuild priorities from the root, now that we are one of its children.
		parentConnection.rebuildPriority();
		
		mAttachedToSharedState = true;
		mSharedState.attachConnection(this, category, mCategoryResultListener, mItemResultListener, mConnectionPriority);
	}
	
	@Override
	void destroy() {
		// Detach first so this connection is gone from the shared state before its siblings are
		// renumbered.
		mSharedState.detachConnection(this);
		if(mParentConnection != null) {
			mParentConnection.mChildConnections.remove(this);
			mParentConnection.rebuildPriority();
			mParentConnection.release();
		} else {
			// Only the root reaches this branch, and by then every child has released it, so
			// nothing else still uses the shared state.
			mSharedState.destroy();
		}
	}
	
	/**
	 * Builds priorities, updates them for any children, and updates the shared state if this connection is on it.
	 */
	private void rebuildPriority() {
		// Renumbering always starts at the root, so numbers stay unique across the whole tree,
		// whichever node triggered it.
		if(mParentConnection != null) {
			mParentConnection.rebuildPriority();
		} else {
			mConnectionPriority = 0;
			updateChildPriorities(1);
		}
	}

	/**
	 * Pre-order walk that returns the next free number. For example, root 0, child A 1, A's child
	 * 2, child B 3.
	 */
	private int updateChildPriorities(int nextPriority) {
		for(POISearchImpl childConnection : mChildConnections) {
			nextPriority = childConnection.updatePriority(nextPriority);
		}
		
		return nextPriority;
	}

	/**
	 * The shared state is told only when the number changes. The walk still descends, because
	 * removing an earlier sibling can shift the numbers of nested children.
	 */
	private int updatePriority(int newPriority) {
		if(mConnectionPriority != newPriority) {
			mConnectionPriority = newPriority;
			if(mAttachedToSharedState) {
				mSharedState.updateConnectionPriority(this, mConnectionPriority);
			}
		}
		
		return updateChildPriorities(newPriority + 1);
	}
	
	/**
	 * Enables or disables category searches.
	 */
	@Override
	public void setCategorySearchesEnabled(boolean enabled) {
		mSharedState.setCategorySearchesEnabled(this, enabled);
	}
	
	/**
	 * Enables or disables item searches.
	 */
	@Override
	public void setItemSearchesEnabled(boolean enabled) {
		mSharedState.setItemSearchesEnabled(this, enabled);
	}
	
	/**
	 * Subscribes to results from category searches.
	 */
	@Override
	public void subscribeToCategoryResults(SearchConnection.ISearchResultListener listener) {
		// Listeners are kept in a set, so subscribing the same listener twice delivers once, and a
		// single unsubscribe removes it.
		mCategoryResultListeners.add(listener);
	}
	
	/**
	 * Subscribes to results from item searches.
	 */
	@Override
	public void subscribeToItemResults(SearchConnection.ISearchResultListener listener) {
		mItemResultListeners.add(listener);
	}
	
	/**
	 * Unsubscribes a listener from category searches.
	 */
	@Override
	public void unsubscribeFromCategoryResults(SearchConnection.ISearchResultListener listener) {
		mCategoryResultListeners.remove(listener);
	}
	
	/**
	 * Unsubscribes a listener from item searches.
	 */
	@Override
	public void unsubscribeFromItemResults(SearchConnection.ISearchResultListener listener) {
		mItemResultListeners.remove(listener);
	}
	
	/**
	 * Changes the current keyword filtering in item searches.
	 * @param newKeyword A keyword to search within the category.
	 */
	@Override
	public void changeItemSearchKeyword(String newKeyword) {
		mSharedState.changeItemSearchKeyword(this, newKeyword);
	}
	
	@Override
	public SearchConnection createSubcategoryConnection(SearchResult subcategory) {
		// The hub assigns the ID and registers the child. The child's constructor retains this
		// connection.
		return mSearchHub.createPOISubcategoryConnection(this, subcategory);
	}
	
	/**
	 * Changes the center position of searches.
	 */
	@Override
	public void changeBasePosition(GeographicCoord newBasePosition) {
		// This goes to the shared state, so it moves the search centre for every connection in the
		// tree.
		mSharedState.changeBasePosition(newBasePosition);
	}
	
	/**
	 * @see IPOISearchConnection#setAlongRouteSearch(RouteResult)
	 */
	@Override
	public void setAlongRouteSearch(RouteResult route) {
		// This is shared too: the route applies to the whole tree, not just this connection.
		mSharedState.setAlongRouteSearch(route);
	}
}
