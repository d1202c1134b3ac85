package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Map;
import java.util.TreeMap;

/**
 * A data structure that maps local uuid's to search results and their associated candy data.
 */
public class PersistenceItemCache {

    /**
     * Map used for caching preload data (search results, etc.).
     */
    private final Map<Long, PreloadData> mPreloadDataCache = new TreeMap<Long, PreloadData>();

    /**
     * Set when a cache accessor is acquired (so only the current one may be used to access the cache).
     */
    private CacheAccessor mCurrentAccessor;

    /**
     * Accessor object for the cache.
     */
    public class CacheAccessor {
        /**
         * Whether this accessor has been destroyed.
         */
        private boolean mDestroyed;

        /**
         * Fetch the PreloadData from the cache.
         * @param itemLocalID The item's local ID.
         * @return A copy of the cached data, or null if none was found.
         */
        public PreloadData fetchPreloadData(final long itemLocalID) {
            // Any use of an accessor after destroy fails here. The map itself is unsynchronized
            // and is guarded only by the rule of one accessor at a time.
            Assert.assertFalse(mDestroyed);

            PreloadData retVal = mPreloadDataCache.get(itemLocalID);
            if (retVal != null) {
                // The copy constructor retains the search result. The caller therefore owns a
                // separate reference, and the cached entry stays intact.
                retVal = new PreloadData(retVal);
            }

            return retVal;
        }

        /**
         * Store PreloadData in the cache.  If the cache already has an entry for the item, it will be replaced.
         * @param preloadData (Non-null) The item data to cache.
         */
        public void storePreloadData(PreloadData preloadData) {
            Assert.assertFalse(mDestroyed);

            long localID = preloadData.getSearchResultLocalID();
            // Items without a search result report -1 and are never cached, so the cache holds
            // only non-negative IDs.
            if (localID >= 0) {
                // A copy is stored, so the caller's object and the cache each hold their own
                // retain. The replaced entry's reference is released.
                PreloadData prevData = mPreloadDataCache.put(localID, new PreloadData(preloadData));
                if (prevData != null) {
                    prevData.setSearchResult(null);
                }
            }
        }

        /**
         * Remove all entries from the cache.  Must be invoked when the underlying results set changes (or is discarded).
         */
        public void flush() {
            Assert.assertFalse(mDestroyed);

            for (PreloadData currentItem : mPreloadDataCache.values()) {
                if (currentItem != null) {
                    // Release every cached result before clearing, or their retains would never be
                    // balanced.
                    currentItem.setSearchResult(null);
                }
            }
            mPreloadDataCache.clear();
        }

        /**
         * Remove the given (if present) from the cache.
         * @param localID The local ID to remove.
         */
        public void removeItem(final Long localID) {
            Assert.assertFalse(mDestroyed);

            // Removing an ID that is not in the cache does nothing.
            PreloadData preloadData = mPreloadDataCache.remove(localID);
            if (preloadData != null) {
                preloadData.setSearchResult(null);
            }
        }

        /**
         * Destroy this accessor (so it may no longer be used).
         */
        public void destroy() {
            releaseAccessor();
            mDestroyed = true;
        }
    }

    /**
     * Destroy the current cache accessor (if any).
     */
    private synchronized void releaseAccessor() {
        // Synchronized together with getAccessor, so the check and set of the slot cannot
        // interleave.
        mCurrentAccessor = null;
    }

    /**
     * Get a cache accessor object, used to actually access the cache.  Only one accessor may be active at any given
     * time.
     * @return The cache accessor, or null if one already exists.  If the current accessor is no longer needed, you
     *  may get another by invoking its destroy method.
     */
    public synchronized CacheAccessor getAccessor() {
        CacheAccessor retVal;

        // A second request while one accessor is live logs an error and returns null, so callers
        // must handle null.
        if (mCurrentAccessor != null) {
            Logger.e("PersistenceCache", "Tried to get a cache accessor when one was still active.");
            retVal = null;
        }
        else {
            mCurrentAccessor = new CacheAccessor();
            retVal = mCurrentAccessor;
        }

        return retVal;
    }
}
