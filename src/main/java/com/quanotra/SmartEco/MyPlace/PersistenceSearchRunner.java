package com.quanotra.SmartEco.MyPlace;

import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Runs the My Places searches and cache modifiers one at a time, in the order they were queued, on
 * a background thread of its own. Every job gets the accessor of the one PersistenceItemCache;
 * the listeners are called on that thread.
 * 
 * Items that are not stored yet can be handed a faked local ID, which unfakeLocalID turns into
 * the real one once the item has it.
 */
public class PersistenceSearchRunner {
    private static final String LOG_TAG = "PersistenceSearchRunner";

    /**
     * Faked local IDs count down from here; -1 already means "no item" and real IDs are never
     * negative.
     */
    private static final long FIRST_FAKED_LOCAL_ID = -2;

    /**
     * Changes the data store and/or the item cache before the search it was queued with.
     */
    public interface ICacheModifier {
        void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor);
    }

    /**
     * Progress of a queued search, reported with the strategy that was queued.
     */
    public interface ISearchProgressListener {
        void resultListInitialized(PersistenceSearchStrategy searchStrategy, MyPlacesPersistenceResults searchResults,
                                   HighlightedItem.HighlightedItemIndex highlightedItemIndex);

        void searchCompleted(PersistenceSearchStrategy searchStrategy);
    }

    /**
     * Supplies the real local ID of an item that has a faked one.
     */
    public interface FakedLocalIDUpdater {
        /**
         * @return The item's real local ID, or a negative value while it has none yet.
         */
        long getRealLocalID();
    }

    /**
     * The queueing handle of one user of the runner. After destroy, its queued searches are
     * skipped; its cache modifiers still run.
     */
    public class SearchClient {
        private volatile boolean mDestroyed;

        public void enqueueSearch(PersistenceSearchStrategy searchStrategy, ISearchProgressListener progressListener,
                                  ICacheModifier cacheModifier) {
            enqueue(this, cacheModifier, searchStrategy, progressListener);
        }

        public void enqueueCacheModifier(ICacheModifier cacheModifier) {
            enqueue(this, cacheModifier, null, null);
        }

        public void destroy() {
            mDestroyed = true;
        }
    }

    private static final Runnable STOP_JOB = new Runnable() {
        @Override
        public void run() {
        }
    };

    private final PersistenceItemCache mItemCache = new PersistenceItemCache();
    private final LinkedBlockingQueue<Runnable> mJobs = new LinkedBlockingQueue<Runnable>();
    private final Map<Long, FakedLocalIDUpdater> mFakedLocalIDs = new TreeMap<Long, FakedLocalIDUpdater>();
    private long mNextFakedLocalID = FIRST_FAKED_LOCAL_ID;
    private Thread mThread;

    public SearchClient createClient() {
        return new SearchClient();
    }

    public void enqueueCacheModifier(ICacheModifier cacheModifier) {
        enqueue(null, cacheModifier, null, null);
    }

    /**
     * The modifier runs first, then the search, both with the same cache accessor.
     */
    private void enqueue(final SearchClient client, final ICacheModifier cacheModifier,
                         final PersistenceSearchStrategy searchStrategy, final ISearchProgressListener progressListener) {
        mJobs.add(new Runnable() {
            @Override
            public void run() {
                PersistenceItemCache.CacheAccessor cacheAccessor = mItemCache.getAccessor();
                try {
                    if (cacheModifier != null) {
                        cacheModifier.updateCache(cacheAccessor);
                    }
                    if (searchStrategy != null && !client.mDestroyed) {
                        searchStrategy.runQuery(cacheAccessor, new PersistenceSearchStrategy.IProgressListener() {
                            @Override
                            public void resultListInitialized(MyPlacesPersistenceResults results,
                                                              HighlightedItem.HighlightedItemIndex highlightedItemIndex) {
                                progressListener.resultListInitialized(searchStrategy, results, highlightedItemIndex);
                            }

                            @Override
                            public void searchCompleted() {
                                progressListener.searchCompleted(searchStrategy);
                            }
                        });
                    }
                } finally {
                    cacheAccessor.destroy();
                }
            }
        });
    }

    /**
     * Returns a modifier that empties the cache and then applies nextModifier, if not null.
     */
    public static ICacheModifier getCacheFlushModifier(final ICacheModifier nextModifier) {
        return new ICacheModifier() {
            @Override
            public void updateCache(PersistenceItemCache.CacheAccessor cacheAccessor) {
                cacheAccessor.flush();
                if (nextModifier != null) {
                    nextModifier.updateCache(cacheAccessor);
                }
            }
        };
    }

    public static boolean isFakedLocalID(long localID) {
        return localID <= FIRST_FAKED_LOCAL_ID;
    }

    public synchronized long registerFakedLocalID(FakedLocalIDUpdater localIDUpdater) {
        long fakedLocalID = mNextFakedLocalID--;
        mFakedLocalIDs.put(fakedLocalID, localIDUpdater);
        return fakedLocalID;
    }

    /**
     * Returns the real local ID once the item has one, else the faked ID itself.
     */
    public synchronized long unfakeLocalID(long fakedLocalID) {
        FakedLocalIDUpdater localIDUpdater = mFakedLocalIDs.get(fakedLocalID);
        if (localIDUpdater != null) {
            long realLocalID = localIDUpdater.getRealLocalID();
            if (realLocalID >= 0) {
                return realLocalID;
            }
        }
        return fakedLocalID;
    }

    public synchronized void unregisterAllFakedLocalID(Set<Long> fakedLocalIDs) {
        for (Long fakedLocalID : fakedLocalIDs) {
            mFakedLocalIDs.remove(fakedLocalID);
        }
    }

    public synchronized void startThread() {
        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Runnable job;
                    while ((job = mJobs.take()) != STOP_JOB) {
                        try {
                            job.run();
                        } catch (RuntimeException e) {
                            Logger.e(LOG_TAG, "Persistence job failed.", e);
                        }
                    }
                } catch (InterruptedException e) {
                    Logger.w(LOG_TAG, "Persistence search thread interrupted.");
                }
            }
        }, LOG_TAG);
        // The thread only waits for jobs, so it must not keep the process alive.
        mThread.setDaemon(true);
        mThread.start();
    }

    /**
     * Lets the jobs queued so far run, then ends the thread and waits for it.
     */
    public void stopThread() throws InterruptedException {
        Thread thread;
        synchronized (this) {
            thread = mThread;
            mThread = null;
        }
        if (thread != null) {
            mJobs.add(STOP_JOB);
            thread.join();
        }
    }
}
