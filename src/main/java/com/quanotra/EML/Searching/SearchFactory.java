/*
 * Java face of a native search engine: every public method here is native, and the Java object
 * holds only an int handle. A caller first makes a SearchSession from an origin coordinate,
 * optionally with a country code. The caller then passes that session to the create...Search
 * methods, each of which returns a SearchHandle. The merged, sequential, linked and alternate
 * methods take SearchHandles as input, so searches can be combined. Several searches take a
 * SearchResult back in as area, street, location or category, so the results of one search feed
 * the next. For example, a street result goes into createHouseNumberSearch.
 */
package com.quanotra.EML.Searching;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;

import java.util.List;

public final class SearchFactory
{
    /**
     * Int handle to the native object; in the Java code shown, only the private constructor writes
     * it.
     */
    private int mNativeID;

    /**
     * Private and never called from Java in this class, so Java callers cannot create a
     * SearchFactory; only code inside the class, reflection or native code can reach it.
     */
    private SearchFactory(final int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * equals is not overridden, so it compares Java references only; this native call is the
     * comparison of the underlying objects.
     */
    public native boolean isSameAs(final SearchFactory other);

    /**
     * Each call returns a SearchSession, which most search methods below take as their
     * searchSession argument. Only the address and POI sessions have a countryCode overload.
     */
    public native SearchSession createSearchSessionAddress(final GeographicCoord searchOrigin);
    public native SearchSession createSearchSessionAddress(final GeographicCoord searchOrigin, final String countryCode);
    public native SearchSession createSearchSessionKeyword(final GeographicCoord searchOrigin);
    public native SearchSession createSearchSessionPOI(final GeographicCoord searchOrigin);
    public native SearchSession createSearchSessionPOI(final GeographicCoord searchOrigin, final String countryCode);

    /**
     * The overloads add trailing arguments one at a time: the incremental merge distance, then the
     * duplicate merge distance, then the NQA ranking flag. Native code decides what stands in for
     * the omitted ones.
     */
    public native SearchResultsMerger createByDistanceSearchResultsMerger();
    public native SearchResultsMerger createByDistanceSearchResultsMerger(final long maxIncrementalMergeDistance);
    public native SearchResultsMerger createByDistanceSearchResultsMerger(final long maxIncrementalMergeDistance, final long maxDuplicateMergeDistance);
    public native SearchResultsMerger createByDistanceSearchResultsMerger(final long maxIncrementalMergeDistance, final long maxDuplicateMergeDistance, final boolean useNQASearchRanking);

    /**
     * Takes no search text and no result limit; it works from the session alone.
     */
    public native SearchHandle createClosestLocationSearch(final SearchSession searchSession);
    public native SearchHandle createCombinedAreaSearch(final String searchText, final long maxResults, final SearchSession searchSession);
    /**
     * Needs a street SearchResult, such as one from createStreetSearch; the NLT form below takes
     * free searchText where this one takes houseNumber.
     */
    public native SearchHandle createHouseNumberSearch(final SearchResult street, final String houseNumber, final long maxResults, final SearchSession searchSession);
    public native SearchHandle createHouseNumberSearchNLT(final SearchResult street, final String searchText, final long maxResults, final SearchSession searchSession);
    /**
     * Only one street arrives as a SearchResult; everything else comes in as searchText.
     */
    public native SearchHandle createIntersectionSearch(final SearchResult street1, final String searchText, final long maxResults, final SearchSession searchSession);
    public native SearchHandle createIntersectionSearchNLT(final SearchResult street1, final String searchText, final long maxResults, final SearchSession searchSession);
    /**
     * The three shouldSearch flags choose which kinds of match are included. The longer overload
     * adds an allowed provider name list and two IKeyValuePairs, one for blocked providers and one
     * for custom params.
     */
    public native SearchHandle createKeywordSearch(final String searchText, final long maxResults, final SearchSession searchSession, final SearchResult location, final boolean isIncremental, final boolean shouldSearchStreetAddresses, final boolean shouldSearchAreas, final boolean shouldSearchPOICategories);
    public native SearchHandle createKeywordSearch(final String searchText, final long maxResults, final SearchSession searchSession, final SearchResult location, final boolean isIncremental, final boolean shouldSearchStreetAddresses, final boolean shouldSearchAreas, final boolean shouldSearchPOICategories, final List<String> allowedProviderList, final IKeyValuePairs blockedProviderListParams, final IKeyValuePairs blockedCustomParams);
    /**
     * The route comes in as a navigation RouteResult; the distance arguments are int while
     * maxResults stays long.
     */
    public native SearchHandle createPOIAlongRouteSearch(final RouteResult routeResult, final String searchText, final long maxResults, final SearchResult nearCity, final int detourDistanceWeight, final int maxDistanceFromRoute, final boolean isIncremental, final SearchSession searchSession);
    public native SearchHandle createAlongRouteKeywordSearch(final String searchText, final long maxResults, final SearchSession searchSession, final SearchResult poiTypeFilter, final RouteResult routeResult, final int maxDistanceAlongRoute, final int maxDistanceFromRoute, final boolean isIncremental, final List<String> allowedProviderList, final IKeyValuePairs blockedProviderListParams, final IKeyValuePairs blockedCustomParams);
    public native SearchHandle createPOISearch(final SearchResult area, final String searchText, final long maxResults, final SearchResult nearCity, final SearchSession searchSession);
    public native SearchHandle createPOITypeSearch(final SearchResult poiCategory, final String searchText, final long maxResults, final SearchSession searchSession);
    public native SearchHandle createSpecialKeywordSearch(final String searchText, final long maxResults, final SearchSession searchSession, final SearchResult location);
    public native SearchHandle createSpecialKeywordSearch(final String searchText, final long maxResults, final SearchSession searchSession, final SearchResult location, final List<String> allowedProviderList, final IKeyValuePairs blockedProviderListParams, final IKeyValuePairs blockedCustomParams);
    public native SearchHandle createStreetSearch(final SearchResult area, final String searchText, final long maxResults, final SearchSession searchSession);
    public native SearchHandle createStreetSearchNLT(final SearchResult area, final String searchText, final long maxResults, final SearchSession searchSession);
    /**
     * isIncremental comes before maxResults here, the reverse of createKeywordSearch, so
     * positional calls must follow each signature exactly.
     */
    public native SearchHandle createAreaSearch(final SearchResult location, final String searchText, final boolean isIncremental, final long maxResults, final SearchSession searchSession);
    public native SearchHandle createAreaSearchNLT(final SearchResult location, final String searchText, final boolean isIncremental, final long maxResults, final SearchSession searchSession);
    /**
     * Takes a bounding box width and height and no text or result limit.
     */
    public native SearchHandle createParkingInfoSearch(final long bboxWidth,final long bboxHeight,SearchSession searchSession);

    /**
     * Takes a single SearchHandle, not a list as createSequentialSearch does.
     */
    public native SearchHandle createMergedSearch(final SearchHandle searches, final boolean use_nqa_search_ranking);
    /**
     * The overload without sortOrder leaves the ordering to native code; SearchSortOrder lists the
     * choices.
     */
    public native SearchHandle createSequentialSearch(final List<SearchHandle> searches, final long maxResults);
    public native SearchHandle createSequentialSearch(final List<SearchHandle> searches, final long maxResults, final SearchSortOrder sortOrder);
    public native SearchHandle createLinkedSearch(final SearchHandle initialSearch, final SearchHandle linkedSearch, final long maxResults);
    public native SearchHandle createAlternateSearch(final SearchHandle initialSearch, final SearchHandle asynchronousAlternateSearch, final long maxResults);
    public native SearchHandle createAlternateSearch(final SearchHandle initialSearch, final SearchHandle snyncronousAlternateSearch, final long maxResults, final SearchSortOrder sortOrder);

    /**
     * Static, so it needs no factory instance. It classifies a SearchProgress such as the one
     * SearchHandle.executeStep returns, so a caller can step a search until this reports true.
     */
    public static native boolean hasFinished(final SearchProgress progress);

    private static native void initIDs();

    static {
        // Class initialization runs this once, before any instance exists or any static native
        // such as hasFinished is called.
        initIDs();
    }
}
