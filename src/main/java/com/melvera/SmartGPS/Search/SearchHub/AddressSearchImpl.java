/*
 * Drives a three-level address lookup over one address search session: areas first, then streets
 * inside a selected area, then house numbers or intersections on a selected street, each level
 * relaying results through the handler to its own listener set. Requests go into a single pending
 * slot (kind, text, source) that each enqueue overwrites. processSearchQueue destroys the search
 * at the requested level and every level below it, and starts the pending request only after all
 * of those report terminated; otherwise the shared termination listener runs it again later. The
 * selected area and street are retained references that a new higher-level search clears and
 * releases.
 */
package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;

import java.util.HashSet;
import java.util.Set;

/** Implementation of the address search connection interface */
class AddressSearchImpl extends SearchHub.ConnectionImpl
    implements IAddressSearchConnection
{
    /**
     * Pending request kinds, one per level from top to bottom; both fall-through switches in
     * processSearchQueue depend on the cases being listed area, street, then house number /
     * intersection.
     */
    enum QueuedSearchType
    {
        QUEUED_AREA_SEARCH, // The initial search for the area
        QUEUED_STREET_SEARCH, // The initial search for streets
        QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH // Both the intersection search and the house number search
    }

    /**
     * Created once in the constructor and passed to every search this connection builds; released
     * and nulled only in destroy.
     */
    private SearchSession mSearchSession;

    /**
     * The current search per level, replaced each time that level starts; they begin as
     * argument-less relays so destroySearch and isSearchTerminated can be called on them before
     * any search has run.
     */
    private SearchAndRelay mAreaSearch;
    private SearchAndRelay mStreetSearch;
    private SearchAndRelay mHouseNumberIntersectionSearch;

    /**
     * Retained references chosen by the caller; each is released when replaced, when a search at
     * its level or above is processed, or in destroy.
     */
    private SearchResult mSelectedArea;
    private SearchResult mSelectedStreet;

    /**
     * Sets, so subscribing the same listener twice registers it only once.
     */
    private final Set<SearchConnection.ISearchResultListener> mAreaResultListeners;
    private final Set<SearchConnection.ISearchResultListener> mStreetResultListeners;
    private final Set<SearchConnection.ISearchResultListener> mHouseNumberIntersectionResultListeners;

    /**
     * Single pending request: a null type means nothing is waiting, and a newer enqueue replaces
     * an older one that has not started yet. The source holds its own retained reference, released
     * when replaced, when consumed, or in destroy.
     */
    private QueuedSearchType mQueuedSearchType;
    private String mQueuedSearchString;
    private SearchResult mQueuedSearchSource; // The area for the street search or the street for the house number / intersection search

    /**
     * Creates a new AddressSearchImpl with the given QuanotraPlatform-like functionalities
     * that may be used to perform address searches.
     *
     * @param searchFactory A <code>SearchFactory</code> used to create the address searches.
     * @param searchCenter The location the address search session is created for.
     */
    AddressSearchImpl(SearchHub searchHub, int connectionID, Handler handler, SearchFactory searchFactory, QuareRexSearchFactory quareRexSearchFactory, GeographicCoord searchCenter)
    {
        super(searchHub, connectionID, handler, searchFactory, quareRexSearchFactory);

        // The country restriction comes from the build settings and is fixed for the session's
        // lifetime, so it applies to every search of this connection.
        mSearchSession = mSearchFactory.createSearchSessionAddress(searchCenter);
        mSearchSession.setIsRestrictedToCountryOfOrigin(SkuSpecific.isRestrictedToCountryOfOrigin());

        mAreaSearch = new SearchAndRelay();
        mStreetSearch = new SearchAndRelay();
        mHouseNumberIntersectionSearch = new SearchAndRelay();

        mAreaResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
        mStreetResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
        mHouseNumberIntersectionResultListeners = new HashSet<SearchConnection.ISearchResultListener>();
    }

    /**
     * Nulling the pending type means a termination callback arriving after destroy finds nothing
     * to start, and nulling each released field keeps a second destroy from releasing it again.
     */
    @Override
    void destroy()
    {
        mAreaSearch.destroySearch();
        mStreetSearch.destroySearch();
        mHouseNumberIntersectionSearch.destroySearch();

        if(mSearchSession != null) {
            mSearchSession.release();
            mSearchSession = null;
        }

        mQueuedSearchType = null;
        mQueuedSearchString = null;
        if(mQueuedSearchSource != null) {
            mQueuedSearchSource.release();
            mQueuedSearchSource = null;
        }

        if(mSelectedArea != null) {
            mSelectedArea.release();
            mSelectedArea = null;
        }
        if(mSelectedStreet != null) {
            mSelectedStreet.release();
            mSelectedStreet = null;
        }
    }

    /**
     * Takes its own reference to the new area and drops the old one; area must be non-null since
     * retain is called on it. Only enqueueStreetSearch reads this selection as a search source.
     */
    @Override
    public void selectAreaResult(SearchResult area)
    {
        if(mSelectedArea != null) {
            mSelectedArea.release();
        }
        area.retain();
        mSelectedArea = area;
    }

    /**
     * Same ownership rule as selectAreaResult; the street becomes the source of the next house
     * number / intersection enqueue.
     */
    @Override
    public void selectStreetResult(SearchResult street)
    {
        if(mSelectedStreet != null) {
            mSelectedStreet.release();
        }
        street.retain();
        mSelectedStreet = street;
    }

    /**
     * An area search has no source, so any retained source from an earlier request is released and
     * cleared.
     */
    @Override
    public void enqueueAreaSearch(String searchText)
    {
        mQueuedSearchType = QueuedSearchType.QUEUED_AREA_SEARCH;
        mQueuedSearchString = searchText;

        if(mQueuedSearchSource != null) {
            mQueuedSearchSource.release();
        }
        mQueuedSearchSource = null;

        processSearchQueue();
    }

    /**
     * Snapshots the current area as the source and retains it, so a later selectAreaResult or
     * destroy releasing mSelectedArea leaves the pending request's reference valid. With no area
     * selected, the source is null and is passed on as null.
     */
    @Override
    public void enqueueStreetSearch(String searchText)
    {
        mQueuedSearchType = QueuedSearchType.QUEUED_STREET_SEARCH;
        mQueuedSearchString = searchText;

        if(mQueuedSearchSource != null) {
            mQueuedSearchSource.release();
        }
        mQueuedSearchSource = mSelectedArea;
        if(mQueuedSearchSource != null) {
            mQueuedSearchSource.retain();
        }

        processSearchQueue();
    }

    /**
     * Mirrors enqueueStreetSearch, using the selected street as the source.
     */
    @Override
    public void enqueueHouseNumberIntersectionSearch(String searchText)
    {
        mQueuedSearchType = QueuedSearchType.QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH;
        mQueuedSearchString = searchText;

        if(mQueuedSearchSource != null) {
            mQueuedSearchSource.release();
        }
        mQueuedSearchSource = mSelectedStreet;
        if(mQueuedSearchSource != null) {
            mQueuedSearchSource.retain();
        }

        processSearchQueue();
    }

    @Override
    public void subscribeToAreaResults(SearchConnection.ISearchResultListener listener)
    {
        mAreaResultListeners.add(listener);
    }

    @Override
    public void subscribeToStreetResults(SearchConnection.ISearchResultListener listener)
    {
        mStreetResultListeners.add(listener);
    }

    @Override
    public void subscribeToHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener)
    {
        mHouseNumberIntersectionResultListeners.add(listener);
    }

    @Override
    public void unsubscribeFromAreaResults(SearchConnection.ISearchResultListener listener)
    {
        mAreaResultListeners.remove(listener);
    }

    @Override
    public void unsubscribeFromStreetResults(SearchConnection.ISearchResultListener listener)
    {
        mStreetResultListeners.remove(listener);
    }

    @Override
    public void unsubscribeFromHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener)
    {
        mHouseNumberIntersectionResultListeners.remove(listener);
    }

    /**
     * Any level terminating retries the pending request; this is what eventually starts a search
     * that processSearchQueue had to leave waiting.
     */
    private final ISearchTerminationListener mSharedTerminationListener =
        new ISearchTerminationListener()
        {
            @Override
            public void onSearchTerminated()
            {
                processSearchQueue();
            }
        };

    /**
     * One relay per level, each forwarding results only to that level's listener set.
     */
    private final SearchConnection.ISearchResultListener mAreaSearchResultListener =
        new SearchConnection.ISearchResultListener()
        {
            @Override
            public void onResultsReady(SearchProgress searchProgress,
                                       float percentComplete,
                                       SearchResultList searchResults)
            {
                dispatchResults(mAreaResultListeners, searchProgress, percentComplete, searchResults);
            }
        };

    private final SearchConnection.ISearchResultListener mStreetSearchResultListener =
        new SearchConnection.ISearchResultListener()
        {
            @Override
            public void onResultsReady(SearchProgress searchProgress,
                                       float percentComplete,
                                       SearchResultList searchResults)
            {
                dispatchResults(mStreetResultListeners, searchProgress, percentComplete, searchResults);
            }
        };

    private final SearchConnection.ISearchResultListener mHouseNumberIntersectionSearchResultListener =
        new SearchConnection.ISearchResultListener()
        {
            @Override
            public void onResultsReady(SearchProgress searchProgress,
                                       float percentComplete,
                                       SearchResultList searchResults)
            {
                dispatchResults(mHouseNumberIntersectionResultListeners, searchProgress, percentComplete, searchResults);
            }
        };

    /**
     * Example: a pending street search destroys the street and house number / intersection
     * searches and drops the selected street, while the area search and selected area stay
     * untouched; only those two lower searches then need to be terminated. If either is still
     * running, the request stays pending and this returns, to be run again from the termination
     * listener.
     */
    private void processSearchQueue()
    {
        if(mQueuedSearchType != null)
        {
            /* Cancel the other searches below the new search */
            switch(mQueuedSearchType)
            {
                // No break here or on the next case: an area request also cancels the street and
                // house number / intersection levels and clears the selected street.
                case QUEUED_AREA_SEARCH:
                    mAreaSearch.destroySearch();
                    if(mSelectedArea != null) {
                        mSelectedArea.release();
                        mSelectedArea = null;
                    }
                case QUEUED_STREET_SEARCH:
                    mStreetSearch.destroySearch();
                    if(mSelectedStreet != null) {
                        mSelectedStreet.release();
                        mSelectedStreet = null;
                    }
                case QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH:
                    mHouseNumberIntersectionSearch.destroySearch();
                    break;
            }

            // With &&, the first level still running short-circuits the remaining
            // isSearchTerminated calls, which does not change the result.
            boolean searchesTerminated = true;
            switch(mQueuedSearchType)
            {
                /* NOTE: No breaks! */
                case QUEUED_AREA_SEARCH:
                    searchesTerminated = searchesTerminated && mAreaSearch.isSearchTerminated();

                case QUEUED_STREET_SEARCH:
                    searchesTerminated = searchesTerminated && mStreetSearch.isSearchTerminated();

                case QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH:
                    searchesTerminated = searchesTerminated && mHouseNumberIntersectionSearch.isSearchTerminated();
                    break;
            }

            if(searchesTerminated)
            {
                // The slot is emptied before starting, so a start that throws does not leave the
                // same request to be retried by the next termination callback.
                final QueuedSearchType queuedSearchType = mQueuedSearchType;
                mQueuedSearchType = null;

                final String queuedSearchString = mQueuedSearchString;
                mQueuedSearchString = null;

                final SearchResult queuedSearchSource = mQueuedSearchSource;
                mQueuedSearchSource = null;

                try
                {
                    switch(queuedSearchType)
                    {
                        case QUEUED_AREA_SEARCH:
                            startAreaSearch(queuedSearchString);
                            break;

                        case QUEUED_STREET_SEARCH:
                            startStreetSearch(queuedSearchSource, queuedSearchString);
                            break;

                        case QUEUED_HOUSE_NUMBER_INTERSECTION_SEARCH:
                            startHouseNumberIntersectionSearch(queuedSearchSource, queuedSearchString);
                            break;
                    }
                }
                finally
                {
                    // Drops the reference taken at enqueue time; the start methods hand the source
                    // straight to the factory and store no reference of their own.
                    if(queuedSearchSource != null) {
                        queuedSearchSource.release();
                    }
                }
            }
        }
    }

    /**
     * The factory's handle reference is released after it is wrapped and started, and also if the
     * relay constructor or startSearch throws; mAreaSearch is replaced before startSearch is
     * called.
     */
    private void startAreaSearch(String searchString)
    {
        final SearchHandle searchHandle =
                mSearchFactory.createCombinedAreaSearch(searchString, 100L, mSearchSession);

        try {
            mAreaSearch = new SearchAndRelay(searchHandle, mHandler, mAreaSearchResultListener, mSharedTerminationListener);
            mAreaSearch.startSearch(true);
        }
        finally {
            searchHandle.release();
        }
    }

    private void startStreetSearch(SearchResult searchSource, String searchString)
    {
        final SearchHandle searchHandle =
                mSearchFactory.createStreetSearch(searchSource, searchString, 100L, mSearchSession);

        try {
            mStreetSearch = new SearchAndRelay(searchHandle, mHandler, mStreetSearchResultListener, mSharedTerminationListener);
            mStreetSearch.startSearch(true);
        }
        finally {
            searchHandle.release();
        }
    }

    /**
     * Empty text runs only an intersection search with empty text; any other text runs a house
     * number search and an intersection search with the same text, linked into one handle.
     * searchString must be non-null, since isEmpty is called on it.
     */
    private void startHouseNumberIntersectionSearch(SearchResult searchSource, String searchString)
    {
        final SearchHandle searchHandle;
        if(searchString.isEmpty())
        {
            /* Just do an intersection search with an empty string */
            searchHandle = mSearchFactory.createIntersectionSearch(searchSource, "", 100L, mSearchSession);
        }
        else
        {
            /* Create a house number search */
            final SearchHandle houseNumberSearch =
                mSearchFactory.createHouseNumberSearch(searchSource, searchString, 100L, mSearchSession);

            try {
                /* And also an intersection search with the same text */
                final SearchHandle intersectionSearch =
                    mSearchFactory.createIntersectionSearch(searchSource, searchString, 100L, mSearchSession);

                // Both component handles are released after linking, inner first, even if
                // createLinkedSearch throws; only the linked handle goes to the relay.
                try {
                    /* Link the house number search and the intersection search */
                    searchHandle = mSearchFactory.createLinkedSearch(houseNumberSearch, intersectionSearch, 100L);
                }
                finally {
                    intersectionSearch.release();
                }
            }
            finally {
                houseNumberSearch.release();
            }
        }

        // Same wrap, start and release pattern as startAreaSearch, used by both branches above.
        try {
            mHouseNumberIntersectionSearch =
                    new SearchAndRelay(searchHandle, mHandler, mHouseNumberIntersectionSearchResultListener, mSharedTerminationListener);
            mHouseNumberIntersectionSearch.startSearch(true);
        }
        finally {
            searchHandle.release();
        }
    }
}
