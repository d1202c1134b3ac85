package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Base class for any provider based on a single kind of search. The search will be scheduled automatically 
 * the first time updateList() is called, afterwards a scheduled search can be canceled/rescheduled by calling 
 * the appropriate methods. 
 */
public abstract class SearchBaseProvider implements LocalDataPointManager.Provider {    
    /**
     * Minimum wall-clock gap between two searches that no other trigger started.
     */
    private static final int DEFAULT_NEW_SEARCH_TIME = 60000; // in milliseconds, 1 min
    /**
     * Used in place of the default when the "frequentDataPointSearches" debug flag is set.
     */
    private static final int FREQUENT_NEW_SEARCH_TIME = 15000; // in milliseconds 15 sec
    
    /**
     * Distances in the list are recomputed only once the position has moved at least this far from
     * mLastPosition.
     */
    private static final int MAX_UPDATE_DISTANCE = 10; // in meters
    /**
     * A move of this size (100 km) forces a new search regardless of the timer.
     */
    private static final int MAX_JUMP_DISTANCE = 100000; // in meters
    
    private int mNewSearchDelay = DEFAULT_NEW_SEARCH_TIME; // in milliseconds, 1 min
    
    // Used to check if a new update has arrived with the background search.
    private boolean mHasNewUpdate;
    
    // Last time that a search was issued.
    private long mLastTime;
    
    /**
     * Guards mResultList, mHasNewUpdate and mError, which are written by the search progress
     * callback and read by updateList.
     */
    private final ReentrantLock mLock = new ReentrantLock();
    
    /**
     * Set by the guidance listener and consumed by needRunNewSearch through getAndSet, so each
     * change triggers one search.
     */
    private final AtomicBoolean mRouteHasChanged = new AtomicBoolean(false);
    private final AtomicBoolean mSettingsHasChanged = new AtomicBoolean(false);
    /**
     * Set by needUpdateDistances on a jump and consumed by needRunNewSearch, which runs after the
     * reference position has already moved.
     */
    private final AtomicBoolean mLocationHasJumped = new AtomicBoolean(false);
    /**
     * Registered in the constructor and removed in destroy().
     */
    private final InnerActiveGuidanceManagerListener mActiveGuidanceManagerListener = new InnerActiveGuidanceManagerListener();
    
    // Last position that was used for updating the list.
    private GeographicCoord mLastPosition = new GeographicCoord();
    
    /**
     * Results handed over by the search callback; updateList moves them to the caller's list and
     * then empties this one.
     */
    private final SmartList<SearchDataPoint> mResultList = new SmartList<SearchDataPoint>(new ArrayList<SearchDataPoint>());
    
    // Whether the last update from the search was a success or not
    private boolean mError = false;
    
    protected boolean mNetworkUpdatingEnabled = false;
    protected final Engine mEngine;    
    
    private ScheduledSearch mSearch;
    private InnerSearchProgressListener mSearchProgressListener;    
    
    public SearchBaseProvider(Engine engine)
    {
        mEngine = engine;
        
        // From here on, route changes set mRouteHasChanged until destroy() removes this listener.
        mEngine.getActiveGuidanceManager().addListener(mActiveGuidanceManagerListener);

        if (EngineServiceParameters.getInstance().isAppDebugFlagSet("frequentDataPointSearches"))
        {
            mNewSearchDelay = FREQUENT_NEW_SEARCH_TIME;
        }
    }
    
    /**
     * Moves pending search results into inList, reapplies filtering after a settings change and
     * refreshes distances. The returned value is the strongest change seen: LIST_CHANGED outranks
     * DISTANCES_UPDATED, which outranks NO_CHANGE. A new search may then be scheduled after the
     * lock is released.
     */
    @Override
    public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList inList)
    {
        // Initialize with no changes.
        LocalDataPointManager.ListChangeType result = LocalDataPointManager.ListChangeType.NO_CHANGE;

        try
        {
            mLock.lock();
            
            if (mHasNewUpdate)
            {
                mHasNewUpdate = false;
                                
                // The whole list is replaced. An empty result from the search therefore empties
                // inList.
                inList.clear();            
                inList.addAll(mResultList);
                
                // Clear the found points list now; its points have been handed over to the in list.
                mResultList.clear();
                
                inList.setError(mError);
                
                result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
            }            
            
            // The flag is only read here and not reset. needRunNewSearch consumes it after the
            // lock, so filtering must run before that call or it would be skipped.
            if (mSettingsHasChanged.get())
            {
                // There was a change in settings, so clear any error flags.
                mError = false;
                inList.setError(mError);
                
                int currentSize = inList.size();

                // Filter the current list if the settings did change. This will remove points that no longer are relevant.
                filterCurrentList(inList);

                // Filtering may only remove elements, so a changed size means points were dropped.
                if (inList.size() != currentSize)
                {
                    result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
                }               
            }
            
            if (needUpdateDistances())
            {
                // Center point was different enough to update the distances, however if nothing major had changed we still needs to update the distances.
                LocalDataPointUtils.updateDistances(mEngine, inList);

                // A LIST_CHANGED result already covers the distance update and is kept.
                if (result == LocalDataPointManager.ListChangeType.NO_CHANGE)
                {
                    result = LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
                }
            }
        }
        finally
        {
            mLock.unlock();
        }
    
        // createSearch is documented to run outside the lock.
        if (needRunNewSearch())
        {
            // Update the search at the end of the method, outside the lock.
            scheduleNewSearch();
        }

        return result;
    }

    /**
     * Will return true for all base providers.
     */
    @Override
    public boolean isSearchProvider()
    {
        return true;
    }

    @Override
    public boolean isAggregate()
    {
        return false;        
    }

    /**
     * Will cancel and release any running searches.
     */
    @Override
    public void stopBackgroundUpdates()
    {
        // The listener is disabled first, so a progress callback arriving while the search is
        // cancelled is ignored.
        destroySearchProgressListener();
        
        if (mSearch != null)
        {
            mSearch.cancel();
            mSearch.release();
            mSearch = null;
        }
    }

    @Override
    public boolean setNetworkUpdatingEnabled(boolean enabled)
    {
        // Returns true only when the value actually changes. Setting the same value again leaves
        // the error and settings flags untouched.
        if (enabled != mNetworkUpdatingEnabled)
        {
            mNetworkUpdatingEnabled = enabled;
            
            try
            {
                mLock.lock();
                mError = false;
            }
            finally
            {
                mLock.unlock();
            }
            mSettingsHasChanged.set(true);            
            
            // The settings has changed, next time updateList is called the result could change.
            return true;
        }
        else
        {
            return false;
        }
    }

    @Override
    public void destroy()
    {
        try
        {
            stopBackgroundUpdates();
            mEngine.getActiveGuidanceManager().removeListener(mActiveGuidanceManagerListener);
            mActiveGuidanceManagerListener.destroy();            
            
            // Taking the lock lets a progress callback that is already running finish before the
            // result list is released.
            mLock.lock();
            mResultList.release();
        }
        finally
        {
            mLock.unlock();
        }        
    }
    
    /**
     * Implementation of this method should create the search to be scheduled, or return null if no search 
     * should be run. This call is made outside of the lock.  
     */    
    protected abstract SearchHandle createSearch();
    
    /**
     * Implementation of this method should modify the source list in such way that elements no longer relevant 
     * for an updated search will be removed as a reaction of that settings has changed. This call is made
     * from within the lock. Elements shall not be added to this list.
     * 
     * @param source The current list.
     */    
    protected abstract void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> source);
    
    /**
     * Post process the search results into a format that is suitable for consumption by the clients, all search types are converted into SearchDataPoint. 
     * 
     * @param result The search results to process. Will be contain at least one results item.
     * @param destination Where to store the post processed results.
     * @param searchProgress The search progress that was provided in the callback.
     */
    protected abstract void postProcessResultList(SearchResultList result, SmartList<SearchDataPoint> destination, SearchProgress searchProgress);
    
    /**
     * Marks the relevant settings as changed, so that a new search for the current list is run. 
     */
    protected void setRelevantSettingsChanged()
    {
        mSettingsHasChanged.set(true);
    }
    
    /**
     * Every check below is evaluated even when an earlier one already returned true, so each
     * consumed flag is cleared in the same call. mLastTime starts at 0, so the first call always
     * asks for a search.
     */
    protected boolean needRunNewSearch()
    {
        boolean runNewSearch = false;
        
        // This is wall-clock time and can jump backwards. A negative difference (e.g. now 1000,
        // last 5000, giving -4000) also triggers a search.
        final long newTimeMainPhone = Calendar.getInstance().getTimeInMillis();
        
        // Start a new search after the required delay has passed.
        // when setting the time manually backwards the last update time will be bigger than when a new search constraint.
        // so in that case we should immediately start a new search as the other search constraints will be violated in the coming time slot.
           
        if ((newTimeMainPhone - mLastTime) < 0 || (newTimeMainPhone - mLastTime) > mNewSearchDelay)
        {
            runNewSearch = true;
        }

        // if route has changed then do a new search.
        if (mRouteHasChanged.getAndSet(false))
        {
            runNewSearch = true;
        }
        
        // if settings changed then do a new search.
        if (mSettingsHasChanged.getAndSet(false))
        {
            runNewSearch = true;
        }
        
        if (mLocationHasJumped.getAndSet(false) || locationJumpDetected())
        {
            runNewSearch = true;            
        }
        
        if (runNewSearch)
        {
            // The timer restarts for any trigger, not just for timer expiry.
            mLastTime = newTimeMainPhone;
        }
        
        return runNewSearch;
    }
    
    /**
     * Returns false and keeps mLastPosition when the current position is invalid.
     */
    protected boolean needUpdateDistances()
    {        
        final Engine engine = mEngine;
        final MovingPos entry = engine.getLocationProvider().getMostRecentPos();
        
        if (entry.isValid())
        {
            final LocationResolver locationResolver = engine.getLocationResolver();
            
            final long delta = locationResolver.calcDistance(
                                entry.mGeographicCoord, 
                                mLastPosition);
            
            // For example, a move of 12 m returns true and makes the new position the reference; a
            // move of 8 m keeps the old reference.
            if(delta >= MAX_UPDATE_DISTANCE)
            {
                if (delta >= MAX_JUMP_DISTANCE)
                {
                    mLocationHasJumped.set(true);
                }
                mLastPosition = entry.mGeographicCoord;
                return true;
            }
        }
        
        return false;
    }
    
    /**
     * Compares against the same mLastPosition as needUpdateDistances and moves it on a jump.
     */
    protected boolean locationJumpDetected()
    {        
        final Engine engine = mEngine;
        final MovingPos entry = engine.getLocationProvider().getMostRecentPos();
        
        if (entry.isValid())
        {
            final LocationResolver locationResolver = engine.getLocationResolver();
            
            final long delta = locationResolver.calcDistance(
                                entry.mGeographicCoord, 
                                mLastPosition);
            
            if(delta >= MAX_JUMP_DISTANCE)
            {
                mLastPosition = entry.mGeographicCoord;
                return true;
            }
        }
        
        return false;     
    }    
    
    private void destroySearchProgressListener()
    {
        if (mSearchProgressListener != null)
        {
            mSearchProgressListener.destroy();
            mSearchProgressListener = null;
        }        
    }
    
    /**
     * Any running search is cancelled before a new one is created. If createSearch returns null,
     * nothing runs until the next trigger.
     */
    private void scheduleNewSearch()
    {
        stopBackgroundUpdates();
        // Has no effect here, because stopBackgroundUpdates already cleared the listener.
        destroySearchProgressListener();
        
        final SearchHandle searchToRun = createSearch();
        
        if (searchToRun != null)
        {
            mSearchProgressListener = new InnerSearchProgressListener();
            // The returned ScheduledSearch is kept for cancelling, so the handle from createSearch
            // can be released at once.
            mSearch = searchToRun.scheduleToRun(mSearchProgressListener, false);
            searchToRun.release();
        }
    }
    
    /**
     * A new instance is made for each scheduled search. After destroy() its callbacks are ignored,
     * so results from a cancelled search never reach mResultList.
     */
    private class InnerSearchProgressListener implements ISearchProgressListener
    {
        private final AtomicBoolean mEnabled = new AtomicBoolean(true);
        private ISearchProgressListener.NativeAdapter mAdapter = new ISearchProgressListener.NativeAdapter(this);
        
        public void destroy()
        {
            mEnabled.set(false);
            mAdapter.destroy();
            mAdapter = null;
        }
        
        @Override
        public void onSearchProgress(SearchProgress progress, float progressPct, SearchResultList resultList)
        {
            if (mEnabled.get())
            {
                SearchBaseProvider.this.mLock.lock();
    
                try
                {
                    // Prepare for new list by clearing the current.
                    SearchBaseProvider.this.mResultList.clear();                
                    SearchBaseProvider.this.mHasNewUpdate = true;
                    SearchBaseProvider.this.mError = (progress == SearchProgress.SearchError);     // We only care about errors.
                    
                    // postProcessResultList expects at least one result. A null or empty list
                    // still marks an update, and that update empties the caller's list.
                    if (resultList != null && resultList.getResultCount() != 0)
                    {
                        SearchBaseProvider.this.postProcessResultList(resultList, mResultList, progress);
                    }                
                }
                finally
                {
                    SearchBaseProvider.this.mLock.unlock();
                }            
            }
        }

        @Override
        public NativeAdapter getNativeAdapter()
        {
            return mAdapter;
        }
    }
    
    /**
     * Only route changes matter. They are collected as a flag and acted on at the next updateList.
     */
    private class InnerActiveGuidanceManagerListener implements IActiveGuidanceListener
    {
        private NativeAdapter mAdapter =  new NativeAdapter(this);

        public void destroy()
        {
            mAdapter.destroy();
            mAdapter = null;
        }
        
        @Override
        public NativeAdapter getNativeAdapter()
        {
            return mAdapter;
        }

        @Override
        public void onActiveRouteChange()
        {
            mRouteHasChanged.set(true);
        }

        @Override
        public void notifyCalculationFailure(RouteDirector routeDirector,
                Routing.CalcType calcType, Routing.CalcError calcError)
        {
            // We don't care about route calculations.            
        }
    }

}
