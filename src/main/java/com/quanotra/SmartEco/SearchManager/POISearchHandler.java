/*
 * Builds POI searches near the session's search origin or along a route, pairing a local
 * SearchFactory search with an optional QuareRex online search. The public entry points build a
 * filter pair when online search is requested, delegate to the WithConstraints methods, and
 * release the pair afterwards. Those methods need a search origin from the session; without one
 * they release the local handle, reset the online type to NONE and schedule nothing. Otherwise
 * scheduleMergedSearch links whichever handles exist, wraps the result in a merged search and
 * schedules it, and m_CurrentPOIOnlineSearchType records NEARBY or ALONG_ROUTE.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchSession;

import java.util.ArrayList;
import java.util.List;

public final class POISearchHandler extends BaseSearchHandler {

	/**
	 * Stays null when the two-argument constructor is used, which disables every online branch.
	 */
	private QuareRexSearchFactory m_QuareRexSearchFactory;
	/**
	 * Kind of the last scheduled search: NONE at construction, after a failed origin lookup and
	 * after releaseCurrentSearch.
	 */
	private SearchManager.POIOnlineSearchType m_CurrentPOIOnlineSearchType;

	public POISearchHandler(SearchFactory searchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
		m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.NONE;
	}
	public POISearchHandler(SearchFactory searchFactory,
			QuareRexSearchFactory quareRexSearchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
		m_QuareRexSearchFactory = quareRexSearchFactory;
		m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.NONE;
	}

	public SearchManager.POIOnlineSearchType getCurrentPOIOnlineSearchType(){
		return m_CurrentPOIOnlineSearchType;
	}

	/**
	 * With useQuareRex true and a non-null online factory, the filter pair is created, passed
	 * through and released after the call returns; otherwise null is passed as filters.
	 */
	public void doNearbySearch(SearchSession searchSession,
			String searchKeyword, SearchResult parentResult,
			SearchResult poiTypeFilter, boolean useQuareRex, int maxResults) {
		m_LastSearchKeyword = searchKeyword;
		MutableKeyValuePairs filtersNearbyOnlineSearch = null;
		if (useQuareRex && m_QuareRexSearchFactory != null) {
			filtersNearbyOnlineSearch = MutableKeyValuePairs.create();
			filtersNearbyOnlineSearch.addValueForKey("placemark|wifi",
					"object_type");
		}
		doNearbySearchWithConstraints(searchSession, searchKeyword,
				parentResult, poiTypeFilter, filtersNearbyOnlineSearch,
				useQuareRex, maxResults);
		if (filtersNearbyOnlineSearch != null) {
			filtersNearbyOnlineSearch.release();
		}
	}

	/**
	 * filters reaches only the online factory, so it may be null when no online search is built;
	 * maxResults goes to both the local and the online search.
	 */
	public void doNearbySearchWithConstraints(SearchSession searchSession,
			String searchKeyword, SearchResult parentResult,
			SearchResult poiTypeFilter, MutableKeyValuePairs filters,
			boolean useQuareRex, int maxResults) {

		final SearchHandle jupiterPOISearch = m_SearchFactory
				.createPOISearch(parentResult, searchKeyword, maxResults,
						poiTypeFilter, searchSession);

		final GeographicCoord searchOrigin = new GeographicCoord();
		// The origin is checked after the local handle has been created, so that handle must be
		// released here before returning.
		if (!searchSession.getSearchOrigin(searchOrigin)) {
			jupiterPOISearch.release();
			m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.NONE;
			return;
		}

		SearchHandle quarerexPOISearch = null;
		if (useQuareRex && m_QuareRexSearchFactory != null) {
			final List<SearchResult> poiTypeFilters = new ArrayList<SearchResult>();
			// A null poiTypeFilter gives an empty list.
			if (poiTypeFilter != null) {
				poiTypeFilters.add(poiTypeFilter);
			}
			quarerexPOISearch = m_QuareRexSearchFactory.createNearbySearch(
					searchOrigin, searchKeyword, maxResults, filters,
					poiTypeFilters, true);
		}
		scheduleMergedSearch(jupiterPOISearch, quarerexPOISearch);
		if (jupiterPOISearch != null) {
			jupiterPOISearch.release();
		}
		if (quarerexPOISearch != null) {
			quarerexPOISearch.release();
		}

		// Set only once an origin has been found, whether or not an online search was added.
		m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.NEARBY;
	}

	/**
	 * Chooses what to schedule: with both handles, local linked ahead of online with 100; with
	 * one, that handle; with none, nothing is scheduled. The choice is always wrapped in
	 * createMergedSearch(…, true), so a null online handle gives createMergedSearch(local, true).
	 * Only the linked handle created here is released, and the caller releases the inputs.
	 */
	private void scheduleMergedSearch(SearchHandle jupiterPOISearch,
			SearchHandle quarerexPOISearch) {
		SearchHandle finalSearch = null;
		SearchHandle mergedPOISearch = null;
		if (jupiterPOISearch != null && quarerexPOISearch != null) {
			mergedPOISearch = m_SearchFactory.createLinkedSearch(
					jupiterPOISearch, quarerexPOISearch, 100);
			finalSearch = mergedPOISearch;
		} else if (jupiterPOISearch != null) {
			finalSearch = jupiterPOISearch;
		} else if (quarerexPOISearch != null) {
			finalSearch = quarerexPOISearch;
		} else {
			return;
		}
		// The merged wrapper is scheduled and not released in this method.
		finalSearch = m_SearchFactory.createMergedSearch(finalSearch, true);
		scheduleToRunForegroundSearch(finalSearch);
		if (mergedPOISearch != null) {
			mergedPOISearch.release();
		}
	}

	/**
	 * Same filter handling as doNearbySearch, but the along-route path takes no maxResults.
	 */
	public void doSearchAlongRoute(SearchSession searchSession,
			String searchKeyword, SearchResult parentResult,
			SearchResult poiTypeFilter, RouteResult routeResult,
			boolean useQuareRex) {

		m_LastSearchKeyword = searchKeyword;

		MutableKeyValuePairs filtersNearbyOnlineSearch = null;
		if (useQuareRex && m_QuareRexSearchFactory != null) {
			filtersNearbyOnlineSearch = MutableKeyValuePairs.create();
			filtersNearbyOnlineSearch.addValueForKey("placemark|wifi",
					"object_type");
		}

		this.doAlongRouteSearchWithConstraints(searchSession, searchKeyword,
				parentResult, poiTypeFilter, routeResult,
				filtersNearbyOnlineSearch, useQuareRex);
		if (filtersNearbyOnlineSearch != null) {
			filtersNearbyOnlineSearch.release();
		}
	}

	public void doAlongRouteSearchWithConstraints(
			SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter,
			RouteResult routeResult, MutableKeyValuePairs filters,
			boolean useQuareRex) {

		// The local count is fixed at 100 here instead of a caller-supplied maxResults; the other
		// numbers are literals, with 100 * 1000 = 100000.
		final SearchHandle jupiterPOISearch = m_SearchFactory
				.createPOIAlongRouteSearch(routeResult, searchKeyword, 100,
						poiTypeFilter, 100 * 1000, 1000, true, searchSession);
		final GeographicCoord searchOrigin = new GeographicCoord();
		if (!searchSession.getSearchOrigin(searchOrigin)) {
			jupiterPOISearch.release();
			m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.NONE;
			return;
		}

		SearchHandle quarerexPOISearch = null;
		if (useQuareRex && m_QuareRexSearchFactory != null) {
			final List<SearchResult> poiTypeFilters = new ArrayList<SearchResult>(
					1);
			poiTypeFilters.add(poiTypeFilter);
			quarerexPOISearch = m_QuareRexSearchFactory.createAlongRouteSearch(
					routeResult, searchOrigin, searchKeyword, 100, filters,
					poiTypeFilters, 0, 100 * 1000, 1000, 1000, true);
		}
		scheduleMergedSearch(jupiterPOISearch, quarerexPOISearch);
		if (jupiterPOISearch != null) {
			jupiterPOISearch.release();
		}
		if (quarerexPOISearch != null) {
			quarerexPOISearch.release();
		}
		// ALONG_ROUTE is recorded only after an origin was found, with or without an online
		// search.
		m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.ALONG_ROUTE;
	}

	@Override
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter) {
		// Base entry point: a nearby search with online search requested and maxResults 100.
		doNearbySearch(searchSession, searchKeyword, parentResult,
				poiTypeFilter, true, 100);
	}

	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter,
			boolean useQuareRex, int maxResults) {
		doNearbySearch(searchSession, searchKeyword, parentResult,
				poiTypeFilter, useQuareRex, maxResults);
	}
	
	@Override
	protected void releaseCurrentSearch() {
		super.releaseCurrentSearch();
		m_CurrentPOIOnlineSearchType = SearchManager.POIOnlineSearchType.NONE;
	}
}
