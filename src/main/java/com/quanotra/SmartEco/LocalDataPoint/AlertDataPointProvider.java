package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.SmartList;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.mutable.MutableLong;

import java.util.Comparator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base provider for alert data points tracked along the active guidance.
 */
abstract class AlertDataPointProvider implements IActiveGuidanceListener, LocalDataPointManager.Provider {

  protected final static DistanceComparator ALERT_DISTANCE_COMPARATOR =
      new DistanceComparator();
  private final ActiveGuidanceManager mActiveGuidanceManager;
  /**
   * Set by onActiveRouteChange and consumed by getAndSet in updateList, so one route change forces
   * exactly one full refresh.
   */
  private final AtomicBoolean mRouteChangeForceUpdate =
      new AtomicBoolean(false);

  protected final SmartList<AlertDataPoint> mAlertEvents =
      new SmartList<AlertDataPoint>();
  /**
   * Remaining route distance at the last distance refresh. Events are shifted by how much this has
   * dropped since then.
   */
  protected long mLastDistToRouteDest;
  /**
   * Subclasses may set this in updateRawEvents so that a full refresh reports
   * CHANGED_NEEDS_AGGREGATE. It is reset at the start of every updateList.
   */
  protected boolean mRequestImmediateAggregation;

  private IActiveGuidanceListener.NativeAdapter
      mActiveGuidanceManagerListenerAdapter;
  
  

  AlertDataPointProvider(
      ActiveGuidanceManager activeGuidanceManager) {
    mActiveGuidanceManager = activeGuidanceManager;
    mActiveGuidanceManagerListenerAdapter =
        new IActiveGuidanceListener.NativeAdapter(this);
    // Route changes reach onActiveRouteChange through this registration and feed
    // mRouteChangeForceUpdate.
    mActiveGuidanceManager.addListener(this);
  }



  /**
   * Checks if there is anything to update
   * @return true if a full refresh is needed
   */
  protected abstract boolean checkIfUpdateNeeded(
      boolean hasRouteChanged);

  /**
   * Recreates and updates list of alerts
   * @return true if the events were created on route
   */
  protected abstract boolean updateRawEvents();

  /**
   * Quick refresh of the event distances
   */
  protected abstract LocalDataPointManager.ListChangeType refreshDistances(
      boolean wasCreatedOnRoute);

  /**
   * Either rebuilds the list from scratch or only refreshes distances. The list never holds more
   * than the first 10 entries of mAlertEvents.
   */
  @Override
  public LocalDataPointManager.ListChangeType updateList(
      LocalDataPointManager.LocalDataPointList list) {
    mRequestImmediateAggregation = false;
    LocalDataPointManager.ListChangeType result;

    // The flag is consumed even when the on-route mismatch below forces an update anyway, so it
    // cannot trigger a second full refresh later.
    boolean forceUpdate = mRouteChangeForceUpdate.getAndSet(false);
    if (mActiveGuidanceManager.isDynamicGuidanceActive() !=
        list.wasCreatedOnRoute()) {
      // we got events that were off route and now we must update
      // on-route
      // or new route has been calculated otherwise
      forceUpdate = true;
    }

    // check if there is anything to update, otherwise return immediately
    if (!checkIfUpdateNeeded(forceUpdate)) {
      // there is nothing updated, do simple refresh

      // maybe we have removed all events
      if (list.isEmpty()) {
        // no events, do nothing;
        result = LocalDataPointManager.ListChangeType.NO_CHANGE;
      } else {
        // update distances
        mLastDistToRouteDest = list.getLastUpdatedDist();
        // do quick refresh, at least update distances
        result = refreshDistances(list.wasCreatedOnRoute());

        // Store the possibly advanced distance so the next refresh measures from it.
        list.setLastUpdatedDist(mLastDistToRouteDest);
        if (result == LocalDataPointManager.ListChangeType.LIST_CHANGED) {
          // if distances were updated (but not removed)
          // just sort events and update the list
          mAlertEvents.sort(ALERT_DISTANCE_COMPARATOR);
          // Refill from the re-sorted events, still capped at 10.
          list.clear();
          list.addAll(mAlertEvents.subList(0,
              Math.min(mAlertEvents.size(),
                  10)));
        }
      }
    } else {
      // full refresh
      int sizeBefore = list.size();

      // sizeBefore was taken before this clear and is the only record of whether the list held
      // anything.
      list.clear();
      boolean wasCreatedOnRoute = updateRawEvents();
      list.setOnRoute(wasCreatedOnRoute);
      list.setLastUpdatedDist(mLastDistToRouteDest);

      list.addAll(mAlertEvents.subList(0,
          Math.min(mAlertEvents.size(),
              10)));

      // Only an empty-before and empty-after list counts as unchanged. An equal non-zero size is
      // still reported as changed, since the entries may differ.
      if (sizeBefore == list.size() &&
          sizeBefore == 0) {
        // nothing has been added or changed;
        result = LocalDataPointManager.ListChangeType.NO_CHANGE;
      } else {
        if (mRequestImmediateAggregation) {
          result = LocalDataPointManager.ListChangeType
              .CHANGED_NEEDS_AGGREGATE;
        } else {
          result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
        }
      }
    }
    return result;
  }

  @Override
  public boolean isSearchProvider() {
    return false;
  }

  @Override
  public boolean isAggregate() {
    return false;
  }

  @Override
  public void destroy() {
    mActiveGuidanceManager.removeListener(this);
    mActiveGuidanceManagerListenerAdapter.destroy();
    mAlertEvents.release();
  }

  @Override
  public void stopBackgroundUpdates() {
    // do not update anything, we are not active
  }



  @Override
  public boolean setNetworkUpdatingEnabled(boolean enabled) {
    // no network updates
    return false;
  }

  /**
   * Updates distances to POI
   * @return true if anything changed
   */
  protected boolean refreshOnRouteDistances() {
    MutableLong remainingDist = new MutableLong();

    ActiveGuidanceManager.GuidanceInfo info =
        new ActiveGuidanceManager.GuidanceInfo();
    mActiveGuidanceManager.getGuidanceInfo(info);

    // info is released even if the query throws.
    try {
      info.getTimeAndDistanceToEnd(null, remainingDist);
    } finally {
      info.release();
    }

    // Only a decrease is applied. If the remaining distance grows, event distances are left as
    // they are. Example: last 5000, now 4200, so every event distance drops by 800 and the stored
    // value becomes 4200.
    if (remainingDist.mValue < mLastDistToRouteDest) {
      long dist = mLastDistToRouteDest -
          remainingDist.mValue;

      for (AlertDataPoint pnt : mAlertEvents) {
        pnt.setEventDist(pnt.getEventDistance() - dist);
      }
      mLastDistToRouteDest = remainingDist.mValue;
      return true;
    }
    return false;
  }


  @Override
  public void notifyCalculationFailure(
      RouteDirector rtDirector, Routing.CalcType calcType, Routing.CalcError error) {

  }

  @Override
  public void onActiveRouteChange() {
    mRouteChangeForceUpdate.set(true);
  }

  @Override
  public IActiveGuidanceListener.NativeAdapter
      getNativeAdapter() {
    return mActiveGuidanceManagerListenerAdapter;
  }


  /**
   * Orders alerts by ascending event distance, nearest first.
   */
  static class DistanceComparator implements
      Comparator<AlertDataPoint> {

    @Override
    public int compare(AlertDataPoint object1,
        AlertDataPoint object2) {

      long dist1 = object1.getEventDistance();
      long dist2 = object2.getEventDistance();

      return (int)(dist1 - dist2);
    }

  }

}
