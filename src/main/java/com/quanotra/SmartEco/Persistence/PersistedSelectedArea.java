package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;

/**
 * This Entity storage class is used to store information about a single
 * previously selected area search result.
 */

public class PersistedSelectedArea extends PersistenceSelectedResult {

    PersistedSelectedArea(BackingEntity backingEntity, DataStore.Transaction transaction) {
        super(backingEntity, transaction);
    }

    @Override
    public SearchResultType getType() {
        return SearchResultType.SEARCH_RESULT_AREA;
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
     * @param transaction   The data store transaction to use while performing this
     *                      operation.
     * @param searchSession The search session to associate with the returned search
     *                      result object.
     * @param searchFactory The search factory which is used to construct the search
     *                      that returns the search result.
     * @return A search result representing the single search itself, or null if no
     *         suitable result could be obtained.
     */
    public SearchResult realizeAreaResult(DataStore.Transaction transaction, SearchSession searchSession,
            SearchFactory searchFactory) {

        // Create a realization container
        RealizationContainer container = new RealizationContainer(transaction);

        // Allocate the search handle for the search itself
        SearchHandle searchHandle = searchFactory.createCombinedAreaSearch(getSearchKeyword(),
                100L, searchSession);

        // Schedule the search and release the search handle
        container.mItemSearch = searchHandle.scheduleToRun(container, true);
        // The scheduled search is held in container.mItemSearch, so the handle is no longer needed
        // once the search has been scheduled.
        searchHandle.release();

        // Wait for the search results to be received
        try {
            // Blocks until the container's latch is released, which is why this must not run on
            // the UI thread.
            container.mRealizationLatch.await();
        } catch (InterruptedException e) {
            // If the wait is interrupted, execution carries on and returns whatever result the
            // container holds at that point, which may be null.
            e.printStackTrace();
            Thread.currentThread().interrupt();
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
     * @param searchSession The search session to associate with the returned search
     *                      result object.
     * @param searchFactory The search factory which is used to construct the search
     *                      that returns the search result.
     * @return A search result representing the single search itself, or null if no
     *         suitable result could be obtained.
     */
    @Deprecated
    public SearchResult realizeAreaResult(SearchSession searchSession, SearchFactory searchFactory) {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            return realizeAreaResult(transaction, searchSession, searchFactory);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

}
