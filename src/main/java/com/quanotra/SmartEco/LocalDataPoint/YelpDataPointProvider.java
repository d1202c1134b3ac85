/*
 * Supplies point-of-interest data points from searches constrained to the "Yelp" provider with
 * reviews, shaped by whether deals are visible. When deals are shown, each doughnut or along-route
 * search is a linked search of a deal-constrained query and a plain query; otherwise the base
 * class search runs. New results and existing lists pass the same filter: a point stays if it is
 * visible, or if it has a deal while deals are visible. Kept results are ranked deals first by
 * rating, cut to 15, then reordered deals first by distance. Any visibility change marks the
 * relevant settings as changed through the base class.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;

import java.util.Comparator;
import java.util.List;

public final class YelpDataPointProvider extends SearchDataPointProvider
{
    /**
     * Both comparators hold no state and are shared by all instances.
     */
    private static final CompareDealRating mCompareDealRating = new CompareDealRating();
    private static final CompareDealDistance mCompareDealDistance = new CompareDealDistance();

    private final Engine mEngine;
    /**
     * Drives both the choice of search and the filtering of points.
     */
    private final DataPointVisibilityProvider mDataPointVisibilityProvider;

    public YelpDataPointProvider(Engine engine,
                                 DoughnutSearchParameters doughnutSearchParameters,
                                 DataPointVisibilityProvider dataPointVisibilityProvider)
    {
        super(engine, doughnutSearchParameters, true);
        mEngine = engine;
        mDataPointVisibilityProvider = dataPointVisibilityProvider;
        // Which searches are built and which points pass filtering both depend on these settings,
        // so any change calls setRelevantSettingsChanged.
        dataPointVisibilityProvider.addChangeListener(new DataPointVisibilityProvider.OnChangeListener()
        {
            @Override
            public void onDataPointVisibilityChange()
            {
                setRelevantSettingsChanged();
            }
        });
    }

    protected @Override MutableKeyValuePairs createConstraints()
    {
        // addValueForKey takes the value first and the key second, so this sets "provider" to
        // "Yelp" and adds a "reviews" key.
        MutableKeyValuePairs constraints = MutableKeyValuePairs.create();
        constraints.addValueForKey("Yelp", "provider");
        constraints.addValueForKey("", "reviews");
        return constraints;
    }

    protected MutableKeyValuePairs createDealConstraints()
    {
        // Matches createConstraints plus a "deals" key. A new object is built for each search and
        // released by the caller.
        MutableKeyValuePairs constraints = MutableKeyValuePairs.create();
        constraints.addValueForKey("Yelp", "provider");
        constraints.addValueForKey("", "reviews");
        constraints.addValueForKey("", "deals");
        return constraints;
    }

    protected @Override SearchHandle getDoughnutSearch(MovingPos location,
                                                       float innerRadius, float outerRadius,
                                                       float viewAngle,
                                                       String searchString,
                                                       int maxResultCount,
                                                       MutableKeyValuePairs constraints,
                                                       List<SearchResult> poiCategories)
    {
        // Both factories are read from the engine on each call: the first builds single searches,
        // and the second joins them.
        QuareRexSearchFactory cmFactory = mEngine.getQuareRexSearchFactory();
        SearchFactory factory = mEngine.getSearchFactory();
        SearchHandle searchHandle;

        // With deals visible, a deal search and a plain search are built with the same location,
        // radii, angle, text, count and categories. They are then joined by createLinkedSearch,
        // limited to maxResultCount.
        if (mDataPointVisibilityProvider.areDealsVisible())
        {
            MutableKeyValuePairs dealConstraints = null;
            SearchHandle dealSearch = null;
            SearchHandle plainSearch = null;
            try
            {
                dealConstraints = createDealConstraints();
                dealSearch = cmFactory.createDoughnutSearch(location,
                                                            innerRadius, outerRadius, viewAngle,
                                                            searchString,
                                                            maxResultCount,
                                                            dealConstraints, poiCategories,
                                                            mNetworkUpdatingEnabled);
                plainSearch = cmFactory.createDoughnutSearch(location,
                                                             innerRadius, outerRadius, viewAngle,
                                                             searchString,
                                                             maxResultCount,
                                                             constraints, poiCategories,
                                                             mNetworkUpdatingEnabled);
                searchHandle = factory.createLinkedSearch(dealSearch, plainSearch, maxResultCount);
            }
            finally
            {
                // Local objects are released whether or not linking succeeded; the null checks
                // cover a throw before a handle was created. The constraints passed in are not
                // released here.
                if (dealConstraints != null) dealConstraints.release();
                if (dealSearch != null)      dealSearch.release();
                if (plainSearch != null)     plainSearch.release();
            }
        }
        else
        {
            // Without visible deals, the base search runs with the plain constraints only.
            searchHandle = super.getDoughnutSearch(location, innerRadius, outerRadius, viewAngle,
                                                   searchString, maxResultCount,
                                                   constraints, poiCategories);
        }
        return searchHandle;
    }

    protected @Override SearchHandle getAlongRouteSearch(RouteResult routeResult,
                                                         GeographicCoord searchLocation,
                                                         String searchString,
                                                         int maxResultCount,
                                                         MutableKeyValuePairs constraints,
                                                         List<SearchResult> poiCategories,
                                                         int minDistance, int maxDistance,
                                                         int minDetourDistance,
                                                         int maxDetourDistance)
    {
        QuareRexSearchFactory cmFactory = mEngine.getQuareRexSearchFactory();
        SearchFactory factory = mEngine.getSearchFactory();
        SearchHandle searchHandle;

        // Makes the same deal-or-plain choice as getDoughnutSearch. The route, location, distance
        // and detour limits are passed unchanged to both along-route searches.
        if (mDataPointVisibilityProvider.areDealsVisible())
        {
            MutableKeyValuePairs dealConstraints = null;
            SearchHandle dealSearch = null;
            SearchHandle plainSearch = null;
            try
            {
                dealConstraints = createDealConstraints();
                dealSearch = cmFactory.createAlongRouteSearch(routeResult,
                                                              searchLocation,
                                                              searchString,
                                                              maxResultCount,
                                                              dealConstraints,
                                                              poiCategories,
                                                              minDistance, maxDistance,
                                                              minDetourDistance, maxDetourDistance,
                                                              mNetworkUpdatingEnabled);
                plainSearch = cmFactory.createAlongRouteSearch(routeResult,
                                                               searchLocation,
                                                               searchString,
                                                               maxResultCount,
                                                               constraints,
                                                               poiCategories,
                                                               minDistance, maxDistance,
                                                               minDetourDistance, maxDetourDistance,
                                                               mNetworkUpdatingEnabled);
                searchHandle = factory.createLinkedSearch(dealSearch, plainSearch, maxResultCount);
            }
            finally
            {
                // Released in every case, as in getDoughnutSearch.
                if (dealConstraints != null) dealConstraints.release();
                if (dealSearch != null)      dealSearch.release();
                if (plainSearch != null)     plainSearch.release();
            }
        }
        else
        {
            searchHandle = super.getAlongRouteSearch(routeResult, searchLocation, searchString,
                                                     maxResultCount, constraints, poiCategories,
                                                     minDistance, maxDistance,
                                                     minDetourDistance, maxDetourDistance);
        }
        return searchHandle;
    }

    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> list)
    {
        // The index advances only when nothing is removed, because removeAndRelease moves the next
        // point into position ii. The keep rule matches postProcessResultList.
        for (int ii = 0; ii < list.size(); )
        {
            SearchDataPoint pnt = (SearchDataPoint)list.getNonRetained(ii);
            if (   !mDataPointVisibilityProvider.isDataPointVisible(pnt)
                && (!mDataPointVisibilityProvider.areDealsVisible()
                   || !pnt.hasDeal()))
            {
                list.removeAndRelease(ii);
            }
            else
            {
                ++ii;
            }
        }
    }

    @Override
    protected void postProcessResultList(SearchResultList in, SmartList<SearchDataPoint> out)
    {
        // Each result item becomes a YELP SearchDataPoint. The item is released in finally even if
        // construction throws.
        for (int ii = 0; ii < in.getResultCount(); ++ii)
        {
            SearchResult result = in.getResultItem(ii);
            SearchDataPoint pnt;
            try
            {
                pnt = new SearchDataPoint(result, LocalDataPointManager.PointType.YELP);
            }
            finally
            {
                result.release();
            }
            // A hidden point is still kept when deals are visible and it has a deal.
            if (mDataPointVisibilityProvider.isDataPointVisible(pnt))
            {
                out.add(pnt);
            }
            else if (   mDataPointVisibilityProvider.areDealsVisible()
                     && pnt.hasDeal())
            {
                out.add(pnt);
            }
            // The local reference is released whether or not the point was added.
            pnt.release();
        }
        // deals first, then from highest to lowest rating
        out.sort(mCompareDealRating);
        // keep at most 15 points
        if (out.size() > 15)
        {
            // Trimming follows the rating sort, so deal points are kept first, then the highest
            // rated. With 20 points, indices 15 to 19 are cleared.
            out.subList(15, out.size()).clear();
        }
        // now reorder so that shortest to furthest
        out.sort(mCompareDealDistance);
    }

    /**
     * Puts deal points before others and, within the same deal status, nearer points first. It
     * runs after trimming, so the kept points end up ordered by distance.
     */
    private static class CompareDealDistance implements Comparator<SearchDataPoint>
    {
        @Override
        public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2)
        {
            // sorting order from shortest to furthest
            int distanceResult = (int)Math.signum(pnt1.getDistance()-pnt2.getDistance());
            // signum is taken before the int cast, so a gap below 1 still gives ±1; for example,
            // 120 against 300 gives -1 and pnt1 comes first. If exactly one point has a deal, the
            // result becomes -1 when pnt1 has it and +1 when pnt2 has it.
            if (pnt1.hasDeal() != pnt2.hasDeal())
            {
                // a point with a deal goes to the top, points without
                // deals goes to the bottom, irrespective of distance
                distanceResult = pnt2.hasDeal() ? +1 : -1;
            }
            return distanceResult;
        }
    }

    /**
     * Puts deal points before others and, within the same deal status, higher ratings first. A
     * rating of 4.5 against 3.0 gives signum(-1.5) = -1, so the 4.5 point comes first.
     */
    private static class CompareDealRating implements Comparator<SearchDataPoint>
    {
        @Override
        public int compare(SearchDataPoint pnt1, SearchDataPoint pnt2)
        {
            // sorting order from highest to lowest rating
            int ratingResult = (int)Math.signum(pnt2.getRating()-pnt1.getRating());
            // The deal override works as in CompareDealDistance, ignoring the rating.
            if (pnt1.hasDeal() != pnt2.hasDeal())
            {
                // a point with a deal goes to the top, points without
                // deals goes to the bottom, irrespective of rating
                ratingResult = pnt2.hasDeal() ? +1 : -1;
            }
            return ratingResult;
        }
    }

}
