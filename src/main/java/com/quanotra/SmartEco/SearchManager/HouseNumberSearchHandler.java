/*
 * Schedules house number searches, either alone or linked with an intersection search on the same
 * keyword and parent so that both run as one scheduled search. Each call replaces the handler's
 * current search, and results reach the delegate through BaseSearchHandler's progress callback.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

// searches house numbers, optionally linked with an intersection search into 1 "result"
public class HouseNumberSearchHandler extends BaseSearchHandler
{
    public HouseNumberSearchHandler(SearchFactory searchFactory, ISearchHandlerDelegate delegate)
    {
        super(searchFactory, delegate);
    }

    public void doSearchWithIntersection(SearchSession session, final String searchKeyword, final SearchResult parentToSeachIn,
                                         final SearchResult filter)
    {
        // Recorded before scheduling, so getLastSearchKeyword returns it even when nothing is
        // found.
        m_LastSearchKeyword = searchKeyword;

        SearchHandle houseNumberHandle = m_SearchFactory.createHouseNumberSearch(parentToSeachIn, searchKeyword, DEFAULT_MAX_RESULT_COUNT,
                session); // for house numbers
        SearchHandle intersectionHandle = m_SearchFactory.createIntersectionSearch(parentToSeachIn, searchKeyword, DEFAULT_MAX_RESULT_COUNT,
                session); // for intersections
        // Both component searches use the same parent, keyword and session, each capped at 100,
        // and the linked search also caps the combined output at 100.
        final SearchHandle linkedHandle = m_SearchFactory.createLinkedSearch(houseNumberHandle, intersectionHandle,
                DEFAULT_MAX_RESULT_COUNT);

        // we schedule a foreground search
        scheduleToRunForegroundSearch(linkedHandle);

        // release
        intersectionHandle.release();
        // Only the component handles are released here; scheduleToRunForegroundSearch already
        // released the linked handle after scheduling it.
        houseNumberHandle.release();
    }


    @Override
    public void doSearch(SearchSession session, final String searchKeyword, final SearchResult parentToSeachIn,
                         final SearchResult filter)
    {
        m_LastSearchKeyword = searchKeyword;

        // The filter argument is not used; only the parent result limits the search.
        SearchHandle houseNumberHandle = m_SearchFactory.createHouseNumberSearch(parentToSeachIn, searchKeyword, DEFAULT_MAX_RESULT_COUNT,
                session); // for house numbers

        // we schedule a foreground search
        scheduleToRunForegroundSearch(houseNumberHandle);
    }
}
