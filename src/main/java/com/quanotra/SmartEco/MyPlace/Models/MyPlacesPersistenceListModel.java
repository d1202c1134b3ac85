/*
 * Base for list models that read places from the persistent data store. A subclass supplies a safe
 * name and a search strategy. startSearch queues that strategy on the shared search client with
 * this model as listener, and the resultListInitialized and searchCompleted callbacks are passed
 * on only when they come from the most recent strategy. The model holds one retained result set,
 * which it releases on each new search and in destroy. Single deletions are queued on the same
 * search client as ItemRemovalCacheModifier objects, while clearSafe empties the whole safe at
 * once inside its own transaction.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import android.content.res.Resources;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Util.Assert;

/**
 * Extension of {@link MyPlacesBaseModel} for all List models that retrieve data from the persistent data store.
 */
public abstract class MyPlacesPersistenceListModel extends MyPlacesBaseModel implements PersistenceSearchRunner.ISearchProgressListener {

    /**
     * Most recent search request.
     */
    private PersistenceSearchStrategy mMostRecentSearchStrategy;

    /**
     * Most recent search results.
     */
    private MyPlacesPersistenceResults mMostRecentSearchResults;

    /**
     * Constructor.
     */
    public MyPlacesPersistenceListModel(final MyPlacesConfiguration.ConfigurationMode configMode) {
        super();
    }

    @Override
    public void resultListInitialized(final PersistenceSearchStrategy searchStrategy, final MyPlacesPersistenceResults searchResults, final HighlightedItem.HighlightedItemIndex highlightedItemIndex) {
        // Identity check against the strategy stored by startSearch, so that a late callback from
        // an older, replaced search never overwrites the current results.
        if (searchStrategy != mMostRecentSearchStrategy) {
            return;
        }

        // startSearch nulls the results before it queues a strategy, so each search may initialize
        // the list only once.
        Assert.assertNull(mMostRecentSearchResults);
        mMostRecentSearchResults = searchResults;
        // The model keeps its own reference; this retain is balanced by the release in destroy or
        // in the next startSearch.
        searchResults.retain();
        dispatchResultListInitialized(searchResults, highlightedItemIndex);
    }

    @Override
    public void searchCompleted(final PersistenceSearchStrategy searchStrategy) {
        // Same stale-search guard as in resultListInitialized: only completion of the latest
        // search is dispatched.
        if (searchStrategy == mMostRecentSearchStrategy) {
            dispatchSearchCompleted();
        }
    }

    @Override
    public void destroy() {
        // Clearing the strategy makes any callback still in flight fail the identity checks above.
        mMostRecentSearchStrategy = null;
        // Balances the retain taken in resultListInitialized; on a model whose first search never
        // initialized, there is nothing to release.
        if (mMostRecentSearchResults != null) {
            mMostRecentSearchResults.release();
        }
        mMostRecentSearchResults = null;
        super.destroy();
    }

    @Override
    public final void clearSafe() {
        String safeName = getAssociatedSafeName();
        // A model without an associated safe cannot be cleared, so this is treated as a caller
        // error.
        if (safeName == null) {
            throw new IllegalStateException();
        }

        DataStore dataStore = getSharedState().mDataStore;
        DataStore.Transaction transaction = dataStore.beginTransaction();
        // If clearSafe throws, accept is skipped, but endTransaction in the finally block still
        // runs.
        try {
            dataStore.clearSafe(transaction, safeName);
            transaction.accept();
        }
        finally {
            transaction.endTransaction();
        }
    }

    @Override
    public String getClearSafeConfirmationMessage(Resources resources) {
        // By default, there is no confirmation message.
        return null;
    }

    @Override
    protected void startSearch(final HighlightedItem.HighlightItemIdentifier highlightedItemID, final PersistenceSearchRunner.ICacheModifier cacheModifier) {
        // Dropping the old results here keeps the assertNull in resultListInitialized true for the
        // new search.
        if (mMostRecentSearchResults != null) {
            mMostRecentSearchResults.release();
        }
        mMostRecentSearchResults = null;
        // Replacing the strategy is what marks all earlier searches as stale for the callbacks.
        mMostRecentSearchStrategy = getSearchStrategy(highlightedItemID);
        getSharedState().mSearchClient.enqueueSearch(mMostRecentSearchStrategy, this, cacheModifier);
    }

    @Override
    protected void abortSearch() {
        // Only the latest strategy is aborted; before the first search or after destroy this does
        // nothing.
        if (mMostRecentSearchStrategy != null) {
            mMostRecentSearchStrategy.abortSearch();
        }
    }

    @Override
    protected void enqueueCacheModifier(PersistenceSearchRunner.ICacheModifier cacheModifier) {
        // Uses the same queue as deleteItem, so modifiers run in the order they were enqueued with
        // searches.
        getSharedState().mSearchClient.enqueueCacheModifier(cacheModifier);
    }

    /**
     * Create a search strategy for this List model.
     * @param highlightedItemID The highlighted item to preserve through the search.
     * @return The search strategy.
     */
    protected abstract PersistenceSearchStrategy getSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID);

    /**
     * Return the safe name associated with this model.
     * @return The safe name.
     */
    protected abstract String getAssociatedSafeName();

    /**
     * Base class for simple db-backed search strategies for the various List models.
     */
    protected abstract class BaseSearchStrategy extends PersistenceSearchStrategy {
        /**
         * The configuration mode in effect.
         */
        private final MyPlacesConfiguration.ConfigurationMode mConfigMode;

        /**
         * Constructor.
         * @param highlightedItemID ID of the highlighted item (if any).
         * @param configMode The configuration mode in effect.
         */
        protected BaseSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID, final MyPlacesConfiguration.ConfigurationMode configMode) {
            super(highlightedItemID);
            mConfigMode = configMode;
        }

        /**
         * Actual implementation of the query.
         *
         * @param cacheAccessor Cache accessor to use while running the fetch.
         */
        @Override
        public void runQuery(final PersistenceItemCache.CacheAccessor cacheAccessor,
                             final IProgressListener progressListener) {
            // Passes the outer model's data store and the configuration mode captured at
            // construction to the four-argument runQuery.
            runQuery(MyPlacesPersistenceListModel.this.getSharedState().mDataStore, cacheAccessor, progressListener, mConfigMode);
        }

        @Override
        protected HighlightedItem.HighlightItemIdentifier getUpdatedHighlightedItemID() {
            // A null ID from the superclass is returned as is.
            HighlightedItem.HighlightItemIdentifier highlightedItemID = super.getUpdatedHighlightedItemID();
            if (null != highlightedItemID) {
                long origLocalID = highlightedItemID.mLocalID;
                // A faked local ID is mapped through the search runner. A new identifier is cloned
                // only when the mapped ID differs, so an unchanged ID keeps the original object.
                if (PersistenceSearchRunner.isFakedLocalID(origLocalID)) {
                    long updatedLocalID = MyPlacesPersistenceListModel.this.mSharedState.mSearchRunner.unfakeLocalID(origLocalID);
                    if (updatedLocalID != origLocalID) {
                        highlightedItemID = highlightedItemID.cloneWithNewLocalID(updatedLocalID);
                    }
                }
            }
            return highlightedItemID;
        }
    }

    //-------------------------------------------------------------------
    //
    //  ItemRemovalCacheModifier -
    //      Handler that removes the given item.
    //
    //-------------------------------------------------------------------
    protected static class ItemRemovalCacheModifier implements PersistenceSearchRunner.ICacheModifier {
        /**
         * The item in question.
         */
        final PersistenceSearchResult mItem;

        /**
         * The data store to perform the operation against.
         */
        final DataStore mDataStore;

        /**
         * The name of the safe associated with this view.
         */
        final String mAssociatedSafeName;

        ItemRemovalCacheModifier(final PersistenceSearchResult item, DataStore dataStore, final String associatedSafeName) {
            mItem = item;
            // The retain keeps the item alive after the caller releases its own reference, until
            // updateCache runs.
            mItem.retain();
            mDataStore = dataStore;
            mAssociatedSafeName = associatedSafeName;
        }

        @Override
        public void updateCache(final PersistenceItemCache.CacheAccessor cacheAccessor) {
            try {
                // The removal goes straight to the data store inside its own transaction; accept
                // is reached only if removeFromSafe does not throw.
                DataStore.Transaction transaction = mDataStore.beginTransaction();
                try {
                    mItem.removeFromSafe(transaction, mAssociatedSafeName);
                    transaction.accept();
                }
                finally {
                    transaction.endTransaction();
                }
            }
            finally {
                // Balances the retain in the constructor even when the removal fails, so
                // updateCache is expected to run once per modifier.
                mItem.release();
            }
        }
    }

    @Override
    public PersistenceSearchResult getPersistenceResult(int itemIndex) {
        // Returns null before any results have arrived or when the index has no preload data. A
        // non-null result comes from PreloadData.getSearchResult, which has already retained it,
        // so the caller must release it.
        if (mMostRecentSearchResults != null) {
            PreloadData preloadData = mMostRecentSearchResults.getPreloadData(itemIndex);

            if (preloadData != null) {
                return preloadData.getSearchResult();
            }
        }

        return null;
    }

    //---------------------------------------------------
    //
    // Function: deleteItem
    //
    // Description: Removes a single item from the
    //  associated safe
    //
    //---------------------------------------------------
    @Override
    public void deleteItem(final PersistenceSearchResult item) {
        // The removal is only queued, not done at once. The modifier retains the item itself, so
        // the caller may release its reference after this returns.
        getSharedState().mSearchClient.enqueueCacheModifier(new ItemRemovalCacheModifier(item, getSharedState().mDataStore, getAssociatedSafeName()));
    }

    @Override
    public void deleteItem(final HighlightedItem.HighlightedItemIndex itemIndex) {
        // Only the result-list row is used to look up the item.
        PersistenceSearchResult selectedResult = getPersistenceResult(itemIndex.mResultListIndex);

        if (selectedResult != null) {
            try {
                deleteItem(selectedResult);
            } finally {
                // Releases the reference retained by getPersistenceResult once the removal has
                // been queued, even if queuing throws.
                selectedResult.release();
            }
        }
    }
}
