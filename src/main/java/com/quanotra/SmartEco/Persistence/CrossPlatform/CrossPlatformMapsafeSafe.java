package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperSafe;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * Safe backed by the Mapsafe wrapper. Item additions and removals are kept as pending changes
 * and applied on commit.
 */
class CrossPlatformMapsafeSafe implements StorageSafe, TransactionableItem {
  static final String TAG = "CrossPlatformMapsafeSafe";

  private final MapsafeWrapper mMapsafe;

  private MapsafeWrapperSafe mSafe;

  private final CrossPlatformMapsafeStore mStore;
  private boolean mNeedsCreation = false;
  /**
   * Applied in write(), additions before removals. An item is in at most one list, the one its
   * last request in the transaction put it in.
   */
  private List<StorageItem> mPendingAdditions = new ArrayList<StorageItem>();
  private List<StorageItem> mPendingDeletions = new ArrayList<StorageItem>();
  private List<StorageItem> mCachedItems = new ArrayList<StorageItem>();
  /**
   * Offset at which the cache was last reloaded; -1 before the first reload.
   */
  private int mLastItemAccessIndex = -1;

  CrossPlatformMapsafeSafe(MapsafeWrapper parent, CrossPlatformMapsafeStore store,
      MapsafeWrapperSafe safe, boolean needsCreation) {
    mSafe = safe;
    mStore = store;
    mMapsafe = parent;
    mNeedsCreation = needsCreation;
  }

  @Override
  public boolean addItem(DataStore.Transaction dummy, StorageItem item) {
    mPendingDeletions.remove(item);
    mPendingAdditions.add(item);
    
    // Dirty the cache
    mCachedItems.clear();
    mStore.addTransactionItem(this);
    
    return true;
  }

  @Override
  public boolean removeItem(DataStore.Transaction dummy, StorageItem item) {
    mPendingAdditions.remove(item);
    mPendingDeletions.add(item);
    
    // Dirty the cache
    mCachedItems.clear();
    mStore.addTransactionItem(this);
    
    return true;
  }

  @Override
  public String getName() {
    return mSafe.mName;
  }

  private void populateItems() {
    // If the cache is empty, refresh, this way we don't need to keep re-populating each round
    if (mCachedItems.isEmpty()) {
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin getItemsInSafe");
      List<MapsafeWrapperItem> items = mMapsafe.getItemsInSafe(mSafe.mId);
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end getItemsInSafe");
      
      for (MapsafeWrapperItem item : items) {
        // Loaded from storage, so the wrappers need no creation.
        mCachedItems.add(new CrossPlatformMapsafeItem(mMapsafe, mStore, item, false));
      }
    }
  }

  @Override
  public List<StorageItem> getItems(DataStore.Transaction dummy, int limit, int offset) {
    // Refresh if scrolling back or starting at 0
    if(offset <= mLastItemAccessIndex || offset == 0) {
      // Example: offsets 0, 20, 40 reload only at 0; paging forward reuses the cache.
      mCachedItems.clear();
      mLastItemAccessIndex = offset;
    }
    
    this.populateItems();

    List<StorageItem> window = new ArrayList<StorageItem>();;
    
    // Validate our window, offset bigger than the list, nothing to return on this range
    if(offset >= mCachedItems.size()) {
      //Do nothing
    }
    // Else we have at least one thing to return, so let's do that
    else {
      // A limit of 0 or one past the end returns everything from offset on
      int retSize = offset + limit > mCachedItems.size() || limit == 0 ?
                        mCachedItems.size() - offset : limit;
      // Same windowing as item attributes: 5 cached, offset 3, limit 0 gives items 3 and 4. Copied
      // so later cache clears cannot affect the result.
      window.addAll(new ArrayList<StorageItem>(mCachedItems.subList(offset, offset + retSize)));
    }
    
    return window;
  }

  @Override
  public String getDescription() {
    return mSafe.mDescription;
  }

  @Override
  public void setName(DataStore.Transaction dummy, String name) {
    mSafe.mName = name = CrossPlatformMapsafeStore.doNotAssignNull(name);
    mStore.addTransactionItem(this);
  }

  @Override
  public void write() {
    if (mNeedsCreation) {
      // Cleared before the call and set again if the create fails, so a later write() retries it.
      mNeedsCreation = false;
      
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin createSafe");
      mSafe.mId = mMapsafe.createSafe(mSafe);
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end createSafe");

      if (mSafe.mId == null || mSafe.mId.isEmpty()) {
        Logger.e(TAG, "Error creating safe: " + mMapsafe.getLastError());
        if (CrossPlatformMapsafeStore.traceEnabled())
          Logger.v(TAG, "Current stack: ", new StorageStore.StorageException(""));
        mNeedsCreation = true;
        throw new IllegalStateException("Error creating safe: " + mMapsafe.getLastError());
      }
    }
    else {
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin updateSafe");
      if(!mMapsafe.updateSafe(mSafe)) {
        Logger.e(TAG, "Error updating safe: " + mMapsafe.getLastError());
        if (CrossPlatformMapsafeStore.traceEnabled())
          Logger.v(TAG, "Current stack: ", new StorageStore.StorageException(""));
      }
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end updateSafe");
    }
    
    // Ids are read now, so an item created in this transaction must already have been written to
    // have one.
    for(StorageItem i : mPendingAdditions) {

      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin addItemToSafe");
      if(!mMapsafe.addItemToSafe(i.getSourceId(), mSafe.mId)) {
        Logger.e(TAG, "Error adding item to safe: " + mMapsafe.getLastError());
        if (CrossPlatformMapsafeStore.traceEnabled())
          Logger.v(TAG, "Current stack: ", new StorageStore.StorageException(""));
      }
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end addItemToSafe");
    }
    for(StorageItem i : mPendingDeletions) {

      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin removeItemFromSafe");
      if (!mMapsafe.removeItemFromSafe(i.getSourceId(), mSafe.mId)) {
        Logger.e(TAG, "Error removing item from safe: " + mMapsafe.getLastError());
        if (CrossPlatformMapsafeStore.traceEnabled())
          Logger.v(TAG, "Current stack: ", new StorageStore.StorageException(""));
      }
      if (CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end getItem");
    }
    
    mPendingAdditions.clear();
    mPendingDeletions.clear();
    // Next read reloads, picking up the committed membership.
    mCachedItems.clear();
  }

  @Override
  public void rollback() { 
    // Reload the safe and drop all pending changes
    mSafe = mMapsafe.getSafe(mSafe.mId);
    // Pending membership changes are dropped without touching storage.
    mPendingAdditions.clear();
    mPendingDeletions.clear();
    mCachedItems.clear();
  }

  @Override
  public String getSourceId() {
    return mSafe.mId;
  }
}
