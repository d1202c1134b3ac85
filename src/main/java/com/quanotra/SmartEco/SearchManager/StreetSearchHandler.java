/*
 * Runs a street search for a keyword, scoped by a parent result within the caller's session,
 * through the base handler's foreground scheduling.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class StreetSearchHandler extends BaseSearchHandler {

	public StreetSearchHandler(SearchFactory searchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
	}

	/**
	 * The POI type filter is ignored; the keyword is recorded before the search is scheduled.
	 */
	@Override
	public void doSearch(SearchSession searchSession,
				String searchKeyword,
				SearchResult parentResult,
				SearchResult poiTypeFilter) {
		m_LastSearchKeyword = searchKeyword;
		scheduleToRunForegroundSearch(m_SearchFactory.createStreetSearch(parentResult, searchKeyword, 100L, searchSession));
	}
}
