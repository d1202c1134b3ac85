/*
 * Schedules NLT house-number searches under parentResult, either alone or linked ahead of an
 * intersection search that uses the same keyword, parent and session.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class NLTHouseNumberSearchHandler extends BaseSearchHandler {

	public NLTHouseNumberSearchHandler(SearchFactory searchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
	}

	/**
	 * Links the house-number search ahead of the intersection search with 100 and schedules the
	 * link, then releases both components. It returns true on every path, and poiTypeFilter is
	 * never read.
	 */
	public boolean doSearchWithIntersection(SearchSession searchSession,
			String searchKeyword, SearchResult parentResult,
			SearchResult poiTypeFilter) {
		m_LastSearchKeyword = searchKeyword;
		final SearchHandle houseNumberNLTSearch = m_SearchFactory
				.createHouseNumberSearchNLT(parentResult, searchKeyword, 100,
						searchSession);
		final SearchHandle intersectionNLTSearch = m_SearchFactory
				.createIntersectionSearchNLT(parentResult, searchKeyword, 100,
						searchSession);
		final SearchHandle finalSearch = m_SearchFactory.createLinkedSearch(
				houseNumberNLTSearch, intersectionNLTSearch, 100);
		scheduleToRunForegroundSearch(finalSearch);
		intersectionNLTSearch.release();
		houseNumberNLTSearch.release();
		return true;
	}

	@Override
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter) {
		m_LastSearchKeyword = searchKeyword;
		final SearchHandle houseNumberNLTSearch = m_SearchFactory
				.createHouseNumberSearchNLT(parentResult, searchKeyword, 100,
						searchSession);
		// The handle is scheduled directly, so no release follows in this method.
		scheduleToRunForegroundSearch(houseNumberNLTSearch);
	}
}
