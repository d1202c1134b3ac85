/*
 * Runs at most one keyword search at a time and relays its results through the handler to the
 * subscribed listeners. enqueueSearch builds a handle from the offboard factory when one is set,
 * or else from the on-board factory with a short-lived keyword session. When a QuareRex factory is
 * set, it combines that handle with a cloud keyword search that runs after it, and the results are
 * merged. The built handle becomes the single pending search, replacing any earlier one; process
 * destroys the running search and starts the pending one once that search reports terminated, with
 * the termination listener calling process again. cancelSearch and destroy drop the pending handle
 * and destroy the running search.
 */
package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/** Implementation of the keyword search connection interface */
class KeywordSearchImpl extends SearchHub.ConnectionImpl
    implements IKeywordSearchConnection
{
    /**
     * A set, so a listener added twice is held only once.
     */
    private final Set<SearchConnection.ISearchResultListener> mResultListeners = new HashSet<SearchConnection.ISearchResultListener>();

    /**
     * Owned reference to a built but not yet started search; null when nothing is pending, and
     * each enqueue releases the previous one first.
     */
    private SearchHandle mQueuedSearch;
    /**
     * The running or most recently started relay; null until process first starts a search, and
     * not cleared by cancelSearch or destroy.
     */
    private SearchAndRelay mKeywordSearch;

    /**
     * Creates a new KeywordSearchImpl with the given QuanotraPlatform-like functionalities
     * that may be used to connect to the search engine.
     */
    public KeywordSearchImpl(SearchHub searchHub,
                             int connectionID,
                             Handler handler,
                             SearchFactory searchFactory,
                             QuareRexSearchFactory quareRexSearchFactory)
    {
        super(searchHub, connectionID, handler, searchFactory, quareRexSearchFactory);
    }

    /**
     * Creates a new KeywordSearchImpl with the given QuanotraPlatform-like functionalities
     * that may be used to connect to the search engine.
     */
    public KeywordSearchImpl(SearchHub searchHub,
                             int connectionID,
                             Handler handler,
                             SearchFactory searchFactory,
                             OffboardSearchFactory offboardSearchFactory,
                             QuareRexSearchFactory quareRexSearchFactory)
    {
        // Passes the offboard factory, which enqueueSearch prefers over the on-board factory
        // whenever it is non-null.
        super(searchHub, connectionID, handler, searchFactory, offboardSearchFactory, quareRexSearchFactory);
    }

    /**
     * The earlier pending search is released up front, so if no handle gets built the call just
     * discards it and process has nothing to start, leaving any running search untouched.
     */
    @Override
    public void enqueueSearch(String searchString,
                              GeographicCoord searchLocation,
                              SearchResult category,
                              boolean restrictToCountryOfOrigin)
    {
        if(mQueuedSearch != null) {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }

        SearchHandle queuedKeywordSearch = null;
        // Offboard path: a non-null category restricts the search to that category; otherwise the
        // special keyword search is used and receives the category argument, which is null on that
        // branch.
        if(mOffboardSearchFactory != null)
        {
            // With a category, search within that category
            if(category != null) {
                queuedKeywordSearch =
                    mOffboardSearchFactory.createKeywordSearch(
                            searchString,
                            searchLocation,
                            100L,
                            category,
                            false,
                            false,
                            true,
                            restrictToCountryOfOrigin);
            }
            // Without a category, use the special keyword search
            else {
                queuedKeywordSearch =
                    mOffboardSearchFactory.createSpecialKeywordSearch(
                            searchString,
                            searchLocation,
                            100L,
                            category,
                            restrictToCountryOfOrigin);
            }
        }
        else if(mSearchFactory != null)
        {
            // A fresh keyword session per request carries the search location and the caller's
            // country restriction; it is released once the search is created, so this method keeps
            // no session reference.
            final SearchSession searchSession = mSearchFactory.createSearchSessionKeyword(searchLocation);

            try {
                searchSession.setIsRestrictedToCountryOfOrigin(restrictToCountryOfOrigin);

                // With a category, search within that category
                if(category != null) {
                    queuedKeywordSearch =
                        mSearchFactory.createKeywordSearch(
                                searchString,
                                100L,
                                searchSession,
                                category,
                                false,
                                false,
                                false,
                                true);
                }
                // Without a category, use the special keyword search
                else {
                    queuedKeywordSearch =
                        mSearchFactory.createSpecialKeywordSearch(searchString, 100L, searchSession, category);
                }
            }
            finally {
                searchSession.release();
            }
        }

        // Null here when no factory was available or a factory returned null; nothing new is
        // queued in that case.
        if(queuedKeywordSearch != null)
        {
            /* See if we create the queued search off-board */
            if(mQuareRexSearchFactory != null)
            {
                // With a cloud factory the primary search is wrapped: it runs first, then the
                // cloud search, and their results are merged into the queued handle. The primary
                // handle's reference is released unless no cloud search is created, in which case
                // it is queued on its own.
                try {
                    // The provider constraint and the current GPS fix feed the cloud search; each
                    // is released in its own finally block even if a later step throws.
                    final MutableKeyValuePairs constraints = MutableKeyValuePairs.create();
                    constraints.addValueForKey("Yelp|Foursquare", "provider");

                    try {
                        // Get the current position
                        final GPSLocation gps = EngineManager.getEngineManager().getEngine().getLocationProvider().getLocation();
                        try {
                            SearchHandle offboardSearch = null;
                            try {
                                // Create an online search with the exact search text we're looking for
                                List<com.quanotra.EML.Searching.SearchResult> categories=new LinkedList<com.quanotra.EML.Searching.SearchResult>();
                                // Stays empty when there is no category.
                                if(category!=null)
                                    categories.add(category);
                                offboardSearch =
                                    mQuareRexSearchFactory.createKeywordSearch(
                                            gps.getPosition(),
                                            searchString,
                                            100L,
                                            constraints,
                                            categories,
                                            true);

                                // The sequential search runs the primary handle first and the
                                // cloud search second, and the merged search wraps it to combine
                                // their results. The sequential handle's local reference is
                                // released after merging, and the primary and cloud references are
                                // released by the surrounding finally blocks.
                                if(offboardSearch != null)
                                {
                                    /* Add the offboard search to the queue along with the other active search */
                                    final ArrayList<SearchHandle> searchesToQueue = new ArrayList<SearchHandle>();
                                    searchesToQueue.add(queuedKeywordSearch);
                                    searchesToQueue.add(offboardSearch);

                                    // Create a sequential search to perform the offboard search after the active search
                                    final SearchHandle sequentialSearch =
                                        mSearchFactory.createSequentialSearch(searchesToQueue, 200L, SearchSortOrder.SORT_NONE);

                                    // Merge the results of the sequential search
                                    try {
                                        mQueuedSearch = mSearchFactory.createMergedSearch(sequentialSearch, true);
                                    }
                                    finally {
                                        sequentialSearch.release();
                                    }
                                }
                                else
                                {
                                    // Without a cloud search, the primary search is queued on its own.
                                    mQueuedSearch = queuedKeywordSearch;
                                    // Ownership has moved to mQueuedSearch; nulling the local
                                    // keeps the outer finally from releasing it.
                                    queuedKeywordSearch = null;
                                }
                            }
                            finally {
                                if(offboardSearch != null)
                                    offboardSearch.release();
                            }
                        }
                        finally {
                            gps.release();
                        }
                    }
                    finally {
                        constraints.release();
                    }
                } finally {
                    if(queuedKeywordSearch != null)
                        queuedKeywordSearch.release();
                }

                // Returns so the direct assignment below, used only without a cloud factory, is
                // skipped.
                process();
                return;
            }

            // No cloud factory: the pending slot takes over the handle reference directly.
            mQueuedSearch = queuedKeywordSearch;
        }

        process();
    }

    /**
     * mKeywordSearch is left set after being destroyed, so a later process still waits for it to
     * report terminated before starting the next search.
     */
    @Override
    public void cancelSearch()
    {
        if(mQueuedSearch != null)
        {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }

        if(mKeywordSearch != null) {
            mKeywordSearch.destroySearch();
        }
    }

    @Override
    public void subscribeToResults(SearchConnection.ISearchResultListener listener)
    {
        mResultListeners.add(listener);
    }

    @Override
    public void unsubscribeFromResults(SearchConnection.ISearchResultListener listener)
    {
        mResultListeners.remove(listener);
    }

    /**
     * Same steps as cancelSearch; a termination callback after destroy finds no pending search and
     * starts nothing.
     */
    @Override
    void destroy()
    {
        if(mQueuedSearch != null)
        {
            mQueuedSearch.release();
            mQueuedSearch = null;
        }

        if(mKeywordSearch != null) {
            mKeywordSearch.destroySearch();
        }
    }

    /**
     * When the running search terminates, process retries the pending search, if any.
     */
    private final ISearchTerminationListener mSharedTerminationListener =
            new ISearchTerminationListener()
            {
                @Override
                public void onSearchTerminated()
                {
                    process();
                }
            };

    private final SearchConnection.ISearchResultListener mSearchResultListener =
            new SearchConnection.ISearchResultListener()
            {
                @Override
                public void onResultsReady(SearchProgress searchProgress,
                                           float percentComplete,
                                           SearchResultList searchResults)
                {
                    dispatchResults(mResultListeners, searchProgress, percentComplete, searchResults);
                }
            };

    /**
     * Example: typing caf then cafe. caf starts at once. Enqueuing cafe destroys caf, and if caf
     * has not yet terminated, cafe waits and is started from the termination listener. A third
     * enqueue before then releases cafe, which never runs.
     */
    private void process()
    {
        if(mQueuedSearch != null)
        {
            /* Wait for the previous search to terminate before starting the new search */
            if(mKeywordSearch != null)
            {
                mKeywordSearch.destroySearch();

                if(!mKeywordSearch.isSearchTerminated()) {
                    return;
                }
            }

            mKeywordSearch =
                    new SearchAndRelay(mQueuedSearch, mHandler, mSearchResultListener, mSharedTerminationListener);
            mKeywordSearch.startSearch(true);
            // The relay now holds the handle; the pending slot's reference is released and cleared
            // so the same search is not started twice.
            mQueuedSearch.release();
            mQueuedSearch = null;
        }
    }
}
