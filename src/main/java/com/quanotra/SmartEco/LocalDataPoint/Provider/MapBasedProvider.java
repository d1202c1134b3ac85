/*
 * Builds map POI data points from a POI search around the most recent position, keeping only
 * results inside a view angle centred on the heading. The angle is 180 degrees while moving and
 * becomes a full circle after two minutes at zero speed or while no valid position exists.
 * needRunNewSearch refreshes the current angle before the base class decides, and createSearch
 * freezes that angle, the origin and the heading for the search. postProcessResultList filters
 * each result by that frozen state, orders by configured category priority, and trims to fifteen.
 */
package com.quanotra.SmartEco.LocalDataPoint.Provider;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableDouble;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * Calculates the search points using the engine search facilities
 *
 */
public class MapBasedProvider extends SearchBaseProvider {

    // TAG_MAP_BASED_PROVIDER
    private static final String TAG = MapBasedProvider.class.getSimpleName();
    /**
     * Cap on the list handed out; the engine search itself may return up to
     * INTERNAL_SEARCH_MAX_RESULT_COUNT items before filtering.
     */
    private static final int MAX_RESULT_COUNT = 15;
    /**
     * 120 seconds of zero speed before the angle widens to full.
     */
    private static final float SWITCHING_MODE_DELAY =
            2.0f * 60.0f; // time to switching Stationary-mode (in seconds)
    private static final float VIEW_ANGLE_STATIONARY = 360.0f; // Stationary-mode view-angle
    private static final float VIEW_ANGLE_IN_MOTION = 180.0f; // in-Motion mode view-angle
    /**
     * checkResult compares mViewAngle against this exact value to skip the bearing calculation
     * entirely.
     */
    private static final float VIEW_ANGLE_FULL = 360.0f; // this value disables viewAngle-feature
    // CONFIG_PARAMS
    private static final String CONFIG_MAP_IMAGE_TYPE = "MapImageType";
    private static final String CONFIG_CATEGORY_PRIORITY = "SortByCategories";
    private static final int INTERNAL_SEARCH_MAX_RESULT_COUNT = 100;
    // UI - list-on-map
    private final HashMap<Integer, Integer> mCategoryPriority = new HashMap<>();
    private final CompareCategoryList mCompareCategoryList = new CompareCategoryList();
    private String mMapImageType;
    // UI - list-on-map - VIEW-ANGLE
    private boolean mIsStationary = false;
    /**
     * Wall-clock milliseconds at which speed was first seen as zero after moving.
     */
    private long mStationaryTime = 0;
    private float mHeading;
    private GeographicCoord mOrigin;
    /**
     * mViewAngle is the snapshot used while filtering a search's results, while mCurrentViewAngle
     * is recomputed on every needRunNewSearch call.
     */
    private float mViewAngle;
    private float mCurrentViewAngle;

    public MapBasedProvider(CommonConfig config, Engine engine) throws CommonConfig.ConfigurationException {
        super(engine);
        configure(config);
    }

    /**
     * Creates a new search instance using properties read from configuration
     */
    @Override
    protected SearchHandle createSearch() {
        SearchHandle searchResultHandler = null;
        SearchFactory searchFactory = mEngine.getSearchFactory();
        MovingPos movingPos = mEngine.getLocationProvider().getMostRecentPos();
        if (movingPos.isValid() && searchFactory != null) {
            SearchSession searchSession = searchFactory.createSearchSessionPOI(movingPos.mGeographicCoord, mMapImageType);
            try {
                // Origin, heading and angle are copied together so results are judged against the
                // state the search started from, even if updateViewAngle changes mCurrentViewAngle
                // meanwhile.
                mViewAngle = mCurrentViewAngle;
                mOrigin = movingPos.mGeographicCoord;
                mHeading = movingPos.mHeadingDegrees;
                searchResultHandler = searchFactory.createPOISearch(null, "", INTERNAL_SEARCH_MAX_RESULT_COUNT, null, searchSession);
            } finally {
                // The session is released even if search creation throws; null is returned when
                // the position is invalid or no factory exists.
                searchSession.release();
            }
        }
        return searchResultHandler;
    }

    @Override
    protected boolean needRunNewSearch() {
        // Keeps mCurrentViewAngle current on every check so the next createSearch picks up the
        // latest mode.
        updateViewAngle();
        return super.needRunNewSearch();
    }

    @Override
    protected void filterCurrentList(SmartList<LocalDataPointManager.LocalDataPoint> list) {
        /* no-op */
    }

    @Override
    protected void postProcessResultList(SearchResultList in, SmartList<SearchDataPoint> out, SearchProgress searchProgress) {
        // get valid POIs inside the current view-angle
        for (int i = 0; i < in.getResultCount(); i++) {
            SearchResult result = in.getResultItem(i);
            try {
                SearchDataPoint searchDataPoint = new SearchDataPoint(result, LocalDataPointManager.PointType.TEMPLATE);
                try {
                    // The local data point and the engine result are released in finally whether
                    // or not the point was added.
                    if (checkResult(searchDataPoint))
                        out.add(searchDataPoint);
                } finally {
                    searchDataPoint.release();
                }
            } finally {
                result.release();
            }
        }
        // Without configured priorities the engine's result order is kept.
        if (!mCategoryPriority.isEmpty())
            out.sort(mCompareCategoryList);

        // For example, 40 accepted points keep indices 0 to 14 and drop the other 25.
        if (out.size() > MAX_RESULT_COUNT)
            out.subList(MAX_RESULT_COUNT, out.size()).clear();
    }

    private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
        mMapImageType = config.getString(CONFIG_MAP_IMAGE_TYPE, null);
        CommonConfig categoryPriority = config.getConfig(CONFIG_CATEGORY_PRIORITY);
        if (categoryPriority != null) {
            for (String categoryID : categoryPriority.keySet()) {
                try {
                    // The rank is the map size at insertion, so valid keys get 0, 1, 2 in keySet
                    // iteration order; unparsable keys are logged and use up no rank.
                    mCategoryPriority.put(Integer.valueOf(categoryID), mCategoryPriority.size());
                } catch (NumberFormatException e) {
                    Logger.e(TAG, "Cannot use category ID: " + categoryID);
                }
            }
        }
    }

    private boolean checkResult(ISearchResult result) {// check for valid POI according current view-angle
        if (mViewAngle == VIEW_ANGLE_FULL) {
            return true;
        }
        GeographicCoord position = new GeographicCoord();
        result.getPosition(position);
        MutableDouble resultHeading = new MutableDouble();
        // Only the heading written into resultHeading is used; the returned distance is ignored.
        mEngine.getLocationResolver().calcDistance(position, mOrigin, resultHeading);
        float angle = Math.abs((float) resultHeading.mValue - mHeading);
        // The second test handles wrap-around: heading 350 and result heading 10 give angle 340,
        // and 360 - 340 = 20 <= 90, so the point is accepted at a 180-degree view.
        return angle <= mViewAngle / 2 || (VIEW_ANGLE_STATIONARY - angle <= mViewAngle / 2);
    }

    private void updateViewAngle() {
        MovingPos pos = mEngine.getLocationProvider().getMostRecentPos();
        if (pos.isValid()) {
            // Starts from the in-motion angle on each call; only the long-stationary branch raises
            // it to full.
            mCurrentViewAngle = VIEW_ANGLE_IN_MOTION;
            if (pos.mSpeedMs > 0) {
                // moving ...
                mIsStationary = false;
            } else if (!mIsStationary) {
                //not sure if its stationary-mode yet ...
                mIsStationary = true;
                // The first zero-speed reading only starts the timer, so the angle stays at 180.
                mStationaryTime = System.currentTimeMillis();
            } else {
                // For example, checking 130 s after the timer started gives 130 >= 120, so the
                // angle becomes full; any positive speed clears mIsStationary and restarts the
                // wait.
                float totalStationaryTime = (System.currentTimeMillis() - mStationaryTime) / 1000.0f;
                if (totalStationaryTime >= SWITCHING_MODE_DELAY) {
                    //stationary at least for DELAY seconds -> full view-angle
                    mCurrentViewAngle = MapBasedProvider.VIEW_ANGLE_FULL;
                }
            }
        } else {
            // no valid GPS yet -> full view-angle
            mCurrentViewAngle = MapBasedProvider.VIEW_ANGLE_FULL;
        }
    }

    private class CompareCategoryList implements Comparator<SearchDataPoint> {
        @Override
        public int compare(SearchDataPoint searchDataPoint1, SearchDataPoint searchDataPoint2) {
            List<Integer> categoryList1 = searchDataPoint1.getPOITypeIDs();
            List<Integer> categoryList2 = searchDataPoint2.getPOITypeIDs();
            // Only the first type ID of a point decides its rank; no types or an unranked type
            // yields null.
            Integer priority1 = categoryList1.isEmpty() ? null : mCategoryPriority.get(categoryList1.get(0));
            Integer priority2 = categoryList2.isEmpty() ? null : mCategoryPriority.get(categoryList2.get(0));
            if (priority1 == null && priority2 == null) {
                // Both categories are null, compare distance
                return (int) Math.signum(searchDataPoint1.getDistanceFromOrigin() - searchDataPoint2.getDistanceFromOrigin());
            } else {
                if (priority1 == null) {
                    // A point without a rank sorts after any ranked point.
                    return 1;
                } else {
                    if (priority2 == null) {
                        return -1;
                    }
                }
            }
            // Ranks 0 and 2 give signum(-2) = -1, so the first point sorts earlier.
            return (int) Math.signum(priority1 - priority2);
        }
    }

}
