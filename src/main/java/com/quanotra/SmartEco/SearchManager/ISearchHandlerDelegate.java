package com.quanotra.SmartEco.SearchManager;

import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResultList;

/**
 * Callbacks arrive on a search worker thread. onSearchRoundCompleted runs while the handler holds
 * its own monitor inside setSearchCompleted, which is why calling setSearchCompleted again from it
 * is forbidden. For the final progress update, onSearchRoundCompleted arrives before
 * onSearchingFoundResults.
 */
public interface ISearchHandlerDelegate
{
    /**
     * The search handler calls this method when the current search round has completed. <br>
     * Note: Don't call SearchHandler.setSearchCompleted() again within this callback
     *
     * @param searchHandler The search handler that has completed a search.
     */
    public void onSearchRoundCompleted(BaseSearchHandler searchHandler);


    /**
     * The handler calls this method when the current search round has found new results <br>
     * Note: Don't call SearchHandler.setSearchCompleted() within this callback
     *
     * @param searchHandler The search handler that found the results
     * @param progress The search progress
     * @param searchResultList If a search result list could be retrieved this is set to the list other wise it is null.
     * @param distance Distance to the expected result in meters
     */
    public void onSearchingFoundResults(BaseSearchHandler searchHandler, SearchProgress progress, SearchResultList searchResultList,
                                        float distance);

}
