/*
 * Runs hand-driven checks of the search hub by chaining each search step from the result listener
 * of the step before. The address test walks area, street and house-number searches on one
 * connection, and mTestPhase gates each stage so it advances once. The POI test goes down up to
 * three levels of category connections. The first category named "Restaurants" leads to level two,
 * and the first named "American" leads to level three. Connections are kept in fields so later
 * callbacks and the delayed cleanup can reach them, and follow-up work is posted to a Handler
 * instead of running inside the listener.
 */
package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.melvera.SmartGPS.POITypeManager;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

public class SearchHubTest {
    private static final String LOG_TAG = "SearchHubTest";

    /**
     * Top-level connection made by whichever start method ran last; both start methods overwrite
     * it, and both cleanup paths close it.
     */
    SearchConnection mGenericConnection;
    IPOISearchConnection mPOISearchConnection;

    /**
     * Second POI level, set by createConnection2 and null until a "Restaurants" category is found,
     * which cleanUpAllPOIConnections checks before closing.
     */
    SearchConnection mGenericConnection2;
    IPOISearchConnection mPOISearchConnection2;

    /**
     * Third POI level, set by createConnection3 and null unless an "American" subcategory was
     * found.
     */
    SearchConnection mGenericConnection3;
    IPOISearchConnection mPOISearchConnection3;

    IAddressSearchConnection mAddressSearchConnection;



    // For test code
    enum TestPhase {
        /**
         * Constants are declared in the order the address listeners move through them, ending at
         * RUN_COMPLETED.
         */
        RUN_AREA_SEARCH1,
        RUN_STREET_SEARCH1,
        RUN_HOUSE_NUMBER_SEARCH1,
        RUN_COMPLETED
    }

    /**
     * Names the address stage awaiting results; each listener acts only when the phase matches, so
     * other callbacks just log.
     */
    TestPhase mTestPhase;

    /**
     * All three listeners are subscribed and the phase is set before the area search is enqueued,
     * so the area listener already sees RUN_AREA_SEARCH1 when results arrive.
     */
    public void startAddressTest() {
        SearchHub hub = SearchHub.getSharedInstance();

        mGenericConnection = hub.createAddressConnection(EngineManager.getEngineManager().getEngine());
        mAddressSearchConnection = mGenericConnection.getAddressSearchConnection();

        mAddressSearchConnection.subscribeToAreaResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float percent, SearchResultList results) {
                StringBuilder str = new StringBuilder();
                str.append("Got area results, progress = ");
                str.append(progress.toString());
                str.append(", distance = ");
                str.append(percent);
                str.append(", results = ");

                // A null list is logged as "(null)", and the phase check below also needs a
                // non-null, non-empty list before advancing.
                if (results == null) {
                    str.append("(null)");
                }
                else {
                    str.append(results.getResultCount());
                    str.append(" results");
                }
                Logger.i(LOG_TAG, str.toString());

                // ***TESTING CODE***
                if ((mTestPhase == TestPhase.RUN_AREA_SEARCH1) && (results != null) && (results.getResultCount() > 0)) {
                    // The phase moves on before selecting, so a later area callback with results
                    // does not select or enqueue a street search again.
                    mTestPhase = TestPhase.RUN_STREET_SEARCH1;
                    // Only the first result is taken, and it is released only after
                    // selectAreaResult has received it.
                    SearchResult result = results.getResultItem(0);
                    mAddressSearchConnection.selectAreaResult(result);
                    result.release();

                    // Now do a street search
                    mAddressSearchConnection.enqueueStreetSearch("Maple St");
                }
            }
        });

        mAddressSearchConnection.subscribeToStreetResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float percent, SearchResultList results) {
                StringBuilder str = new StringBuilder();
                str.append("Got street results, progress = ");
                str.append(progress.toString());
                str.append(", distance = ");
                str.append(percent);
                str.append(", results = ");

                if (results == null) {
                    str.append("(null)");
                }
                else {
                    str.append(results.getResultCount());
                    str.append(" results");
                }
                Logger.i(LOG_TAG, str.toString());

                // ***TESTING CODE***
                if ((mTestPhase == TestPhase.RUN_STREET_SEARCH1) && (results != null) && (results.getResultCount() > 0)) {
                    // Same pattern as the area stage: advance the phase, select item 0, release
                    // it, then enqueue the next search.
                    mTestPhase = TestPhase.RUN_HOUSE_NUMBER_SEARCH1;
                    SearchResult result = results.getResultItem(0);
                    mAddressSearchConnection.selectStreetResult(result);
                    result.release();

                    // Now do a house number search
                    mAddressSearchConnection.enqueueHouseNumberIntersectionSearch("123");
                }
            }
        });

        mAddressSearchConnection.subscribeToHouseNumberIntersectionResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float percent, SearchResultList results) {
                StringBuilder str = new StringBuilder();
                str.append("Got house number/intersection results, progress = ");
                str.append(progress.toString());
                str.append(", distance = ");
                str.append(percent);
                str.append(", results = ");

                if (results == null) {
                    str.append("(null)");
                }
                else {
                    str.append(results.getResultCount());
                    str.append(" results");
                }
                Logger.i(LOG_TAG, str.toString());

                // ***TESTING CODE***
                if ((mTestPhase == TestPhase.RUN_HOUSE_NUMBER_SEARCH1) && (results != null) && (results.getResultCount() > 0)) {
                    // Marking completion stops any later house-number callback from posting a
                    // second close.
                    mTestPhase = TestPhase.RUN_COMPLETED;
                    Logger.i(LOG_TAG, "Got final result");

                    // Close this connection
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to a Handler on the listener's thread, so the connection is
                            // closed after this callback returns rather than during it.
                            mGenericConnection.closeConnection();
                        }
                    });
                }
            }
        });

        mTestPhase = TestPhase.RUN_AREA_SEARCH1;

        mAddressSearchConnection.enqueueAreaSearch("Springfield");
    }

    /**
     * After a 5000 ms delay, closes each connection level that is not null, reading the fields
     * when the runnable runs rather than when it is posted. For example, if only levels one and
     * two were made, level three is skipped.
     */
    private void cleanUpAllPOIConnections() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mGenericConnection != null) {
                    mGenericConnection.closeConnection();
                }

                if (mGenericConnection2 != null) {
                    mGenericConnection2.closeConnection();
                }

                if (mGenericConnection3 != null) {
                    mGenericConnection3.closeConnection();
                }
            }
        }, 5000);
    }

    /**
     * Builds the deepest level from an "American" result of level two; it selects nothing further
     * and always ends in cleanup once its categories complete.
     */
    private void createConnection3(final POITypeManager poiTypeManager, SearchResult result) {
        mGenericConnection3 = mPOISearchConnection2.createSubcategoryConnection(result);
        mPOISearchConnection3 = mGenericConnection3.getPOISearchConnection();

        mPOISearchConnection3.subscribeToCategoryResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                // Only the completed callback is acted on; progress updates before completion are
                // ignored here.
                if (progress == SearchProgress.SearchProgressCompleted) {
                    StringBuilder catStr = new StringBuilder();
                    int count = results.getResultCount();

                    // The separator goes before every name except the first, so names A and B give
                    // "A, B".
                    for (int i = 0; i < count; i ++) {
                        if (catStr.length() > 0) {
                            catStr.append(", ");
                        }
                        SearchResult res = results.getResultItem(i);
                        String name = poiTypeManager.getName(res.getPOITypeIDs());
                        catStr.append(name);
                        // Every item is released at this level because none is kept for a deeper
                        // connection.
                        res.release();
                    }

                    Logger.i(LOG_TAG, "Got categories: " + catStr.toString());

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // An empty keyword is set before item searches are enabled; item
                            // results then reach the logging listener below.
                            mPOISearchConnection3.changeItemSearchKeyword("");
                            mPOISearchConnection3.setItemSearchesEnabled(true);

                            // Close all connections
                            cleanUpAllPOIConnections();
                        }
                    });
                }
            }
        });

        mPOISearchConnection3.subscribeToItemResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                Logger.i(LOG_TAG, "Search 3 got onResultsReady("
                        + progress
                        + ", "
                        + distance
                        + ", <"
                        +  results.getResultCount()
                        + ">");
            }
        });

        // Category searching is switched on only after both listeners are subscribed, which starts
        // this level's flow.
        mPOISearchConnection3.setCategorySearchesEnabled(true);
    }

    private void createConnection2(final POITypeManager poiTypeManager, SearchResult result) {
        mGenericConnection2 = mPOISearchConnection.createSubcategoryConnection(result);
        mPOISearchConnection2 = mGenericConnection2.getPOISearchConnection();

        // Same flow as level one, except the first category named "American" is kept to build
        // level three.
        mPOISearchConnection2.subscribeToCategoryResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                if (progress == SearchProgress.SearchProgressCompleted) {
                    StringBuilder catStr = new StringBuilder();
                    int count = results.getResultCount();
                    SearchResult selectedResult = null;

                    for (int i = 0; i < count; i ++) {
                        if (catStr.length() > 0) {
                            catStr.append(", ");
                        }
                        SearchResult res = results.getResultItem(i);
                        String name = poiTypeManager.getName(res.getPOITypeIDs());
                        catStr.append(name);

                        // The first "American" item is kept unreleased for the next level, and
                        // every other item, including later duplicates, is released. For [Pizza,
                        // American, American], index 1 is kept and indexes 0 and 2 are released.
                        if ((selectedResult == null) && (name.equals("American"))) {
                            selectedResult = res;
                        }
                        else {
                            res.release();
                        }
                    }

                    Logger.i(LOG_TAG, "Got categories: " + catStr.toString());

                    // Copied into a final local so the anonymous Runnable can capture it.
                    final SearchResult curSelectedResult = selectedResult;

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            mPOISearchConnection2.changeItemSearchKeyword("");
                            mPOISearchConnection2.setItemSearchesEnabled(true);

                            // Close all connections if nothing matched, otherwise go one level deeper
                            if (curSelectedResult == null) {
                                cleanUpAllPOIConnections();
                            }
                            else {
                                // The next level is created from the result before it is released.
                                createConnection3(poiTypeManager, curSelectedResult);
                                curSelectedResult.release();
                            }
                        }
                    });
                }
            }
        });

        mPOISearchConnection2.subscribeToItemResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                Logger.i(LOG_TAG, "Search 2 got onResultsReady("
                        + progress
                        + ", "
                        + distance
                        + ", <"
                        +  results.getResultCount()
                        + ">");
            }
        });

        mPOISearchConnection2.setCategorySearchesEnabled(true);
    }

    /**
     * Entry point of the POI chain: creates the top-level POI connection and looks for a
     * "Restaurants" category.
     */
    public void startPOITest(final POITypeManager poiTypeManager) {
        SearchHub hub = SearchHub.getSharedInstance();

        mGenericConnection = hub.createPOIConnection(EngineManager.getEngineManager().getEngine());
        mPOISearchConnection = mGenericConnection.getPOISearchConnection();

        mPOISearchConnection.subscribeToCategoryResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                if (progress == SearchProgress.SearchProgressCompleted) {
                    StringBuilder catStr = new StringBuilder();
                    int count = results.getResultCount();
                    SearchResult selectedResult = null;

                    for (int i = 0; i < count; i ++) {
                        if (catStr.length() > 0) {
                            catStr.append(", ");
                        }
                        SearchResult res = results.getResultItem(i);
                        String name = poiTypeManager.getName(res.getPOITypeIDs());
                        catStr.append(name);

                        // Only the first match is kept, so later items with the same name are
                        // released like the rest.
                        if ((selectedResult == null) && (name.equals("Restaurants"))) {
                            selectedResult = res;
                        }
                        else {
                            res.release();
                        }
                    }

                    Logger.i(LOG_TAG, "Got categories: " + catStr.toString());

                    final SearchResult curSelectedResult = selectedResult;

                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            // Runs after the listener returns: item searches are enabled on this
                            // level, then the chain goes deeper or cleans up.
                            mPOISearchConnection.changeItemSearchKeyword("");
                            mPOISearchConnection.setItemSearchesEnabled(true);

                            // Close all connections if nothing matched, otherwise go one level deeper
                            if (curSelectedResult == null) {
                                // If no category matched, only the top-level connection exists and
                                // the delayed cleanup closes it.
                                cleanUpAllPOIConnections();
                            }
                            else {
                                createConnection2(poiTypeManager, curSelectedResult);
                                curSelectedResult.release();
                            }
                        }
                    });
                }
            }
        });

        mPOISearchConnection.subscribeToItemResults(new SearchConnection.ISearchResultListener() {
            @Override
            public void onResultsReady(SearchProgress progress, float distance, SearchResultList results) {
                Logger.i(LOG_TAG, "Search 1 got onResultsReady("
                        + progress
                        + ", "
                        + distance
                        + ", <"
                        +  results.getResultCount()
                        + ">");
            }
        });


        // Enabling category searches last makes sure both listeners are in place before any
        // results can be delivered.
        mPOISearchConnection.setCategorySearchesEnabled(true);
    }

}
