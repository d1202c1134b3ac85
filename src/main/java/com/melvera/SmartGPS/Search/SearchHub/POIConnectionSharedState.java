package com.melvera.SmartGPS.Search.SearchHub;

import android.os.Handler;

import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;

/**
 * Contains the state that is shared by all POI connections that use the same
 * location and route.
 *
 * This is needed because we do not have a limitless number of simultaneous
 * POI searches. There is a limit of 3 simultaneous searches.
 *
 * This means that several POI connections must share 3 search sessions.
 *
 * This class keeps track of how many searches are active and implements the
 * logic that ensures that searches are in the optimal state:
 * - While a category search is required, item searches are in background mode.
 * - If no category search is required, incomplete item searches are started.
 * - If item searches are active, only the highest priority
 *   one has foreground priority.
 *
 */
class POIConnectionSharedState {
    /**
     * The maximum number of simultaneous searches that is allowed.
     */
    static final int MAXIMUM_SESSION_COUNT = 3;

    private static final String LOG_TAG = "POIConnectionSharedState";
    private static final boolean TRACE_STATE_CHANGES = true;

    /**
     * The search factory used to create searches.
     */
    private final SearchFactory mSearchFactory;

    /**
     * The search sessions available on this object. This table contains
     * MAXIMUM_SESSION_COUNT entries.
     */
    private final SearchSessionData[] mSearchSessions = new SearchSessionData[MAXIMUM_SESSION_COUNT];

    /**
     * The number of sessions which are in use and will need to be
     * released when the current search completes.
     */
    private int mUsedSessionCount;

    /**
     * The handler thread on which all callbacks will be made.
     */
    private final Handler mHandler;

    /**
     * Keeps track of the number of POI category searches in every
     * search mode. This can be used to quickly decide if a new
     * category search is needed, or if we can spread out item
     * searches.
     */
    private final int[] mCategorySearchModeCounts = new int[SearchMode.values().length];

    /**
     * Keeps track of the number of POI item searches in every
     * search mode. This can be used to know if and how many new
     * item searches can be started, and which item searches can
     * be aborted.
     */
    private final int[] mItemSearchModeCounts = new int[SearchMode.values().length];

    /**
     * The base position that should be used for all searches.
     */
    private GeographicCoord mBasePosition;

    /**
     * When null, item searches run around the base position; otherwise they run along this route.
     */
    private RouteResult mRoute;

    /**
     * Whether all searches need to be restarted due to a change
     * in position or route.
     */
    private boolean mSearchRestartRequired;

    /**
     * The search state of every existing POI connection, indexed
     * by the POI search implementation object.
     */
    private final HashMap<POISearchImpl, SearchConnectionStatus> mConnections =
            new HashMap<POISearchImpl, SearchConnectionStatus>();

    /**
     * A listener that is called every time a search is terminated.
     */
    private final SearchHub.ConnectionImpl.ISearchTerminationListener mTerminationListener =
            new SearchHub.ConnectionImpl.ISearchTerminationListener() {
        @Override
        public void onSearchTerminated() {
            // Every termination re-runs the scheduler. This is the only path that reclaims
            // sessions from finished or aborted searches. Code that aborts a search and returns
            // relies on this callback to carry on.
            updateSearches();
        }
    };

    /**
     * Create a new object of this kind using the specified search factory.
     *
     * @param factory   The search factory used to create all searches.
     * @param handler   The handler thread on which all callbacks will be made.
     * @param basePosition the position around which all searches are made.
     */
    POIConnectionSharedState(SearchFactory factory,
                             Handler handler,
                             GeographicCoord basePosition) {
        mSearchFactory = factory;
        mHandler = handler;
        mBasePosition = basePosition.clone();
    }

    /**
     * Destroy this object so that it can no longer be used.
     * This must be called after all searches have been detached from
     * this object.
     */
    void destroy() {
        // It is an error to destroy this object while connections are
        // still attached; only report it.
        if (!mConnections.isEmpty()) {
            Logger.e(LOG_TAG, "Destroying a shared state before all connections have detached.");
        }
    }

    private void releaseUnusedSessions() {
        for (int i = 0; i < MAXIMUM_SESSION_COUNT; i++) {
            SearchSessionData sessionData = mSearchSessions[i];
            if (sessionData != null
                    && sessionData.mCurrentSearch == null
                    && sessionData.mSearchSession != null) {
                Logger.d(LOG_TAG, "Releasing search session on index " + i);
                sessionData.mSearchSession.release();
                // The slot's SearchSessionData stays in place so that initSession can reuse it.
                // The session is released only when no search is using it.
                sessionData.mSearchSession = null;
            }
        }
    }

    /**
     * Indicate that all terminated searches have actually terminated.
     */
    private void handleTerminatedSearches() {
        for (int i = 0; i < MAXIMUM_SESSION_COUNT; i++) {
            SearchSessionData session = mSearchSessions[i];
            if (session != null
                    && session.mCurrentSearch != null
                    && session.mCurrentSearch.isSearchTerminated()) {
                // Termination resolves the transitional modes. RUNNING becomes COMPLETED because
                // the search finished on its own. ABORTING_TO_ENABLED becomes ENABLED, so the
                // search will be started again. ABORTING_TO_DISABLED becomes DISABLED. The mode is
                // stored on the connection, not the session, so this also moves the shared counts.
                SearchMode mode = session.getCurrentSearchMode();
                switch (mode) {
                    case RUNNING:
                        // This was not supposed to stop "early".
                        session.setCurrentSearchMode(SearchMode.COMPLETED);
                        if (TRACE_STATE_CHANGES) {
                            Logger.d(LOG_TAG, "Search on session index "
                                    + i + " changed from RUNNING" + " to COMPLETED.");
                        }
                        break;

                    case ABORTING_TO_ENABLED:
                        // This was aborted as planned.
                        session.setCurrentSearchMode(SearchMode.ENABLED);
                        if (TRACE_STATE_CHANGES) {
                            Logger.d(LOG_TAG, "Search on session index "
                                    + i + " changed from ABORTING_TO_ENABLED" + " to ENABLED.");
                        }
                        break;

                    case ABORTING_TO_DISABLED:
                        // This was aborted as planned.
                        session.setCurrentSearchMode(SearchMode.DISABLED);
                        if (TRACE_STATE_CHANGES) {
                            Logger.d(LOG_TAG, "Search on session index "
                                    + i + " changed from ABORTING_TO_DISABLED" + " to DISABLED.");
                        }
                        break;

                    // A session skipped here keeps its search and stays counted in
                    // mUsedSessionCount, so it is never handed out again.
                    default:
                        Logger.e(LOG_TAG, "Invalid search mode " + mode.toString()
                                + ". Expected RUNNING or ABORTING.");
                        // This is a logical error since the COMPLETED state is
                        // only assigned after the search is terminated. Ignore
                        // it for now and don't terminate the session since the
                        // state is inconsistent.
                        continue;
                }

                // This search is completed so the resources can be freed
                // up.
                session.mCurrentSearch.destroySearch();
                // mCurrentConnection is cleared together with mCurrentSearch. Elsewhere, a
                // non-null mCurrentConnection therefore implies that a search is present.
                session.mCurrentSearch = null;
                session.mCurrentConnection = null;

                // This is paired with the increments in startPOICategorySearch and
                // startPOIItemSearch. The count equals the number of slots with a non-null
                // mCurrentSearch, and it reaches MAXIMUM_SESSION_COUNT when all three slots are
                // busy.
                mUsedSessionCount--;

                if (TRACE_STATE_CHANGES) {
                    Logger.d(LOG_TAG, "Destroyed search on session index "
                            + i + ". Used session count is now "
                            + mUsedSessionCount + ".");
                }
            }
        }
    }

    /**
     * Make sure all running item searches have background priority. This
     * is needed when starting a category search.
     */
    private void setItemSearchesBackground() {
        Logger.d(LOG_TAG, "Setting all item searches to be in background mode.");
        for (int i = 0; i < MAXIMUM_SESSION_COUNT; i++) {
            SearchSessionData data = mSearchSessions[i];
            if (data != null && data.mCurrentSearch != null
                    && !data.mCurrentSearchIsCategory) {

                Logger.d(LOG_TAG, "Setting item search on session index "
                        + i + " to be in background mode.");
                data.mCurrentSearch.setForeground(false);
            }
        }
    }

    /**
     * Make sure the most important item search has foreground priority
     * and all other item searches have background priority.
     */
    private void setMostImportantItemSearchForeground() {
        Logger.d(LOG_TAG, "Setting only the most important item searches to be in foreground mode.");
        SearchSessionData mostImportantSession = null;
        for (SearchSessionData data : mSearchSessions) {
            if (data == null || data.mCurrentSearch == null
                    || data.mCurrentSearchIsCategory) {
                continue;
            }
            // The comparison is strict, so the lowest-indexed slot wins among equal priorities.
            // Searches that are already aborting are included. Example: item searches of priority
            // 2 in slot 0 and priority 7 in slot 2 make slot 2 the foreground search.
            if (mostImportantSession == null
                    || data.mCurrentConnection.mConnectionPriority
                            > mostImportantSession.mCurrentConnection.mConnectionPriority) {
                mostImportantSession = data;
            }
        }
        if (mostImportantSession == null) {
            // There are no item searches.
            Logger.d(LOG_TAG, "No item searches found so not changing the foreground mode of any searches.");
            return;
        }
        for (int i = 0; i < MAXIMUM_SESSION_COUNT; i++) {
            SearchSessionData data = mSearchSessions[i];
            if (data != null && data.mCurrentSearch != null
                    && !data.mCurrentSearchIsCategory) {

                boolean shouldBeForeground;
                if (data == mostImportantSession) {
                    shouldBeForeground = true;
                } else {
                    shouldBeForeground = false;
                }
                Logger.d(LOG_TAG, "Setting item search on session index "
                        + i + " to be in "
                        + (shouldBeForeground ? "foreground" : "background")
                        + " mode.");
                data.mCurrentSearch.setForeground(shouldBeForeground);
            }
        }
    }

    /**
     * Abort the item search with the lowest priority among all the
     * running searches.
     */
    private void abortLeastImportantItemSearch() {
        Logger.d(LOG_TAG, "Aborting the least important item search.");
        int leastImportantSession = -1;
        int leastImportantSessionPriority = -1;
        for (int i = 0; i < MAXIMUM_SESSION_COUNT; i++) {
            SearchSessionData data = mSearchSessions[i];
            if (data == null || data.mCurrentSearch == null) {
                continue;
            }
            // Only searches whose connection mode is RUNNING or one of the ABORTING modes are
            // considered. An aborting search can still be chosen, in which case only a warning is
            // logged below.
            switch (data.getCurrentSearchMode()) {
                case RUNNING:
                case ABORTING_TO_ENABLED:
                case ABORTING_TO_DISABLED:
                    break;
                default:
                    continue;
            }
            if (data.mCurrentSearchIsCategory ){
                // Not an item search.
                continue;
            }
            // The index check comes first, so the -1 starting value is never compared and negative
            // priorities still work. The comparison is strict, so the lowest index is kept among
            // equal priorities.
            if (leastImportantSession < 0
                    || data.mCurrentConnection.mConnectionPriority < leastImportantSessionPriority) {
                leastImportantSession = i;
                leastImportantSessionPriority = data.mCurrentConnection.mConnectionPriority;
            }
        }
        if (leastImportantSession >= 0) {
            SearchSessionData data = mSearchSessions[leastImportantSession];
            SearchMode mode = data.getCurrentSearchMode();
            switch (mode) {
                case RUNNING:
                Logger.d(LOG_TAG, "The least important item search is at index "
                        + leastImportantSession + "; aborting it.");
                    // Change the mode and destroy the search.
                    data.setCurrentSearchMode(SearchMode.ABORTING_TO_ENABLED);
                    // The mode was set to ABORTING_TO_ENABLED rather than DISABLED. Once
                    // destruction terminates, the connection's item search is therefore eligible
                    // to start again.
                    data.mCurrentSearch.destroySearch();
                    break;

                case ABORTING_TO_ENABLED:
                case ABORTING_TO_DISABLED:
                    Logger.w(LOG_TAG, "Told to abort the least important search, but it's already marked as aborting.");
                    // We could call destroySearch again but this is an error so better not to
                        break;

                default:
                    Logger.e(LOG_TAG, "Invalid search mode " + mode.toString()
                            + ". Expected RUNNING or ABORTING.");
                    break;
            }
        } else {
            Logger.e(LOG_TAG, "Tried to abort the lowest priority POI item search, but none found.");
        }
    }

    /**
     * @return the index of the first freely available session index or
     * -1 if no session index is available.
     */
    private int getFirstFreeSessionIndex() {
        // Slots are preferred in this order: a slot with a live, idle session is returned at once;
        // otherwise a slot whose session was released; otherwise a slot never allocated. Example:
        // for [busy, released, null] the result is 1. The result is -1 only when all three slots
        // have a session with a running search.
        int emptySessionIndex = -1;
        int freeSessionIndex = -1;
        for (int i = 0; i < MAXIMUM_SESSION_COUNT; i++) {
            SearchSessionData data = mSearchSessions[i];
            if (data == null) {
                if (emptySessionIndex == -1) {
                    emptySessionIndex = i;
                }
            } else if (data.mSearchSession == null) {
                if (freeSessionIndex == -1) {
                    freeSessionIndex = i;
                }
            } else if (data.mCurrentSearch == null) {
                // This session index can be used immediately.
                return i;
            }
        }
        if (freeSessionIndex < 0) {
            freeSessionIndex = emptySessionIndex;
        }
        return freeSessionIndex;
    }

    /**
     * Set up a new search session on the given session index.
     *
     * @param index The index to set up the session on.
     */
    private void initSession(int index) {
        SearchSessionData data;
        if (mSearchSessions[index] == null) {
            Logger.d(LOG_TAG, "Allocating session at index " + index);
            data = new SearchSessionData();
            mSearchSessions[index] = data;
        } else {
            data = mSearchSessions[index];
        }

        // A released slot keeps its SearchSessionData; only the session is recreated, using the
        // base position and the country restriction in force now.
        if (data.mSearchSession == null) {
            Logger.d(LOG_TAG, "Creating session at index " + index);
            data.mSearchSession = mSearchFactory.createSearchSessionPOI(mBasePosition);
            data.mSearchSession.setIsRestrictedToCountryOfOrigin(
                    SkuSpecific.isRestrictedToCountryOfOrigin());
        }
    }

    /**
     * Start the item search with the highest priority among all POI
     * item searches if such a search exists. This method only makes
     * sure new searches are started but existing searches are not
     * aborted if there are no available sessions. The caller must
     * make sure to do that if needed.
     *
     * @return false if a free session index is required but none is
     * available, or true in all other cases.
     */
    private boolean ensureHighestPriorityItemSearchIsRunning() {
        Logger.d(LOG_TAG, "Ensuring that the highest priority item search is running.");
        SearchConnectionStatus highestPriorityConnection = null;

        // Find the highest priority search that is in the ENABLED, RUNNING
        // or ABORTING_TO_ENABLED mode.
        for (SearchConnectionStatus status : mConnections.values()) {
            if (status.mItemSearchMode != SearchMode.ENABLED
                    && status.mItemSearchMode != SearchMode.RUNNING
                    && status.mItemSearchMode != SearchMode.ABORTING_TO_ENABLED) {
                continue;
            }
            // The comparison is strict, so among equal priorities the first status met in HashMap
            // iteration order wins, and that order is not specified.
            if (highestPriorityConnection == null
                    || status.mConnectionPriority > highestPriorityConnection.mConnectionPriority) {
                highestPriorityConnection = status;
            }
        }
        // Only the single top candidate is considered. If it is already RUNNING or
        // ABORTING_TO_ENABLED, this call starts no lower-priority ENABLED item search. COMPLETED,
        // DISABLED and ABORTING_TO_DISABLED searches are never candidates.
        if (highestPriorityConnection != null
                && highestPriorityConnection.mItemSearchMode == SearchMode.ENABLED) {
            // Try to start this search.
            Logger.d(LOG_TAG, "Found incomplete POI item search; trying to start it.");
            int index = getFirstFreeSessionIndex();
            // This happens only when all three slots hold a session with a search in progress.
            if (index == -1) {
                // No session index is free.
                return false;
            }
            // Start a search on the specified session index.
            initSession(index);
            // initSession has just filled this slot, so data is non-null.
            SearchSessionData data = mSearchSessions[index];
            startPOIItemSearch(data, highestPriorityConnection);
        } else if (highestPriorityConnection == null) {
            Logger.d(LOG_TAG, "No incomplete POI item searches found.");
        } else {
            // The task is in either RUNNING or ABORTING_TO_ENABLED mode.
            Logger.d(LOG_TAG, "Highest priority incomplete POI item searche is already in state "
                    + highestPriorityConnection.mItemSearchMode + ".");
        }
        // All required searches are running.
        return true;
    }

    /**
     * Start the category search with the highest priority among all POI
     * category searches if such a search exists. This method only makes
     * sure new searches are started but existing searches are not
     * aborted if there are no available sessions. The caller must
     * make sure to do that if needed.

     * @return false if a free session index is required but none is
     * available, or true in all other cases.
     */
    private boolean ensureHighestPriorityCategorySearchIsRunning() {
        Logger.d(LOG_TAG, "Ensuring that the highest priority category search is running.");
        SearchConnectionStatus highestPriorityConnection = null;

        // Find the highest priority search that is in the ENABLED, RUNNING
        // or ABORTING_TO_ENABLED mode.
        for (SearchConnectionStatus status : mConnections.values()) {
            if (status.mCategorySearchMode != SearchMode.ENABLED
                    && status.mCategorySearchMode != SearchMode.RUNNING
                    && status.mCategorySearchMode != SearchMode.ABORTING_TO_ENABLED) {
                continue;
            }
            // Same selection rule as for item searches. The comparison is strict, so ties go to
            // whichever status the HashMap yields first.
            if (highestPriorityConnection == null
                    || status.mConnectionPriority > highestPriorityConnection.mConnectionPriority) {
                highestPriorityConnection = status;
            }
        }
        if (highestPriorityConnection != null
                && highestPriorityConnection.mCategorySearchMode == SearchMode.ENABLED) {
            // Try to start this search.
            Logger.d(LOG_TAG, "Found incomplete POI category search; trying to start it.");
            int index = getFirstFreeSessionIndex();
            if (index == -1) {
                // No session index is free.
                return false;
            }
            // Start a search on the specified session index.
            initSession(index);
            SearchSessionData data = mSearchSessions[index];
            startPOICategorySearch(data, highestPriorityConnection);
        } else if (highestPriorityConnection == null) {
            Logger.d(LOG_TAG, "No incomplete POI category searches found.");
        } else {
            // The task is in either RUNNING or ABORTING_TO_ENABLED mode.
            Logger.d(LOG_TAG, "Highest priority incomplete POI category searche is already in state "
                    + highestPriorityConnection.mCategorySearchMode + ".");
        }
        // All required searches are running.
        return true;
    }

    /**
     * Initiate the abortion of all item searches that are currently
     * in the RUNNING phase.
     */
    private void abortAllItemSearches() {
        for (SearchSessionData data : mSearchSessions) {
            if (data == null || data.mCurrentSearch == null) {
                continue;
            }
            if (data.mCurrentSearchIsCategory) {
                continue;
            }
            switch(data.getCurrentSearchMode()) {
                case RUNNING:
                    // After termination this search returns to ENABLED and is started again with
                    // the current position and route.
                    data.setCurrentSearchMode(SearchMode.ABORTING_TO_ENABLED);
                    data.mCurrentSearch.destroySearch();
                    break;

                case ABORTING_TO_ENABLED:
                case ABORTING_TO_DISABLED:
                    // Already aborting.
                    break;

                default:
                    // Item search that isn't running.
                    break;
            }
        }
    }

    /**
     * Start, update or stop all items and category searches as necessary,
     * including destroying all search data structures that are no longer
     * needed.
     * This method is also called whenever a search terminates.
     */
    private void updateSearches() {
        // All searches that have terminated in the meantime must be cleaned
        // up, otherwise their sessions cannot be reused.
        handleTerminatedSearches();

        // Sessions are created around the base position that is current at initSession, so after a
        // position or route change they must be rebuilt. The flag stays set until every session is
        // idle; each termination calls back here and tries again.
        if (mSearchRestartRequired) {
            // This is triggered by a position or route change.
            if (mUsedSessionCount > 0) {
                // There are searches that are still using sessions; abort them
                // and then try again when this is finished.
                abortAllItemSearches();
                // Only item searches were aborted; a running category search is left to finish.
                // The aborted item searches end in ENABLED and are restarted later with the new
                // position or route. Nothing else is scheduled until the sessions are idle.
                return;
            } else {
                // No session has a search; release them
                // and restart searches where needed.
                releaseUnusedSessions();
                // No search holds a session at this point, so every live session was released just
                // above. The next initSession creates sessions around the new base position and
                // route.
                mSearchRestartRequired = false;
                // Completed item searches are tied to the old position or route, so run them again.
                for (SearchConnectionStatus status : mConnections.values()) {
                    if (status.mItemSearchMode == SearchMode.COMPLETED) {
                        status.setItemSearchMode(SearchMode.ENABLED);
                    }
                }
            }
        }

        // There can be at most MAXIMUM_SESSION_COUNT simultaneous POI
        // searches.
        //
        // The following rules apply:
        // - Pending category searches take precedence over item searches;
        //   while one is pending, item searches run in background mode.
        // - If all sessions are in use, the least important item search is
        //   aborted to make room for a category search.
        // - Otherwise, item searches are only scheduled when no category
        //   search is pending or running.
        //
        if (mCategorySearchModeCounts[SearchMode.ENABLED.ordinal()] > 0) {
            // At least one POI category search should be started.

            // Make sure all running POI item searches are set to background
            // mode.
            setItemSearchesBackground();

            // While a category search is pending, no new item search is started; item searches
            // already running continue in background mode. Only one category search runs at a
            // time, and the others wait for its termination.
            if (mCategorySearchModeCounts[SearchMode.RUNNING.ordinal()] > 0) {
                // No new category search is started while one is already
                // running.
                return;
            }

            // A new category search will be started if there is no search being
            // aborted.
            if (mUsedSessionCount == MAXIMUM_SESSION_COUNT) {
                // All sessions are in use, so at least one must be freed up.
                int abortingCount =
                        mItemSearchModeCounts[SearchMode.ABORTING_TO_ENABLED.ordinal()]
                        + mItemSearchModeCounts[SearchMode.ABORTING_TO_DISABLED.ordinal()]
                        + mCategorySearchModeCounts[SearchMode.ABORTING_TO_ENABLED.ordinal()]
                        + mCategorySearchModeCounts[SearchMode.ABORTING_TO_DISABLED.ordinal()];
                // abortingCount covers both kinds of search. An abort already in progress will
                // free a session, so a new abort is issued only when none is under way. Example:
                // three item searches are running and none is aborting, so the lowest-priority one
                // is aborted. Its termination calls back here, and the category search gets the
                // freed slot.
                if (abortingCount == 0) {
                    // No session is currently being aborted, so something
                    // must be aborted.
                    abortLeastImportantItemSearch();
                }
                // Once a search has terminated, this method is called again
                // and will attempt a new category search.
                return;
            }

            // There are free sessions, so try to start the category search
            // with the highest priority among all pending searches.
            if (!ensureHighestPriorityCategorySearchIsRunning()) {
                // mUsedSessionCount is below the maximum here, so a free slot is expected.
                Logger.e(LOG_TAG, "Expected to be able to start a category search, but one was not started.");
            }
            // Returns before any item scheduling and before unused sessions are released; those
            // happen only on the item path below.
            return;
        }

        // No POI category searches are required. Make sure there is not a
        // category search running.
        int runningCategorySearchCount =
                  mCategorySearchModeCounts[SearchMode.RUNNING.ordinal()]
                + mCategorySearchModeCounts[SearchMode.ABORTING_TO_ENABLED.ordinal()]
                + mCategorySearchModeCounts[SearchMode.ABORTING_TO_DISABLED.ordinal()];
        // Item searches are scheduled only once no category search is running or still aborting,
        // even when none is pending. Below, a false result means the top item candidate is ENABLED
        // and all three slots hold item searches. Aborting the lowest-priority one then lets the
        // candidate start after that abort terminates. Example: priority 5 is waiting while 1, 2
        // and 3 are running, so 1 is aborted back to ENABLED.
        if (runningCategorySearchCount > 0) {
            // Wait for the category search to complete.
            return;
        }

        // No POI category search exists and no category search must be
        // started, so the POI item searches can be scheduled.
        if (! ensureHighestPriorityItemSearchIsRunning()) {
            // There was no free session. If possible, start a higher
            // priority search than the one in the lowest priority session.
            abortLeastImportantItemSearch();
        } else {
            // Set the priorities of the running item searches
            // appropriately.
            setMostImportantItemSearchForeground();

            // Release the sessions that have no search.
            releaseUnusedSessions();
        }
    }

    /**
     * Start a new category search on the specified connection and the
     * specified session object.
     *
     * @param data       The session object to use for the new search.
     * @param connection The connection that triggered the need for a
     * search.
     */
    private void startPOICategorySearch(SearchSessionData data,
            SearchConnectionStatus connection) {
        SearchHandle handle = mSearchFactory.createPOITypeSearch(
                    connection.mCategory, "", 100L, data.mSearchSession);
        try {
            data.mCurrentSearch = new SearchHub.ConnectionImpl.SearchAndRelay(
                    handle, mHandler, connection.mCategoryResultListener, mTerminationListener);
            data.mCurrentConnection = connection;
            data.mCurrentSearchIsCategory = true;
            data.mCurrentSearch.startSearch(true);

            // Moving to RUNNING also lowers the ENABLED category count, which ends the pending
            // state in updateSearches for this connection.
            connection.setCategorySearchMode(SearchMode.RUNNING);

            mUsedSessionCount++;
        } finally {
            // The local handle is released on every path, including when constructing or starting
            // the search throws.
            handle.release();
        }
    }

    /**
     * Start a new item search on the specified connection and the
     * specified session object.
     *
     * @param data       The session object to use for the new search.
     * @param connection The connection that triggered the need for a
     * search.
     */
    private void startPOIItemSearch(SearchSessionData data,
            SearchConnectionStatus connection) {
        String keyword = connection.mItemKeyword;

        // A null keyword is searched as an empty one. The keyword is read only here, at start
        // time, which is how a changed keyword takes effect after a restart.
        if (keyword == null) {
            keyword = "";
        }
        SearchHandle handle;
        // Without a route, the search runs on the session, which was created around mBasePosition;
        // with a route, the along-route search is used instead.
        if (mRoute == null) {
            handle = mSearchFactory.createPOISearch(
                    null, keyword, 100L, connection.mCategory, data.mSearchSession);
        } else {
            handle = mSearchFactory.createPOIAlongRouteSearch(
                    mRoute, keyword, 100L, connection.mCategory,
                    100000,
                    1000,
                    true,
                    data.mSearchSession);
        }
        try {
                    data.mCurrentSearch = new SearchHub.ConnectionImpl.SearchAndRelay(
                handle, mHandler, connection.mItemResultListener, mTerminationListener);
            data.mCurrentSearch.startSearch(true);
            data.mCurrentConnection = connection;
            data.mCurrentSearchIsCategory = false;

            // This takes the connection out of the ENABLED branch of the candidate check, so a
            // later update does not start a second item search for it. A connection has at most
            // one search of each kind in a session.
            connection.setItemSearchMode(SearchMode.RUNNING);

            mUsedSessionCount++;
        } finally {
            handle.release();
        }
    }

    /**
     * Indicate whether or not all searches represented by the
     * search wrapper are enabled.
     *
     * @param searchWrapper The search wrapper.
     * @param enabled       Whether to enable these searches.
     */
    private void setSearchesEnabled(SearchWrapper searchWrapper, boolean enabled) {
        if (enabled) {
            switch (searchWrapper.getSearchMode()) {
                case ABORTING_TO_DISABLED:
                    // An abort is already in progress. Once it terminates,
                    // handleTerminatedSearches turns this into ENABLED and the termination
                    // callback schedules it, so no update is needed here.
                    searchWrapper.setSearchMode(SearchMode.ABORTING_TO_ENABLED);
                    break;

                case DISABLED:
                    searchWrapper.setSearchMode(SearchMode.ENABLED);

                    // Now that these searches may have to be started, perform
                    // a global update.
                    updateSearches();
                    break;

                case ENABLED:
                case RUNNING:
                case ABORTING_TO_ENABLED:
                case COMPLETED:
                    // Nothing to change.
                    break;
            }
        } else {
            switch (searchWrapper.getSearchMode()) {
                case RUNNING:
                    searchWrapper.setSearchMode(SearchMode.ABORTING_TO_DISABLED);
                    // Terminate all currently running searches of this state.
                    for (SearchSessionData data : mSearchSessions) {
                        // matchesSearchSession accepts null slots, compares the connection by
                        // identity, and matches only the wrapped kind of search.
                        if (searchWrapper.matchesSearchSession(data)) {
                            // Terminate the search.
                            data.mCurrentSearch.destroySearch();
                        }
                    }
                    // intentional fall through here.

                case ABORTING_TO_ENABLED:
                    // This line is reached from RUNNING, where setting the same mode again leaves
                    // the counts unchanged, or from ABORTING_TO_ENABLED, where the abort already
                    // in progress now ends in DISABLED.
                    searchWrapper.setSearchMode(SearchMode.ABORTING_TO_DISABLED);
                    // nothing more to do.
                    break;

                case ENABLED:
                case COMPLETED:
                    // Nothing is running in these modes, so only the mode changes. No disable path
                    // runs an update, so searches waiting on this one are reconsidered on the next
                    // updateSearches call.
                    searchWrapper.setSearchMode(SearchMode.DISABLED);
                    break;

                case DISABLED:
                    // Nothing to change.
                    break;
            }
        }
    }

    /**
     * Attach a new connection to this state object. The category
     * result is retained by this object and released through a
     * call to detachConnection.
     *
     * All searches are initially disabled until the set...SearchesEnabled
     * methods are called.
     *
     * @param connection               The search connection object.
     * @param category                 The category result object referred to by this connection.
     * @param categoryResultListener   The category result listener to pass to the connection.
     * @param itemResultListener       The item result listener to pass to the connection.
     * @param connectionPriority       The initial priority of the new connection.
     */
    void attachConnection(POISearchImpl connection,
                          SearchResult category,
                          SearchConnection.ISearchResultListener
                                  categoryResultListener,
                          SearchConnection.ISearchResultListener
                                  itemResultListener,
                          int connectionPriority) {
        // A repeated attach is only logged; the existing status keeps its priority and listeners.
        if (mConnections.containsKey(connection)) {
            Logger.e(LOG_TAG, "Attempted to attach an already attached connection.");
        } else {
            // All searches are disabled initially and are changed to enabled by
            // the relevant set...SearchesEnabled method.
            mConnections.put(connection, new SearchConnectionStatus(
                    category, categoryResultListener, itemResultListener,
                    connectionPriority));
            // This mirrors the initial DISABLED modes of the new status; detachConnection
            // decrements the same slots.
            mCategorySearchModeCounts[SearchMode.DISABLED.ordinal()]++;
            mItemSearchModeCounts[SearchMode.DISABLED.ordinal()]++;
        }
    }

    /**
     * Detach a search connection from this state object.
     *
     * After this call returns, the connection can be discarded.
     *
     * @param connection The search connection object.
     */
    void detachConnection(POISearchImpl connection) {
        SearchConnectionStatus status = mConnections.get(connection);
        if (status == null) {
             Logger.e(LOG_TAG, "Attempted to change the priority of a non-attached connection.");
        } else {
            // Destroy all searches referred to by this connection and release
            // the original category.
            mConnections.remove(connection);
            // The status is already out of mConnections here, but sessions may still point at it,
            // and its mode setters still update the shared counts.
            status.destroy();

            // This will free up room for other connections.
            if (status.mCategorySearchMode == SearchMode.ENABLED
                    || status.mCategorySearchMode == SearchMode.COMPLETED) {
                // ENABLED and COMPLETED searches hold no session, so they go straight to DISABLED.
                // Running and aborting searches are handled through the sessions below.
                status.setCategorySearchMode(SearchMode.DISABLED);
            }
            if (status.mItemSearchMode == SearchMode.ENABLED
                    || status.mItemSearchMode == SearchMode.COMPLETED) {
                status.setItemSearchMode(SearchMode.DISABLED);
            }

            // Abort all currently running searches of this connection if
            // possible.
            for (SearchSessionData data : mSearchSessions) {
                // mCurrentConnection and mCurrentSearch are cleared together, so mCurrentSearch is
                // non-null here. The sessions are freed when the terminations are handled.
                if (data != null && data.mCurrentConnection == status) {
                    // Destroy the active search since it no longer makes sense.
                    data.setCurrentSearchMode(SearchMode.ABORTING_TO_DISABLED);
                    data.mCurrentSearch.destroySearch();
                }
            }
            // Undoes the increments made in attachConnection.
            mCategorySearchModeCounts[SearchMode.DISABLED.ordinal()]--;
            mItemSearchModeCounts[SearchMode.DISABLED.ordinal()]--;
        }
    }

    /**
     * Indicate that the search state should be changed to start or stop
     * the category searches of the specified connection.
     *
     * @param connection The search connection object.
     * @param isEnabled Whether the category searches of the connection
     * should be enabled.
     */
    void setCategorySearchesEnabled(POISearchImpl connection,
            boolean isEnabled) {
        SearchConnectionStatus status = mConnections.get(connection);
        if (status == null) {
            Logger.e(LOG_TAG, "Attempted to "
                    + (isEnabled ? "enable" : "disable")
                    + " category searches of a non-attached connection.");
        } else {
            setSearchesEnabled(new CategorySearchWrapper(status), isEnabled);
        }
    }

    /**
     * Indicate that the search state should be changed to start or stop
     * the POI item searches of the specified connection.
     *
     * @param connection The search connection to enable or disable.
     * @param isEnabled  Whether the item searches of the connection
     * should be enabled.
     */
    void setItemSearchesEnabled(POISearchImpl connection,
            boolean isEnabled) {
        SearchConnectionStatus status = mConnections.get(connection);
        if (status == null) {
            Logger.e(LOG_TAG, "Attempted to "
                    + (isEnabled ? "enable" : "disable")
                    + " item searches of a non-attached connection.");
        } else {
            setSearchesEnabled(new ItemSearchWrapper(status), isEnabled);
        }
    }

    /**
     * Change the connection priority of the specified connection.
     *
     *@param connection     The connection to change.
     * @param newPriority    The new connection priority. Higher means
     * more important.
     */
    void updateConnectionPriority(POISearchImpl connection,
                                  int newPriority) {
        SearchConnectionStatus status = mConnections.get(connection);
        if (status == null) {
            Logger.e(LOG_TAG, "Attempted to change the priority of a non-attached connection.");
        } else if (status.mConnectionPriority != newPriority) {
            status.mConnectionPriority = newPriority;
            // A changed priority can change which item search is foreground, which one starts
            // next, and which one is aborted when slots run out.
            updateSearches();
        }
    }

    /**
     * Change the item search keyword of the specified connection.
     * This restarts the item search if it was running or completed.
     *
     * @param connection The connection to change.
     * @param newKeyword The new item search keyword. If it is null, an
     * empty keyword will be used.
     */
    void changeItemSearchKeyword(POISearchImpl connection,
            String newKeyword) {
        SearchConnectionStatus status;
        status = mConnections.get(connection);
        if (status == null) {
            Logger.e(LOG_TAG, "Attempted to change the item keyword of a non-attached connection.");
        } else {
            // The keyword is stored in every mode. A search that is ENABLED or aborting to ENABLED
            // picks it up when it next starts, and a disabled one picks it up once re-enabled.
            status.mItemKeyword = newKeyword;

            // A running search is aborted, and handleTerminatedSearches returns it to ENABLED,
            // after which it restarts with the new keyword.
            if (status.mItemSearchMode == SearchMode.RUNNING) {
                // Restart this connection's search by terminating the current
                // one. After that one terminates, a new one with the new
                // keyword will be started.
                for (SearchSessionData data : mSearchSessions) {
                    if (data != null && data.mCurrentConnection == status
                            && ! data.mCurrentSearchIsCategory) {

                        // Since this call directly causes the search state
                        // to change, the item search mode and the mode
                        // counts are updated here.
                        data.setCurrentSearchMode(SearchMode.ABORTING_TO_ENABLED);
                        data.mCurrentSearch.destroySearch();
                    }
                }
            } else if (status.mItemSearchMode == SearchMode.COMPLETED) {
                // This search is completed, so it can be started now.
                status.setItemSearchMode(SearchMode.ENABLED);

                updateSearches();
            }
        }
    }

    /**
     * Change the base position around which all POI searches are performed.
     *
     * @param newBasePosition the new position.
     */
    void changeBasePosition(GeographicCoord newBasePosition) {
        mBasePosition = newBasePosition.clone();
        // Running item searches are aborted, and all sessions are rebuilt around the new position
        // once they are idle.
        mSearchRestartRequired = true;
        updateSearches();
    }

    public void setAlongRouteSearch(RouteResult route) {
        mRoute = route;
        // A null route switches item searches back to the search around the base position. In
        // either case the sessions are rebuilt once idle.
        mSearchRestartRequired = true;
        updateSearches();
    }

    /**
     * Represents the data that is stored for search sessions.
     */
    private static class SearchSessionData {
        /**
         * The search and relay object currently running on this
         * session. If the search isn't tracked by this object, it
         * must be null.
         */
        private SearchHub.ConnectionImpl.SearchAndRelay mCurrentSearch;

        /**
         * The connection associated with the current search, if any.
         */
        private SearchConnectionStatus mCurrentConnection;

        /**
         * The session object that this session data refers to. Null
         * if the session has been released.
         */
        private SearchSession mSearchSession;

        /**
         * Whether the current search is a category search.
         */
        private boolean mCurrentSearchIsCategory;

        /**
         * Get the search mode for the current search object.
         *
         * @return the search mode that must have been set using
         * setCurrentSearchMode. It is only valid to call this method
         * if mCurrentSearch is non-NULL.
         */
        private SearchMode getCurrentSearchMode() {
            // Retrieve the appropriate search mode (but don't modify it).
            return mCurrentSearchIsCategory ?
                    mCurrentConnection.mCategorySearchMode :
                    mCurrentConnection.mItemSearchMode;
        }

        /**
         * Set the search mode for the current search object.
         * Use getCurrentSearchMode to retrieve the current value.
         * This method modifies the appropriate SearchConnectionStatus
         * structure and maintains the counts using
         * SearchConnectionStatus.setXSearchMode.
         *
         * @param mode The mode to set.
         */
        private void setCurrentSearchMode(SearchMode mode) {
            // The mode is stored on the connection, so a session's search mode and its
            // connection's mode for that kind are the same value.
            if (mCurrentSearchIsCategory) {
                mCurrentConnection.setCategorySearchMode(mode);
            } else {
                mCurrentConnection.setItemSearchMode(mode);
            }
        }
    }

    /**
     * Represents the status of a POI connection.
     */
    private class SearchConnectionStatus {
        /**
         * The category result used by this search. NULL if
         * destroy has been called on this object.
         */
        private SearchResult mCategory;

        /**
         * The current search mode of the POI item search of this
         * connection.
         */
        private SearchMode mItemSearchMode;

        /**
         * The current search mode of the POI category search of
         * this connection.
         */
        private SearchMode mCategorySearchMode;

        /**
         * The listener to notify about POI category results.
         */
        private final SearchConnection.ISearchResultListener mCategoryResultListener;

        /**
         * The listener to notify about POI item results.
         */
        private final SearchConnection.ISearchResultListener mItemResultListener;

        /**
         * The priority of this connection. Higher numbers mean more
         * important.
         */
        private int mConnectionPriority;

        /**
         * The keyword to use for POI item search. If null, an empty
         * keyword is used.
         */
        private String mItemKeyword;

        /**
         * Initialize a new object of this kind, containing a reference
         * to the specified category result search and parameters.
         *
         * @param category The category search result. It is retained
         * until this object is destroyed.
         * @param categoryResultListener The listener to notify about
         * POI category search results.
         * @param itemResultListener The listener to notify about
         * POI item search results.
         * @param connectionPriority The initial priority of the
         * connection. Higher numbers mean more important.
         */
        SearchConnectionStatus(SearchResult category,
                SearchConnection.ISearchResultListener
                        categoryResultListener,
                SearchConnection.ISearchResultListener
                        itemResultListener,
                int connectionPriority) {
            // A null category is allowed. A non-null one is retained here and released once by
            // destroy.
            if (category != null) {
                category.retain();
            }
            mCategory = category;
            mCategoryResultListener = categoryResultListener;
            mItemResultListener = itemResultListener;
            mItemSearchMode = SearchMode.DISABLED;
            mCategorySearchMode = SearchMode.DISABLED;
            mConnectionPriority = connectionPriority;
        }

        /**
         * Release the category search result held by this object.
         */
        void destroy() {
            // Nulling the field makes a second call do nothing.
            if (mCategory != null) {
                mCategory.release();
                mCategory = null;
            }
        }

        /**
         * Change the current search mode of the POI item search run by this
         * connection. The value of mItemSearchModeCounts is changed
         * accordingly.
         *
         * @param newMode the new search mode.
         */
        void setItemSearchMode(SearchMode newMode) {
            // This is a non-static inner class, so it can update the outer per-mode counts
            // directly. Each count equals the number of attached connections whose item search is
            // in that mode. Every mode change must therefore go through this setter; assigning
            // mItemSearchMode directly would put the counts out of step with the decisions made in
            // updateSearches.
            mItemSearchModeCounts[mItemSearchMode.ordinal()]--;
            mItemSearchModeCounts[newMode.ordinal()]++;
            mItemSearchMode = newMode;
        }

        /**
         * Change the current search mode of the POI category search run by this
         * connection. The value of mCategorySearchModeCounts is changed
         * accordingly.
         *
         * @param newMode the new search mode.
         */
        void setCategorySearchMode(SearchMode newMode) {
            // Same rule as setItemSearchMode, applied to the category counts. Setting the mode a
            // search already has is harmless, because the same slot is decremented and then
            // incremented.
            mCategorySearchModeCounts[mCategorySearchMode.ordinal()]--;
            mCategorySearchModeCounts[newMode.ordinal()]++;
            mCategorySearchMode = newMode;
        }
    }

    /**
     * Represents the search modes of either item or category search
     * of a given POI connection.
     */
    private enum SearchMode {
        /**
         * A search of this type on this connection is currently
         * disabled; abort it if it is running and don't start it.
         */
        DISABLED,

        /**
         * A search of this type on this connection is currently
         * enabled but is not running. It can be started.
         */
        ENABLED,

        /**
         * A search of this type on this connection is currently
         * running.
         */
        RUNNING,

        /**
         * A search of this type on this connection is currently
         * being aborted because it should go from RUNNING to
         * ENABLED.
         */
        ABORTING_TO_ENABLED,

        /**
         * A search of this type on this connection is currently
         * being aborted because it should go from RUNNING
         * to DISABLED.
         */
        ABORTING_TO_DISABLED,

        /**
         * A search of this type on this connection has completed.
         */
        COMPLETED
    }

    /**
     * An abstract class that serves as a wrapper class for either the
     * POI item or POI category searches of a particular connection
     * status, and of a particular search session data object. This allows
     * some state changes to operate on either POI item or POI category
     * searches without duplicate code.
     */
    private static abstract class SearchWrapper {
        /**
         * Get the search mode (either for item or category searches)
         * of this wrapper object.
         *
         * @return the search mode.
         */
        abstract SearchMode getSearchMode();

        /**
         * Set the search mode (either for item or category searches)
         * of this wrapper object.
         *
         * @param newMode The new search mode to use.
         */
        abstract void setSearchMode(SearchMode newMode);

        /**
         * Indicate whether or not this wrapper object represents the same
         * kind of search as is being run on the given search session data.
         *
         * @param data The session data, which may be null.
         * @return whether or not this wrapper object represents the
         * type of search being run on the session.
         */
        abstract boolean matchesSearchSession(SearchSessionData data);
    }

    /**
     * A wrapper class for item searches of POI connections.
     */
    private static class ItemSearchWrapper extends SearchWrapper {
        /**
         * Represents the POI connection status object associated with
         * this wrapper object.
         */
        private final SearchConnectionStatus mConnectionStatus;

        /**
         * Initialize a new object of this kind, to represent the item
         * searches of the given connection status object.
         *
         * @param connectionStatus The connection status to wrap.
         */
        ItemSearchWrapper(SearchConnectionStatus connectionStatus) {
            mConnectionStatus = connectionStatus;
        }

        @Override
        SearchMode getSearchMode() {
            return mConnectionStatus.mItemSearchMode;
        }

        @Override
        void setSearchMode(SearchMode newMode) {
            mConnectionStatus.setItemSearchMode(newMode);
        }

        @Override
        boolean matchesSearchSession(SearchSessionData data) {
            // The connection is compared by identity, and a null slot never matches.
            return data != null
                    && data.mCurrentConnection == mConnectionStatus
                    && !data.mCurrentSearchIsCategory;

        }
    }

    /**
     * A wrapper class for category searches of POI connections.
     */
    private static class CategorySearchWrapper extends SearchWrapper {
        /**
         * Represents the POI connection status object associated with
         * this wrapper object.
         */
        private final SearchConnectionStatus mConnectionStatus;

        /**
         * Initialize a new object of this kind, to represent the category
         * search of the given connection status object.
         *
         * @param connectionStatus The connection status to wrap.
         */
        CategorySearchWrapper(SearchConnectionStatus connectionStatus) {
            mConnectionStatus = connectionStatus;
        }

        @Override
        SearchMode getSearchMode() {
            return mConnectionStatus.mCategorySearchMode;
        }

        @Override
        void setSearchMode(SearchMode newMode) {
            mConnectionStatus.setCategorySearchMode(newMode);
        }

        @Override
        boolean matchesSearchSession(SearchSessionData data) {
            return data != null
                    && data.mCurrentConnection == mConnectionStatus
                    && data.mCurrentSearchIsCategory;
        }
    }
}
