/*
 * Merges the safety-alert list and the traffic list into one list of at most 10 points, picking
 * the nearer event first. Two listeners, registered in the constructor, store each source's latest
 * list and raise a shared changed flag. updateList then walks both lists together, keeps the
 * chosen points retained in a fixed array, releases the points no longer used and rebuilds the
 * caller's list. Its return value says whether anything changed and whether a point still needs an
 * unplayed audio notification.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Iterator;

public class AggregatedAlertDataPointProvider implements
		LocalDataPointManager.Provider {
	static final String TAG = "AggregatedAlertsDataPointProvider";
	/**
	 * Caps both the aggregation array and the merged output, however many points the two sources
	 * hold.
	 */
	final static int MAX_POINTS_PER_LIST = 10;
	
	/**
	 * Raised by either listener on any update, then cleared and reused inside updateList to record
	 * whether the merged result differs from the previous one.
	 */
	private boolean mSourceChanged;
	/**
	 * Count of valid entries at the front of mAggregation, and also the write index that
	 * setNextAggregatedAlert uses during the merge.
	 */
	private int mTotalCount;
	
	class AlertListener implements LocalDataPointManager.LocalDataPointListener{
		final LocalDataPointManager.ListType mType;
		LocalDataPointList mList;
		LocalDataPointManager mManager;
		
		AlertListener(LocalDataPointManager.ListType type){
			mType = type;			
		}
		
		void register(LocalDataPointManager manager){
			manager.addListener(this, mType);	
			mManager = manager;
		}
		
		void destroy(){
			mManager.removeListener(this, mType);
			mManager = null;
		}
		
		public void onChanged(LocalDataPointList newData) {
			mSourceChanged = true;
			mList = newData;
		}

		public void onDistancesUpdated(LocalDataPointList newData) {
			mSourceChanged = true;
			mList = newData;			
		}
		
		
	}
		
		
	
	
	/**
	 * updateList reads index 0 as list A and index 1 as list B, so this order decides which source
	 * wins ties in distance.
	 */
	private AlertListener[] mListeners = new AlertListener[] { 
			new AlertListener(LocalDataPointManager.ListType.SAFETYALERTCLOSE), 
			new AlertListener(LocalDataPointManager.ListType.TRAFFIC)
		};
		
	/**
	 * Entries 0 to mTotalCount-1 hold retained points, and later entries are null.
	 */
	private AlertDataPoint[] mAggregation = new AlertDataPoint[MAX_POINTS_PER_LIST];

	public AggregatedAlertDataPointProvider(LocalDataPointManager manager) {
		for(AlertListener listener : mListeners){
			listener.register(manager);
		}
	}
	
	public boolean isSearchProvider() {
		return false;
	}

	public boolean isAggregate() {
		return true;
	}

	/**
	 * Updates the LocalDataPointList specified with the new list
	 * 
	 * @param list - list to update.  Retains all data points that genuinely do not need changing.
	 * @return a ListChangeType indicating what was changed.
	 */
	@Override
	public ListChangeType updateList(LocalDataPointList list) {
		if(!mSourceChanged){
			Logger.e(TAG, "Asked for aggregation, however, no source lists changed");
			return ListChangeType.NO_CHANGE;
		}
		
		final LocalDataPointList listA = mListeners[0].mList;
		final LocalDataPointList listB = mListeners[1].mList;
		
		// An error is reported only when both sources have one, so a single failing source still
		// lets the other be merged.
		list.setError(listA.hasError() && listB.hasError());
		if(list.hasError()){
			return ListChangeType.LIST_ERROR;
		}

		//invalid input - cannot aggregate
		if(listA.wasCreatedOnRoute() != listB.wasCreatedOnRoute()){
			Logger.i(TAG, "lists onRoute differs - do not aggregate");
			return ListChangeType.NO_CHANGE;
		}
		// Cleared here so the merge below can raise it again only if the result differs from the
		// last one.
		mSourceChanged =false;		
		
		//reset the iterators to consider the beginning of the lists again
		int originalAlertCount = mTotalCount;
		Iterator<LocalDataPoint> iA = listA.iterator();
		Iterator<LocalDataPoint> iB = listB.iterator();
		
		//initialize the next iterations
		AlertDataPoint nextA = iA.hasNext() ? (AlertDataPoint)iA.next() : null;
		AlertDataPoint nextB = iB.hasNext() ? (AlertDataPoint)iB.next() : null;
		
		// For example, A with distances 100 and 400 and B with 250 gives 100, 250, 400 and ends
		// with mTotalCount at 3.
		for (mTotalCount = 0; mTotalCount < MAX_POINTS_PER_LIST; mTotalCount++) {
			final AlertDataPoint next;
			// B's point is taken only when A is exhausted or B is strictly nearer, so equal
			// distances put A's point first.
			if ((nextA == null) || ((nextB != null) && (nextB.getEventDistance() < nextA.getEventDistance()))) {
				next = nextB;
				nextB = iB.hasNext() ? (AlertDataPoint)iB.next() : null;
			} else{
				next = nextA;
				nextA = iA.hasNext() ? (AlertDataPoint)iA.next() : null;
			}

			//cancel as soon as we run out of points
			if(next == null){
				break;
			}
			setNextAggregatedAlert(next);
		}

		if(!mSourceChanged){
			// A change in count also counts as a change, for example 5 points before and 3 now.
			mSourceChanged = originalAlertCount != mTotalCount;
		}
		
		// Going from 5 points to 3 releases and clears slots 3 and 4.
		for (int i = mTotalCount; i < originalAlertCount; i++) {
			mAggregation[i].release();
			mAggregation[i] = null;			
		}
		
		//update the list to reflect the new data
		list.clear();
		list.setOnRoute(listA.wasCreatedOnRoute());
		boolean requestImmediateAggregation = false;
		for (int i = 0; i < mTotalCount; i++) {
			list.add(mAggregation[i]);
			if(mSourceChanged){
				AlertDataPoint p = mAggregation[i]; 
				// This check runs only when the content changed.
				if((!p.hasBeenShownOnSquare(false)) && p.getAudioNotificationStatus() != AlertDataPoint.NotificationType.NOT_REQUIRED){
					requestImmediateAggregation = true;
				}
			}
		}
		// CHANGED_NEEDS_AGGREGATE takes priority, then LIST_CHANGED, then DISTANCES_UPDATED if any
		// points remain, and NO_CHANGE otherwise.
		return requestImmediateAggregation ? ListChangeType.CHANGED_NEEDS_AGGREGATE : mSourceChanged ? ListChangeType.LIST_CHANGED : mTotalCount != 0 ? ListChangeType.DISTANCES_UPDATED : ListChangeType.NO_CHANGE;
	}

	@Override
	public void stopBackgroundUpdates() {
		// nothing to do
	}

	@Override
	public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled) {
		return false;
	}

	private void setNextAggregatedAlert(AlertDataPoint nextPoint) {
		// The point is retained before the old slot is released, so when the same point lands in
		// the same slot its count goes up and then back down.
		nextPoint.retain();
		if (mAggregation[mTotalCount] != null) {			
			if(!mSourceChanged){
				//only consider setting the flag if it hasn't already been set 
				mSourceChanged = nextPoint != mAggregation[mTotalCount];
			}
			mAggregation[mTotalCount].release();
		}else{
			//list changed
			mSourceChanged = true;
		}
		mAggregation[mTotalCount] = nextPoint;
	}

	@Override
	public void destroy() {
		for(AlertDataPoint alert : mAggregation){
			if(alert != null){
				alert.release();
			}
		}
	}
 
}
