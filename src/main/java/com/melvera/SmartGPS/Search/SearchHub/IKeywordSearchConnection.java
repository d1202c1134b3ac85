package com.melvera.SmartGPS.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Searching.SearchResult;

/** Public interface for searching by keyword */
public interface IKeywordSearchConnection
{
    /**
     * Queues a keyword search for the given text.
     * If there is an existing keyword search, it will be canceled in favor
     * of the new search being enqueued.
     *
     * @param searchString The text to use for starting the search
     * @param basePosition The location to use as the base position for the search
     * @param category The category of interest, or null, if there is no category of interest
     * @param restrictToCountryOfOrigin Whether results should be restricted to the country of origin
     */
    public abstract void enqueueSearch(String searchString,
                                         GeographicCoord basePosition,
                                         SearchResult category,
                                         boolean restrictToCountryOfOrigin);

    /**
     * Cancels the enqueued keyword search if any, or any keyword search
     * in progress.
     */
    public abstract void cancelSearch();

    /**
     * Adds a new listener to receive search results. Searches performed prior
     * to subscribing to results will not be dispatched.
     */
    public abstract void subscribeToResults(SearchConnection.ISearchResultListener listener);

    /**
     * Unsubscribes the given listener from search results
     */
    public abstract void unsubscribeFromResults(SearchConnection.ISearchResultListener listener);
}
