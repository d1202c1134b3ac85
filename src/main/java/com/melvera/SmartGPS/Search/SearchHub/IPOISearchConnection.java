package com.melvera.SmartGPS.Search.SearchHub;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.SearchResult;

/** Public interface for browsing for a POI */
public interface IPOISearchConnection
{
    /**
     * Enables or disables the category searches
     * @param enabled Enables discovery of POI categories if true.
     */
    public abstract void setCategorySearchesEnabled(boolean enabled);

    /**
     * Enables or disables the item searches
     * @param enabled Enables item searches if true.
     */
    public abstract void setItemSearchesEnabled(boolean enabled);

    /**
     * Changes the item search keyword
     */
    public abstract void changeItemSearchKeyword(String newKeyword);

    /**
     * Changes the base position for searches.
     * @param newBasePosition The central location for searches.
     */
    public abstract void changeBasePosition(GeographicCoord newBasePosition);

    /**
     * Sets the route to use for searching along.
     * @param routeResult Route to search along.
     */
    public abstract void setAlongRouteSearch(RouteResult routeResult);

    /**
     * Adds a new listener to receive category results. Categories discovered prior
     * to subscribing to results will not be dispatched.
     */
    public abstract void subscribeToCategoryResults(SearchConnection.ISearchResultListener listener);

    /**
     * Adds a new listener to receive item results. Items discovered prior
     * to subscribing to results will not be dispatched.
     */
    public abstract void subscribeToItemResults(SearchConnection.ISearchResultListener listener);

    /**
     * Unsubscribes the given listener from category search results
     */
    public abstract void unsubscribeFromCategoryResults(SearchConnection.ISearchResultListener listener);

    /**
     * Unsubscribes the given listener from item search results
     */
    public abstract void unsubscribeFromItemResults(SearchConnection.ISearchResultListener listener);

    /**
     * Creates a new POI search connection for the given category.
     * @param poiCategoryResult The category to create a subcategory connection for.
     * @return The new connection
     */
    public abstract SearchConnection createSubcategoryConnection(SearchResult poiCategoryResult);
}
