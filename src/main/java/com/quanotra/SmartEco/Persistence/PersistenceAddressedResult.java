/*
 * Caches the address components of a persisted object, which subclasses fill on demand through
 * fillStoredAddressComponents, and releases the cached object whenever it is replaced or this
 * object is released. It also keeps location backlinks in step when a trip's or contact's list of
 * locations changes. updateBacklinks compares the old and new arrays by entity ID through
 * getDifferentLocations, then adds a backlink to each location found only in the new array and
 * removes it from each location found only in the old one. One set of overloads takes resolved
 * PersistedLocation arrays and the other takes lazy entries that may hold only serialized location
 * data.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.MutableAddressComponents;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Persistence objects that has address components must inherit from this class.
 */

public abstract class PersistenceAddressedResult extends PersistenceSearchResult {
    /**
     * Cached components, null until first requested or after a release. This object owns the
     * value, so replacing it through setStoredAddressComponents releases the previous one.
     */
    private MutableAddressComponents mAddressComponents;
    
    PersistenceAddressedResult(BackingEntity entity, DataStore.Transaction bindingTransaction) {
        super(entity, bindingTransaction);
    }
    
    @Override
    public final void release() {
        // Drops the cached components before the base release runs, so they are not held past the
        // release of this object.
        setStoredAddressComponents(null);
        super.release();
    }
    
    protected final void setStoredAddressComponents(MutableAddressComponents addressComponents) {
        // Releases whatever was cached before storing the new value, and the caller hands
        // ownership of the new value to this object. Passing null only empties the cache, so the
        // next getAddressComponents call runs fillStoredAddressComponents again.
        if (mAddressComponents != null) mAddressComponents.release();
        mAddressComponents = addressComponents;
    }
    
    // Locations are compared by entity ID: those whose ID is only among the new ones are
    // added, those whose ID is only among the old ones are removed.
    private void getDifferentLocations(PersistedLocation[] oldLocations, PersistedLocation[] newLocations, List<PersistedLocation> addedLocations, List<PersistedLocation> removedLocations) {
        // TreeSets remove duplicate IDs, and a null array counts as empty. For example, old IDs
        // {A,B} and new IDs {B,C} give removed {A} and added {C}, and B is left alone. With a null
        // old array, every new location counts as added.
        Set<String> oldLocationsEntityIDs = new TreeSet<String>();
        Set<String> newLocationsEntityIDs = new TreeSet<String>();
        if (oldLocations != null) {
            for (PersistedLocation location : oldLocations) {
                BackingEntity locationEntity = location.getBackingEntity();
                oldLocationsEntityIDs.add(locationEntity.getEntityID());
            }
        }
        if (newLocations != null) {
            for (PersistedLocation location : newLocations) {
                BackingEntity locationEntity = location.getBackingEntity();
                newLocationsEntityIDs.add(locationEntity.getEntityID());
            }
        }
        Set<String> removedBySet = new TreeSet<String>(oldLocationsEntityIDs);
        removedBySet.removeAll(newLocationsEntityIDs);
        Set<String> addedBySet = new TreeSet<String>(newLocationsEntityIDs);
        addedBySet.removeAll(oldLocationsEntityIDs);
        // The second pass maps the differing IDs back to the location objects. If two entries in
        // one array share an ID, both entries land in the output list.
        if (oldLocations != null) {
            for (PersistedLocation location : oldLocations) {
                BackingEntity locationEntity = location.getBackingEntity();
                String locationID = locationEntity.getEntityID();
                if (removedBySet.contains(locationID)) removedLocations.add(location);
            }
        }
        if (newLocations != null) {
            for (PersistedLocation location : newLocations) {
                BackingEntity locationEntity = location.getBackingEntity();
                String locationID = locationEntity.getEntityID();
                if (addedBySet.contains(locationID)) addedLocations.add(location);
            }
        }
    }    

    /**
     * Backlinks to the trip are added before stale ones are removed, and both steps use the
     * caller's transaction.
     */
    protected void updateBacklinks(DataStore.Transaction transaction, PersistedLocation[] oldLocations, PersistedLocation[] newLocations, PersistedTrip persistedTrip) {
        List<PersistedLocation> addedLocations = new ArrayList<PersistedLocation>();
        List<PersistedLocation> removedLocations = new ArrayList<PersistedLocation>();
        getDifferentLocations(oldLocations, newLocations, addedLocations, removedLocations);
        for (PersistedLocation location : addedLocations) location.addBacklink(transaction, persistedTrip);
        for (PersistedLocation location : removedLocations) location.removeBacklink(transaction, persistedTrip);
    }
    
    /**
     * Works the same way as the trip overload, except that the backlink points to a contact.
     */
    protected void updateBacklinks(DataStore.Transaction transaction, PersistedLocation[] oldLocations, PersistedLocation[] newLocations, PersistedContact persistedContact) {
        List<PersistedLocation> addedLocations = new ArrayList<PersistedLocation>();
        List<PersistedLocation> removedLocations = new ArrayList<PersistedLocation>();
        getDifferentLocations(oldLocations, newLocations, addedLocations, removedLocations);
        for (PersistedLocation location : addedLocations) location.addBacklink(transaction, persistedContact);
        for (PersistedLocation location : removedLocations) location.removeBacklink(transaction, persistedContact);
    }
    
    // See comment above for operation details
    private void getDifferentLocations(LazyPersistedObject.LazyLocationEntry[] oldLocations, LazyPersistedObject.LazyLocationEntry[] newLocations, List<LazyPersistedObject.LazyLocationEntry> addedLocations, List<LazyPersistedObject.LazyLocationEntry> removedLocations) {
        Set<String> oldLocationsEntityIDs = new TreeSet<String>();
        Set<String> newLocationsEntityIDs = new TreeSet<String>();
        // A single LocationReferenceData is reused for every entry. Its mEntityID is overwritten
        // each time, either from the resolved location's backing entity or by splitting the
        // serialized string, so it is read straight after being set.
        BackingEntity.LocationReferenceData locationReferenceData = new BackingEntity.LocationReferenceData();
        if (oldLocations != null) {
            for (LazyPersistedObject.LazyLocationEntry location : oldLocations) {
                if (location.mPersistedLocation != null) {
                    BackingEntity locationEntity = location.mPersistedLocation.getBackingEntity();
                    locationReferenceData.mEntityID = locationEntity.getEntityID();
                } else {
                    locationReferenceData.splitSingleLocationString(location.mSerializedLocationData);
                }
                oldLocationsEntityIDs.add(locationReferenceData.mEntityID);
            }
        }
        if (newLocations != null) {
            for (LazyPersistedObject.LazyLocationEntry location : newLocations) {
                if (location.mPersistedLocation != null) {
                    BackingEntity locationEntity = location.mPersistedLocation.getBackingEntity();
                    locationReferenceData.mEntityID = locationEntity.getEntityID();
                } else {
                    locationReferenceData.splitSingleLocationString(location.mSerializedLocationData);
                }
                newLocationsEntityIDs.add(locationReferenceData.mEntityID);
            }
        }
        Set<String> removedBySet = new TreeSet<String>(oldLocationsEntityIDs);
        removedBySet.removeAll(newLocationsEntityIDs);
        Set<String> addedBySet = new TreeSet<String>(newLocationsEntityIDs);
        addedBySet.removeAll(oldLocationsEntityIDs);
        // IDs are derived again here rather than kept from the first pass, which is why both
        // branches are repeated for each array.
        if (oldLocations != null) {
            for (LazyPersistedObject.LazyLocationEntry location : oldLocations) {
                if (location.mPersistedLocation != null) {
                    BackingEntity locationEntity = location.mPersistedLocation.getBackingEntity();
                    locationReferenceData.mEntityID = locationEntity.getEntityID();
                } else {
                    locationReferenceData.splitSingleLocationString(location.mSerializedLocationData);
                }
                if (removedBySet.contains(locationReferenceData.mEntityID)) {
                    removedLocations.add(location);
                }
            }
        }
        if (newLocations != null) {
            for (LazyPersistedObject.LazyLocationEntry location : newLocations) {
                if (location.mPersistedLocation != null) {
                    BackingEntity locationEntity = location.mPersistedLocation.getBackingEntity();
                    locationReferenceData.mEntityID = locationEntity.getEntityID();
                } else {
                    locationReferenceData.splitSingleLocationString(location.mSerializedLocationData);
                }
                if (addedBySet.contains(locationReferenceData.mEntityID)) {
                    addedLocations.add(location);
                }
            }
        }
    }    

    protected void updateBacklinks(DataStore.Transaction transaction, LazyPersistedObject.LazyLocationEntry[] oldLocations, LazyPersistedObject.LazyLocationEntry[] newLocations, PersistedTrip persistedTrip) {
        List<LazyPersistedObject.LazyLocationEntry> addedLocations = new ArrayList<LazyPersistedObject.LazyLocationEntry>();
        List<LazyPersistedObject.LazyLocationEntry> removedLocations = new ArrayList<LazyPersistedObject.LazyLocationEntry>();
        getDifferentLocations(oldLocations, newLocations, addedLocations, removedLocations);
        for (LazyPersistedObject.LazyLocationEntry lazyLocationEntry : addedLocations) {
            // Only the entries that differ are resolved to PersistedLocation objects, so entries
            // present in both arrays are never resolved.
            PersistedLocation persistedLocation = resolveLazyLocation(lazyLocationEntry);
            persistedLocation.addBacklink(transaction, persistedTrip);
        }
        for (LazyPersistedObject.LazyLocationEntry lazyLocationEntry : removedLocations) {
            PersistedLocation persistedLocation = resolveLazyLocation(lazyLocationEntry);
            persistedLocation.removeBacklink(transaction, persistedTrip);
        }
    }    
    
    @Override
    public IAddressComponents getAddressComponents() {
        // The cache is filled on first use. Later calls return the same object until a release or
        // setStoredAddressComponents replaces it.
        if (mAddressComponents == null) fillStoredAddressComponents();
        return mAddressComponents;
    }
    
    protected abstract void fillStoredAddressComponents();
    
    @Override
    public int getNativeID_INameAndAddress() {
        // This fills the cached field on demand, as getAddressComponents does.
        if (mAddressComponents == null) fillStoredAddressComponents();
        return mAddressComponents.getNativeID_IAddressComponents();
    }
    
    @Override
    protected void fullyReleased() {
        // Clears the cache here as well. This is harmless when release already ran, because
        // setStoredAddressComponents only releases a non-null value.
        setStoredAddressComponents(null);
        super.fullyReleased();
    }
}
