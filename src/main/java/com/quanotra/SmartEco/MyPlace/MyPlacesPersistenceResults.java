/*
 * Holds a fixed-size array of PreloadData filled slot by slot from an IPreloadDataSource on a fill
 * thread, while readers fetch items by list position under this object's monitor. Positions map
 * straight to slots until the first removeItem; after that mIndexMapping translates position to
 * slot, and mRemovedItems keeps the fill from loading removed slots. An expedited range is loaded
 * before the rest. A watched range reports its completion through a Handler to an IRangeWatcher.
 * initForFillFromSource must run before fillFromSource, and the last release drops the data and
 * any pending notification.
 */
package com.quanotra.SmartEco.MyPlace;

import android.os.Handler;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.MyPlace.Models.PreloadData;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Persistence.ReferenceCount;
import com.quanotra.SmartEco.Util.Assert;

import java.util.concurrent.atomic.AtomicBoolean;

public class MyPlacesPersistenceResults
    implements ReferenceCountable
{
 
    /**
     * Supplies the count, first characters and items for one fill; getPreloadData is called from
     * the fill thread without this object's lock, at most once per slot, and fetchCompleted when
     * fillFromSource ends by completion, abort or exception.
     */
    public interface IPreloadDataSource {
        int getResultCount();            
        char[] getFirstCharacters();
        PreloadData getPreloadData(int index);            
        
        /*
         * Called once fetching from this source is done
         */
        void fetchCompleted();
    }

    private final ReferenceCount mReferenceCount;
    /**
     * Null until the first removal; then entry i is the slot shown at list position i. Entries
     * stay strictly increasing, so mIndexMapping[i] >= i; only the first mMappedIndexCount are
     * valid and the rest are -1.
     */
    private int[] mIndexMapping;
    /**
     * Per slot, true once its item was removed; allocated together with mIndexMapping.
     */
    private boolean[] mRemovedItems;
    /**
     * Expedited bounds are list positions; the scan start is a cursor into them that
     * getNextMappedItemIndex advances and that removeItem and setExpeditedRange reset.
     */
    private int mExpeditedRangeStart;
    private int mExpeditedRangeEnd;
    private int mExpeditedRangeScanStart;
    private int mMappedIndexCount;
    private char[] mFirstCharacters;
    /**
     * Null before initPreloadData and after full release; a null entry is a slot not loaded yet.
     */
    PreloadData[] mPreloadData;
    /**
     * Created lazily by setWatchedRange on the calling thread, so watcher callbacks run on that
     * thread's looper.
     */
    Handler mHandler;
    private IRangeWatcher mRangeWatcher;
    IPreloadDataSource mCurrentDataSource;
    private WatchedRangeDispatcher mWatchedRange;

    /**
     * Called on the Handler's thread when a watched range completes, or when a completed range
     * later has a removal below its end.
     */
    public interface IRangeWatcher {
        void watchedRangeChanged(MyPlacesPersistenceResults results);
    }
    
    public MyPlacesPersistenceResults() {
        mReferenceCount = new ReferenceCount();
    }
    
    /**
     * Translates a list position to a slot, with mPreloadData.length as the past-the-end value and
     * 0 before data exists. Example: mapping [0,2,3,-1] with count 3 and length 4 maps position 1
     * to slot 2 and position 3 to 4. Callers hold the lock.
     */
    int mapAndClampIndex(int index) {
        int mappedIndex;

        if (mPreloadData == null) {
            mappedIndex = 0;            
        }
        else if (mIndexMapping == null) {
            if (index > mPreloadData.length) {
                mappedIndex = mPreloadData.length;
            }
            else {
                mappedIndex = index;
            }
        }
        else {
            if (index >= mMappedIndexCount) {
                mappedIndex = mPreloadData.length;
            }
            else {
                mappedIndex = mIndexMapping[index];
            }
        }
        
        return mappedIndex;
    }
    
    /**
     * Tracks one watched range; run compares mWatchedRange with this instance, so replacing or
     * clearing that field cancels a dispatcher already posted.
     */
    private class WatchedRangeDispatcher
        implements Runnable
    {
        private final int mWatchedRangeStart;
        private final int mWatchedRangeEnd;
        /**
         * Set once every position in the range has loaded, so later stores skip the rescan and do
         * not post again.
         */
        public boolean mRangeContainsNoNulls;

        /**
         * Built only from setWatchedRange under the monitor; itemStored and mappingRemoved are
         * likewise only called with it held.
         */
        WatchedRangeDispatcher(int watchedRangeStart,
                               int watchedRangeEnd) {
            Assert.assertTrue(Thread.holdsLock(MyPlacesPersistenceResults.this));

            mWatchedRangeStart = watchedRangeStart;
            mWatchedRangeEnd = watchedRangeEnd;            
        }

        void itemStored(int index) {
            // index is a slot compared against a position: because mIndexMapping[i] >= i, a slot
            // below the range start cannot be shown inside the range.
            if (!mRangeContainsNoNulls  &&
                index >= mWatchedRangeStart) {
                // check if we've stored the last discontiguous item
                int mappedRangeStart = mapAndClampIndex(mWatchedRangeStart);
                int mappedRangeEnd = mapAndClampIndex(mWatchedRangeEnd);
                
                // Only when the range clamps to nothing or the stored slot lies between its mapped
                // ends is the full null scan run.
                if (mappedRangeStart == mappedRangeEnd        // no items in range
                    ||                                        // or                
                    (index >= mappedRangeStart &&             // this item is in range
                     index < mappedRangeEnd)) {

                    // check if going through all items is still required
                    if (! unmappedRangeContainsNulls(mWatchedRangeStart, mWatchedRangeEnd)) {
                        mRangeContainsNoNulls = true;                    
                        mHandler.post(this);
                    }
                }
            }
        }
        
        /**
         * index is the removed list position; when a completed range has a removal below its end,
         * the items it shows have shifted, so the watcher is told again.
         */
        void mappingRemoved(int index) {
            if (index < mWatchedRangeEnd  &&
                mRangeContainsNoNulls) {
                // a removal inside the complete range changes its contents
                mHandler.post(this);
            }
        }

        /**
         * Runs on the Handler's thread; skipped if this dispatcher was replaced or cleared, which
         * also covers a full release that nulled mRangeWatcher.
         */
        public void run() {
            if (mWatchedRange == this) {
                mRangeWatcher.watchedRangeChanged(MyPlacesPersistenceResults.this);
            }
        }
    }
    
    
    /**
     * Takes list positions, clamps both ends to the current count and checks the slots they show.
     * Returns true while no data exists, and false for a range that clamps to empty.
     */
    private boolean unmappedRangeContainsNulls(int unmappedRangeStart,
                                               int unmappedRangeEnd) {
        
        Assert.assertTrue(Thread.holdsLock(this));

        if (mPreloadData != null) {
            if (mIndexMapping != null) {
                int start = Math.min(unmappedRangeStart, mMappedIndexCount);
                int end = Math.min(unmappedRangeEnd, mMappedIndexCount);                                     
                
                for (int i = start; i < end; i++) {
                    if (mPreloadData[mIndexMapping[i]] == null) {
                        return true;
                    }
                }                
            }
            else {
                int start = Math.min(unmappedRangeStart, mPreloadData.length);
                int end = Math.min(unmappedRangeEnd, mPreloadData.length);                                     
                
                for (int i = start; i < end; i++) {
                    if (mPreloadData[i] == null) {
                        return true;
                    }
                }
            }
            
            return false;
        }
            
        // no data loaded yet
        return true;
    }

    /**
     * Picks the next slot to load: the first unloaded position in the expedited range from the
     * cursor on, otherwise the first null, unremoved slot at or after currentItemIndex; -1 means
     * nothing is left. Requires mPreloadData.
     */
    private synchronized int getNextMappedItemIndex(int currentItemIndex) {
        for (int expIdx = mExpeditedRangeScanStart; expIdx < mExpeditedRangeEnd; expIdx++) {
            int mappedIndex = mapAndClampIndex(expIdx);
            // Mapped slots only grow with position, so once one is past the end, all later ones
            // are too.
            if (mappedIndex >= mPreloadData.length) {
                // a.k.a. nothing more to do
                break;
            }
            if (mPreloadData[mappedIndex] == null) {
                // The cursor stays on this position; once its slot is filled, the next call moves
                // past it.
                mExpeditedRangeScanStart = expIdx;
                return mappedIndex;
            }
        }
        
        // Parking the cursor at the end skips the expedited loop until setExpeditedRange or
        // removeItem resets it.
        mExpeditedRangeScanStart = mExpeditedRangeEnd;
        
        // nothing interesting in exp. range, scan from start        
        int i = currentItemIndex;            
        
        for (; i < mPreloadData.length; i++) {
            // Only this scan checks mRemovedItems, because positions in the expedited loop map
            // only to slots still listed.
            if (mPreloadData[i] == null  &&
                (mRemovedItems == null    ||
                 ! mRemovedItems[i])) {
                return i;
            }                
        }

        return -1;
    }
    
    private synchronized void initPreloadData(int itemCount,
                                              char[] firstCharacters) {
        // One initialization per instance; a second call trips this assertion.
        Assert.assertNull(mPreloadData);
        mPreloadData = new PreloadData[itemCount];
        // in case of no items, this lets the watched range notice that it is complete
        if (mWatchedRange != null) {
            // Passing the count as a past-the-end slot lets a watched range that clamps to
            // nothing, such as [0,10) with zero items, be reported complete at once.
            mWatchedRange.itemStored(itemCount);
        }
        // persist first characters
        if (firstCharacters != null) {
            // Copied, so later writes to the source's array do not alter the letter index table.
            mFirstCharacters = firstCharacters.clone();
        }
    }
    
    private synchronized void setResultItem(int index,
                                            PreloadData item) {
        // Each slot is written at most once, and only with a non-null item.
        Assert.assertNull(mPreloadData[index]);
        Assert.assertNotNull(item);
        
        mPreloadData[index] = item;
        
        if (mWatchedRange != null) {
            mWatchedRange.itemStored(index);            
        }        
    }
    
    /**
     * Called when mReferenceCount.release() returns false; nulling mWatchedRange turns an already
     * posted dispatcher into a no-op.
     */
    private void fullyReleased() {
        // release one last time:
        PreloadData.releaseArray(mPreloadData);

        mRangeWatcher = null;
        mWatchedRange = null;
        mPreloadData = null;
        mHandler = null;
    }

    private void ensureItemMappingInitialized() {
        Assert.assertTrue(Thread.holdsLock(this));
        
        // Built lazily on the first removal as the identity mapping over all slots; needs
        // mPreloadData to exist.
        if (mIndexMapping == null) {
            // initialize mapping (case: first item is removed)
            int size = mPreloadData.length;
            
            mMappedIndexCount = size;
            mIndexMapping = new int[mMappedIndexCount];
            mRemovedItems = new boolean[size];
            
            for (int i = 0; i < size; i++) {
                mIndexMapping[i] = i;
            }
        }
    }
    @Override
    public void retain() {
        mReferenceCount.retain();
    }
    
    @Override
    public void release() {
        if (!mReferenceCount.release()) {
            fullyReleased();
        }
    }
    
    @Override
    public void logRefCount() {
        mReferenceCount.logRefCount();
    }
    
    /**
     * Bounds are list positions; resetting the cursor makes the fill rescan the new range from its
     * start.
     */
    public synchronized void setExpeditedRange(int rangeStart,
                                               int rangeEnd) {
        mExpeditedRangeStart = rangeStart;
        mExpeditedRangeEnd = rangeEnd;
        mExpeditedRangeScanStart = mExpeditedRangeStart;        
    }
    
    /**
     * Returns true when the positions are all loaded already, dropping any earlier watcher;
     * otherwise it registers watcher for completion and returns false. The first call that creates
     * the Handler must come from a thread with a Looper.
     */
    public synchronized boolean setWatchedRange(int rangeStart,
                                                int rangeEnd,
                                                IRangeWatcher watcher) {
        if (unmappedRangeContainsNulls(rangeStart, rangeEnd)) {
            if (mHandler == null) {
                mHandler = new Handler();
            }
            mRangeWatcher = watcher;
            mWatchedRange = new WatchedRangeDispatcher(rangeStart, rangeEnd);
            return false;
        }
        else {
            mRangeWatcher = null;
            mWatchedRange = null;
            return true;
        }
    }
    
    /**
     * Because run checks identity, a notification already posted is cancelled too.
     */
    public synchronized void clearWatchedRange() {
        mWatchedRange = null;
    }


    /**
     * Must precede fillFromSource; the data array is sized from the source's count here.
     */
    public void initForFillFromSource(IPreloadDataSource dataSource) {
        mCurrentDataSource = dataSource;
        initPreloadData(dataSource.getResultCount(), dataSource.getFirstCharacters());
    }

    /**
     * Loads slots until none remain or abort is set; the source is queried outside the lock, so
     * readers are not blocked while an item loads.
     */
    public void fillFromSource(AtomicBoolean abort) {
        try {
            int lastPreloadApproxIndex = 0;
            
            while (!abort.get()) {
                int preloadDataIndex = getNextMappedItemIndex(lastPreloadApproxIndex);
                if (preloadDataIndex < 0) {
                    break;
                }
                // The sequential cursor advances only when the pick came from it; expedited picks
                // leave it alone, and the scan skips filled slots. Example: with expedited
                // positions 10 to 12 and no mapping, the first three picks are slots 10 to 12 and
                // the cursor stays 0.
                if ((preloadDataIndex == lastPreloadApproxIndex)) {
                    ++lastPreloadApproxIndex;
                }
                
                PreloadData preloadData = mCurrentDataSource.getPreloadData(preloadDataIndex);
                setResultItem(preloadDataIndex, preloadData);
            }
        }
        finally {
            // notify the source only after it is no longer used
            mCurrentDataSource.fetchCompleted();
            mCurrentDataSource = null;                
        }
    }
    
    /*
     * Item retrieval routines, synchronized against mutation since they're not sequential!
     */
    public synchronized PreloadData getPreloadData(int itemIndex) {
        // Null before init, past the end, or for a slot not loaded yet.
        PreloadData retVal = null;
        
        if (mPreloadData != null) {
            int mappedIndex = mapAndClampIndex(itemIndex);
            if (mappedIndex < mPreloadData.length) {
                retVal = mPreloadData[mappedIndex];
                // might not be valid because of removal->set mapping, so override
                if (retVal != null) {
                    retVal.updateItemResultListIndex(itemIndex);
                }
            }            
        }    
        
        return retVal;        
    }
    
    /**
     * Get a number of preloaded items.
     * 
     * @param itemStartIndex index (in the item mapping, if any)
     * @param items destination array
     * @return number of items found in the actual preloaded data
     */
    public synchronized int getPreloadData(int itemStartIndex,
                                           PreloadData[] items) {        
        // Copies up to items.length entries from itemStartIndex on and returns how many positions
        // lay before the list end, counting unloaded ones as null entries. Example: 5 items, start
        // 3, array of 4 returns 2 and nulls entries 2 and 3. Needs mPreloadData to exist.
        int i;
        
        for (i = 0; i < items.length; i++) {
            int absoluteItemIndex = itemStartIndex + i;
            int mappedIndex = mapAndClampIndex(absoluteItemIndex);
            
            if (mappedIndex >= mPreloadData.length) {
                // all following are also OOB
                break;
            }
            if (mPreloadData[mappedIndex] != null) {
                // the actual array index might be different than the provided, if there's 
                // mapping in place
                mPreloadData[mappedIndex].updateItemResultListIndex(absoluteItemIndex);
            }
            items[i] = mPreloadData[mappedIndex];                    
        }

        int retval = i;
        
        // null out any remaining slots
        for (; i < items.length; i++) {
            items[i] = null;
        }
        
        return retval;
    }
    
    // Must remove mapping to data by pushing down all subsequent items
    public synchronized PersistenceSearchResult removeItem(int itemIndex) {
        ensureItemMappingInitialized();
        
        // Needs mPreloadData; positions at or past the count throw.
        if (itemIndex >= mMappedIndexCount) {
            throw new IndexOutOfBoundsException();                
        }
        // Example: mapping [0,1,2,3] with position 1 removed becomes [0,2,3,-1] with count 3, and
        // slot 1 is marked so the fill never loads it.
        int underlyingIndex = mIndexMapping[itemIndex];
        mRemovedItems[underlyingIndex] = true;
        
        if (itemIndex < (mMappedIndexCount - 1)) {
            System.arraycopy(mIndexMapping, 
                             itemIndex  + 1, 
                             mIndexMapping, 
                             itemIndex, 
                             mMappedIndexCount - itemIndex - 1);
        }
        // mark the freed slot:
        mIndexMapping[mMappedIndexCount - 1] = -1;
        
        mMappedIndexCount--;
        
        // at last, need to reset this in order to ensure proper
        // range accounting
        mExpeditedRangeScanStart = mExpeditedRangeStart;
        
        // Reported after the mapping changed, so a dispatcher posted now sees the new positions.
        if (mWatchedRange != null) {
            mWatchedRange.mappingRemoved(itemIndex);
        }
        
        // A slot the background fill has not loaded yet has no result to return.
        return (mPreloadData[underlyingIndex] == null) ? null : mPreloadData[underlyingIndex].getSearchResult();
    }
        
    /**
     * Before any removal the array length is the count (0 before init); after one, only
     * mMappedIndexCount positions remain.
     */
    public synchronized int getResultCount() {
        if (mIndexMapping != null) {
            return mMappedIndexCount;    
        }
        
        return (mPreloadData == null) ? 0 : mPreloadData.length;
    }
        
    /**
     * Maps each letter A to Z, case-insensitively, to the first list position whose first
     * character is that letter; absent letters take the position of the next present letter, or
     * the last position if none follows. Returns null with no first characters or no positions.
     */
    public synchronized int[] getInitialCharacterIndices() {
        int[] retVal;
        if (mFirstCharacters == null) {
            retVal = null;
        }
        else {
            // init to negative
            retVal = new int[26];
            for (int i = 0; i < 26; i++) {
                retVal[i] = -1;
            }
            
            int lastInitializedIndex;
            
            if (mIndexMapping == null) {
                if (mFirstCharacters.length == 0) {
                    return null;
                }
                
                for (int i = 0; i < mFirstCharacters.length; i++) {
                    final char c = mFirstCharacters[i];
                    
                    int cci;
                    
                    if (c >= 'A' && c <= 'Z') {
                        cci = c - 'A';
                    }
                    else if (c >= 'a' && c <= 'z') {
                        cci = c - 'a';
                    }
                    else {
                        // not a latin letter
                        cci = -1;
                    }
                    
                    if (cci >= 0  &&
                        retVal[cci] < 0) {
                        retVal[cci] = i;
                    }
                }
                
                lastInitializedIndex = mFirstCharacters.length - 1;
            }
            else {
                // only the first mMappedIndexCount entries of the mapping are valid
                if (mMappedIndexCount == 0) {
                    return null;
                }
                
                for (int i = 0; i < mMappedIndexCount; i++) {
                    // Read through the mapping so that indices match the positions shown after
                    // removals.
                    final char c = mFirstCharacters[mIndexMapping[i]];
                    
                    int cci;
                    
                    if (c >= 'A' && c <= 'Z') {
                        cci = c - 'A';
                    }
                    else if (c >= 'a' && c <= 'z') {
                        cci = c - 'a';
                    }
                    else {
                        // not a latin letter
                        cci = -1;
                    }
                    
                    if (cci >= 0  &&
                        retVal[cci] < 0) {
                        retVal[cci] = i;
                    }
                }
                
                lastInitializedIndex = mMappedIndexCount - 1;                
            }
            int lastVal = lastInitializedIndex;
            
            // Back-fills from Z down. Example: first characters a, c, c, x give a=0, c=1, x=3; y
            // and z become 3, d to w become 3, and b becomes 1. The asserts hold only if letters
            // first appear in ascending order.
            for (int i = 25; i >= 0; i--) {
                if (retVal[i] < 0) {
                    retVal[i] = lastVal;
                }
                else {
                    Assert.assertTrue(retVal[i] <= lastInitializedIndex);
                    Assert.assertTrue((retVal[i] < lastVal) || (retVal[i] == lastInitializedIndex 
                                                        && lastVal == lastInitializedIndex));
                    lastVal = retVal[i];
                }
            }
        }
        
        return retVal;
    }
}
