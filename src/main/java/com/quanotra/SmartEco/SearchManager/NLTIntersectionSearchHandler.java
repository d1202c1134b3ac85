/*
 * Schedules one NLT intersection search for the keyword under parentResult, passing 100 as the
 * count argument and ignoring poiTypeFilter.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class NLTIntersectionSearchHandler extends BaseSearchHandler {

	public NLTIntersectionSearchHandler(SearchFactory searchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
	}

	@Override
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter) {
		m_LastSearchKeyword = searchKeyword;
		final SearchHandle intersectionNLTSearch = m_SearchFactory
				.createIntersectionSearchNLT(parentResult, searchKeyword, 100,
						searchSession);
		// The handle goes straight to the scheduler and is not released here.
		scheduleToRunForegroundSearch(intersectionNLTSearch);
	}
}
