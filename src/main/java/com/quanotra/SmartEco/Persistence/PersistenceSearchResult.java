package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.KeywordMatchInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * Base class for persistence objects that can be used as search results.
 */

public abstract class PersistenceSearchResult extends LazyPersistedObject implements ISearchResult {
    // Internal Attribute names
    protected static final String ATTRIBUTE_NAME_ADDED_TO_WISHLIST_TIME = "addedToWishlistTime";
    protected static final String ATTRIBUTE_NAME_LAST_USAGE_TIME = "lastUsageTime";
    
    /**
     * One shared unmodifiable list serves every result that has no POI type component. Callers
     * must not modify a returned list.
     */
    private static final List<Integer> EMPTY_POI_TYPE_IDS = Collections.unmodifiableList(new ArrayList<Integer>());
    
    /**
     * These are the properties that identify a rich POI entry (has more information than
     * would pass through the product POI setup path). 
     */
    private static EnumSet<INameAndAddress.AddressComponentType> mRichPOIIndicators = EnumSet.noneOf(INameAndAddress.AddressComponentType.class);
    static {
        // A result counts as rich if any one of these component types is present.
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_GOOGLE_LOCATION);
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_YELP_LOCATION);
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_BING_LOCATION);
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_BESTPARKING_LOCATION);
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_FOURSQUARE_LOCATION);
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TRUELOCAL_LOCATION);
        mRichPOIIndicators.add(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAVTEQ_ADS_CAMPAIGN_ID);
    }
    
    /**
     * Construct instance that uses the passed entity as backing store.
     * 
     * @param entity entity that will be used for object data storage.
     */
    PersistenceSearchResult(BackingEntity entity, DataStore.Transaction bindingTransaction) {
        super(entity, bindingTransaction);
    }
    
// from ISearchResult
    
    /**
     * @see ISearchResult#getKeywordMatch(INameAndAddress.AddressComponentType)
     */
    @Override
    public KeywordMatchInfo getKeywordMatch(INameAndAddress.AddressComponentType componentType) { return null;}
    
    /**
     * @see ISearchResult#getKeywordMatchRank()
     */
    @Override
    public long getKeywordMatchRank() {return 0;}
    
    /**
     * @see ISearchResult#getPOITypeIDs()
     */
    @Override
    public List<Integer> getPOITypeIDs() {
        String componentString = getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS);
        List<Integer> result;
        if (componentString == null) {
            result = EMPTY_POI_TYPE_IDS;
        } else {
            result = new ArrayList<Integer>();
            // The -1 limit keeps trailing empty pieces. Empty, padded or out-of-range pieces fail
            // parsing and are skipped. Example: "12,,7," splits to ["12", "", "7", ""] and yields
            // [12, 7].
            String[] poiTypeStrings = componentString.split(",", -1);
            for (String poiTypeString : poiTypeStrings) {
                try {
                    int poiTypeID = Integer.parseInt(poiTypeString);
                    result.add(poiTypeID);
                } catch (NumberFormatException e) {
                    // Ignore the invalid part
                }
            }
        }
        return result;
    }
    
    /**
     * @see ISearchResult#getProviderName()
     */
    @Override
    public String getProviderName() {
        // Fixed provider name for every persisted result.
        return "Persistence";
    }
    
// from INameAndAddress

    /**
     * Get the value associated with an address component.
     * 
     * @see INameAndAddress#getAddressComponent(INameAndAddress.AddressComponentType)
     */
    @Override
    public final String getAddressComponent(INameAndAddress.AddressComponentType componentType) {
        IAddressComponents components = getAddressComponents();
        // With no components, every component type reads as null.
        String result = components == null ? null : components.getComponent(componentType);
        return result;
    }
    
    /**
     * Retrieves the name of this result.
     * 
     * @see INameAndAddress#getName()
     */
    @Override
    public String getName() {
        return getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME);
    }

    /**
     * See if the POI is "rich" (has more than just a name and a single address).
     * 
     * @see INameAndAddress#isRichPOI()
     */
    @Override
    public final boolean isRichPOI() {
        // The loop stops at the first indicator found. With no components, the result is never
        // rich.
        boolean result = false;
        IAddressComponents components = getAddressComponents();
        if (components != null) {
            for (INameAndAddress.AddressComponentType componentType : mRichPOIIndicators) {
                if (components.hasComponent(componentType)) {
                    result = true;
                    break;
                }
            }
        }
        return result;
    }
    
// from ISearchResult
    
    // These methods delegate to the location so preserve the consistency of implementation

    /**
     * @see IKeyValuePairs#doesKeyExist(String)
     */
    @Override
    public boolean doesKeyExist(String key) {
        // Each key/value call fetches its own location and releases it in finally, even if the
        // delegate throws. A missing location reads as no key.
        boolean result;
        Location location = getLocation();
        if (location == null) {
            result = false;
        } else {
            try {
                result = location.doesKeyExist(key);
            } finally {
                location.release();
            }
        }
        return result;
    }
    
    /**
     * @see IKeyValuePairs#numberOfKeys()
     */
    @Override
    public long numberOfKeys() {
        // A missing location reports zero keys.
        long result;
        Location location = getLocation();
        if (location == null) {
            result = 0;
        } else {
            try {
                result = location.numberOfKeys();
            } finally {
                location.release();
            }
        }
        return result;
    }
    
    /**
     * @see IKeyValuePairs#keyForIndex(long)
     */
    @Override
    public String keyForIndex(long index) {
        // A missing location gives a null key for any index.
        String result;
        Location location = getLocation();
        if (location == null) {
            result = null;
        } else {
            try {
                result = location.keyForIndex(index);
            } finally {
                location.release();
            }
        }
        return result;
    }
    
    /**
     * @see IKeyValuePairs#numberOfValuesForKey(String)
     */
    @Override
    public long numberOfValuesForKey(String key) {
        // A missing location reports zero values for any key.
        long result;
        Location location = getLocation();
        if (location == null) {
            result = 0;
        } else {
            try {
                result = location.numberOfValuesForKey(key);
            } finally {
                location.release();
            }
        }
        return result;
    }

    /**
     * @see IKeyValuePairs#valueForKeyAtIndex(String, long) 
     */
    @Override
    public String valueForKeyAtIndex(String key,
                                     long index) {
        // A missing location gives a null value for any key and index.
        String result;
        Location location = getLocation();
        if (location == null) {
            result = null;
        } else {
            try {
                result = location.valueForKeyAtIndex(key, index);
            } finally {
                location.release();
            }
        }
        return result;
    }
    
    /**
     * NOT TO BE CALLED FROM APPLICATION CODE.
     * 
     * @return Returns the native reference. If this is zero, the method failed.
     */
    @Override
    public int getNativeID_IKeyValuePairs() {
        // Zero is returned both when there is no location and when the delegate fails.
        int result;
        Location location = getLocation();
        if (location == null) {
            result = 0;
        } else {
            try {
                result = location.getNativeID_IKeyValuePairs();
            } finally {
                location.release();
            }
        }
        return result;
    }
    
// Transaction-based API
    
    /**
     * Get the name that the user has given to this location.
     * 
     * @return Currently stored name.
     */
    public String getPersistedName() {
        return getBackingEntity().getName();
    }
    
    /**
     * Sets the name given to this location.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     * @param newName The new name for the location.
     */
    public void setPersistedName(DataStore.Transaction transaction, String newName) {
        getBackingEntity().setName(transaction, newName);
    }
        
    /**
     * Retrieves the safes this location belongs to.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     * 
     * @return Safes that this location belongs to.
     */
    public Set<String> getSafes(DataStore.Transaction transaction) {
        return getBackingEntity().getSafes(transaction);
    }
    
    /**
     * Adds this location to a safe.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     * 
     * @param safeName Name of safe this object should be placed in.
     * 
     * @return True if this location was not in the safe before (it was added) and false if
     * it already belonged to the safe.
     */
    public boolean addToSafe(DataStore.Transaction transaction, String safeName) {
        // The membership check decides the return value. addToSafe on the entity is called only
        // when the safe is not already listed.
        boolean wasAdded;
        Set<String> safes = getBackingEntity().getSafes(transaction);
        if (safes.contains(safeName)) {
            wasAdded = false;
        } else {
            getBackingEntity().addToSafe(transaction, safeName);
            wasAdded = true;
        }
        return wasAdded;
    }
    
    /**
     * Removes the location from a safe.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     * 
     * @param safeName Name of the safe this object should no longer be in.
     */
    public void removeFromSafe(DataStore.Transaction transaction, String safeName) {
        getBackingEntity().removeFromSafe(transaction, safeName);
    }
    
    /**
     * Removes this location from all the safes it is in.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     */
    public void removeFromAllSafes(DataStore.Transaction transaction) {
        getBackingEntity().removeFromAllSafes(transaction);
    }
    
    /**
     * Gets the last time location was added to wishlist.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     * 
     * @return Last time location was added to wishlist.
     */
    public Date getLastAddedToWishlist(DataStore.Transaction transaction) {
        return getBackingEntity().getLastAddedToWishlist(transaction);
    }

    /**
     * Updates the last time location was added to wishlist.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     */
    public void updateLastAddedToWishlist(DataStore.Transaction transaction) {
        getBackingEntity().updateLastAddedTime(transaction);
    }
    
    /**
     * Gets the last time of location usage.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     * 
     * @return Last time of location usage.
     */
    public Date getLastUsageTime(DataStore.Transaction transaction) {
        return getBackingEntity().getLastUsageTime(transaction);
    }

    /**
     * Updates the last time this location was used.
     * 
     * @param transaction Transaction to use. Must belong to the operating thread.
     */
    public void updateLastUsageTime(DataStore.Transaction transaction) {
        getBackingEntity().updateLastUsageTime(transaction);
    }
    
// Transaction-less (Transaction is obtained from object thread) API - use this if you only
// access one property at a time so the overhead of obtaining/closing the transaction is
// acceptable
    
    /**
     * @deprecated Use {@link #setPersistedName(DataStore.Transaction, String)}
     */
    @Deprecated
    public void setPersistedName(String newName) { 
        // Each deprecated wrapper opens its own transaction and always closes it in finally,
        // including when the call throws.
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            setPersistedName(transaction, newName);
        } finally {
            closeOperationTransaction(transaction);
        }
    }
        
    /**
     * @deprecated Use {@link #getSafes(DataStore.Transaction)}
     */
    @Deprecated
    public Set<String> getSafes() {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            return getSafes(transaction);
        } finally {
            closeOperationTransaction(transaction);
        }
    }
    
    /**
     * @deprecated Use {@link #addToSafe(DataStore.Transaction, String)}
     */
    @Deprecated
    public void addToSafe(String safeName) {
        // The wrapped call's added/already-present result is discarded here.
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            addToSafe(transaction, safeName);
        } finally {
            closeOperationTransaction(transaction);
        }
        
    }
    
    /**
     * @deprecated Use {@link #removeFromSafe(DataStore.Transaction, String)}
     */
    @Deprecated
    public void removeFromSafe(String safeName) {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            removeFromSafe(transaction, safeName);
        } finally {
            closeOperationTransaction(transaction);
        }
    }
    
    /**
     * @deprecated Use {@link #removeFromAllSafes(DataStore.Transaction)}
     */
    @Deprecated
    public void removeFromAllSafes() {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            removeFromAllSafes(transaction);
        } finally {
            closeOperationTransaction(transaction);
        }
    }
    
    /**
     * @deprecated Use {@link #getLastUsageTime(DataStore.Transaction)}
     */
    @Deprecated
    public Date getLastUsageTime() {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            return getLastUsageTime(transaction);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    /**
     * @deprecated Use {@link #updateLastUsageTime(DataStore.Transaction)}
     */
    @Deprecated
    public void updateLastUsageTime() {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            updateLastUsageTime(transaction);
        } finally {
            closeOperationTransaction(transaction);
        }
    }
}
