/*
 * Builds keyword searches from m_SearchFactory and, when it is present, the QuareRex factory, then
 * hands a single handle to scheduleToRunForegroundSearch. When the online factory exists and the
 * session yields a search origin, the local and online handles go into a sequential search, which
 * is then wrapped in a merged search; otherwise the local handle is scheduled alone.
 * doAlongRouteSearch and the eight-argument doSearch record the keyword in m_LastSearchKeyword
 * first and set mCurrentSearchType last, and releaseCurrentSearch resets that type to NONE.
 * Component handles that are combined into a new handle are released once that handle has been
 * scheduled.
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
import com.quanotra.EML.Searching.SearchSortOrder;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class KeywordSearchHandler extends BaseSearchHandler {

	/**
	 * Kind of the last keyword search scheduled here: ALONG_ROUTE or NEAR after the search
	 * methods, and NONE at construction and after releaseCurrentSearch.
	 */
	private SearchManager.KeywordSearchType mCurrentSearchType = SearchManager.KeywordSearchType.NONE;

	/**
	 * Optional online factory, checked for null before each use; when it is null, every search
	 * here runs on m_SearchFactory alone.
	 */
	private QuareRexSearchFactory m_QuareRexSearchFactory;

	public KeywordSearchHandler(SearchFactory searchFactory,
			QuareRexSearchFactory quareRexSearchFactory,
			ISearchHandlerDelegate delegate) {
		super(searchFactory, delegate);
		m_QuareRexSearchFactory = quareRexSearchFactory;
	}

	public SearchManager.KeywordSearchType getCurrentSearchType() {
		return mCurrentSearchType;
	}

	public void doAlongRouteSearch(SearchSession searchSession,
			String searchKeyword, SearchResult poiTypeFilter,
			RouteResult routeResult, List<String> vendorCodes,
			MutableKeyValuePairs attributesExact,
			MutableKeyValuePairs attributesContain) {

		m_LastSearchKeyword = searchKeyword;

		// The local along-route search is created first so that every fallback branch below can
		// schedule it on its own.
		final SearchHandle jupiterKeywordSearch = m_SearchFactory
				.createAlongRouteKeywordSearch(searchKeyword, 100,
						searchSession, poiTypeFilter, routeResult, 100 * 1000,
						1000, true, vendorCodes, attributesExact,
						attributesContain);

		final GeographicCoord searchOrigin = new GeographicCoord();
		// The online search needs the origin that getSearchOrigin writes into searchOrigin; if the
		// online factory is null or the call returns false, only the local search is scheduled.
		if (m_QuareRexSearchFactory != null
				&& searchSession.getSearchOrigin(searchOrigin)) {
			final MutableKeyValuePairs filtersNearbyOnlineSearch = MutableKeyValuePairs
					.create();
			filtersNearbyOnlineSearch.addValueForKey("placemark|wifi",
					"object_type");
			// A null poiTypeFilter yields an empty list rather than a list holding null.
			final LinkedList<SearchResult> poiTypeFilters = new LinkedList<SearchResult>();
			if (poiTypeFilter != null) {
				poiTypeFilters.add(poiTypeFilter);
			}
			final SearchHandle quarerexKeywordSearch = m_QuareRexSearchFactory
					.createAlongRouteSearch(routeResult, searchOrigin,
							searchKeyword, 100, filtersNearbyOnlineSearch,
							poiTypeFilters, 0, 100 * 1000, 1000, 1000, true);
			// The filter pair is released as soon as createAlongRouteSearch returns, before any
			// handle is scheduled.
			filtersNearbyOnlineSearch.release();
			// A null online handle falls back to scheduling the local search alone.
			if (quarerexKeywordSearch != null) {
				final ArrayList<SearchHandle> array = new ArrayList<SearchHandle>();
				array.add(jupiterKeywordSearch);
				array.add(quarerexKeywordSearch);
				// Local handle first, online handle second, combined with 200 and no sorting, then
				// wrapped by createMergedSearch.
				final SearchHandle seqKeywordSearch = m_SearchFactory
						.createSequentialSearch(array, 200,
								SearchSortOrder.SORT_NONE);
				final SearchHandle finalSearch = m_SearchFactory
						.createMergedSearch(seqKeywordSearch, true);
				scheduleToRunForegroundSearch(finalSearch);
				// The three component handles are released after scheduling; finalSearch itself is
				// not released in this method.
				seqKeywordSearch.release();
				jupiterKeywordSearch.release();
				quarerexKeywordSearch.release();
			} else {
				scheduleToRunForegroundSearch(jupiterKeywordSearch);
			}
		} else {
			scheduleToRunForegroundSearch(jupiterKeywordSearch);
		}
		// Set after scheduling on every branch, including both fallbacks.
		mCurrentSearchType = SearchManager.KeywordSearchType.ALONG_ROUTE;
	}

	/**
	 * pickOnMap takes precedence over poiOnly: pickOnMap=true schedules the closest-location plus
	 * keyword search and skips the online step, poiOnly=true alone uses createKeywordSearch, and
	 * both false uses createSpecialKeywordSearch. When pickOnMap is false, vendorCodes must be
	 * non-null, because isEmpty is called on it.
	 */
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult searchFilter, boolean poiOnly, boolean pickOnMap,
			List<String> vendorCodes, MutableKeyValuePairs attributesExact,
			MutableKeyValuePairs attributesContain) {

		m_LastSearchKeyword = searchKeyword;

		// Stays null on the pickOnMap branch, which schedules its own handle; the block below
		// reads it only when pickOnMap is false.
		SearchHandle jupiterKeywordSearch = null;
		if (pickOnMap) {
			final SearchHandle closestLocation = m_SearchFactory
					.createClosestLocationSearch(searchSession);
			final SearchHandle jupiterKeywordSearch2 = m_SearchFactory
					.createKeywordSearch(searchKeyword, 20, searchSession,
							searchFilter, false, false, false, true,
							vendorCodes, attributesExact, attributesContain);
			final ArrayList<SearchHandle> array = new ArrayList<SearchHandle>();
			array.add(closestLocation);
			array.add(jupiterKeywordSearch2);
			// The closest-location search goes ahead of the keyword search, sorted by distance
			// from origin; 21 is one more than the 20 passed to createKeywordSearch.
			final SearchHandle seqKeywordSearch = m_SearchFactory
					.createSequentialSearch(array, 21,
							SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN);
			final SearchHandle finalSearch = m_SearchFactory.createMergedSearch(
					seqKeywordSearch, true);
			scheduleToRunForegroundSearch(finalSearch);
			seqKeywordSearch.release();
			closestLocation.release();
			jupiterKeywordSearch2.release();
		} else if (poiOnly) {
			jupiterKeywordSearch = m_SearchFactory.createKeywordSearch(
					searchKeyword, 100, searchSession, searchFilter, false,
					false, false, true, vendorCodes, attributesExact,
					attributesContain);
		} else {
			jupiterKeywordSearch = m_SearchFactory.createSpecialKeywordSearch(
					searchKeyword, 100, searchSession, searchFilter,
					vendorCodes, attributesExact, attributesContain);
		}

		if (!pickOnMap) {
			final GeographicCoord searchOrigin = new GeographicCoord();
			// Unlike the along-route search, the online search is added only when vendorCodes is
			// empty; a non-empty list keeps the search local.
			if (m_QuareRexSearchFactory != null
					&& searchSession.getSearchOrigin(searchOrigin)
					&& vendorCodes.isEmpty()) {
				final MutableKeyValuePairs filtersNearbyOnlineSearch = MutableKeyValuePairs
						.create();
				filtersNearbyOnlineSearch.addValueForKey("placemark|wifi",
						"object_type");
				final LinkedList<SearchResult> poiTypeFilters = new LinkedList<SearchResult>();
				if (searchFilter != null) {
					poiTypeFilters.add(searchFilter);
				}
				final SearchHandle quarerexKeywordSearch = m_QuareRexSearchFactory
						.createKeywordSearch(searchOrigin, searchKeyword, 100,
								filtersNearbyOnlineSearch, poiTypeFilters, true);
				filtersNearbyOnlineSearch.release();
				if (quarerexKeywordSearch != null) {
					final ArrayList<SearchHandle> array = new ArrayList<SearchHandle>();
					array.add(jupiterKeywordSearch);
					array.add(quarerexKeywordSearch);
					final SearchHandle seqKeywordSearch = m_SearchFactory
							.createSequentialSearch(array, 200,
									SearchSortOrder.SORT_NONE);
					final SearchHandle finalSearch = m_SearchFactory
							.createMergedSearch(seqKeywordSearch, true);
					scheduleToRunForegroundSearch(finalSearch);
					seqKeywordSearch.release();
					jupiterKeywordSearch.release();
					quarerexKeywordSearch.release();
				} else {
					scheduleToRunForegroundSearch(jupiterKeywordSearch);
				}
			} else {
				scheduleToRunForegroundSearch(jupiterKeywordSearch);
			}
		}
		// NEAR is recorded for every flag combination, including pickOnMap.
		mCurrentSearchType = SearchManager.KeywordSearchType.NEAR;
	}

	/**
	 * Adapts the base signature: parentResult is ignored, and poiOnly and pickOnMap are false, so
	 * createSpecialKeywordSearch is used; the empty vendor list keeps the online search possible.
	 */
	@Override
	public void doSearch(SearchSession searchSession, String searchKeyword,
			SearchResult parentResult, SearchResult poiTypeFilter) {
		final List<String> vendorCodes = new ArrayList<String>();
		final MutableKeyValuePairs attributesExact = MutableKeyValuePairs
				.create();
		final MutableKeyValuePairs attributesContain = MutableKeyValuePairs
				.create();
		doSearch(searchSession, searchKeyword, poiTypeFilter, false, false,
				vendorCodes, attributesExact, attributesContain);
		// The empty attribute pairs are released only after doSearch has built and scheduled its
		// handles.
		attributesExact.release();
		attributesContain.release();
	}

	@Override
	protected void releaseCurrentSearch() {
		super.releaseCurrentSearch();
		mCurrentSearchType = SearchManager.KeywordSearchType.NONE;
	}
}
