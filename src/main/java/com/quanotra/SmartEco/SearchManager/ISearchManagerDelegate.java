/*
 * Declares one result callback per kind of search, plus an error callback without arguments. Most
 * callbacks carry the progress state, the result list and the distance to the expected result. The
 * POI category and NLT callbacks carry no distance.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;

public interface ISearchManagerDelegate
{
    public void onStreetSearchFoundResults(SearchProgress progress, SearchResultList searchResults, float distanceToExpectedResult);

    public void onIntersectionSearchFoundResults(SearchProgress progress, SearchResultList searchResults, float distanceToExpectedResult);

    public void onHouseNumberSearchFoundResults(SearchProgress progress, SearchResultList searchResults, float distanceToExpectedResult);

    public void onAreaSearchFoundResults(SearchProgress progress, SearchResultList searchResults, float distanceToExpectedResult);

    public void onPOINameSearchFoundResults(SearchProgress progress, SearchResultList searchResults,
                                            float distanceToExpectedResult);

    public void onPOICategorySearchFoundResults(SearchProgress progress, SearchResultList searchResults);

    public void onKeywordSearchFoundResults(SearchProgress progress, SearchResultList searchResults, float distanceToExpectedResult);

    /**
     * Carries no detail about which search failed or why.
     */
    public void onSearchingErrorOccurred();

    public void onNLTAreaSearchFoundResults(SearchProgress progress, SearchResultList searchResults);

    public void onNLTHouseNumberSearchFoundResults(SearchProgress progress, SearchResultList searchResults);

    public void onNLTIntersectionSearchFoundResults(SearchProgress progress, SearchResultList searchResults);

    public void onNLTStreetSearchFoundResults(SearchProgress progress, SearchResultList searchResults);
}
