/*
 * Runs an intersection search within a parent result as the handler's foreground search, which
 * replaces any current one.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class IntersectionSearchHandler extends BaseSearchHandler
{
    public IntersectionSearchHandler(SearchFactory searchFactory, ISearchHandlerDelegate delegate)
    {
        super(searchFactory, delegate);
    }

    @Override
    public void doSearch(SearchSession session, String searchKeyword, final SearchResult parentToSeachIn,
                         final SearchResult filter)
    {
        // Kept so getLastSearchKeyword reports it even when nothing is found.
        m_LastSearchKeyword = searchKeyword;

        // The filter is not used, and results are capped at DEFAULT_MAX_RESULT_COUNT, which is
        // 100.
        SearchHandle searchHandle = m_SearchFactory.createIntersectionSearch(parentToSeachIn, searchKeyword, DEFAULT_MAX_RESULT_COUNT,
                session); // for intersections

        scheduleToRunForegroundSearch(searchHandle);
    }
}
