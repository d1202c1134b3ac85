/*
 * Stand-in for the native engine (libEML): SearchFactory. Its searches look through the map's own
 * POIs and addresses in the place list (Places) from their session's origin, taken when the search
 * is made: POIs and keywords within Places.SEARCH_RADIUS, nearest first (the special keyword search,
 * and the keyword search when asked, also find streets and the town); POI types one level below a
 * parent; the town, its streets, house numbers and intersections (the NLT searches match as the
 * others); the closest address; POIs along a route (Places.alongRoute). A filter result of type
 * SEARCH_RESULT_POI_CATEGORY keeps the POIs of that type and its subtypes; an allowed provider list
 * keeps those providers; the attribute lists filter nothing. Combined searches: sequential (one
 * after the other, then sorted as asked), linked (the first's results, then the second's that the
 * first lacks), merged (results that are the same place grouped, Places.merge). Limits of 0 or less
 * mean none.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchResultsMerger;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.EML.Searching.SearchSortOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

@Implements(SearchFactory.class)
public class ShadowSearchFactory
{
    private Engine mEngine;

    static SearchFactory create(Engine engine)
    {
        SearchFactory factory = ShadowEngine.create(SearchFactory.class);
        ((ShadowSearchFactory) Shadow.extract(factory)).mEngine = engine;
        return factory;
    }

    @Implementation
    protected SearchSession createSearchSessionAddress(GeographicCoord searchOrigin)
    {
        return ShadowSearchSession.create(searchOrigin);
    }

    @Implementation
    protected SearchSession createSearchSessionAddress(GeographicCoord searchOrigin, String countryCode)
    {
        return ShadowSearchSession.create(searchOrigin);
    }

    @Implementation
    protected SearchSession createSearchSessionKeyword(GeographicCoord searchOrigin)
    {
        return ShadowSearchSession.create(searchOrigin);
    }

    @Implementation
    protected SearchSession createSearchSessionPOI(GeographicCoord searchOrigin)
    {
        return ShadowSearchSession.create(searchOrigin);
    }

    @Implementation
    protected SearchSession createSearchSessionPOI(GeographicCoord searchOrigin, String countryCode)
    {
        return ShadowSearchSession.create(searchOrigin);
    }

    private Places.Query query(SearchSession session, String text, SearchResult filter, List<String> providers)
    {
        Places.Query q = new Places.Query();
        q.mEngine = mEngine;
        q.mOrigin = ShadowSearchSession.originOf(session);
        q.mText = text == null ? "" : text;
        q.mTypeFilter = filter != null && filter.getType() == SearchResultType.SEARCH_RESULT_POI_CATEGORY ? filter.getPOITypeIDs() : null;
        q.mProviders = providers;
        return q;
    }

    @Implementation
    protected SearchHandle createPOISearch(SearchResult area, String searchText, long maxResults, SearchResult nearCity,
            SearchSession searchSession)
    {
        final Places.Query q = query(searchSession, searchText, nearCity, null);
        return ShadowSearchHandle.singles(() -> Places.nearby(Places.pois(q), Places.SEARCH_RADIUS, maxResults));
    }

    private SearchHandle keyword(String searchText, final long maxResults, SearchSession searchSession, SearchResult filter,
            final boolean streets, final boolean areas, List<String> providers)
    {
        final Places.Query q = query(searchSession, searchText, filter, providers);
        return ShadowSearchHandle.singles(() -> {
            List<SearchResult> found = new ArrayList<SearchResult>(Places.pois(q));
            if (streets)
            {
                found.addAll(Places.streets(q.mText, q.mOrigin, 0));
            }
            if (areas)
            {
                found.addAll(Places.areas(q.mText, q.mOrigin));
            }
            return Places.nearby(found, Places.SEARCH_RADIUS, maxResults);
        });
    }

    @Implementation
    protected SearchHandle createKeywordSearch(String searchText, long maxResults, SearchSession searchSession, SearchResult location,
            boolean isIncremental, boolean shouldSearchStreetAddresses, boolean shouldSearchAreas, boolean shouldSearchPOICategories)
    {
        return keyword(searchText, maxResults, searchSession, location, shouldSearchStreetAddresses, shouldSearchAreas, null);
    }

    @Implementation
    protected SearchHandle createKeywordSearch(String searchText, long maxResults, SearchSession searchSession, SearchResult location,
            boolean isIncremental, boolean shouldSearchStreetAddresses, boolean shouldSearchAreas, boolean shouldSearchPOICategories,
            List<String> allowedProviderList, IKeyValuePairs blockedProviderListParams, IKeyValuePairs blockedCustomParams)
    {
        return keyword(searchText, maxResults, searchSession, location, shouldSearchStreetAddresses, shouldSearchAreas, allowedProviderList);
    }

    @Implementation
    protected SearchHandle createSpecialKeywordSearch(String searchText, long maxResults, SearchSession searchSession, SearchResult location)
    {
        return keyword(searchText, maxResults, searchSession, location, true, true, null);
    }

    @Implementation
    protected SearchHandle createSpecialKeywordSearch(String searchText, long maxResults, SearchSession searchSession, SearchResult location,
            List<String> allowedProviderList, IKeyValuePairs blockedProviderListParams, IKeyValuePairs blockedCustomParams)
    {
        return keyword(searchText, maxResults, searchSession, location, true, true, allowedProviderList);
    }

    /** maxDistanceAlongRoute is how far along the route from the origin, maxDistanceFromRoute how far off it. */
    @Implementation
    protected SearchHandle createPOIAlongRouteSearch(RouteResult routeResult, String searchText, long maxResults, SearchResult nearCity,
            int maxDistanceAlongRoute, int maxDistanceFromRoute, boolean isIncremental, SearchSession searchSession)
    {
        final Places.Query q = query(searchSession, searchText, nearCity, null);
        return ShadowSearchHandle.singles(() -> Places.alongRoute(q, routeResult, 0, maxDistanceAlongRoute, maxDistanceFromRoute, maxResults));
    }

    @Implementation
    protected SearchHandle createAlongRouteKeywordSearch(String searchText, long maxResults, SearchSession searchSession,
            SearchResult poiTypeFilter, RouteResult routeResult, int maxDistanceAlongRoute, int maxDistanceFromRoute, boolean isIncremental,
            List<String> allowedProviderList, IKeyValuePairs blockedProviderListParams, IKeyValuePairs blockedCustomParams)
    {
        final Places.Query q = query(searchSession, searchText, poiTypeFilter, allowedProviderList);
        return ShadowSearchHandle.singles(() -> Places.alongRoute(q, routeResult, 0, maxDistanceAlongRoute, maxDistanceFromRoute, maxResults));
    }

    @Implementation
    protected SearchHandle createPOITypeSearch(SearchResult poiCategory, String searchText, long maxResults, SearchSession searchSession)
    {
        return ShadowSearchHandle.singles(() -> Places.categories(mEngine, poiCategory, searchText, maxResults));
    }

    @Implementation
    protected SearchHandle createClosestLocationSearch(SearchSession searchSession)
    {
        final GeographicCoord origin = ShadowSearchSession.originOf(searchSession);
        return ShadowSearchHandle.singles(() -> Places.closest(origin));
    }

    private static SearchHandle areas(String searchText, long maxResults, SearchSession searchSession)
    {
        final GeographicCoord origin = ShadowSearchSession.originOf(searchSession);
        return ShadowSearchHandle.singles(() -> Places.cap(Places.areas(searchText, origin), maxResults));
    }

    @Implementation
    protected SearchHandle createCombinedAreaSearch(String searchText, long maxResults, SearchSession searchSession)
    {
        return areas(searchText, maxResults, searchSession);
    }

    @Implementation
    protected SearchHandle createAreaSearch(SearchResult location, String searchText, boolean isIncremental, long maxResults,
            SearchSession searchSession)
    {
        return areas(searchText, maxResults, searchSession);
    }

    @Implementation
    protected SearchHandle createAreaSearchNLT(SearchResult location, String searchText, boolean isIncremental, long maxResults,
            SearchSession searchSession)
    {
        return areas(searchText, maxResults, searchSession);
    }

    @Implementation
    protected SearchHandle createStreetSearch(SearchResult area, String searchText, long maxResults, SearchSession searchSession)
    {
        final GeographicCoord origin = ShadowSearchSession.originOf(searchSession);
        return ShadowSearchHandle.singles(() -> Places.streets(searchText, origin, maxResults));
    }

    @Implementation
    protected SearchHandle createStreetSearchNLT(SearchResult area, String searchText, long maxResults, SearchSession searchSession)
    {
        return createStreetSearch(area, searchText, maxResults, searchSession);
    }

    @Implementation
    protected SearchHandle createHouseNumberSearch(SearchResult street, String houseNumber, long maxResults, SearchSession searchSession)
    {
        final GeographicCoord origin = ShadowSearchSession.originOf(searchSession);
        return ShadowSearchHandle.singles(() -> Places.houseNumbers(street, houseNumber, origin, maxResults));
    }

    @Implementation
    protected SearchHandle createHouseNumberSearchNLT(SearchResult street, String searchText, long maxResults, SearchSession searchSession)
    {
        return createHouseNumberSearch(street, searchText, maxResults, searchSession);
    }

    @Implementation
    protected SearchHandle createIntersectionSearch(SearchResult street1, String searchText, long maxResults, SearchSession searchSession)
    {
        final GeographicCoord origin = ShadowSearchSession.originOf(searchSession);
        return ShadowSearchHandle.singles(() -> Places.intersections(street1, searchText, origin, maxResults));
    }

    @Implementation
    protected SearchHandle createIntersectionSearchNLT(SearchResult street1, String searchText, long maxResults, SearchSession searchSession)
    {
        return createIntersectionSearch(street1, searchText, maxResults, searchSession);
    }

    @Implementation
    protected SearchHandle createMergedSearch(SearchHandle searches, boolean useNqaSearchRanking)
    {
        final ShadowSearchHandle.Finder finder = ShadowSearchHandle.finderOf(searches);
        return ShadowSearchHandle.create(() -> {
            List<SearchResult> all = new ArrayList<SearchResult>();
            for (List<SearchResult> group : finder.find())
            {
                all.addAll(group);
            }
            return Places.merge(all);
        });
    }

    @Implementation
    protected SearchHandle createSequentialSearch(List<SearchHandle> searches, long maxResults)
    {
        return createSequentialSearch(searches, maxResults, SearchSortOrder.SORT_NONE);
    }

    @Implementation
    protected SearchHandle createSequentialSearch(List<SearchHandle> searches, long maxResults, SearchSortOrder sortOrder)
    {
        final List<ShadowSearchHandle.Finder> finders = new ArrayList<ShadowSearchHandle.Finder>();
        for (SearchHandle search : searches)
        {
            finders.add(ShadowSearchHandle.finderOf(search));
        }
        return ShadowSearchHandle.create(() -> {
            List<List<SearchResult>> all = new ArrayList<List<SearchResult>>();
            for (ShadowSearchHandle.Finder finder : finders)
            {
                all.addAll(finder.find());
            }
            Comparator<List<SearchResult>> byDistance = Comparator.comparingInt(g -> g.get(0).getDistanceFromOrigin());
            if (sortOrder == SearchSortOrder.SORT_DISTANCE_FROM_ORIGIN)
            {
                all.sort(byDistance);
            }
            else if (sortOrder == SearchSortOrder.SORT_RANK_THEN_DISTANCE)
            {
                all.sort(Comparator.<List<SearchResult>>comparingLong(g -> g.get(0).getKeywordMatchRank()).thenComparing(byDistance));
            }
            return Places.cap(all, maxResults);
        });
    }

    @Implementation
    protected SearchHandle createLinkedSearch(SearchHandle initialSearch, SearchHandle linkedSearch, long maxResults)
    {
        final ShadowSearchHandle.Finder first = ShadowSearchHandle.finderOf(initialSearch);
        final ShadowSearchHandle.Finder second = ShadowSearchHandle.finderOf(linkedSearch);
        return ShadowSearchHandle.create(() -> {
            List<List<SearchResult>> all = new ArrayList<List<SearchResult>>(first.find());
            for (List<SearchResult> group : second.find())
            {
                boolean known = false;
                for (List<SearchResult> had : all)
                {
                    known |= had.get(0).isSameAs(group.get(0));
                }
                if (!known)
                {
                    all.add(group);
                }
            }
            return Places.cap(all, maxResults);
        });
    }

    @Implementation
    protected SearchResultsMerger createByDistanceSearchResultsMerger()
    {
        return ShadowEngine.create(SearchResultsMerger.class);
    }
}
