package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;

/**
 * This Entity storage class is used to store information about a single
 * previously selected street search result.
 */

public class PersistedSelectedStreet extends PersistenceSelectedResult {

    // Attributes names specific to PersistedSelectedStreet
    protected static final String ATTRIBUTE_NAME_SELECTED_AFTER_CITY = "selectedAfterCity";

    PersistedSelectedStreet(BackingEntity backingEntity, DataStore.Transaction transaction) {
        super(backingEntity, transaction);
    }

    /**
     * Records the entity ID of each given area under the selectedAfterCity attribute, then commits
     * them all at once.
     */
    protected final void addSelectedAfterAreas(DataStore.Transaction transaction, PersistedSelectedArea[] cities) {
        // An empty array changes nothing and commits nothing.
        if (cities.length != 0) {
            BackingEntity.IAttributeSet attributeSet = getBackingEntity().getAttributeSet(transaction, ATTRIBUTE_NAME_SELECTED_AFTER_CITY);
            for (PersistedSelectedArea city : cities) {
                attributeSet.addItem(city.getBackingEntity().getEntityID());
            }
            // One commit covers every ID added in the loop.
            attributeSet.commitChanges(transaction);
        }
    }

    @Override
    public SearchResultType getType() {
        return SearchResultType.SEARCH_RESULT_STREET;
    }

    /**
     * This function is used to obtain a searchResult item for this persisted search
     * result that can be used as part of a search operation. This operation is
     * performed synchronously and blocks until a result is returned, so it
     * should not be called on the UI thread.
     * 
     * The object returned from this function may be null, if no suitable search
     * result could be found.
     * 
     * @param transaction      The data store transaction to use while performing
     *                         this operation.
     * @param searchSession    The search session to associate with the returned
     *                         search result object.
     * @param searchFactory    The search factory which is used to construct the
     *                         search that returns the search result.
     * @param selectedAfterCity The area in which to search for the street.
     * @return A search result representing the single search itself, or null if no
     *         suitable result could be obtained.
     */
    public SearchResult realizeStreetResult(DataStore.Transaction transaction, SearchSession searchSession,
            SearchFactory searchFactory, SearchResult selectedAfterCity) {

        // Create a realization container
        RealizationContainer container = new RealizationContainer(transaction);

        // Allocate the search handle for the search itself
        SearchHandle searchHandle = searchFactory.createStreetSearch(selectedAfterCity, getSearchKeyword(),
                100L, searchSession);

        // Schedule the search and release the search handle
        container.mItemSearch = searchHandle.scheduleToRun(container, true);
        // The scheduled search is held in container.mItemSearch, so the handle can be released
        // right after scheduling.
        searchHandle.release();

        // Wait for the search results to be received
        try {
            // Blocks until the container's latch is released, which is why this must not run on
            // the UI thread.
            container.mRealizationLatch.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, execution carries on and returns whatever result the
            // container holds at that point, which may be null.
            Thread.currentThread().interrupt();
            e.printStackTrace();
        }

        // Release the search handle and return the search results
        container.mItemSearch.release();
        // The scheduled search is released before returning, so only the result outlives this
        // call.
        return container.mSearchResult;

    }

    /**
     * This function is used to obtain a searchResult item for this persisted search
     * result that can be used as part of a search operation. This operation is
     * performed synchronously and blocks until a result is returned, so it
     * should not be called on the UI thread.
     * 
     * The object returned from this function may be null, if no suitable search
     * result could be found.
     * 
     * @param searchSession    The search session to associate with the returned
     *                         search result object.
     * @param searchFactory    The search factory which is used to construct the
     *                         search that returns the search result.
     * @param selectedAfterCity The area in which to search for the street.
     * @return A search result representing the single search itself, or null if no
     *         suitable result could be obtained.
     */
    @Deprecated
    public SearchResult realizeStreetResult(SearchSession searchSession, SearchFactory searchFactory,
            SearchResult selectedAfterCity) {
        // Runs the street search inside its own operation transaction and closes it even when the
        // search throws.
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            return realizeStreetResult(transaction, searchSession, searchFactory, selectedAfterCity);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

}
