package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;
import android.util.SparseArray;

import com.melvera.SmartGPS.Search.SearchHub.SearchConnection.ISearchResultListener;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.Persistence.ReferenceCount;

import java.util.Set;

/**
 * Owns every live connection, keyed by an ID. IDs start at 1 and are never reused.
 */
public class SearchHub {
	
	/**
	 * A class representing the base implementation of a connection.
	 */
	static class ConnectionImpl {
		
		protected static final int DEFAULT_MAX_RESULT_COUNT = 100;
		
		private final int mConnectionID;
		private final ReferenceCount mReferenceCount = new ReferenceCount();
		protected final SearchHub mSearchHub;
		protected final Handler mHandler;
		protected final SearchFactory mSearchFactory;
		protected final OffboardSearchFactory mOffboardSearchFactory;
		protected final QuareRexSearchFactory mQuareRexSearchFactory;
		
		ConnectionImpl(SearchHub searchHub, int connectionID, Handler handler, SearchFactory searchFactory, QuareRexSearchFactory quareRexSearchFactory) {
			mConnectionID = connectionID;
			mSearchHub = searchHub;
			mSearchFactory = searchFactory;
			// Connections built with this constructor have no offboard factory.
			mOffboardSearchFactory=null;
			mQuareRexSearchFactory = quareRexSearchFactory;
			mHandler = handler;
		}
		
		ConnectionImpl(SearchHub searchHub, int connectionID, Handler handler, SearchFactory searchFactory, OffboardSearchFactory offboardsearchFactory, QuareRexSearchFactory quareRexSearchFactory) {
			mConnectionID = connectionID;
			mSearchHub = searchHub;
			mSearchFactory = searchFactory;
			mOffboardSearchFactory = offboardsearchFactory;
			mQuareRexSearchFactory = quareRexSearchFactory;
			mHandler = handler;
		}
		
		final int getConnectionID() {
			return mConnectionID;
		}
		
		final void retain() {
			mReferenceCount.retain();
		}
		
		/**
		 * A false return from release() means the last reference is gone. The hub then drops the
		 * connection and calls destroy().
		 */
		final void release() {
			if(!mReferenceCount.release()) {
				mSearchHub.destroyConnection(mConnectionID);
			}
		}
		
		/**
		 * Called when the last reference on a connection is deleted.
		 */
		void destroy() {
			
		}
		
		/**
		 * The set is iterated directly, so a listener must not subscribe or unsubscribe on the
		 * same set from inside its callback.
		 */
		protected static void dispatchResults(Set<ISearchResultListener> listeners, SearchProgress searchProgress, float searchRadiusKilometers, SearchResultList results) {
			for(ISearchResultListener listener : listeners) {
				listener.onResultsReady(searchProgress, searchRadiusKilometers, results);
			}
		}
		
		/**
		 * A class incorporating all of the logic necessary to start a search and
		 * react to result changes.
		 */
		protected static class SearchAndRelay implements ISearchTerminationListener {
			
			private final ISearchTerminationListener mTerminationListener;
			private boolean mSearchTerminated;
			private SearchHandle mSearchHandle;
			private ResultRelay mResultRelay;
			private ScheduledSearch mScheduledSearch;
			
			/**
			 * Constructor for a null search.
			 */
			SearchAndRelay() {
				// A null search starts out terminated. There is no handle, so startSearch() must
				// not be called on it.
				mTerminationListener = null;
				mSearchTerminated = true;
			}
			
			/**
			 * Constructor for a real search.
			 * @param searchHandle The handle of the search that is about to run.
			 * @param handler A handler to pass to the result relay.
			 * @param resultListener A reference to the listener that the caller is using.
			 * @param terminationListener A listener that will fire when the search ends.
			 */
			SearchAndRelay(SearchHandle searchHandle, Handler handler, ISearchResultListener resultListener, ISearchTerminationListener terminationListener) {
				// This reference is kept until destroySearch() releases it.
				searchHandle.retain();
				mSearchHandle = searchHandle;
				mResultRelay = new ResultRelay(handler, resultListener, this);
				mTerminationListener = terminationListener;
				mSearchTerminated = false;
			}
			
			void startSearch(boolean foreground) {
				mScheduledSearch = mSearchHandle.scheduleToRun(mResultRelay, foreground);
			}
			
			void destroySearch() {
				// Cancel and release the scheduled run before dropping the handle and relay it
				// reports to.
				if(mScheduledSearch != null) {
					mScheduledSearch.cancel();
					mScheduledSearch.release();
					mScheduledSearch = null;
				}
				
				if(mSearchHandle != null) {
					mSearchHandle.release();
					mSearchHandle = null;
				}
				
				if(mResultRelay != null) {
					mResultRelay.destroy();
					mResultRelay = null;
				}
			}
			
			boolean isSearchTerminated() {
				return mSearchTerminated;
			}
			
			@Override
			public void onSearchTerminated() {
				// Mark terminated before forwarding, so isSearchTerminated() is already true
				// inside the listener.
				mSearchTerminated = true;
				
				if(mTerminationListener != null) {
					mTerminationListener.onSearchTerminated();
				}
			}
			
			void setForeground(boolean foreground) {
				if(mScheduledSearch != null) {
					mScheduledSearch.setForeground(foreground);
				}
			}
		}
		
		
		/**
		 * This class manages a single result listener.  It coalesces incoming result changes so that
		 * only the most recent state is delivered on the handler, and makes sure any results are cleaned up
		 * after a search is destroyed.
		 */
		protected static class ResultRelay implements ISearchProgressListener {
			
			private final ISearchResultListener mListener;
			private final ISearchTerminationListener mTerminationListener;
			private NativeAdapter mNativeAdapter;
			private boolean mDestroyed, mSearchTerminated;
			private SearchProgress mMostRecentSearchProgress;
			private float mMostRecentDistance;
			private SearchResultList mMostRecentResultList;
			/**
			 * True once the handler has consumed the latest state. Extra queued runs of the
			 * runnable then deliver nothing.
			 */
			private boolean mMostRecentStateProcessed;
			private final Handler mHandler;
			
			/**
			 * Constructs the relay.
			 */
			ResultRelay(Handler handler, ISearchResultListener listener, ISearchTerminationListener terminationListener) {
				mHandler = handler;
				mListener = listener;
				mNativeAdapter = new NativeAdapter(this);
				mTerminationListener = terminationListener;
			}
			
			/**
			 * Destroys the relay.
			 */
			void destroy() {
				mNativeAdapter.destroy();
				mNativeAdapter = null;
				
				// We'll free our reference after removing us from being a listener.
				SearchResultList oldResultList;
				synchronized(this) {
					mDestroyed = true;
					oldResultList = mMostRecentResultList;
					mMostRecentResultList = null;
				}
				
				if(oldResultList != null) {
					oldResultList.release();
				}
				
				if(!mSearchTerminated) {
					// If this destroyed, it destroyed before the termination came through.
					// Call the termination listener.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							// Checked again on the handler thread, because a completed state
							// already queued can fire termination first. The listener is told only
							// once.
							if(!mSearchTerminated) {
								mSearchTerminated = true;
								if (mTerminationListener != null) {
									mTerminationListener.onSearchTerminated();
								}
							}
						}
					});
				}
			}
			
			/**
			 * One shared runnable, so bursts of progress are coalesced: each run delivers only the
			 * newest state.
			 */
			private final Runnable mStateUpdateRunnable = new Runnable() {
				@Override
				public void run() {
					processMostRecentState();
				}
			};
			
			private void processMostRecentState() {
				SearchResultList resultList;
				float distance;
				SearchProgress searchProgress;
				boolean stateProcessed;
				
				// Take a snapshot under the lock and call the listener outside it. The extra
				// retain keeps the list alive even if a newer one replaces it meanwhile.
				synchronized(this) {
					resultList = mMostRecentResultList;
					distance = mMostRecentDistance;
					searchProgress = mMostRecentSearchProgress;
					stateProcessed = mMostRecentStateProcessed;
					mMostRecentStateProcessed = true;
					
					// Add a reference to the result list temporarily - we will release it later.
					if(resultList != null) {
						resultList.retain();
					}
				}
				
				if(!stateProcessed) {
					// If the listener throws, the temporary reference is still released before the
					// error propagates.
					try {
						processState(resultList, distance, searchProgress);
					} catch(Throwable e) {
						if(resultList != null) {
							resultList.release();
						}
						throw e;
					}
				}
				
				// If there was a result in the state, we bumped a reference to release at this point.
				if(resultList != null) {
					resultList.release();
				}
			}
			
			private void processState(SearchResultList resultList, float distance, SearchProgress searchProgress) {
				// Push through the call if we're not destroyed.
				boolean sendTerminationCallback;
				// Completed or error ends the search. The termination callback fires only on the
				// first such state.
				if(searchProgress == SearchProgress.SearchProgressCompleted || searchProgress == SearchProgress.SearchError) {
					if(!mSearchTerminated) {
						sendTerminationCallback = true;
					} else {
						sendTerminationCallback = false;
					}
					
					mSearchTerminated = true;
				} else {
					sendTerminationCallback = false;
				}
				
				// After destroy the listener gets nothing, but termination is still reported.
				if (!mDestroyed) {
					mListener.onResultsReady(searchProgress, distance, resultList);
				}
				
				// If the search just terminated, and we have a termination listener, call its termination method.
				if(sendTerminationCallback && mTerminationListener != null) {
					mTerminationListener.onSearchTerminated();
				}
			}
			
			@Override
			public void onSearchProgress(SearchProgress searchProgress, float searchRadiusKilometers, SearchResultList results) {
				// Create a reference to be consumed by a runnable, if one gets posted.
				if(results != null) {
					// This reference ends up either as the most recent list or released below; it
					// is never leaked.
					results.retain();
				}
				
				boolean postRunnable;
				boolean destroyResults;
				SearchResultList resultsToDestroy = null;
				synchronized(this) {
					if(!mDestroyed) {
						// We can hang on to this results list, so post the runnable if we haven't already done so.
						postRunnable = true;
						destroyResults = false;
						mMostRecentSearchProgress = searchProgress;
						// Negative radii are clamped, so -1.5 is delivered as 0.
						mMostRecentDistance = Math.max(0, searchRadiusKilometers);
						
						// If we're passed a results list, assign it as the most recent.
						if(results != null) {
							// The old list should be destroyed.
							resultsToDestroy = mMostRecentResultList;
							mMostRecentResultList = results;
						}
						
						mMostRecentStateProcessed = false;
					} else {		
						// Incoming results will need to be released.
						destroyResults = results != null;
						
						// If the last state we processed put us in a terminated position,
						// just ignore the incoming state.
						boolean searchWasTerminated = (mMostRecentSearchProgress == SearchProgress.SearchProgressCompleted || 
								mMostRecentSearchProgress == SearchProgress.SearchError);
						boolean searchIsTerminated = searchProgress == SearchProgress.SearchProgressCompleted ||
								searchProgress == SearchProgress.SearchError;
						// Once destroyed, only the first terminal state is posted, so the
						// termination listener can still hear about it.
						if(!searchIsTerminated || searchWasTerminated) {
							// Don't dispatch the state.
							postRunnable = false;
						} else {
							// We've just terminated the destroyed state.  Update the state.
							postRunnable  =true;
							mMostRecentSearchProgress = searchProgress;
							mMostRecentStateProcessed = false;
						}
					}
				}
				
				if(postRunnable) {
					mHandler.post(mStateUpdateRunnable);
				}
				
				if(destroyResults) {
					results.release();
				}
				
				// The list being replaced is released outside the lock.
				if(resultsToDestroy != null) {
					resultsToDestroy.release();
				}
			}

			@Override
			public NativeAdapter getNativeAdapter() {
				return mNativeAdapter;
			}
			
		}
		
		/**
		 * An interface to assist with notifying the bubbled callback that a search just terminated.
		 */
		protected static interface ISearchTerminationListener {
			public void onSearchTerminated();
		}
	}
	
	/**
	 * The Handler is created on the first create call. The no-argument constructor binds it to the
	 * calling thread's Looper, so that thread receives every result.
	 */
	private final SparseArray<ConnectionImpl> mConnections = new SparseArray<ConnectionImpl>();
	private Handler mHandler;
	private int mNextConnectionID = 1;
	
	ConnectionImpl attachToConnection(int connectionID) {
		ConnectionImpl retVal = mConnections.get(connectionID);
		if(retVal != null) {
			retVal.retain();
		}
		
		return retVal;
	}
	
	void destroyConnection(int connectionID) {
		ConnectionImpl connection = mConnections.get(connectionID);
		// Unregister before destroy so attachToConnection() cannot hand out a connection that is
		// being torn down.
		mConnections.remove(connectionID);
		if(connection != null) {
			connection.destroy();
		}
	}
	
	SearchConnection createPOISubcategoryConnection(POISearchImpl parentConnection, SearchResult subcategory) {
		int connectionID = mNextConnectionID;
		mNextConnectionID++;
		
		POISearchImpl connectionImpl = new POISearchImpl(parentConnection, connectionID, subcategory);
		
		mConnections.put(connectionID, connectionImpl);
		return new SearchConnection(connectionImpl);
	}
	
	public SearchConnection createAddressConnection(Engine engine) {
		return createAddressConnection(engine, null);
	}
	
	public SearchConnection createAddressConnection(Engine engine, GeographicCoord basePosition) {
		if(mHandler == null) {
			mHandler = new Handler();
		}
		
		int connectionID = mNextConnectionID;
		mNextConnectionID++;
		
		if(basePosition == null) {
			// With no base position given, the current GPS fix is used. The location is released
			// even if getPosition() throws.
			GPSLocation location = engine.getLocationProvider().getLocation();
			try {
				basePosition = location.getPosition();
			} finally {
				location.release();
			}
		}
		
		AddressSearchImpl connectionImpl = new AddressSearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getQuareRexSearchFactory(), basePosition);
		
		mConnections.put(connectionID, connectionImpl);
		return new SearchConnection(connectionImpl);
	}
	
	public SearchConnection createPOIConnection(Engine engine) {
		return createPOIConnection(engine, null);
	}
	
	public SearchConnection createPOIConnection(Engine engine, GeographicCoord basePosition) {
		if(mHandler == null) {
			mHandler = new Handler();
		}
		
		int connectionID = mNextConnectionID;
		mNextConnectionID++;
		
		if(basePosition == null) {
			GPSLocation location = engine.getLocationProvider().getLocation();
			try {
				basePosition = location.getPosition();
			} finally {
				location.release();
			}
		}
		
		POISearchImpl connectionImpl = new POISearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getQuareRexSearchFactory(), basePosition);
		
		mConnections.put(connectionID, connectionImpl);
		return new SearchConnection(connectionImpl);
	}

	public SearchConnection createKeywordConnection(Engine engine) {
		if(mHandler == null) {
			mHandler = new Handler();
		}
		
		int connectionID = mNextConnectionID;
		mNextConnectionID++;
		KeywordSearchImpl connectionImpl;
		// Offboard engines also receive the offboard factory.
		if(!engine.isOffboard()) {
			connectionImpl = new KeywordSearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getQuareRexSearchFactory());
		}else {
			connectionImpl = new KeywordSearchImpl(this, connectionID, mHandler, engine.getSearchFactory(), engine.getOffboardSearchFactory(), engine.getQuareRexSearchFactory());
		}
		
		mConnections.put(connectionID, connectionImpl);
		return new SearchConnection(connectionImpl);
	}
	
	// **********************************************************************************************************
	// Shared Instance
	// **********************************************************************************************************
	
	/**
	 * Shared instance, implemented as a singleton.  Places that need this class can get it by calling
	 * SearchHub.getSharedInstance().
	 */
	private static SearchHub mSharedInstance = new SearchHub();
	/**
	 * The instance is created when the class loads and is never replaced.
	 */
	public static SearchHub getSharedInstance() {
		return mSharedInstance;
	}
}
