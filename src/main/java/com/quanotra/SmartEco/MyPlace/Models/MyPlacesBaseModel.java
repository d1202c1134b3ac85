package com.quanotra.SmartEco.MyPlace.Models;

import android.content.res.Resources;

import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightItemIdentifier;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightedItemIndex;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.MyPlacesPersistenceResults;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner.FakedLocalIDUpdater;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner.ICacheModifier;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import java.util.Set;
import java.util.TreeSet;

/**
 * Base for the list models: tracks search focus, whether a search is running, and at most one
 * queued restart with its highlight and cache modifier.
 */
public abstract class MyPlacesBaseModel {
    public enum SearchFocusStyle {
        FOCUS_SET,
        FOCUS_SET_FORCE_RESTART,
    }

    public static class ModelSharedState {
        public final DataStore mDataStore;
        public final PersistenceSearchRunner mSearchRunner;
        public final PersistenceSearchRunner.SearchClient mSearchClient;

        public ModelSharedState(DataStore dataStore, PersistenceSearchRunner searchRunner,
                                PersistenceSearchRunner.SearchClient searchClient) {
            mDataStore = dataStore;
            mSearchRunner = searchRunner;
            mSearchClient = searchClient;
        }
    }

    public interface ISearchProgressListener {
        public void resultListInitialized(MyPlacesBaseModel sourceModel,
                                          MyPlacesPersistenceResults results,
                                          HighlightedItemIndex itemToHighlight);
        public void searchCompleted(MyPlacesBaseModel sourceModel);
        public void searchNeedsRestart(MyPlacesBaseModel sourceModel,
                                       HighlightItemIdentifier itemToHighlight,
                                       PersistenceSearchRunner.ICacheModifier cacheMod);
    }

    ModelSharedState mSharedState;

    private int mSelectedIndex = 0;
    private MyPlacesConfiguration.ConfigurationMode mConfigurationMode;
    private MyPlacesModelContainer.ModelType mModelType;
    private boolean mHasSearchFocus;
    private boolean mSearchIsRunning;
    private boolean mQueuedSearchStart;
    private HighlightItemIdentifier mQueuedHighlightedItemID;
    private ICacheModifier mQueuedCacheModifier;
    private ISearchProgressListener mSearchProgressListener;
    private MyPlacesPersistenceResults mMostRecentSearchResults;

    /**
     * A TreeSet, so a registered ID is held once; destroy hands the whole set back to the search
     * runner.
     */
    protected final Set<Long> mRegisteredFakedIDs = new TreeSet<Long>();

    //
    // managing the selected index
    //

    public int getSelectedIndex() {
        return mSelectedIndex;
    }
    public void setSelectedIndex(int newValue) {
        mSelectedIndex = newValue;
    }

    /**
     * The new results are retained before the old ones are released, so passing the object already
     * held never drops its count to zero in between.
     */
    private void setMostRecentSearchResults(MyPlacesPersistenceResults results) {
        if (results != null) {
            results.retain();
        }

        if (mMostRecentSearchResults != null) {
            mMostRecentSearchResults.release();
        }

        mMostRecentSearchResults = results;
    }

    // replaces the queued modifier; a previously queued one is handed on to be applied
    private void setQueuedCacheModifier(ICacheModifier newModifier) {
        // The old modifier is swapped out first and then enqueued, so it is never lost; passing
        // null just flushes the pending one.
        ICacheModifier oldModifier = mQueuedCacheModifier;
        mQueuedCacheModifier = newModifier;

        if (oldModifier != null) {
            enqueueCacheModifier(oldModifier);
        }
    }

    protected abstract void enqueueCacheModifier(ICacheModifier cacheModifier);

    public final ModelSharedState getSharedState() {
        return mSharedState;
    }

    public final ISearchProgressListener getSearchProgressListener() {
        return mSearchProgressListener;
    }

    //
    // Properties of the list
    //
    public abstract PersistenceSearchResult getPersistenceResult(int index);

    //
    // Common functionality for search
    //
    protected void dispatchResultListInitialized(MyPlacesPersistenceResults results,
                                                 HighlightedItemIndex itemToHighlight) {
        // Results are kept even when not dispatched, so a listener attached later still receives
        // them.
        setMostRecentSearchResults(results);

        // don't dispatch anything to the client if we have a queued search. Most likely case we're starting
        // the search from the very beginning, anyways
        if ((mSearchProgressListener != null) && (!mQueuedSearchStart)) {
            mSearchProgressListener.resultListInitialized(this, results, itemToHighlight);
        }
    }

    protected void dispatchSearchCompleted() {
        // A queued restart starts the next search at once; mSearchIsRunning stays true, so no
        // searchCompleted is reported for the aborted run.
        if (mQueuedSearchStart) {
            mQueuedSearchStart = false;
            // we have a search to restart
            ICacheModifier cacheModifier = mQueuedCacheModifier;
            // Cleared before startSearch so the modifier is handed over once and is not enqueued
            // again by setQueuedCacheModifier.
            mQueuedCacheModifier = null;
            startSearch(mQueuedHighlightedItemID, cacheModifier);
        } else {
            mSearchIsRunning = false;
        }

        if (mSearchProgressListener != null && !mSearchIsRunning) {
            mSearchProgressListener.searchCompleted(this);
        }
    }

    public static void dispatchSearchNeedsRestart(MyPlacesBaseModel sourceModel,
                                                  ISearchProgressListener progressListener,
                                                  HighlightItemIdentifier itemToHighlight,
                                                  ICacheModifier cacheModifier) {
        if (progressListener != null) {
            progressListener.searchNeedsRestart(sourceModel, itemToHighlight, cacheModifier);
        }
    }

    protected final void initConfiguration(MyPlacesConfiguration.ConfigurationMode configMode,
                                           MyPlacesModelContainer.ModelType modelType) {
        mConfigurationMode = configMode;
        mModelType = modelType;
    }
    public final MyPlacesConfiguration.ConfigurationMode getConfigurationMode() {
        return mConfigurationMode;
    }

    public final MyPlacesModelContainer.ModelType getModelType() {
        return mModelType;
    }

    /**
     * Results and any queued modifier are released while the shared state is still set; after this
     * getSharedState returns null.
     */
    public void destroy() {
        setMostRecentSearchResults(null);
        setQueuedCacheModifier(null);

        mSharedState.mSearchRunner.unregisterAllFakedLocalID(mRegisteredFakedIDs);

        mSharedState = null;
    }

    public void setSearchProgressListener(ISearchProgressListener newListener) {
        mSearchProgressListener = newListener;

        // A listener set after results arrived gets them immediately, with nothing to highlight.
        if ((mSearchProgressListener != null) && (mMostRecentSearchResults != null)) {
            mSearchProgressListener.resultListInitialized(this, mMostRecentSearchResults, null);
        }
    }

    public void clearSearchFocus() {
        if (mHasSearchFocus) {
            mHasSearchFocus = false;

            // this omission is deliberate - we won't abort the current search if we had one,
            // but will instead keep the data for a while in case we'll return to this model.
            // Meanwhile, clear the queued modifiers, since those doesn't matter anymore
            mQueuedSearchStart = false;
            setQueuedCacheModifier(null);
        }
    }

    abstract protected void abortSearch();
    abstract protected void startSearch(HighlightItemIdentifier itemToHighlight,
                                        ICacheModifier cacheModifier);

    //
    // Set the focus of the current model, meaning we want to display the data for this model.
    // If no search is running, one is started. If a search is running, it is either aborted and
    // queued to restart, or, when the restart is skipped, the current results are reported again.
    //
    public void setSearchFocus(HighlightItemIdentifier itemToHighlight, SearchFocusStyle focusStyle,
                               ICacheModifier cacheModifier) {
        // True only for FOCUS_SET with no cache modifier and no item to highlight.
        boolean skipSearchRestart = ((focusStyle == SearchFocusStyle.FOCUS_SET)
                && cacheModifier == null && itemToHighlight == null);

        // Already focused and nothing new to apply: nothing to do.
        if (mHasSearchFocus && skipSearchRestart) {
            return;
        }
        mHasSearchFocus = true;

        // Any modifier left queued earlier is passed to enqueueCacheModifier here rather than
        // dropped.
        setQueuedCacheModifier(null);

        if (!mSearchIsRunning) {
            mSearchIsRunning = true;
            startSearch(itemToHighlight, cacheModifier);
        } else if (skipSearchRestart) {
            // If no results have arrived yet, null is what gets reported.
            if (mSearchProgressListener != null) {
                // we didn't restart the search, but we'll return our current results.
                // If a restart is requested on return, we'll get another chance when the current search
                // completes
                mSearchProgressListener.resultListInitialized(this, mMostRecentSearchResults, null);
            }
        } else {
            // we need to restart this search. abort it, and queue up another one
            mQueuedSearchStart = true;
            // The restart itself happens in dispatchSearchCompleted once the aborted search
            // reports completion.
            mQueuedHighlightedItemID = itemToHighlight;
            setQueuedCacheModifier(cacheModifier);

            // Aborted only after the queued state is set, so it is in place whenever the aborted
            // search reports completion.
            abortSearch();
        }
    }

    public abstract void clearSafe();

    public abstract String getClearSafeConfirmationMessage(Resources res);

    //
    // deleting items in the model
    //
    public abstract void deleteItem(PersistenceSearchResult item);

    public abstract void deleteItem(HighlightedItemIndex item);

    public Set<Long> getRegisteredFakedIDs() {
        return mRegisteredFakedIDs;
    }

    /**
     * The ID is recorded in the given set so destroy can unregister every ID this model
     * registered.
     */
    protected static long registerFakedLocalID(PersistenceSearchRunner searchRunner, FakedLocalIDUpdater localIDUpdater, Set<Long> registeredFakedIDs) {
        long reportedID = searchRunner.registerFakedLocalID(localIDUpdater);
        registeredFakedIDs.add(reportedID);
        return reportedID;
    }
}
