/*
 * Keeps a stored copy of the active navigation route in the DataStore up to date. The constructor
 * registers the object as an active-guidance listener, and each route-change callback queues a
 * persistence task on a private one-thread executor, so saves run one at a time in the order they
 * were queued. Each task asks getGuidanceInfoIfNeeded whether the route or the next destination
 * differs from the last one processed. Only then does it write the destinations, the
 * next-destination index, a WKT path and the routing preset inside a DataStore transaction.
 * destroy removes the registration, releases the remembered guidance info and shuts the executor
 * down.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicPolyline;
import com.quanotra.EML.Engine;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class ActiveGuidancePersistenceListener implements IActiveGuidanceListener {
	
	private final String TAG = ActiveGuidancePersistenceListener.class.getSimpleName();
	private final DataStore mMapSafe;
	private final ActiveGuidanceManager mActiveGuidanceManager;

	private IActiveGuidanceListener.NativeAdapter mNativeAdapter;
	
	private final ThreadPoolExecutor mExecutor;

    /**
     * Last guidance info handed out for saving. It holds its own retained reference and is guarded
     * by this object's lock, which getGuidanceInfoIfNeeded and destroy share.
     */
    private ActiveGuidanceManager.GuidanceInfo mLatestGuidanceInfo;

	public ActiveGuidancePersistenceListener( final ActiveGuidanceManager activeGuidanceManager,
                                              final DataStore mapSafe ) {
		mMapSafe = mapSafe;
		
		mActiveGuidanceManager = activeGuidanceManager;
		mNativeAdapter = new IActiveGuidanceListener.NativeAdapter( this );
		mActiveGuidanceManager.addListener( this );
		
		// One core thread, one maximum thread and an unbounded queue mean tasks never run in
		// parallel and are not rejected while the executor is open. With allowCoreThreadTimeOut
		// below, the 30 ms keep-alive lets the single thread exit soon after the queue empties,
		// and a new one is made on the next submit.
		mExecutor = new ThreadPoolExecutor( 1, 1,
                30, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(),
				new ThreadFactory() {
			
			@Override
			public Thread newThread(final Runnable runnable) {
				// The wrapper makes each new pool thread do the engine's per-thread JNI setup and
				// set its name and priority before it runs the pool's worker loop.
				return new Thread(new Runnable() {
					@Override
					public void run() {
						Engine.checkJNIThreadInit();
						Thread.currentThread().setName("RoutePersistenceTask");
						Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_NORMAL);
						runnable.run();
					}
				});
			}
		});
		mExecutor.allowCoreThreadTimeOut( true );
	}

	/**
	 * Returns "" when routeResult is null. Otherwise it asks the route for its path points
	 * relative to the device's most recent position and encodes them as WKT. The polyline is
	 * released in finally even if encoding throws, but the exception still reaches the caller.
	 */
	public static String getWKTEncodedPath( RouteResult routeResult ) {
		String wktEncodedPath = "";
		
		if ( routeResult != null ) {
			GeographicPolyline routePathPoints = null;
			GeographicCoord mostRecentGeographicCoord = EngineManager.getEngineManager().getEngine().getLocationProvider().getMostRecentPos().mGeographicCoord;
			try {
				routePathPoints = new GeographicPolyline( routeResult.getPathPoints( mostRecentGeographicCoord ) );
				wktEncodedPath = routePathPoints.getWKTEncodedPolyline();
			} finally {
				if ( routePathPoints!=null ) {
					routePathPoints.release();
				}
			}
		}
		
		return wktEncodedPath;
	}
	
	private synchronized ActiveGuidanceManager.GuidanceInfo getGuidanceInfoIfNeeded() {
		// A fresh snapshot is filled on every call and is either kept as the new reference point
		// or released before null is returned.
		ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
		mActiveGuidanceManager.getGuidanceInfo( guidanceInfo );
		
		// Has the active route or active destination changed?
		if ( mLatestGuidanceInfo==null || !mLatestGuidanceInfo.sameResultAs( guidanceInfo ) || mLatestGuidanceInfo.getNextDestinationIx()!=guidanceInfo.getNextDestinationIx() ) {
			// Yes.  Return the active route as the current one has not been processed yet.
			if ( mLatestGuidanceInfo!=null ) {
				mLatestGuidanceInfo.release();
			}
            mLatestGuidanceInfo = guidanceInfo;
            // The stored copy takes an extra reference because the caller releases the returned
            // object when done, and the next call still needs this one for the comparison.
            mLatestGuidanceInfo.retain();
		} else {
			// No.  Return null as the active route has already been processed.
			guidanceInfo.release();
			guidanceInfo = null;
		}
		
		return guidanceInfo;
	}
	
	/**
	 * Queues a task that stores the Active Route in the DataStore.
	 */
	public void saveActiveRouteToDataStore() {
		mExecutor.submit( new ActiveRoutePersistenceTask() );
	}

	/**
	 * Runnable to be queued onto the ActiveRoutePersistenceTask executor.
	 * @param runnable The runnable to run.
	 */
	public void queuePersistanceRunnable(Runnable runnable) {
		// Runs on the same single thread, so the runnable is ordered with the route saves.
		mExecutor.submit( runnable );
	}
	
	private class ActiveRoutePersistenceTask implements Runnable {
		
		@Override
		public void run() {
			// null means nothing changed since the last save, so the task does nothing.
			ActiveGuidanceManager.GuidanceInfo guidanceInfo = getGuidanceInfoIfNeeded();
			if ( guidanceInfo != null ) {
				RouteResult routeResult = guidanceInfo.getRouteResult();
				try {
					// Store the route in the DB
					DataStore.Transaction tx = mMapSafe.beginTransaction();
					if ( routeResult!=null ) {
						// Generate String with WKT encoded route path and save to mapsafe along with the rest of the route info
						List<Location> origDestinations = null;
						try {
							origDestinations = guidanceInfo.getOrigDestinations();
							try {
								int activeGuidanceDestinationIndex = (int)guidanceInfo.getNextDestinationIx();
								
								String wktEncodedPath = getWKTEncodedPath( routeResult );

								// Store in DB
								mMapSafe.setStoredActiveRoute( tx, origDestinations.toArray( new Location[origDestinations.size()] ), activeGuidanceDestinationIndex, wktEncodedPath,
                                        routeResult.getUserPrefs().mPreset );
								// The transaction is accepted only after setStoredActiveRoute
								// succeeds; on an exception it is only ended, after the error is
								// logged.
								tx.accept();
							} catch (Exception e) {
								// getLocalizedMessage may be null, so an empty string is used in
								// the log text.
								final String errorMessage = e.getLocalizedMessage() == null ? "" : e.getLocalizedMessage();
								Logger.e(TAG, "Active route has not been saved correctly to mapsafe " + errorMessage);
							} finally {
								tx.endTransaction();
							}
						} finally {
							// Update the active route persisted epoch
							EngineServiceParameters.getInstance().notifyActiveRoutePersisted( System.currentTimeMillis() );
							// This finally block runs whether or not the write succeeded, so the
							// persisted time is updated even after a failed save, and each
							// destination is released before the list is cleared.
							if ( origDestinations!=null ) {
								for ( Location location : origDestinations ) {
									location.release();
								}
								origDestinations.clear();
							}
						}
					} else {
						// With no route result, the stored active route is overwritten by an empty
						// entry: no destinations, index 0, no path and the car-fastest preset.
						try {
							// Active route is empty
							mMapSafe.setStoredActiveRoute( tx, null, 0, null,
                                    RouteUserPreferences.Preset.PRESET_CAR_FASTEST );
							tx.accept();
						} finally {
							tx.endTransaction();
						}
					}
				} catch (Exception e) {
					Logger.e(TAG, "Active route has not been saved correctly to mapsafe " + e);
				} finally {
        			// The route result and guidance info are released on every path, including a
        			// failure while opening the transaction.
        			if ( routeResult!=null ) {
        				routeResult.release();
        			}
					guidanceInfo.release();
				}
			}
		}
	}
	
	// IActiveGuidanceListener
	@Override
	public void onActiveRouteChange() {
		// Only queues work, so the callback returns without waiting for the database write.
		this.saveActiveRouteToDataStore();
	}

	@Override
	public void notifyCalculationFailure( RouteDirector routeDirector, Routing.CalcType routeCalcType, Routing.CalcError calcError ) { }

	/**
	 * Removes the listener from the ActiveGuidanceManager, destroys the native adapter
	 * and shuts down the persistence executor.
	 */
	public void destroy() {
		// Unregistering first stops new change events from queueing more saves.
		mActiveGuidanceManager.removeListener( this );
		mNativeAdapter.destroy();
		// Locked so a task running inside getGuidanceInfoIfNeeded cannot swap the stored info at
		// the same time.
		synchronized (this) {
			if (mLatestGuidanceInfo!=null) {
				mLatestGuidanceInfo.release();
				mLatestGuidanceInfo = null;
			}
		}
		// shutdown lets already queued tasks finish but refuses new ones, so later submits throw
		// RejectedExecutionException.
		mExecutor.shutdown();
	}
	
	/**
	 * Returns the native adapter for this IActiveGuidanceListener
	 * 
	 * @return A native adapter for this IActiveGuidanceListener
	 */
	@Override
	public IActiveGuidanceListener.NativeAdapter getNativeAdapter() {
		return mNativeAdapter;
	}
}
