/*
 * Runs periodic point-of-interest searches around the current position, or along the active route,
 * and feeds the results into a local data point list. updateList is the polling entry point. Under
 * mLock it swaps in results delivered by onSearchProgress, re-filters after a settings change and
 * refreshes distances after movement. Then, outside the lock, it decides whether to start a new
 * search. Route and settings changes arrive as atomic flags that needRunNewSearch consumes.
 * Subclasses supply the search constraints, the post-processing of raw results and the filtering
 * of the current list.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.os.AsyncTask;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

public abstract class SearchDataPointProvider implements LocalDataPointManager.Provider {
  private static final String LOG_TAG = SearchDataPointProvider.class.getSimpleName();
  
  /**
   * Milliseconds between time-driven searches (60 s); the constructor swaps in
   * FREQUENT_NEW_SEARCH_TIME (15 s) when the "frequentDataPointSearches" debug flag is set.
   */
  private static final int DEFAULT_NEW_SEARCH_TIME = 60000;
  private static final int FREQUENT_NEW_SEARCH_TIME = 15000;
  /**
   * Minimum movement, in the units returned by LocationResolver.calcDistance, before the distances
   * of listed points are recomputed.
   */
  private static final int MAX_UPDATE_DISTANCE = 10;
  /**
   * Result cap passed to the search unless mMinimizeDataUsage is set, in which case
   * MAX_RESULT_COUNT (15) is used instead.
   */
  private static final int INTERNAL_SEARCH_MAX_RESULT_COUNT = 100;
  public static final int MAX_RESULT_COUNT = 15;
  
  
  private final Engine mEngine;
  private final DoughnutSearchParameters mDoughnutSearchParameters;
  private final boolean mDoAlongRoute;
  private int mNewSearchDelay = DEFAULT_NEW_SEARCH_TIME;
  private final ReentrantLock mLock = new ReentrantLock();
  /**
   * Set by onSearchProgress when a search completes or fails and cleared by updateList once the
   * results are copied out; guarded by mLock.
   */
  private boolean mHasSomethingToUpdate;
  /**
   * Set from the guidance listener without the lock; needRunNewSearch clears it with getAndSet, so
   * each route change starts exactly one search.
   */
  private final AtomicBoolean mRouteHasChanged = new AtomicBoolean(false);
  /**
   * updateList reads this with get() to re-filter before needRunNewSearch clears it later in the
   * same call; that order keeps filtering ahead of the new search.
   */
  private final AtomicBoolean mSettingsHasChanged = new AtomicBoolean(false);
  /**
   * Time in milliseconds of the last search decision, compared against mNewSearchDelay.
   */
  private long mLastTime;
  private ScheduledSearch mSearch;
  private InnerSearchProgressListener mSearchProgressListener;
  private final InnerActiveGuidanceManagerListener mActiveGuidanceManagerListener = new InnerActiveGuidanceManagerListener();
  /**
   * Reference point for distance refreshes; replaced only when movement reaches
   * MAX_UPDATE_DISTANCE.
   */
  private GeographicCoord mLastPosition = new GeographicCoord();
  /**
   * Buffer between the search callback and updateList; it is emptied on each handover so results
   * are delivered once.
   */
  private final SmartList<SearchDataPoint> mResultList = new SmartList<SearchDataPoint>(new ArrayList<SearchDataPoint>());
  private boolean mError = false;
  private boolean mMinimizeDataUsage = false;
  
  /**
   * Passed to every search the factory creates; toggled through setNetworkUpdatingEnabled.
   */
  protected boolean mNetworkUpdatingEnabled = false;
  
  
  
  public SearchDataPointProvider(Engine engine, DoughnutSearchParameters doughnutSearchParameters, boolean doAlongRoute) {
    mEngine = engine;
    mDoughnutSearchParameters = doughnutSearchParameters;
    // Registered here and removed in destroy; route changes raise mRouteHasChanged through this
    // listener.
    mEngine.getActiveGuidanceManager().addListener(mActiveGuidanceManagerListener);
    mDoAlongRoute = doAlongRoute;
    if (EngineServiceParameters.getInstance().isAppDebugFlagSet("frequentDataPointSearches")) {
      mNewSearchDelay = FREQUENT_NEW_SEARCH_TIME;
    }
  }

  
  public void setMinimizeDataUsage(boolean minimizeDataUsage) {
    this.mMinimizeDataUsage = minimizeDataUsage;
  }
  
  
  @Override
  public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list) {
    LocalDataPointManager.ListChangeType listChangeType = LocalDataPointManager.ListChangeType.NO_CHANGE;
    
    try {
      mLock.lock();

      if (mHasSomethingToUpdate) {
        mHasSomethingToUpdate = false;
        // New results replace the whole list, and the error flag of the finished search travels
        // with them.
        list.clear();
        list.addAll(mResultList);
        mResultList.clear();
        list.setError(mError);
        listChangeType = LocalDataPointManager.ListChangeType.LIST_CHANGED;
      }
      
      if (mSettingsHasChanged.get()) {
        // Settings changed: clear the error flag before re-filtering the
        // current list.
        mError = false;
        list.setError(mError);

        // If filtering changed the size, report the list as changed.
        int initialSize = list.size();
        filterCurrentList(list);
        
        if (list.size() != initialSize) {
          listChangeType = LocalDataPointManager.ListChangeType.LIST_CHANGED;
        }
      }
      
      // DISTANCES_UPDATED is reported only if no stronger change type was already chosen.
      if (needUpdateDistances()) {
        updateDistances(mEngine, list);
        if (listChangeType == LocalDataPointManager.ListChangeType.NO_CHANGE) {
          listChangeType = LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
        }
      }
    } finally {
      mLock.unlock();
    }
    
    // Runs after the lock is released, so creating and scheduling a search never holds mLock,
    // which onSearchProgress also takes.
    if (needRunNewSearch()) {
      scheduleNewSearch();
    }
    
    return listChangeType;
  }
  
  
  @Override
  public boolean isSearchProvider() {
    return true;
  }
  
  @Override
  public boolean isAggregate() {
    return false;
  }  
  
  
  /**
   * Disables the listener before destroying its adapter, so callbacks from an old search are
   * ignored.
   */
  private void destroySearchProgressListener() {
    if (mSearchProgressListener != null) {
      mSearchProgressListener.destroy();
      mSearchProgressListener = null;
    }
  }


  @Override
  public void stopBackgroundUpdates() {
    destroySearchProgressListener();
    if (mSearch != null) {
      mSearch.cancel();
      final ScheduledSearch searchToRelease = mSearch; 
      mSearch = null;
      AsyncTask<Void, Void, Void> performOnBackground = new AsyncTask<Void, Void, Void>() {
        protected Void doInBackground(Void... params) {
          searchToRelease.release();
          return null;
        }
      };
      performOnBackground.execute();
    }
  }

  @Override
  public boolean setNetworkUpdatingEnabled(boolean enabled) {
    // Returns true only when the value actually changes. A change clears the error and marks the
    // settings as changed, so the next updateList re-filters and starts a search.
    boolean networkUpdatingEnabledChanged = false;
    if (enabled != mNetworkUpdatingEnabled) {
      networkUpdatingEnabledChanged = true;
      mNetworkUpdatingEnabled = enabled;
      try {
        mLock.lock();
        mError = false;
      } finally {
        mLock.unlock();
      }
      mSettingsHasChanged.set(true);
    }
    return networkUpdatingEnabledChanged;
  }

  
  @Override
  public void destroy() {
    // Unregisters the guidance listener, destroys its native adapter and releases the result
    // buffer under the lock.
    mEngine.getActiveGuidanceManager().removeListener(mActiveGuidanceManagerListener);
    mActiveGuidanceManagerListener.getNativeAdapter().destroy();
    try {
      mLock.lock();
      mResultList.release();
    } finally {
      mLock.unlock();
    }
  }

  
  /**
   * Checks in priority order: route change, then settings change, then elapsed time. If both flags
   * are set, this call clears only the route flag, and the settings flag starts another search on
   * the following call. Without a QuareRex search factory, no search is ever started.
   */
  private boolean needRunNewSearch() {
    // If there isn't a search factory - don't do any searches.
    boolean newSearchNeeded = false;
    if (mEngine.getQuareRexSearchFactory() != null) {
      long now = Calendar.getInstance().getTimeInMillis();
      if (mRouteHasChanged.getAndSet(false)) {
        mLastTime = now;
        newSearchNeeded = true;
      } else if (mSettingsHasChanged.getAndSet(false)) {
        mLastTime = now;
        newSearchNeeded = true;
      } else if ((now - mLastTime < 0) || (now - mLastTime > mNewSearchDelay)) {
        // Updated even if the search is then skipped, so a long-running search is only rechecked
        // after another full delay.
        mLastTime = now;
        
        boolean stuckSearch = false;
        if (mSearch != null) {
          ScheduledSearch.Status searchStatus = mSearch.getStatus();
          // Time-driven checks never interrupt a search that is still INITIALISED or RUNNING.
          // Route and settings changes do, because scheduleNewSearch stops the old search first.
          if ((searchStatus == ScheduledSearch.Status.INITIALISED) || (searchStatus == ScheduledSearch.Status.RUNNING)) {
            stuckSearch = true;
          }
        }
        
        if (stuckSearch) {
          Logger.w(LOG_TAG, "Not interrupting long running search: " + this);          
        } else {
          newSearchNeeded = true;
        }
      }
    }
    
    return newSearchNeeded; 
  }
  
  
  /**
   * Returns true, and moves the reference point, once a valid position is at least
   * MAX_UPDATE_DISTANCE from it; smaller moves accumulate until they cross that threshold.
   */
  private boolean needUpdateDistances() {
    boolean update = false;
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    if (location.isValid()) {
      LocationResolver resolver = mEngine.getLocationResolver();
      long distance = resolver.calcDistance(location.mGeographicCoord, mLastPosition);
      if (distance >= MAX_UPDATE_DISTANCE) {
        update = true;
        mLastPosition = location.mGeographicCoord;
      }
    }
    return update;
  }

  
  /**
   * Sets each point's distance to the current position. Every element is cast to SearchDataPoint,
   * so the list must hold only those. Without a valid position fix the method does nothing.
   */
  public static void updateDistances(Engine engine, LocalDataPointManager.LocalDataPointList list) {
    MovingPos location = engine.getLocationProvider().getMostRecentPos();
    if (location.isValid()) {
      LocationResolver resolver = engine.getLocationResolver();
      for (int i = 0; i < list.size(); i++) {
        SearchDataPoint pnt = (SearchDataPoint) list.getNonRetained(i);
        pnt.updateDistance(resolver.calcDistance(pnt.getPosition(), location.mGeographicCoord));
      }
    }
  }

  
  /**
   * Always stops the previous search first; without a valid position no new search is created.
   * Builds an along-route search when enabled and the active route has a path polyline from the
   * current position, otherwise a doughnut search. It then wraps the result in a merged search and
   * schedules that with a fresh progress listener.
   */
  protected void scheduleNewSearch() {
    stopBackgroundUpdates();
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    if (location.isValid()) {
      MutableKeyValuePairs constraints = createConstraints();

      // Get active RD and then active Route.
      RouteDirector rd = null;      
      ActiveGuidanceManager agManager = mEngine.getActiveGuidanceManager();
      if (agManager != null) {
        rd = agManager.getActive();
      }
      RouteResult rr = null;
      if (rd != null) {
        rr = rd.getRegistered();
      }

      try {
        // No search string - this is a category search.
        List<SearchResult> noPOITypes = new ArrayList<SearchResult>();

        // Create a search.
        destroySearchProgressListener();        
        mSearchProgressListener = new InnerSearchProgressListener();
        SearchHandle mergedSearchHandle;

        // Example: with minimise on the cap is 15, otherwise 100.
        int internalSearchResultCount = 
            mMinimizeDataUsage ? MAX_RESULT_COUNT : INTERNAL_SEARCH_MAX_RESULT_COUNT;
       
        SearchHandle searchToMergeHandle;
        // Call available searches.
        if (mDoAlongRoute && (rr != null) && 
                rr.hasPath() && rr.getPathPolyline(location.mGeographicCoord).size() > 0) {
          // The float distances are truncated toward zero when cast to int, for example 123.9
          // becomes 123.
          int alongRouteMinimumDistance = (int) calcAlongRouteMinimumDistance();
          int alongRouteMaximumDistance = (int) calcAlongRouteMaximumDistance();
          int alongRouteStartDetourDistance = (int) calcAlongRouteStartDetourDistance();
          int alongRouteEndDetourdistance = (int) calcAlongRouteEndDetourDistance();

          searchToMergeHandle = getAlongRouteSearch(
              rr, 
              location.mGeographicCoord, 
              "", 
              internalSearchResultCount,
              constraints,
              noPOITypes,
              alongRouteMinimumDistance,
              alongRouteMaximumDistance,
              alongRouteStartDetourDistance,
              alongRouteEndDetourdistance);
          
        } else {
          float innerRadius = calcDoughnutInnerRadius();
          float outerRadius = calcDoughnutOuterRadius();        
          float angle = calcDoughnutViewingAngle();
          
          searchToMergeHandle = getDoughnutSearch(
              location, 
              innerRadius,
              outerRadius,
              angle,
              "",
              internalSearchResultCount,
              constraints,
              noPOITypes);
        }
        
        SearchFactory searchFactory = mEngine.getSearchFactory();
        mergedSearchHandle = searchFactory.createMergedSearch(searchToMergeHandle, false);
        // Schedule the merged search to run
        mSearch = mergedSearchHandle.scheduleToRun(mSearchProgressListener, false);
        // Both handles are released once the merged search is scheduled; only mSearch is kept, and
        // stopBackgroundUpdates releases it later.
        searchToMergeHandle.release();
        mergedSearchHandle.release();
      } finally {
        // The finally block releases the route objects and constraints even if creating or
        // scheduling the search throws.
        if (rr != null) {
          rr.release();
        }
        if (rd != null) {
          rd.release();
        }
        constraints.release();
      } 
    }
  }


  protected SearchHandle getDoughnutSearch(MovingPos location, float innerRadius, 
      float outerRadius, float angle, String searchString, int maxResultCount, 
      MutableKeyValuePairs constraints, List<SearchResult> poiCategories) {

    QuareRexSearchFactory searchFactory = mEngine.getQuareRexSearchFactory();
    return searchFactory.createDoughnutSearch(
        location, 
        innerRadius,
        outerRadius,
        angle,
        searchString,
        maxResultCount,
        constraints,
        poiCategories,
        mNetworkUpdatingEnabled);
  }
  
  
  protected SearchHandle getAlongRouteSearch(RouteResult routeResult, GeographicCoord location,
      String searchString, int maxResultCount, MutableKeyValuePairs constraints,
      List<SearchResult> poiCategories, int minDistance, int maxDistance, int minDetourDistance,
      int maxDetourDistance) {

    QuareRexSearchFactory searchFactory = mEngine.getQuareRexSearchFactory();
    return searchFactory.createAlongRouteSearch(
        routeResult,
        location,
        searchString,
        maxResultCount,
        constraints,
        poiCategories,
        minDistance,
        maxDistance,
        minDetourDistance,
        maxDetourDistance,
        mNetworkUpdatingEnabled);
  }
  

  protected void setRelevantSettingsChanged() {
    mSettingsHasChanged.set(true);
  }
  
  
  private void onActiveRouteChange() {
    mRouteHasChanged.set(true);
  }
  
  
  /**
   * Only the terminal states are handled; intermediate progress is ignored. An error still clears
   * the old results and marks an update, so the next updateList delivers whatever post-processing
   * produced, with the error flag set.
   */
  private void onSearchProgress(SearchProgress progress, float fraction, SearchResultList resultList) {
    if ((progress == SearchProgress.SearchProgressCompleted) || 
        (progress == SearchProgress.SearchError)) {
      try {
        mLock.lock();
        // Clear the old list of search results.
        mResultList.clear();
        mHasSomethingToUpdate = true;
        mError = (progress == SearchProgress.SearchError);
        if (null != resultList) {
          postProcessResultList(resultList, mResultList);
        }
      } finally {
        mLock.unlock();
      }
    }
  }
  
  
  /**
   * Computes speed × coefficient, clamped to [min, max]. Example: mSpeedMs 20, coefficient 100,
   * min 500, max 5000 gives 2000. Without a valid position fix it returns the minimum.
   */
  protected float calcDoughnutOuterRadius() {
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    return location.isValid() ? 
        Math.min(Math.max(
            location.mSpeedMs * mDoughnutSearchParameters.mOuterRadiusCoefficient, 
            mDoughnutSearchParameters.mOuterRadiusMin), 
            mDoughnutSearchParameters.mOuterRadiusMax) : 
            mDoughnutSearchParameters.mOuterRadiusMin;
  }

  
  /**
   * Same clamp as the outer radius, using the inner-radius parameters; without a valid position
   * fix it returns the inner minimum.
   */
  protected float calcDoughnutInnerRadius() {
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    return location.isValid() ? 
        Math.min(Math.max(
            location.mSpeedMs * mDoughnutSearchParameters.mInnerRadiusCoefficient, 
            mDoughnutSearchParameters.mInnerRadiusMin), 
            mDoughnutSearchParameters.mInnerRadiusMax) : 
            mDoughnutSearchParameters.mInnerRadiusMin;
  }


  /**
   * The angle narrows as speed rises: max − speed × coefficient, clamped to [min, max]. Example:
   * max 180, coefficient 5, min 60; speed 10 gives 130, and speed 30 gives 30, which is raised to
   * 60. Without a valid position fix it returns the widest angle.
   */
  protected float calcDoughnutViewingAngle() {
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    return location.isValid() ?
        Math.min(Math.max(
            + mDoughnutSearchParameters.mAngleMax - location.mSpeedMs * mDoughnutSearchParameters.mAngleCoefficient,
            mDoughnutSearchParameters.mAngleMin), 
        mDoughnutSearchParameters.mAngleMax) :
          mDoughnutSearchParameters.mAngleMax;
  }

  
  /**
   * By default the along-route distance bounds reuse the doughnut radii; subclasses may override
   * them.
   */
  protected float calcAlongRouteMinimumDistance() {
    return calcDoughnutInnerRadius();
  }


  protected float calcAlongRouteMaximumDistance() {
    return calcDoughnutOuterRadius();
  }


  /**
   * Same speed-based clamp pattern, using the start-detour parameters; without a valid position
   * fix it returns the minimum.
   */
  protected float calcAlongRouteStartDetourDistance() {
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    return location.isValid() ? 
        Math.min(Math.max(
            location.mSpeedMs * mDoughnutSearchParameters.mStartDetourDistanceCoefficient, 
            mDoughnutSearchParameters.mStartDetourDistanceMin), 
            mDoughnutSearchParameters.mStartDetourDistanceMax) : 
            mDoughnutSearchParameters.mStartDetourDistanceMin;
  }


  protected float calcAlongRouteEndDetourDistance() {
    MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
    return location.isValid() ? 
        Math.min(Math.max(
            location.mSpeedMs * mDoughnutSearchParameters.mEndDetourDistanceCoefficient, 
            mDoughnutSearchParameters.mEndDetourDistanceMin), 
            mDoughnutSearchParameters.mEndDetourDistanceMax) : 
            mDoughnutSearchParameters.mEndDetourDistanceMin;
  }

  
  /**
   * Called under mLock with the raw results; it must fill the given buffer, which updateList later
   * copies out.
   */
  protected abstract void postProcessResultList(SearchResultList searchResults, SmartList<SearchDataPoint> resultList);

  /**
   * The returned pairs are released by scheduleNewSearch after the search is built.
   */
  protected abstract MutableKeyValuePairs createConstraints();

  /**
   * Called under mLock after a settings change; if it changes the list size, the list is reported
   * as LIST_CHANGED.
   */
  protected abstract void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> list);

  
  
  /**
   * Forwards route changes to the provider; calculation failures are ignored.
   */
  private class InnerActiveGuidanceManagerListener implements IActiveGuidanceListener {
    private final NativeAdapter mAdapter = new NativeAdapter(this);
    
    public void onActiveRouteChange() {
      SearchDataPointProvider.this.onActiveRouteChange();
    }
    
    public void notifyCalculationFailure(RouteDirector rd, Routing.CalcType calcType, Routing.CalcError calcError) {};
    
    public NativeAdapter getNativeAdapter() {
      return mAdapter;
    }
  }
  
  
  /**
   * Each search gets a new instance. mEnabled lets destroy stop forwarding even if callbacks still
   * arrive, so results from a cancelled search never reach the provider.
   */
  private class InnerSearchProgressListener implements ISearchProgressListener {
    private final AtomicBoolean mEnabled = new AtomicBoolean(true);
    private NativeAdapter mAdapter;
    
    public InnerSearchProgressListener() {
      mAdapter = new NativeAdapter(this);
    }

    public void destroy() {
      mEnabled.set(false);
      mAdapter.destroy();
      mAdapter = null;
    }
    
    public void onSearchProgress(SearchProgress progress, float fraction,
        SearchResultList resultList) {
      if (mEnabled.get()) {
        SearchDataPointProvider.this.onSearchProgress(progress, fraction, 
            resultList);
      }      
    }

    public NativeAdapter getNativeAdapter() {
      return mAdapter;
    }
  }    
}
