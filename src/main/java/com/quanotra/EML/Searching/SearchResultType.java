/*
 * Kinds of search result, from areas and streets down to house numbers, intersections, POIs and
 * POI categories, plus SEARCH_RESULT_UNDEFINED.
 */
package com.quanotra.EML.Searching;

public enum SearchResultType {
    SEARCH_RESULT_UNDEFINED(),

    SEARCH_RESULT_AREA(),

    SEARCH_RESULT_STREET(),

    SEARCH_RESULT_HOUSE_NUMBER(),

    /**
     * Distinct from SEARCH_RESULT_HOUSE_NUMBER, so code that switches on the type must handle
     * both.
     */
    SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT(),

    SEARCH_RESULT_INTERSECTION(),

    SEARCH_RESULT_POI(),

    SEARCH_RESULT_POI_CATEGORY();
}
