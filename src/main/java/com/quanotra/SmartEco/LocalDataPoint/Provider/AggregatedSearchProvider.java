/*
 * Combines the search results of the source providers into a single list of at most 15 merged
 * points. updateList reads and clears the shared update flag. A full aggregate gathers the latest
 * non-null list from each listener, sorts the raw results by distance from origin and passes them
 * to the engine's by-distance merger. It then wraps the merged results as SearchDataPoints and
 * reorders them so that reminders and points with deals or specials come first. A distance-only
 * update recomputes distances in the existing list. Merger, result list, merged results and data
 * points are released in finally blocks.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.MergedSearchResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultsMerger;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.ContentTemplateResolver;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.ListChangeType;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager.LocalDataPointList;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public final  class AggregatedSearchProvider  extends AggregatedBaseProvider {

    private static final String LOG_TAG = AggregatedSearchProvider.class.getSimpleName();
    private static final int MAX_DEALMAN_RESULT_COUNT = 15;

    private static class CompareDistance implements Comparator<SearchResult> {

        @Override
        public int compare(SearchResult p1, SearchResult p2) {
            // signum reduces the difference to -1, 0 or 1 before the cast. A gap of 0.4 yields 1
            // instead of truncating to 0.
            return (int) Math.signum(p1.getDistanceFromOrigin() - p2.getDistanceFromOrigin());
        }
    }

    private static final CompareDistance mCompareDistance = new CompareDistance();


     private  static class CompareDealDistance implements Comparator<LocalDataPoint> {

        /**
         * Reminder template points score 100, and all other points score 0 to 2 (one each for a
         * deal and a special). A reminder therefore always outranks any other point.
         */
        private int calcSpecialLevel(SearchDataPoint pnt)
        {
            int level = 0;
            String templateType = ContentTemplateResolver.getContentTemplateType(pnt.getProviderName());
            if ("Reminder".equals(templateType))
            {
                level = 100;
            }
            else
            {

                if (pnt.hasDeal()) {
                    ++level;
                }
                if (pnt.hasSpecial()) {
                    ++level;
                }
            }
            return level;
        }

        @Override
        public int compare(LocalDataPoint left, LocalDataPoint right)
        {
            SearchDataPoint pntLeft = (SearchDataPoint) left;
            SearchDataPoint pntRight = (SearchDataPoint) right;

            // Distance order applies only when the levels are equal. Otherwise the higher level
            // sorts first: left level 2 and right level 0 give signum(0 - 2) = -1, which puts left
            // first.
            int res = (int) Math.signum(pntLeft.getDistance() - pntRight.getDistance());
            int levelLeft = calcSpecialLevel(pntLeft);
            int levelRight = calcSpecialLevel(pntRight);
            if (levelLeft != levelRight)
            {
                res = (int) Math.signum(levelRight - levelLeft);
            }

            return res;
        }
    }

    private static void aggregateResults(final Engine engine, final LocalDataPointList out, final ArrayList<LocalDataPointList> unmergedList) {
        MovingPos location = engine.getLocationProvider().getMostRecentPos();
        // Returns before out.clear, so an invalid position leaves out with its previous contents
        // and error flag.
        if (!location.isValid()) {
            // The initial location may not be valid - just ignore the results to avoid a crash
            return;
        }

        // We can simply dump all the results into an array, then use the SearchResultsMerger to
        // merge them
        boolean hasError = true;
        out.clear();
        ArrayList<SearchResult> unmergedSearchResults = new ArrayList<>();
        for (LocalDataPointList providerList : unmergedList) {
            // The error flag stays set only if every source list has an error. With no source
            // lists at all, out is cleared and marked as an error.
            if (!providerList.hasError()) {
                hasError = false;
            }
            for (LocalDataPoint rawPnt : providerList) {
                SearchResult result = ((SearchDataPoint) rawPnt).getRawSearchResult();
                unmergedSearchResults.add(result);
            }
        }
        out.setError(hasError);
        if (unmergedSearchResults.isEmpty()) {
            return;
        }
        // The merger receives the raw results in ascending distance from origin.
        Collections.sort(unmergedSearchResults, mCompareDistance);
        SearchResultsMerger searchResultsMerger = null;
        SearchResultList resultList = null;
        try {
            SearchFactory searchFactory = engine.getSearchFactory();
            searchResultsMerger = searchFactory.createByDistanceSearchResultsMerger();
            SearchResultsMerger merger = searchResultsMerger;
            resultList = merger.mergeResults(unmergedSearchResults);

            // Stops at 15 data points or at the end of the merged results. Results rejected below
            // do not count toward the limit.
            for (int i = 0; i < resultList.getResultCount() && out.size() < MAX_DEALMAN_RESULT_COUNT; ++i) {
                MergedSearchResult res = resultList.getMergedResults(i);
                try {
                    // A merged result that SearchDataPoint rejects with IllegalArgumentException
                    // is skipped with a warning. The inner finally releases the local point after
                    // add, and the outer finally releases res in every case.
                    SearchDataPoint dpoint = new SearchDataPoint(res);
                    try {
                        out.add(dpoint);
                    } finally {
                        dpoint.release();
                    }
                } catch (IllegalArgumentException e) {
                    Logger.w(LOG_TAG, e.getMessage());
                }
                finally {
                    res.release();
                }
            }

            // The final order comes from CompareDealDistance, not from the merger's distance
            // order.
            out.sort(new CompareDealDistance());
        } finally {
            if (resultList != null) { resultList.release(); }
            if (searchResultsMerger != null) { searchResultsMerger.release(); }
        }
    }

    @Override
    public ListChangeType updateList(final LocalDataPointList list) {
        // The flag is captured and cleared before any work, so each raised flag is acted on once.
        UpdateType updateType = mUpdateType;
        mUpdateType = UpdateType.None;

        ListChangeType listChangeType;
        switch (updateType) {
        case FullAggregate:
            ArrayList<LocalDataPointList> lists = new ArrayList<LocalDataPointList>();
            for (ProviderListener listener : mListeners) {
                // Sources that have not yet delivered a list are left out of the merge.
                if (listener.mList != null) {
                    lists.add(listener.mList);
                }
            }

            aggregateResults(mEngine, list, lists);
            Logger.v(LOG_TAG, "New results aggregated, count " + list.size());
            // hasError is read from list. If aggregateResults returned early on an invalid
            // position, it is the flag left from the previous update.
            listChangeType = (list.hasError() ? ListChangeType.LIST_ERROR : ListChangeType.LIST_CHANGED);
            break;
        case DistanceOnly:
            // Update the distances of the aggregated list
            SearchDataPointProvider.updateDistances(mEngine, list);
            listChangeType = ListChangeType.DISTANCES_UPDATED;
            break;
        default:
            listChangeType = ListChangeType.NO_CHANGE;
            break;
        }
        return listChangeType;

    }

    public AggregatedSearchProvider(String templateType, Engine engine, LocalDataPointManager manager) throws CommonConfig.ConfigurationException {
        super(templateType, engine, manager);
    }

    @Override
    public boolean isSearchProvider() {
        return true;
    }

}
