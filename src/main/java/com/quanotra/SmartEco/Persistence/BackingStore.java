/*
 * Abstract base for a persistence layer: subclasses supply entity storage, queries, commit,
 * rollback and cleanup, while this class supplies nested transaction bookkeeping and
 * find-or-create logic for several kinds of persisted objects. Transactions form a chain guarded
 * by a reentrant lock. Each one must be ended in reverse order of creation, and only ending the
 * outermost one commits or rolls back through the subclass. The populate methods bind a new
 * persisted location, reminder, trip or keyword search to an existing matching backing entity,
 * choosing the lowest entity ID, or create a new entity when none matches.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.DeviceProfile;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public abstract class BackingStore {
	
	BackingStore(LocationResolver locationResolver, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
		mLocationResolver = locationResolver;
		mDefaultLocationNameBuilder = defaultLocationNameBuilder;
		mTransactionLock = new ReentrantLock();
		mTransactionChainEnd = null;
	}
	
	LocationResolver getLocationResolver() {
		return mLocationResolver;
	}
	
	
	/**
	 * Object-type tags are what this class passes as objectType to createEntity and the entity
	 * lookup methods, so each kind of persisted object is created and found under its own tag.
	 */
	protected static final String OBJECT_TYPE_DEVICE_PROFILE = "magellan.com:device_profile";
	
	protected static final String OBJECT_TYPE_BASE_AREA = "magellan.com:baseArea";
	protected static final String OBJECT_TYPE_CITY_SEARCH_HISTORY = "magellan.com:searchhistory:city";
	protected static final String OBJECT_TYPE_STREET_SEARCH_HISTORY = "magellan.com:searchhistory:street";
	
	protected static final String OBJECT_TYPE_LOCATION = "magellan.com:placemark";
	
	protected static final String OBJECT_TYPE_POI_SEARCH = "magellan.com:poisearch";
	
	protected static final String OBJECT_TYPE_LOCATION_REMINDER = "magellan.com:placemark:reminder";
	
	protected static final String OBJECT_TYPE_NORMAL_TRIP = "magellan.com:route:trip";
	protected static final String OBJECT_TYPE_RECENT_TRIP = "magellan.com:route:recentTrip";
	
	protected static final String OBJECT_TYPE_ACTIVE_ROUTE = "magellan.com:route:active-route";
	
	/**
	 * An entity name rather than an object-type tag, unlike the constants around it.
	 */
	protected static final String SHARED_ROUTE_ENTITY_NAME = "DistributedRoute";
	
	protected static final String OBJECT_TYPE_CONTENT_TEMPLATE_SET = "magellan.com:content_templates";
	
	protected static final String OBJECT_TYPE_CONTACT = "magellan.com:contact";
	
	protected static final String OBJECT_TYPE_ONETOUCH = "magellan.com:onetouch";
	
	protected static final String OBJECT_TYPE_WEATHERLOC = "magellan.com:weatherloc";
	
	
	/**
	 * Used when creating a trip entity; an enum value other than the two handled throws
	 * IllegalStateException, and a null type throws NullPointerException from the switch.
	 */
	protected static String getObjectTypeForTripType(PersistedTrip.TripType eType) {
		switch(eType) {
			case NORMAL_TRIP:
				return OBJECT_TYPE_NORMAL_TRIP;
			case RECENT_TRIP:
				return OBJECT_TYPE_RECENT_TRIP;
			default:
				throw new IllegalStateException();
		}
	}
	
	abstract ISearchResultList runQuery(DataStore.Transaction txn, DataStore.Query query);
	
	abstract void clearSafe(DataStore.Transaction txn, String safeName);
	
	/**
	 * Startup a new transaction to modify the data underlying all persisted objects.
	 * @return A new transaction object.
	 */
	public BackingTransaction beginTransaction() {
		// The constructor takes mTransactionLock, so the calling thread holds it until this
		// transaction's endTransaction runs.
		return new BackingTransaction();
	}
	
	
	
	/**
	 * Lock used to protect access to mTransactionChainEnd outside of transactions.
	 */
	Lock mTransactionLock;
	
	/**
	 * The end of the linked list of active transactions.
	 */
	BackingTransaction mTransactionChainEnd;
	
	/**
	 * Because the lock is reentrant, one thread can nest transactions, each adding one hold that
	 * its own endTransaction releases; other threads block until every nested transaction has
	 * ended.
	 */
	class BackingTransaction extends DataStore.Transaction {
		BackingTransaction() {
			// The lock is taken before the chain end is read, so two threads cannot both see an
			// empty chain and both start a store transaction.
			mTransactionLock.lock();
			// Only the outermost transaction starts a store transaction; inner ones join it.
			if(mTransactionChainEnd == null)
				startTransaction();
			// The previous chain end is kept so endTransaction can restore it, making the chain a
			// stack.
			mOuterTransaction = mTransactionChainEnd;
			mTransactionChainEnd = this;
			mBoundObjects = new LinkedList<LazyPersistedObject>();
			mIsOpen = true;
			// Defaults to rollback: an outermost transaction ended without accept() is rolled
			// back.
			mIsOk = false;
		}
		
		/**
		 * Only marks the result; nothing is written until the outermost transaction ends, and an
		 * inner transaction's flag is never consulted by its outer one.
		 */
		public void accept() {
			mIsOk = true;
		}
		
		public void endTransaction() {
			// A second endTransaction call fails here, because the end of the method clears
			// mIsOpen.
			if(!mIsOpen)
				throw new IllegalStateException("Transaction is not open.");
			// Ending an outer transaction while an inner one is still on the chain is rejected,
			// enforcing last-in first-out order.
			if(mTransactionChainEnd != this)
				throw new IllegalStateException("Inner transactions are still active.");
			mTransactionChainEnd = mOuterTransaction;
			// For an inner transaction, bound objects are handed to the outer one, so their
			// closing work runs once, at the outermost end.
			if(mOuterTransaction != null) {
				Iterator<LazyPersistedObject> it = mBoundObjects.iterator();
				while(it.hasNext())
					it.next().moveToTransaction(mOuterTransaction);
			}
			else {
				// Closing objects may bind further objects, so repeat until none are left.
				List<LazyPersistedObject> pendingList = mBoundObjects;
				// Each pass swaps in an empty list before closing the pending ones. If closing
				// object A binds object B, B lands in the new list and is closed on the next pass.
				// The loop stops after a pass that binds nothing.
				while(!pendingList.isEmpty()) {
					mBoundObjects = new LinkedList<LazyPersistedObject>();
					Iterator<LazyPersistedObject> it = pendingList.iterator();
					while(it.hasNext())
						it.next().transactionClosing();
					pendingList = mBoundObjects;
				}
				// Commit or rollback happens only after every bound object has been closed, so
				// changes made while closing are included.
				if(mIsOk)
					commitTransaction();
				else
					rollbackTransaction();
			}
			// The lock is released after commit or rollback, so another thread cannot begin a
			// transaction while this one is still finishing.
			mTransactionLock.unlock();
			mOuterTransaction = null;
			mBoundObjects = null;
			mIsOpen = false;
		}
		
		private BackingTransaction mOuterTransaction;
		private boolean mIsOk;
		private boolean mIsOpen;
		/**
		 * Objects bound to this transaction; the list is replaced on each closing pass and set to
		 * null once the transaction ends.
		 */
		List<LazyPersistedObject> mBoundObjects;
	}
	
	/**
	 * Passed to setLoadedData when building persisted locations and reminders.
	 */
	final DataStore.IDefaultLocationNameBuilder mDefaultLocationNameBuilder;
	
    
	/**
	 * Commits and closes the open outermost transaction.
	 */
	abstract void commitTransaction();
	
	
	/**
	 * Call to rollback and close all transactions.
	 */
	abstract void rollbackTransaction();
	
	
	
	/**
	 * Call to create and save a new backing entity.
	 * @param name The name the entity will be associated with.
	 * @param objectType The type of object that will be associated with the entity.
	 * @return The backing entity created.
	 */
	abstract BackingEntity createEntity(DataStore.Transaction txn, String name, String objectType);
	
	/**
	 * Gets a backing entity by its entity ID.
	 * @param entityID The entity ID of the object to retrieve.
	 * @return The backing entity or null if the entity could not be found.
	 */
	abstract BackingEntity getBackingEntityByID(DataStore.Transaction txn, String entityID);
	
	/**
	 * Gets the base area for the backing store.
	 * @return The backing entity.
	 */
	abstract BackingEntity getBaseAreaEntity(DataStore.Transaction txn);
	
	/**
	 * Gets the backing entities of the given type that match the location filter.
	 * @param locationFilter The location to match, or null.
	 * @param objectType The type of entities to return.
	 * @return A collection of backing entities.
	 */
	abstract Collection<? extends BackingEntity> getMatchingLocationEntities(DataStore.Transaction txn, PersistedLocation locationFilter, String objectType);
	
	/**
	 * Clears any backing entities which have been marked for deletion.
	 */
	abstract void cleanup();
	
	abstract boolean cancelCleanup();
	
	
	/**
	 * Writes all data to disk.
	 */
	abstract void sync();
	
	abstract void dump();
	
	private final LocationResolver mLocationResolver;
	
	/**
	 * Find-or-create for a location: among entities matching the location under the location tag,
	 * the one whose entity ID compares lowest wins. For example, with matches "b7" and "a3", "a3"
	 * is chosen, so duplicates always resolve to the same entity. Returns true only when a new
	 * entity had to be created. The object must not already have a backing entity.
	 */
	boolean populateLocationEntity(DataStore.Transaction txn, PersistedLocation object) {
		Assert.assertNull(object.getBackingEntity());
		boolean created = false;
		BackingEntity bestEntity = null;
		Iterator<? extends BackingEntity> entityIt = getMatchingLocationEntities(txn, object, OBJECT_TYPE_LOCATION).iterator();
		while(entityIt.hasNext()) {
			BackingEntity currentEntity = entityIt.next();
			if(bestEntity == null || currentEntity.getEntityID().compareTo(bestEntity.getEntityID()) < 0)
				bestEntity = currentEntity;
		}
		
		if(bestEntity == null) {
			bestEntity = createEntity(txn, object.getName(), OBJECT_TYPE_LOCATION);
			object.assignBackingEntity(txn, bestEntity);
			created = true;
		}
		else
			object.assumeBackingEntity(bestEntity);
		return created;
	}
	
	/**
	 * The recent-name override is applied after the location is bound to its entity, so it does
	 * not take part in matching.
	 */
	PersistedLocation getPersistedLocation(DataStore.Transaction txn, Location location, SearchResultType srt, String searchProvider, String searchString) {
		PersistedLocation retVal = new PersistedLocation(null, txn);
		retVal.setLoadedData(mDefaultLocationNameBuilder, location, srt, searchProvider, searchString);
		populateLocationEntity(txn, retVal);
		String recentOverride = location.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE);
		if(recentOverride != null) {
			retVal.setRecentNameOverride(recentOverride);
		}
		return retVal;
	}
	
	/**
	 * Resolves a stored reference. If its entity no longer exists, the location is rebuilt from
	 * the reference's serialized data and found or created anew. The reference is then repointed
	 * at the new object's UUID and flagged modified, so the caller can save the repaired
	 * reference.
	 */
	PersistedLocation dereferenceLocation(DataStore.Transaction txn, BackingEntity.LocationReferenceData ref) {
		BackingEntity entity = getBackingEntityByID(txn, ref.mEntityID);
		final PersistedLocation retVal;
		if(entity == null) {
			retVal = new PersistedLocation(null, txn);
			retVal.setLoadedData(ref.mSerializedData);
			populateLocationEntity(txn, retVal);
			ref.mEntityID = retVal.getUUID();
			ref.mModified = true;
		}
		else
			retVal = new PersistedLocation(entity, txn);
		return retVal;
	}
	
	boolean populateLocationReminderEntity(DataStore.Transaction txn, PersistedLocationReminder object) {
		Assert.assertNull(object.getBackingEntity());
		boolean created = false;
		BackingEntity bestEntity = null;
		// A null filter fetches reminder entities without location matching; matching is done
		// below by exact name equality.
		Iterator<? extends BackingEntity> entityIt = getMatchingLocationEntities(txn, null, OBJECT_TYPE_LOCATION_REMINDER).iterator();
		while(entityIt.hasNext()) {
			BackingEntity currentEntity = entityIt.next();
			String otherName = currentEntity.getName();
			// A candidate entity must have a non-null name, or equals throws here.
			if(otherName.equals(object.getName()) &&
			   (bestEntity == null || currentEntity.getEntityID().compareTo(bestEntity.getEntityID()) < 0)) {
				bestEntity = currentEntity;
			}
		}
		
		if(bestEntity == null) {
			bestEntity = createEntity(txn, object.getName(), OBJECT_TYPE_LOCATION_REMINDER);
			object.assignBackingEntity(txn, bestEntity);
			created = true;
		}
		else
			object.assumeBackingEntity(bestEntity);
		return created;
	}
	
	PersistedLocationReminder getPersistedLocationReminder(DataStore.Transaction txn, Reminder r, Location location, SearchResultType srt, String searchProvider) {
		PersistedLocationReminder retVal = new PersistedLocationReminder(null, txn);
		retVal.setLoadedData(mDefaultLocationNameBuilder, r, location, srt, searchProvider);
		populateLocationReminderEntity(txn, retVal);
		String recentOverride = location.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE);
		if(recentOverride != null) {
			retVal.setRecentNameOverride(recentOverride);
		}
		return retVal;
	}
	
	/**
	 * Trips match when their stop locations are the same, checked against candidates supplied by
	 * the subclass for the trip type; ties go to the lowest entity ID as for locations.
	 */
	boolean populateTripEntity(DataStore.Transaction txn, PersistedTrip object, PersistedTrip.TripType type) {
		Assert.assertNull(object.getBackingEntity());
		boolean created = false;
		BackingEntity bestEntity = null;
		Iterator<? extends BackingEntity> entityIt = getPossibleTripEntities(txn, object, type).iterator();
		while(entityIt.hasNext()) {
			BackingEntity currentEntity = entityIt.next();
			if(object.sameLocationsAs(txn, currentEntity) &&
			   (bestEntity == null || currentEntity.getEntityID().compareTo(bestEntity.getEntityID()) < 0)) {
				bestEntity = currentEntity;
			}
		}
		
		if(bestEntity == null) {
			bestEntity = createEntity(txn, object.getName(), getObjectTypeForTripType(type));
			object.assignBackingEntity(txn, bestEntity);
			created = true;
		}
		else
			object.assumeBackingEntity(bestEntity);
		return created;
	}
	
	PersistedTrip getPersistedTrip(DataStore.Transaction txn, Location[] locations, SearchResultType[] types, String[] providerNames, String caption, PersistedTrip.TripType type) {
		// providerNames is indexed alongside locations and types, so it must be at least as long,
		// or the loop below throws ArrayIndexOutOfBoundsException.
		if(locations.length != types.length)
			throw new IllegalArgumentException("Array size mismatch.");
		PersistedLocation[] backingLocations = new PersistedLocation[locations.length];
		// Each stop is first turned into a persisted location, which reuses an existing location
		// entity where one matches; no search string is recorded for trip stops.
		for(int i = 0; i < locations.length; ++i) {
			backingLocations[i] = getPersistedLocation(txn, locations[i], types[i], providerNames[i], null);
		}
		PersistedTrip retVal = new PersistedTrip(null, txn);
		retVal.setLoadedData(backingLocations, caption, true);
		populateTripEntity(txn, retVal, type);
		return retVal;
	}
	
	/**
	 * Takes locations that are already persisted, so no per-stop lookup is done.
	 */
	PersistedTrip getPersistedTrip(DataStore.Transaction txn, PersistedLocation[] backingLocations, String caption, PersistedTrip.TripType type) {
		PersistedTrip retVal = new PersistedTrip(null, txn);
		retVal.setLoadedData(backingLocations, caption, false);
		populateTripEntity(txn, retVal, type);
		return retVal;
	}
	
	abstract PersistedActiveRoute getPersistedSharedRoute(DataStore.Transaction txn);
	
	
	/**
	 * Always creates a new contact entity named by the display name, with no search for an
	 * existing match. The structured name is written to the entity before returning.
	 */
	PersistedContact createPersistedContact(DataStore.Transaction txn, PersistenceStructuredName structuredName) {
		BackingEntity entity  = createEntity(txn, structuredName.getDisplayName(), OBJECT_TYPE_CONTACT);
		PersistedContact pcntct = new PersistedContact(entity, txn);
		pcntct.setLoadedData();
		pcntct.setStructuredName(txn, structuredName);
		pcntct.storeToBackingEntity(txn);
		return pcntct;
	}
	
	/**
	 * Always creates a new entity, named from the counter, e.g. cntr 3 gives "WeatherLoc_3"; no
	 * existing entity with that name is looked up.
	 */
	PersistedWeatherSyncLocation createPersistedWeatherSyncLoc(DataStore.Transaction txn, int cntr) {
		String locname="WeatherLoc_"+cntr;
		BackingEntity entity  = createEntity(txn, locname, OBJECT_TYPE_WEATHERLOC);
		PersistedWeatherSyncLocation pwsloc = new PersistedWeatherSyncLocation(entity, txn);
		return pwsloc;
	}
	
	
	abstract Collection<? extends BackingEntity> getPossibleTripEntities(DataStore.Transaction txn, PersistedTrip trip, PersistedTrip.TripType type);
	
	
	/**
	 * The array is sized from the collection, so it holds exactly one selected area per matching
	 * city-history entity, in iteration order, and is empty when nothing matches.
	 */
	PersistedSelectedArea[] getRecentlySelectedAreas(DataStore.Transaction txn, PersistedLocation bullseyeLocation) {
		Collection<? extends BackingEntity> matchingLocationEntities = getMatchingLocationEntities(txn, bullseyeLocation, OBJECT_TYPE_CITY_SEARCH_HISTORY);
		PersistedSelectedArea[] retVal = new PersistedSelectedArea[matchingLocationEntities.size()];
		int i = 0;
		Iterator<? extends BackingEntity> entityIt = matchingLocationEntities.iterator();
		while(entityIt.hasNext()) {
			BackingEntity entity = entityIt.next();
			retVal[i++] = new PersistedSelectedArea(entity, txn);
		}
		return retVal;
	}
	
	abstract PersistedSelectedStreet[] getRecentlySelectedStreets(DataStore.Transaction txn, PersistedSelectedArea[] selectedCities, PersistedLocation bullseye);
	
	/**
	 * Keyword searches match on sameSearchAs among the candidates supplied by the subclass; ties
	 * go to the lowest entity ID, and a new POI-search entity is created when none match.
	 */
	boolean populatePOISearchEntity(DataStore.Transaction txn, PersistedKeywordSearchParameters object) {
		Assert.assertNull(object.getBackingEntity());
		boolean created = false;
		BackingEntity bestEntity = null;
		Iterator<? extends BackingEntity> entityIt = getBackingEntitiesForKeywordSearchParameters(txn, object).iterator();
		while(entityIt.hasNext()) {
			BackingEntity currentEntity = entityIt.next();
			if(object.sameSearchAs(txn, currentEntity) &&
			   (bestEntity == null || currentEntity.getEntityID().compareTo(bestEntity.getEntityID()) < 0)) {
				bestEntity = currentEntity;
			}
		}
		
		if(bestEntity == null) {
			bestEntity = createEntity(txn, object.getName(), OBJECT_TYPE_POI_SEARCH);
			object.assignBackingEntity(txn, bestEntity);
			created = true;
		}
		else
			object.assumeBackingEntity(bestEntity);
		return created;
	}
	
	PersistedKeywordSearchParameters getPersistedKeywordSearchParameters(DataStore.Transaction txn, List<Integer> categoryList, String categoryName, List<Integer> subcategoryList, String subcategoryName, String keywordSearch) {
		PersistedKeywordSearchParameters retVal = new PersistedKeywordSearchParameters(null, txn);
		retVal.setLoadedData(categoryList, categoryName, subcategoryList, subcategoryName, keywordSearch);
		populatePOISearchEntity(txn, retVal);
		return retVal;
	}
	
	abstract Collection<? extends BackingEntity> getBackingEntitiesForKeywordSearchParameters(DataStore.Transaction txn, PersistedKeywordSearchParameters psp);
	
	abstract PersistedActiveRoute getPersistedActiveRoute(DataStore.Transaction txn);
	
	abstract void setPersistedActiveRoute(DataStore.Transaction txn, PersistedActiveRoute newRoute);
	
	abstract void setPersistedSharedRoute(DataStore.Transaction txn, PersistedActiveRoute newRoute, String routeName);
	
	abstract PersistedContentTemplateSet getStoredContentTemplateSet(DataStore.Transaction txn, String ID);
	
	abstract void setStoredContentTemplateSet(DataStore.Transaction txn, Map<String, String> templates, String ID);
	
	abstract PersistedOneTouch getOneTouch(DataStore.Transaction txn);
	
	abstract void renameSafes(DataStore.Transaction txn, String oldName, String newName);
	
	abstract PersistedWeatherSyncLocation[] getWeatherSyncLocations(DataStore.Transaction txn, int maxcntr);
	
	abstract void startTransaction();
	
	abstract DeviceProfile getDeviceProfile(DataStore.Transaction txn, final String profileID, final String productName);
	abstract void setDeviceProfile(DataStore.Transaction txn, DeviceProfile pfl);
	
	abstract List<PremiumSubscription> getPremiumSubscriptions(DataStore.Transaction txn);
	
	
}
