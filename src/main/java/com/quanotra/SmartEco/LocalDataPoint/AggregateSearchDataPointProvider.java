package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultsMerger;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final class AggregateSearchDataPointProvider implements LocalDataPointManager.Provider {
	private static final String LOG_TAG = "AggregateSearchDataPointProvider";
	private static final CompareDistance mCompareDistance = new CompareDistance();
	private final Engine mEngine;
	
	/**
	 * Rebuilds out from the latest list of every listener. Each list must hold only
	 * SearchDataPoint items, since every point is cast to one.
	 */
	private static void aggregateResults(Engine engine, LocalDataPointList out, SearchListener[] unmergedLists){
		MovingPos location = engine.getLocationProvider().getMostRecentPos();
		// Returns before out.clear(), so an invalid position leaves out with its previous points
		// and error flag.
		if(!location.isValid()){
			return;  //we are unable to aggregate results - do nothing
		}
		//install the results for all lists
		out.clear();
		ArrayList<SearchResult> unmergedSearchResults = new ArrayList<SearchResult>();
		int errorCount = 0;
		
		for (SearchListener searchListener : unmergedLists) {
			LocalDataPointList providerList = searchListener.mList;
			// A list that has not arrived yet is skipped and never counts toward errorCount.
			if(providerList == null){ //can be null, if no list has been received yet
				continue;
			}
			if(providerList.hasError()){
				errorCount++;				
			}
			for (LocalDataPoint rawPnt : providerList) {
 				SearchResult result = ((SearchDataPoint)rawPnt).getRawSearchResult();
	 			unmergedSearchResults.add(result);
			}
		}
		// Error is set only when every listener has a list and every one of those lists reports an
		// error.
		out.setError(errorCount == unmergedLists.length);
		
		if (!unmergedSearchResults.isEmpty() ){
			// Sorting first hands the merger its input nearest first.
			Collections.sort(unmergedSearchResults, mCompareDistance);
			SearchResultsMerger searchResultsMerger = null;
			SearchResultList finalMergedResults = null;
			
			try {
				//then put the combined list in order by distance
				SearchFactory factory = engine.getSearchFactory();
				searchResultsMerger = factory.createByDistanceSearchResultsMerger();			
				finalMergedResults = searchResultsMerger.mergeResults(unmergedSearchResults);
				
				//now lets append results while the list holds no more than 15
				for (int i=0; i<finalMergedResults.getResultCount() && out.size() <15; i++){
					// The size is checked before each add, so out stops at 15 points. A result
					// rejected by the constructor adds nothing.
					MergedSearchResult result = finalMergedResults.getMergedResults(i);
					try{
						SearchDataPoint aggregatedResult = new SearchDataPoint(result);
						try{
							out.add(aggregatedResult);
							
						} finally{
							// The local reference is dropped even if add throws.
							aggregatedResult.release();
						}
					} catch(IllegalArgumentException err){
						//on bad results, ignore
						Logger.w(LOG_TAG, err.getMessage());
					}finally{
						// Each merged result is released whether it was added, rejected or threw.
						result.release();
					}
				}
				// Now sort these points by distance, listing points with more deals and specials first
				out.sort(new CompareDealDistance());
			} finally{
				// Both are released even when merging or adding throws.
				if(finalMergedResults != null) finalMergedResults.release();
				if(searchResultsMerger != null) searchResultsMerger.release();
			}
		}
	}	
	
	
	/**  
	 * Enumeration of what type of update was last received for the
	 * underlying LocalDataPoint lists.  Once any list reports a full change,
	 * FullAggregate will be stored.
	 */
	enum UpdateType {
		None,
		DistanceOnly,
		FullAggregate
	}

	
	/**
	 * Stores the type of update last requested.
	 */
	UpdateType mUpdateType = UpdateType.None;
	
	/**
	 * Listeners for each of the search lists being aggregated.
	 */
	final SearchListener[] mListeners = new SearchListener[] { 
		new SearchListener(LocalDataPointManager.ListType.FOURSQUARE), 
		new SearchListener(LocalDataPointManager.ListType.YELP), 
		new SearchListener(LocalDataPointManager.ListType.MENUMANIA),
		new SearchListener(LocalDataPointManager.ListType.GAS_PRICES),
		new SearchListener(LocalDataPointManager.ListType.MOTORMOUTH),		
	};

	private static class CompareDistance implements Comparator<SearchResult>{
		@Override
		public int compare(SearchResult p1, SearchResult p2) {
			// signum keeps sub-unit differences from truncating to zero: 0.4 - 0.1 = 0.3 gives 1,
			// where (int)0.3 would give 0.
			return (int) Math.signum(p1.getDistanceFromOrigin() - p2.getDistanceFromOrigin());
		}
	}
	
	/**
	 * Class used to order points with more deals and specials first, then by distance
	 */
	private static class CompareDealDistance implements Comparator<LocalDataPoint> {
		private int calcSpecialLevel(SearchDataPoint pnt){
			int level = 0;
			if (pnt.hasDeal()) { level++;}
			if (pnt.hasSpecial()) {level++;}
			return level;
		}
		
		@Override
		public int compare(LocalDataPoint left, LocalDataPoint right) {
			SearchDataPoint pntLeft = (SearchDataPoint)left;
			SearchDataPoint pntRight = (SearchDataPoint)right;
			
			// Default result is based only on distance
			int distanceResult = (int)Math.signum( pntLeft.getDistance() - pntRight.getDistance() );	
			int specialLevelLeft = calcSpecialLevel(pntLeft);
			int specialLevelRight = calcSpecialLevel(pntRight);
			
			// If the special levels differ, override result so point with more stuff comes first
			if (specialLevelLeft != specialLevelRight){
				// Deal plus special (level 2) sorts before either one alone (level 1), which sorts
				// before neither. Distance only breaks ties. For example, left level 0 and right
				// level 2 gives 1, so left goes after right.
				distanceResult = (int)Math.signum(specialLevelRight-specialLevelLeft);
			}
			
			return distanceResult;
		}
	}
	
	
	/**
	 * Internal class used to listen and store updates to the underlying 
	 * lists.
	 *
	 */
	public final class SearchListener implements LocalDataPointManager.LocalDataPointListener{
		final LocalDataPointManager.ListType mType;
		LocalDataPointList mList;
		LocalDataPointManager mManager;
		
		SearchListener(LocalDataPointManager.ListType type){
			mType = type;
		}
		
		void register(LocalDataPointManager manager){
			manager.addListener(this, mType);	
			mManager = manager;
		}
		
		void destroy(){
			// Only valid after register, which is the only place mManager is set.
			mManager.removeListener(this, mType);
			mManager = null;
		}
		
		public void onChanged(LocalDataPointList newData) {
			// A full change always wins. A later distance update does not downgrade it.
			mUpdateType = UpdateType.FullAggregate;
			mList = newData;
		}

		public void onDistancesUpdated(LocalDataPointList newData) {
			// no need to do listener logic once we've hit the aggregate level
			if(mUpdateType != UpdateType.FullAggregate){
				mUpdateType = UpdateType.DistanceOnly;
			}
			mList = newData;			
		}

	}



	public AggregateSearchDataPointProvider(Engine engine, LocalDataPointManager manager) {
		this.mEngine = engine;		
		for (SearchListener listener : mListeners) {
			listener.register(manager);
		}
	}
	
	public boolean isSearchProvider() {
		return true;
	}

	public boolean isAggregate() {
		return true;
	}

	public ListChangeType updateList(LocalDataPointList list) {
		// Read and clear, so a second call without a new notification reports NO_CHANGE.
		UpdateType thisUpdate = mUpdateType;
		mUpdateType = UpdateType.None;				
		ListChangeType result;
		
		switch (thisUpdate){
		case FullAggregate:
			// perform a full aggregation of all lists.
			aggregateResults(mEngine, list, mListeners);
			result = list.hasError() ? ListChangeType.LIST_ERROR : ListChangeType.LIST_CHANGED;
			break;
		case DistanceOnly:
			// update distances to all points in the list 
			SearchDataPointProvider.updateDistances(mEngine, list);
			result = ListChangeType.DISTANCES_UPDATED;
			break;
		default:
			Logger.e(LOG_TAG, "Requesting an aggregated search update, when nothing appears to have changed");
			result = ListChangeType.NO_CHANGE;
		}
		return result;
	}

	public void stopBackgroundUpdates() {
		// so far nothing to do
	}

	public void destroy() {
	}

	public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled) {
		return false;
	}
}
