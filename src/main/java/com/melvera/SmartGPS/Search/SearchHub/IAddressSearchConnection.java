package com.melvera.SmartGPS.Search.SearchHub;

import com.quanotra.EML.Searching.SearchResult;

/** Public interface for searching for an address */
public interface IAddressSearchConnection
{
    /**
     * Sets the selected area result to use for future street queries
     *
     * @param item The result to use for subsequent street searches
     */
    public abstract void selectAreaResult(SearchResult item);

    /**
     * Sets the selected street result to use for future intersection
     * and house number queries
     *
     * @param item The result to use for the intersection and house number searches
     */
    public abstract void selectStreetResult(SearchResult item);

    /**
     * Queues a search for areas matching the given text. Any area, street and
     * house number / intersection searches in progress are canceled, and the
     * new search starts once they have terminated.
     *
     * @param searchText The text to use for starting the search
     */
    public abstract void enqueueAreaSearch(String searchText);

    /**
     * Queues a search for streets in the selected area matching the given text.
     * Any street and house number / intersection searches in progress are canceled,
     * and the new search starts once they have terminated.
     *
     * @param searchText The text to use for starting the search
     */
    public abstract void enqueueStreetSearch(String searchText);

    /**
     * Queues a search for cross streets or house numbers on the selected street matching
     * the given text. Any house number / intersection search in progress is canceled,
     * and the new search starts once it has terminated.
     *
     * @param searchText The text to use for starting the search
     */
    public abstract void enqueueHouseNumberIntersectionSearch(String searchText);

    /**
     * Adds a listener to receive results from area searches.
     */
    public abstract void subscribeToAreaResults(SearchConnection.ISearchResultListener listener);

    /**
     * Adds a listener to receive results from street searches.
     */
    public abstract void subscribeToStreetResults(SearchConnection.ISearchResultListener listener);

    /**
     * Adds a listener to receive results from house number / intersection searches.
     */
    public abstract void subscribeToHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener);

    /**
     * Un-subscribes the given listener from area search results.
     */
    public abstract void unsubscribeFromAreaResults(SearchConnection.ISearchResultListener listener);

    /**
     * Un-subscribes the given listener from street search results.
     */
    public abstract void unsubscribeFromStreetResults(SearchConnection.ISearchResultListener listener);

    /**
     * Un-subscribes the given listener from house number / intersection search results.
     */
    public abstract void unsubscribeFromHouseNumberIntersectionResults(SearchConnection.ISearchResultListener listener);
}
