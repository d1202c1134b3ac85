package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.AbstractSearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;

/**
 * Owns at most one scheduled search, the latest result list and the selected result, each guarded
 * by its own mutex. The completed flag is guarded by this object's monitor.
 */
public abstract class BaseSearchHandler extends AbstractSearchProgressListener
{
    public final static int DEFAULT_MAX_RESULT_COUNT = 100;

    public final static int DEFAULT_PICK_ON_MAP_POI_RESULT_COUNT = 20;

    public final static int DEFAULT_PICK_ON_MAP_ADDRESS_RESULT_COUNT = 1;

    public final static int DEFAULT_FIND_PARKING_RESULT_COUNT = 10;

    private ScheduledSearch m_CurrentSearch;

    private SearchResultList m_SearchResultList;

    private SearchResult m_CurrentSelectedResult;

    private final Object m_SearchResultListMutex;

    private final Object m_CurrentSelectedResultMutex;

    private final Object m_CurrentSearchMutex;

    /**
     * Starts false, so the first completion, even a cancelSearch before any search ran, notifies
     * the delegate.
     */
    private boolean m_IsSearchCompleted = false;

    protected ISearchHandlerDelegate m_Delegate;

    protected SearchFactory m_SearchFactory;

    protected String m_LastSearchKeyword;

    protected SearchProgress m_SearchProgress;

    protected float m_DistanceFromSearchCallback;

    public BaseSearchHandler(SearchFactory searchFactory, ISearchHandlerDelegate delegate)
    {
        m_Delegate = delegate;
        m_SearchFactory = searchFactory;
        m_SearchResultListMutex = new Object();
        m_CurrentSelectedResultMutex = new Object();
        m_CurrentSearchMutex = new Object();
    }

    /**
     * The search is released before the delegate is cleared, so a running round still delivers
     * onSearchRoundCompleted.
     */
    public void release()
    {
        releaseSearch();

        m_Delegate = null;
        m_SearchFactory = null;
        super.destroy();
    }

    /**
     * Releases and nulls out the current selected result.
     */
    protected void releaseCurrentResult()
    {
        synchronized (m_CurrentSelectedResultMutex)
        {
            if (m_CurrentSelectedResult != null)
            {
                m_CurrentSelectedResult.release();
                m_CurrentSelectedResult = null;
            }
        }
    }

    /**
     * Release and set the current search to null
     */
    protected void releaseCurrentSearch()
    {
        synchronized (m_CurrentSearchMutex)
        {
            if (m_CurrentSearch != null)
            {
                m_CurrentSearch.cancel();
                m_CurrentSearch.release();
                m_CurrentSearch = null;
            }
        }

        // Marks the round complete after cancelling; the delegate is notified only if a round was
        // still running.
        setSearchCompleted(true);
        m_SearchProgress = null;
    }

    /**
     * Releases and nulls out the current search result list.
     */
    protected void releaseResultList()
    {
        synchronized (m_SearchResultListMutex)
        {
            if (m_SearchResultList != null)
            {
                m_SearchResultList.release();
                m_SearchResultList = null;
            }
        }
    }

    /**
     * Sets the "IsSearchCompleted" flag. <br>
     * If the specified flag is true, and the current "IsSearchCompleted" flag is false, a callback <br>
     * will be sent to the current delegate stating that the current search has completed (that is, <br>
     * no more calls to onSearchFound() will be done after completion)
     *
     * @param flag
     *            Whether the search has completed.
     */
    protected synchronized void setSearchCompleted(boolean flag)
    {

        // Notifies only on the false-to-true transition, so repeated completion calls fire the
        // callback once per round.
        if (m_IsSearchCompleted == false && flag == true && m_Delegate != null)
        {
            // search is ending - notify the delegate
            m_Delegate.onSearchRoundCompleted(this);
        }

        m_IsSearchCompleted = flag;
    }

    /**
     * Cancels and releases the current search and nulls out all search results
     */
    public void releaseSearch()
    {
        releaseCurrentResult();
        releaseResultList();
        releaseCurrentSearch();

        // Clear the last search keyword
        m_LastSearchKeyword = null;
    }

    /**
     * Performs the complex operation of:<br>
     * - cancelling and releasing the current search <br>
     * - scheduling the specified search to run <br>
     * - setup completed flags accordingly
     *
     * @param searchHandle
     *            The search handle to schedule to run. Note: Handle will be released!
     */
    protected void scheduleToRunForegroundSearch(SearchHandle searchHandle)
    {
        // The old search must be released first, because that marks it complete and may notify the
        // delegate. Resetting the flag afterwards lets the new round report its own completion.
        releaseCurrentSearch();
        setSearchCompleted(false);
        synchronized (m_CurrentSearchMutex)
        {
            m_CurrentSearch = searchHandle.scheduleToRun(this, true);
        }

        // Scheduling produces a separate ScheduledSearch, so the handle is released here and
        // callers must not use it after this call.
        searchHandle.release();
    }

    /**
     * Cancels the current search if one is active.
     *
     * @return Always true
     */
    public boolean cancelSearch()
    {
        releaseCurrentSearch();
        setSearchCompleted(true);

        return true;
    }

    /**
     * Change the current search to foreground / background depending on the specified flag
     *
     * @param foreground
     *            True to set to foreground, false to set to background
     */
    public void changeForeground(boolean foreground)
    {
        synchronized (m_CurrentSearchMutex)
        {
            if (m_CurrentSearch != null)
            {
                m_CurrentSearch.setForeground(foreground);
            }
        }
    }

    public boolean hasSearchResultList()
    {
        return m_SearchResultList != null;
    }

    public SearchProgress getSearchProgress()
    {
        return m_SearchProgress;
    }

    /**
     * Getter for the current search result list
     *
     * @return SearchResultList. Call release() on the result list when done. Note: Can return null!
     */
    public SearchResultList getSearchResultList()
    {
        synchronized (m_SearchResultListMutex)
        {
            SearchResultList result;
            if (m_SearchResultList == null)
            {
                result = null;
            }
            else
            {
                // The caller receives its own retained reference and must release it.
                m_SearchResultList.retain();
                result = m_SearchResultList;
            }
            return result;
        }
    }

    /**
     * Setter for the current search result list
     *
     * @param searchResultList
     *            New result list, can be null to clear the result list.
     */
    public void setSearchResultList(SearchResultList searchResultList)
    {
        synchronized (m_SearchResultListMutex)
        {
            if (searchResultList != null)
            {
                // The new list is retained before the old one is released, so passing the list
                // already held cannot drop it to zero references.
                searchResultList.retain();
            }

            releaseResultList();
            m_SearchResultList = searchResultList;
        }
    }

    /**
     * Getter for the current search result that the user has selected
     *
     * @return Search result that the user selected, null if no result has been selected or the last search result is null
     */
    public SearchResult getCurrentSearchResult()
    {
        synchronized (m_CurrentSelectedResultMutex)
        {
            SearchResult result;
            if (m_CurrentSelectedResult == null)
            {
                result = null;
            }
            else
            {
                m_CurrentSelectedResult.retain();
                result = m_CurrentSelectedResult;
            }
            return result;
        }
    }

    /**
     * Setter for the current selected keyword search result.
     *
     * @param currentSelectedResult
     *            New result selected by the the user. Can be null.
     */
    public void setCurrentSearchResult(SearchResult currentSelectedResult)
    {
        synchronized (m_CurrentSelectedResultMutex)
        {
            if (currentSelectedResult != null)
            {
                // Retained before releasing the old selection, so re-setting the same result keeps
                // it alive.
                currentSelectedResult.retain();
            }

            releaseCurrentResult();

            m_CurrentSelectedResult = currentSelectedResult;
        }
    }

    /**
     * Getter for the last keyword that was search, even if a result was not found
     *
     * @return Keyword String used for the last search. Can be null.
     */
    public String getLastSearchKeyword()
    {
        return m_LastSearchKeyword;
    }

    public float getLastSearchDistance()
    {
        return m_DistanceFromSearchCallback;
    }

    /**
     * This function will be called to report status/results of search engine <br>
     * This function will be executed in a worker thread!
     *
     * @param progress
     *            search progress state
     * @param distance
     *            distance to the expected result in meters
     * @param results
     *            results found thus far
     */
    @Override
    public void onSearchProgress(SearchProgress progress, float distance, SearchResultList results)
    {

        // flag to keep track
        boolean oldCompletedFlag;

        synchronized (this)
        { // safety mechanisms
            // Snapshot taken before this callback may mark completion. The final Completed or
            // Error update is still forwarded, while updates arriving after a cancel are dropped.
            oldCompletedFlag = m_IsSearchCompleted;
        }

        // should we close of this search?
        if (progress == SearchProgress.SearchError || progress == SearchProgress.SearchProgressCompleted)
        {
            // Completion is signalled before the results are stored and forwarded, so the delegate
            // sees onSearchRoundCompleted before the last onSearchingFoundResults.
            setSearchCompleted(true);
        }

        // store search results
        if (!oldCompletedFlag)
        {
            setSearchResultList(results);
        }

        m_SearchProgress = progress;
        m_DistanceFromSearchCallback = distance;

        // send callback through to listener
        if (!oldCompletedFlag)
        { // only fire progress callbacks if search not told to end
            if (m_Delegate != null)
            {
                m_Delegate.onSearchingFoundResults(this, progress, results, distance);
            }
        }
    }

    public abstract void doSearch(SearchSession session, final String searchKeyword, final SearchResult parentToSeachIn,
                                  final SearchResult filter);
}
