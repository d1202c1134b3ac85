/*
 * Abstract search provider that builds either an along-route search or a doughnut-shaped search
 * around the current position. Subclasses supply the concrete search handles, and the chosen
 * search is then wrapped in a merged search from the engine's search factory. The route search is
 * chosen only when it is enabled, an active route director exists and its registered route result
 * has a path. All geometry comes from DoughnutSearchParameters evaluated against the engine. Route
 * objects fetched here are released in a finally block, and the data-usage flag is only stored and
 * read.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.EML.Engine;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.SmartEco.LocalDataPoint.DoughnutSearchParameters;

public abstract class QuareRexBaseProvider extends SearchBaseProvider {

    /**
     * Result-count limits available to subclasses. They are not read in this class.
     */
    protected final static int INTERNAL_SEARCH_MAX_RESULT_COUNT = 100;
    protected final static int MAX_RESULT_COUNT = 15;

    private final DoughnutSearchParameters mDoughnutSearchParameters;

    // Whether to search along the registered route when one with a path exists
    private final boolean mDoAlongRoute;
    /**
     * Passed as the filter argument of createMergedSearch.
     */
    private final boolean mFoursquareFilter;

    private boolean mMinimizeDataUsage = false;

    /**
     * Constructor
     */
    public QuareRexBaseProvider(
            final Engine engine,
            final DoughnutSearchParameters doughnutSearchParameters,
            final boolean doAlongRoute,
            final boolean foursquareFilter) {

        super(engine);
        mDoughnutSearchParameters = doughnutSearchParameters;
        mDoAlongRoute = doAlongRoute;
        mFoursquareFilter = foursquareFilter;
    }

    public void setMinimizeDataUsage(boolean minimizeDataUsage) {
        mMinimizeDataUsage = minimizeDataUsage;
    }

    public boolean isDataUsageMinimized() {
        return mMinimizeDataUsage;
    }

    @Override
    protected SearchHandle createSearch() {

        // A missing guidance manager, active route or registered result each leaves
        // recentRouteResult null, which selects the doughnut search.
        final ActiveGuidanceManager guidanceMan = mEngine.getActiveGuidanceManager();
        RouteDirector activeRoute = null;
        if (guidanceMan != null) {
            activeRoute = guidanceMan.getActive();
        }

        // Get most recent current result if available
        RouteResult recentRouteResult = null;
        if (activeRoute != null) {
            recentRouteResult = activeRoute.getRegistered();
        }

        SearchHandle precursorSearch = null;
        try {
            if (mDoAlongRoute && (recentRouteResult != null) && recentRouteResult.hasPath()) {

                // Each along-route distance is cast to int before it is passed to the abstract
                // factory method.
                final int minDiversionDist = (int) mDoughnutSearchParameters.calcAlongRouteMinimumDistance(mEngine);
                final int maxDetourDist = (int) mDoughnutSearchParameters.calcAlongRouteMaximumDistance(mEngine);
                final int startDetour = (int) mDoughnutSearchParameters.calcAlongRouteStartDetourDistance(mEngine);
                final int endDetour = (int) mDoughnutSearchParameters.calcAlongRouteEndDetourDistance(mEngine);

                precursorSearch = createAlongRouteSearch(
                        recentRouteResult,
                        minDiversionDist,
                        maxDetourDist,
                        startDetour,
                        endDetour);

            } else {
                final float minRadius = mDoughnutSearchParameters.calcDoughnutInnerRadius(mEngine);
                final float maxRadius = mDoughnutSearchParameters.calcDoughnutOuterRadius(mEngine);
                final float searchAngle = mDoughnutSearchParameters.calcDoughnutViewingAngle(mEngine);

                precursorSearch = createDoughnutSearch(minRadius, maxRadius, searchAngle);
            }

            // The precursor is released once the merged search is created. The merged search is
            // returned without being released here.
            SearchHandle mergedSearch = mEngine.getSearchFactory().createMergedSearch(precursorSearch, mFoursquareFilter);
            precursorSearch.release();
            return mergedSearch;

        } finally {
            // Runs on both branches, including when a create method throws, so the route result
            // and director fetched above are released.
            if (recentRouteResult != null) {
                recentRouteResult.release();
            }

            if (activeRoute != null) {
                activeRoute.release();
            }
        }
    }

    @Override
    protected boolean needRunNewSearch() {
        // Without a QuareRex search factory no new search is started.
        if (mEngine.getQuareRexSearchFactory() == null) {
            return false;
        } else {
            // With a QuareRex search factory present, the decision is left to the base provider.
            return super.needRunNewSearch();
        }
    }

    /**
     * Called only with a route result that has a path. This class releases that route result after
     * the call returns.
     */
    protected abstract SearchHandle createAlongRouteSearch(
            final RouteResult routeResult,
            final int minDist,
            final int maxDist,
            final int startDetourDist,
            final int endDetourDist);

    /**
     * Receives the radii and viewing angle computed from DoughnutSearchParameters, as floats.
     */
    protected abstract SearchHandle createDoughnutSearch(
            final float innerRadius,
            final float outerRadius,
            final float viewAngle);
}
