/*
 * Schedules one NLT area search built by linking two area searches for the same keyword, both
 * created with a null parent and differing only in the boolean argument (false, then true).
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class NLTAreaSearchHandler extends BaseSearchHandler {

	public NLTAreaSearchHandler(SearchFactory searchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
	}

	@Override
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter) {
		m_LastSearchKeyword = searchKeyword;
		final SearchHandle linkedCitySearch = m_SearchFactory
				.createAreaSearchNLT(null, searchKeyword, false, 100,
						searchSession);
		final SearchHandle linkedZIPSearch = m_SearchFactory
				.createAreaSearchNLT(null, searchKeyword, true, 100,
						searchSession);
		// The two component handles are released once the linked handle is scheduled; the linked
		// handle is not released here.
		final SearchHandle finalSearch = m_SearchFactory.createLinkedSearch(
				linkedCitySearch, linkedZIPSearch, 100);
		scheduleToRunForegroundSearch(finalSearch);
		linkedCitySearch.release();
		linkedZIPSearch.release();
	}
}
