/*
 * Runs a combined area search for a keyword as the handler's single foreground search, which
 * replaces any search already in progress.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class AreaSearchHandler extends BaseSearchHandler
{
    public AreaSearchHandler(SearchFactory searchFactory, ISearchHandlerDelegate delegate)
    {
        super(searchFactory, delegate);
    }

    @Override
    public void doSearch(SearchSession searchSession, final String searchKeyword, final SearchResult parentResult,
                         final SearchResult filter)
    {
        // Caps results at DEFAULT_MAX_RESULT_COUNT, which is 100.
        doSearch(searchSession, searchKeyword, parentResult, filter, DEFAULT_MAX_RESULT_COUNT);
    }

    public void doSearch(SearchSession searchSession, final String searchKeyword, final SearchResult parentResult,
                         final SearchResult filter, final int maxResultCount)
    {
        // Recorded before scheduling, so getLastSearchKeyword reports it even when nothing is
        // found.
        m_LastSearchKeyword = searchKeyword;

        // The parent result and filter are not used; only the keyword, the cap and the session
        // shape the search.
        SearchHandle searchHandle = m_SearchFactory.createCombinedAreaSearch(searchKeyword, maxResultCount, searchSession);

        // Cancels the previous search and releases this handle once it is scheduled.
        scheduleToRunForegroundSearch(searchHandle);
    }
}
