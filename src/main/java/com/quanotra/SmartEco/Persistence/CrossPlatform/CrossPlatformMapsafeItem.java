/*
 * Wraps one raw Mapsafe item as a storage item whose edits are deferred until the transaction is
 * committed. Setters and attribute changes modify the raw item in memory and register this object
 * with the store through addTransactionItem. write() then creates, deletes or updates the item in
 * Mapsafe. rollback() reloads the stored copy instead. Attribute, address and geometry wrappers
 * are built lazily from the raw item and are dropped whenever it is reloaded. Local ids come from
 * a static map that every instance shares.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageAddress;
import com.quanotra.SmartEco.Persistence.StorageAttribute;
import com.quanotra.SmartEco.Persistence.StorageGeometry;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class CrossPlatformMapsafeItem implements StorageItem, TransactionableItem {

  static final String TAG = "CrossPlatformMapsafeItem";
  
  private final MapsafeWrapper mMapsafe;
  private MapsafeWrapperItem   mItem;
  private final CrossPlatformMapsafeStore mStore;
  
  /**
   * Keyed by source id and shared by every instance. A new id gets the map's current size, so the
   * first three distinct ids looked up receive 0, 1 and 2, and they keep those numbers for as long
   * as the class is loaded.
   */
  private static Map<String,Long> localIdMap = new HashMap<String,Long>();
  
  /**
   * True for an item not yet stored. It is cleared only in write()'s reload block, which a failed
   * create returns before reaching.
   */
  private boolean mNeedsCreating = false;
  private boolean mNeedsDeleting = false;
  /**
   * Set when a new attribute is added, so that write() reloads the item and rebuilds the attribute
   * wrappers from stored data.
   */
  private boolean mNeedsToRefreshAttributeIds = false;
  
  //Caches
  private StorageAddress mCachedAddress = null;
  private StorageGeometry mCachedGeometry = null;
  /**
   * An empty list means "not filled yet". populateAttributes() rebuilds it from mItem only in that
   * case, so an item with no attributes is rescanned on each call.
   */
  private List<StorageAttribute> mCachedAttributes = new ArrayList<StorageAttribute>();
  
  
  CrossPlatformMapsafeItem(MapsafeWrapper parent, CrossPlatformMapsafeStore store,
      MapsafeWrapperItem item, boolean needsCreation) {
    mMapsafe = parent;
    mStore = store;
    mItem = item;
    mNeedsCreating = needsCreation;
  }
  
  // Wraps the raw attributes of the item into the attribute cache
  private void populateAttributes() {
    // We don't populate if the cache isn't empty, that way we can run this method without
    // re-populating
    if(mCachedAttributes.isEmpty()) {
      for (MapsafeWrapperAttribute a : mItem.mAttributes) {
        mCachedAttributes.add(new CrossPlatformMapsafeAttribute(mMapsafe, this, a));
      }
    }
  }
  
  @Override
  public List<StorageAttribute> findAttributesByKey(DataStore.Transaction dummy, String key) {
    // Keys are compared exactly. Every attribute sharing the key is returned, in cache order.
    populateAttributes();
    List<StorageAttribute> foundAttributes = new ArrayList<StorageAttribute>();
    for(StorageAttribute attr : mCachedAttributes) {
      if(attr.getKey().equals(key)) {
        foundAttributes.add(attr);
      }
    }
    return foundAttributes;
  }

  @Override
  public boolean deleteAttribute(DataStore.Transaction dummy, StorageAttribute attribute) {
    populateAttributes();
    boolean didDelete = false;
    // The cache and the raw list are searched separately by source id. Each loop stops right after
    // its removal, so the for-each iterator is never advanced past a modified list.
    for(StorageAttribute cs : mCachedAttributes) {
      if(cs.getSourceId().equals(attribute.getSourceId())) {
        mCachedAttributes.remove(cs);
        didDelete = true;
        break;
      }
    }
    for(MapsafeWrapperAttribute ma : mItem.mAttributes) {
      if(ma.mId.equals(attribute.getSourceId())) {
        mItem.mAttributes.remove(ma);
        didDelete = !didDelete ? false : true; //Might have already gotten it off the cache
        break;
      }
    }
    
    // The stored attribute is deleted through Mapsafe immediately rather than deferred to write(),
    // whichever lists held it.
    CrossPlatformMapsafeAttribute.delete(mMapsafe, this, attribute.getSourceId());
    
    return didDelete;
  }

  /**
   * Puts the wrapper a into the cache in place of the entry whose source id equals w.mId, keeping
   * its position. If no entry matches, it is appended. Returns a.
   */
  StorageAttribute refreshAttribute(MapsafeWrapperAttribute w, String key,
      StorageAttribute.AttributeType attrType, StorageAttribute a) {
    boolean didReplace = false;
    
    for(int i = 0; i < mCachedAttributes.size(); i++) {
      if(mCachedAttributes.get(i).getSourceId().equals(w.mId)) {
        mCachedAttributes.set(i, a);
        didReplace = true;
        break;
      }
    }
    
    // Not in the cache yet, so add it
    if(!didReplace) {
      mCachedAttributes.add(a);
    }
    
    return a;
  }
  
  @Override
  public StorageAttribute createAttribute(DataStore.Transaction dummy, String key, String metadata,
      String value, StorageAttribute.AttributeType type) {
    
    // An item without an id cannot own attributes, so this throws before any cache or raw list is
    // touched.
    if(mItem.mId == null || mItem.mId.equals("")) {
      throw new IllegalStateException(mItem.mName + " has an empty ID");
    }
    
    populateAttributes();
    StorageAttribute attr;
    
    // Check if we already have it
    for(StorageAttribute ca : mCachedAttributes) {
      if(ca.getKey().equals(key) && ca.getMetadata().equals(metadata)) {
        ca.setValue(dummy, value, type);
        return ca;
      }
    }
    
    CrossPlatformMapsafeAttribute ca =
      CrossPlatformMapsafeAttribute.create(mMapsafe, this, key, metadata, value, type);
    attr = ca;
    // The raw attribute is added to mItem as well, so the raw list and the cache stay in step
    // until write() reloads both.
    mItem.mAttributes.add(ca.getRawAttribute());
    
    mCachedAttributes.add(attr);
    mNeedsToRefreshAttributeIds = true;
    
    setDirty(dummy);
    return attr;
  }

  @Override
  public String getSourceId() {
    return mItem.mId;
  }

  @Override
  public long getLocalId() {
    // Example: for the first two distinct ids seen, the map is empty and then holds one entry, so
    // they get 0 and 1. A repeated id returns its stored number.
    Long localId = localIdMap.get(mItem.mId);
    if(localId == null) {
      localId = (long) localIdMap.size();
      localIdMap.put(mItem.mId, localId);
    }
    return localId;
  }

  @Override
  public String getName() {
   return mItem.mName;
  }

  @Override
  public boolean setName(DataStore.Transaction dummy, String name) {
    mItem.mName = name = CrossPlatformMapsafeStore.doNotAssignNull(name);
    mStore.addTransactionItem(this);
    return true;
  }

  @Override
  public String getObjectType() {
    return mItem.mObjectType;
  }

  @Override
  public List<StorageSafe> getSafes(DataStore.Transaction dummy, int limit, int offset) {
    // Offset 0 with limit 0 is passed to fetch everything. In the Mapsafe safe, offset 0 also
    // reloads the safe's item list, so membership reflects stored data plus each safe's own
    // reload.
    List<StorageSafe> allSafes = mStore.getAllSafes(dummy, 0, 0);
    List<StorageSafe> safesWithMe = new ArrayList<StorageSafe>();
    // Slow operation: we have to look at the items of all safes to find the ones holding this item
    for(StorageSafe s : allSafes) {
      List<StorageItem> safeItems = s.getItems(dummy, 0, 0);
      for(StorageItem i : safeItems) {
        if(i.getSourceId().equals(mItem.mId)) {
          safesWithMe.add(s);
          break;
        }
      }
    }
    return safesWithMe;
  }

  @Override
  public boolean setObjectType(DataStore.Transaction dummy, String objectType) {
    mItem.mObjectType = objectType = CrossPlatformMapsafeStore.doNotAssignNull(objectType);
    mStore.addTransactionItem(this);
    return false;
  }

  @Override
  public List<StorageAttribute> getAttributes(DataStore.Transaction dummy, int limit, int offset) {
    populateAttributes();
    List<StorageAttribute> window = new ArrayList<StorageAttribute>();;
    
    // Validate our window, offset bigger than the list, nothing to return on this range
    if(offset >= mCachedAttributes.size()) {
      //Do nothing
    }
    
    // Else we have at least one thing to return, so let's do that
    else {
      // A limit of 0 or one past the end returns everything from offset on
      int retSize = offset + limit > mCachedAttributes.size() || limit == 0 ?
                        mCachedAttributes.size() - offset : limit;
      // Copying the subList detaches the result from the cache, which populateAttributes and
      // write() mutate later.
      window.addAll(new ArrayList<StorageAttribute>(mCachedAttributes.subList(offset, offset + retSize)));
    }
    
    return window;
  }

  @Override
  public StorageGeometry getGeometry() {
    // Built once and reused until write() or rollback() reloads the item and nulls it.
    if(mCachedGeometry == null) {
      mCachedGeometry = new CrossPlatformMapsafeGeometry(this);
    }
    return mCachedGeometry;
  }

  @Override
  public boolean delete() {
    // Only marks the item. The Mapsafe delete runs when the store calls write().
    mNeedsDeleting = true;
    mStore.addTransactionItem(this);
    return false;
  }

  @Override
  public String getDescription() {
    return mItem.mDescription;
  }

  @Override
  public boolean setDescription(DataStore.Transaction dummy, String description) {
    mItem.mDescription = description = CrossPlatformMapsafeStore.doNotAssignNull(description);
    mStore.addTransactionItem(this);
    return false;
  }

  @Override
  public StorageAddress getAddress() {
    if(mCachedAddress == null) {
      // Wraps mItem's current address. After a reload this field is null again, so the next call
      // wraps the fresh address.
      mCachedAddress = new CrossPlatformMapsafeAddress(this, mItem.mAddress);
    }
    
    return (mCachedAddress != null ? mCachedAddress : null);
  }
  
  String getGeometryInternal() {
    return mItem.mGeometry;
  }
  
  void setGeometryInternal(DataStore.Transaction dummy, String wktGeometry) {
    mItem.mGeometry = wktGeometry = CrossPlatformMapsafeStore.doNotAssignNull(wktGeometry);
    mStore.addTransactionItem(this);
  }

  void setDirty(DataStore.Transaction dummy) {
    mStore.addTransactionItem(this);
  }

  @Override
  public void write() {
    // Only an item that is both pending creation and pending deletion skips every Mapsafe call.
    // Otherwise creation takes precedence over deletion, and deletion over a plain update.
    if(!mNeedsCreating || !mNeedsDeleting) {      //Skip items created and deleted in the same transaction
      if(mNeedsCreating) {
        if(CrossPlatformMapsafeStore.traceEnabled())
          Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin createItem [" + mItem.mName +
                   " : " + mItem.mObjectType + "] " + CrossPlatformMapsafeStore.getMinistack());
        
        String newId = mMapsafe.createItem(mItem);
        
        if(CrossPlatformMapsafeStore.traceEnabled())
          Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end createItem [" + newId + "]");
        
        // A null or empty id means the create failed. Returning here skips the reload, so
        // mNeedsCreating stays true and a later write() attempts the create again.
        if(newId == null || newId.isEmpty()) {
          Logger.e(TAG, "Error creating item: " + mMapsafe.getLastError());
          if(CrossPlatformMapsafeStore.traceEnabled())
            Logger.v(TAG, "Current stack: ", new StorageStore.StorageException("")); //Just trying to spit out the stack
          return;
        }
        else {
          mItem.mId = newId;
        }
      }
      else if(mNeedsDeleting) {
        if(CrossPlatformMapsafeStore.traceEnabled())
          Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin deleteItem " + CrossPlatformMapsafeStore.getMinistack());
        
        boolean success = mMapsafe.deleteItem(mItem.mId);
        if(!success) {
          Logger.e(TAG, "Error deleting item: " + mMapsafe.getLastError());
          if(CrossPlatformMapsafeStore.traceEnabled())
            Logger.v(TAG, "Current stack: ", new StorageStore.StorageException("")); //Just trying to spit out the stack
        }
        
        if(CrossPlatformMapsafeStore.traceEnabled())
          Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end deleteItem");
      }
      else {
        if(CrossPlatformMapsafeStore.traceEnabled())
          Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin updateItem " + CrossPlatformMapsafeStore.getMinistack());
        
        // Update failures are only logged. The in-memory edits stay in mItem and nothing is thrown
        // to the caller.
        boolean success = mMapsafe.updateItem(mItem);
        if(!success) {
          Logger.e(TAG, "Error updating item: " + mMapsafe.getLastError());
          if(CrossPlatformMapsafeStore.traceEnabled())
            Logger.v(TAG, "Current stack: ", new StorageStore.StorageException("")); //Just trying to spit out the stack
        }
        if(CrossPlatformMapsafeStore.traceEnabled())
          Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end updateItem");
      }
    }
    
    // Reload the item so the caches pick up the stored ids
    if(mNeedsToRefreshAttributeIds || mNeedsCreating) {
      mNeedsCreating = false;
      mNeedsToRefreshAttributeIds = false;
      
      if(CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin getItem " + CrossPlatformMapsafeStore.getMinistack());
      
      // Replacing mItem makes every cached wrapper refer to the old raw object, which is why all
      // three caches are reset right after.
      mItem = mMapsafe.getItem(mItem.mId);
      
      if(CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end getItem");
      
      mCachedAddress = null;
      mCachedGeometry = null;
      mCachedAttributes.clear();
    }
  }

  @Override
  public void rollback() {
    // If not needing to create the item then we are not "new", so there is stored data
    // that we can query, otherwise just drop it since it's new and hasn't been committed
    if(!mNeedsCreating) {
      if(CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "begin getItem " + CrossPlatformMapsafeStore.getMinistack());
      
      // Reloading discards all in-memory edits to name, type, description, geometry, address and
      // attributes in favour of the stored values.
      mItem = mMapsafe.getItem(mItem.mId);
      
      if(CrossPlatformMapsafeStore.traceEnabled())
        Logger.d(CrossPlatformMapsafeStore.TRACE_TAG, "end getItem");
      
      mCachedAddress = null;
      mCachedGeometry = null;
      mCachedAttributes.clear();
      
      // The pending flags are cleared only on this branch. An item still waiting for creation
      // keeps its edits and its flags.
      mNeedsDeleting = false;
      mNeedsToRefreshAttributeIds = false;
    }
  }
}
