/*
 * Schedules a POI type search under parentResult, optionally linked with an online QuareRex POI
 * type search. The local search is created on every call, and the online one only when requested
 * and its factory is non-null.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

public class POICategorySearchHandler extends BaseSearchHandler {

	/**
	 * May be null, in which case only the local search runs.
	 */
	private final QuareRexSearchFactory mQuareRexSearchFactory;

	public POICategorySearchHandler(SearchFactory searchFactory,
			QuareRexSearchFactory quareRexSearchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
		mQuareRexSearchFactory = quareRexSearchFactory;
	}

	/**
	 * The base entry point always requests the online search as well.
	 */
	@Override
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter) {
		doSearch(searchSession, searchKeyword, parentResult, poiTypeFilter,
				true);
	}

	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter,
			boolean useQuareRex) {
		// The keyword is not used: the local search gets an empty string, and this class never
		// sets m_LastSearchKeyword.
		final SearchHandle jupiterPOICategorySearch = m_SearchFactory
				.createPOITypeSearch(parentResult, "", 100, searchSession);
		SearchHandle quarerexPOICategorySearch = null;
		if (useQuareRex && this.mQuareRexSearchFactory != null) {
			quarerexPOICategorySearch = this.mQuareRexSearchFactory
					.createPOITypeSearch(parentResult, true);
		}
		// The online handle is linked ahead of the local one. With useQuareRex false, no online
		// factory or a null online handle, the local search runs alone.
		if (quarerexPOICategorySearch != null) {
			// Linked with -1 as the count argument, where the other handlers here pass 100.
			final SearchHandle mergedPOITypeSearch = m_SearchFactory
					.createLinkedSearch(quarerexPOICategorySearch,
							jupiterPOICategorySearch, -1);
			scheduleToRunForegroundSearch(mergedPOITypeSearch);
			// Both components are released after scheduling, and the linked handle is not released
			// here; on the else branch the local handle is scheduled without a release.
			jupiterPOICategorySearch.release();
			quarerexPOICategorySearch.release();
		} else {
			scheduleToRunForegroundSearch(jupiterPOICategorySearch);
		}
	}
}
