/*
 * Keeps the whole persistence store in memory. Entities live in a map keyed by entity ID, and
 * safes are named sets of entity IDs. Single records such as the content templates, the active and
 * shared routes, the device profile and the weather locations sit in plain fields. The transaction
 * hooks do nothing, so every change is visible at once and a rollback restores nothing. Queries
 * walk the full entity map, filter it by safe membership and object type, then sort the results. A
 * stored route holds a reference on its destinations until it is replaced or cleaned up, and each
 * getter returns a copy that carries its own extra reference.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.Searching.JavaSearchResultList;
import com.quanotra.SmartEco.Util.DeviceProfile;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class BackingStoreMemory extends BackingStore {

	// TreeMaps give a deterministic iteration order.
	Map<String, BackingEntityMemory> mEntities = new TreeMap<String, BackingEntityMemory>();
	/**
	 * Null until getOneTouch first runs; after that it keys the one OneTouch entity in mEntities,
	 * so later calls reuse that entity instead of creating another.
	 */
	String mOneTouchEntityID;
	/**
	 * Null until getBaseAreaEntity first runs; after that it keys the single base area entity in
	 * mEntities.
	 */
	String mBaseAreaEntityID;
	
	// In-memory representation of safes, each containing a set of entity IDs.  The key is the safe name.
	Map<String,Set<String>> mSafes = new TreeMap<String,Set<String>>();

	/**
	 * Null until setStoredContentTemplateSet runs; each call replaces the whole set, and
	 * getStoredContentTemplateSet returns it whatever version is asked for.
	 */
	PersistedContentTemplateSet mPersistedContentTemplateSet;
	PersistedActiveRoute mPersistedActiveRoute;
	PersistedActiveRoute mPersistedSharedRoute;
	/**
	 * Rebuilt on every setPersistedSharedRoute call; unlike createEntity, that method does not put
	 * it into mEntities itself, and its only job there is to join the named safe.
	 */
	BackingEntityMemory mPersistedSharedRouteBackingEntity;
	DeviceProfile mDeviceProfile;
	/**
	 * Grows only: getWeatherSyncLocations keeps the existing entries and appends new ones when
	 * asked for more.
	 */
	PersistedWeatherSyncLocation[] mWeatherLocs;
	
	BackingStoreMemory(LocationResolver locationResolver, DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
		super(locationResolver, defaultLocationNameBuilder);
	}
	
	/**
	 * Creates and stores an empty set on first use, so callers can add IDs straight into the
	 * returned set; runQuery reads mSafes directly so that a lookup never creates an empty safe.
	 */
	Set<String> getSafeWithName(String safeName) {
		Set<String> retVal = mSafes.get(safeName);
		if (retVal == null) {
			retVal = new TreeSet<String>();
			mSafes.put(safeName, retVal);
		}
		return retVal;
	}
	
	/**
	 * Changes are applied straight to the maps and fields, so there is nothing to begin, commit or
	 * undo here.
	 */
	@Override
	void startTransaction() {
		// No-op.
	}
	
	@Override
	void commitTransaction() {
		// No-op.
	}
	
	@Override
	void rollbackTransaction() {
		// No-op.
	}
	
	/**
	 * Does nothing, so the entity IDs stay listed under the old safe name.
	 */
	@Override
	void renameSafes(DataStore.Transaction transaction, String oldSafeName, String newSafeName) {
		// No-op.
	}
	
	@Override
	void clearSafe(DataStore.Transaction transaction, String safeName) {
		// Drops the whole ID set, while the entities remain in mEntities; a later getSafeWithName
		// call with this name starts an empty set.
		mSafes.remove(safeName);
	}

	@Override
	ISearchResultList runQuery(DataStore.Transaction transaction, DataStore.Query query) {
		// Builds the union of IDs from every exception safe; a safe name with no stored set adds
		// nothing.
		Set<String> ruleExceptionEntityIDs = new TreeSet<String>();
		for (String currentSafeName : query.mNameExceptions) {
			Set<String> currentSafe = mSafes.get(currentSafeName);
			if (currentSafe != null) {
				ruleExceptionEntityIDs.addAll(currentSafe);
			}
		}

		List<PersistenceSearchResult> resultList = new ArrayList<PersistenceSearchResult>();

		boolean defaultIsInclude;
		if (query.mDefaultSearchMode == DataStore.Query.DefaultSearchMode.IncludeByDefault) {
			defaultIsInclude = true;
		} else {
			defaultIsInclude = false;
		}
		
		boolean includeLocations = query.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocation); 
		boolean includeLocationReminders = query.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocationReminder); 
		boolean includeTrips = query.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeTrip);
		boolean includeContacts = query.mIncludedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeContact);
		
		// Walks the entities in entity ID order, which is also the final order when no sort is
		// requested.
		for (Map.Entry<String,BackingEntityMemory> entityEntry : mEntities.entrySet()) {
			boolean isExceptionEntity = ruleExceptionEntityIDs.contains(entityEntry.getKey());

			// The two checks pick entities by whether they sit in an exception safe: with
			// IncludeByDefault an entity in an exception safe is skipped and all others pass;
			// otherwise only entities in an exception safe pass. For example, with safe A holding
			// {e1} and entities e1 and e2, IncludeByDefault yields e2 and the other mode yields
			// e1.
			if (defaultIsInclude && isExceptionEntity) continue;
			if (!defaultIsInclude && !isExceptionEntity) continue;
			
			BackingEntityMemory currentEntity = entityEntry.getValue();
			
			// Entities of other object types are ignored.
			if (currentEntity.getObjectType().equals("magellan.com:placemark")) {
				if (includeLocations) {
					resultList.add(new PersistedLocation(currentEntity, transaction));
				}
			} else if (currentEntity.getObjectType().equals("magellan.com:placemark:reminder")) {
				if (includeLocationReminders) {
					resultList.add(new PersistedLocation(currentEntity, transaction));
				}
			} else if (currentEntity.getObjectType().equals("magellan.com:route:trip") ||
					currentEntity.getObjectType().equals("magellan.com:route:recentTrip")) {
				if (includeTrips) {
					resultList.add(new PersistedTrip(currentEntity, transaction));
				}
			} else if (currentEntity.getObjectType().equals("magellan.com:contact")) {
				if (includeContacts) {
					resultList.add(new PersistedContact(currentEntity, transaction));
				}
			}
		}

		// The array is sorted only for SortByLastUsage or SortByName; any other sort order keeps
		// the entity ID order from the walk.
		PersistenceSearchResult[] resultArray = resultList.toArray(new PersistenceSearchResult[resultList.size()]);

		if (query.mSortOrder == DataStore.Query.SortOrder.SortByLastUsage) {
			Arrays.sort(resultArray, new DataStore.EntityUsageTimeSorter(transaction));
		} else if (query.mSortOrder == DataStore.Query.SortOrder.SortByName) {
			Arrays.sort(resultArray, new DataStore.EntityNameSorter());
		}
		
		return new JavaSearchResultList(resultArray);
	}
	
	@Override
	BackingEntity getBackingEntityByID(DataStore.Transaction transaction, String entityID) {
		// Returns null for an unknown ID, as Map.get does.
		return mEntities.get(entityID);
	}

	@Override
	BackingEntity createEntity(DataStore.Transaction transaction, String name, String objectType) {
		// The entity is registered under the ID it reports, so an entity with an equal ID would be
		// replaced by put.
		BackingEntityMemory retVal = new BackingEntityMemory(this, name, objectType);
		mEntities.put(retVal.getEntityID(), retVal);
		return retVal;
	}

	@Override
	Collection<? extends BackingEntity> getMatchingLocationEntities(DataStore.Transaction transaction,
			PersistedLocation persistedLocation, String objectType) {
		// The TreeSet orders and deduplicates by BackingEntityMemory's own comparison. A null
		// persistedLocation matches every entity of the given type.
		Set<BackingEntityMemory> retVal = new TreeSet<BackingEntityMemory>();
		
		for (BackingEntityMemory currentEntity : mEntities.values()) {
			if (currentEntity.getObjectType().equals(objectType)) {
				if (persistedLocation == null || persistedLocation.sameLocationAs(transaction, currentEntity)) {
					retVal.add(currentEntity);
				}
			}
		}
		
		return retVal;
	}

	@Override
	Collection<? extends BackingEntity> getPossibleTripEntities(DataStore.Transaction transaction, PersistedTrip persistedTrip, PersistedTrip.TripType tripType) {
		Set<BackingEntityMemory> retVal = new TreeSet<BackingEntityMemory>();
		
		// persistedTrip plays no part here; every entity whose type matches the trip type is
		// returned as a candidate.
		String objectType = getObjectTypeForTripType(tripType);
		
		for (BackingEntityMemory currentEntity : mEntities.values()) {
			if (currentEntity.getObjectType().equals(objectType)) {
				retVal.add(currentEntity);
			}
		}
		
		return retVal;
	}

	/**
	 * Returns null until a template set has been stored.
	 */
	@Override
	PersistedContentTemplateSet getStoredContentTemplateSet(DataStore.Transaction transaction, String version) {
		// We ignore the version and simply get the current one.
		return mPersistedContentTemplateSet;
	}

	@Override
	void setStoredContentTemplateSet(DataStore.Transaction transaction, Map<String, String> newContentTemplates, String version) {
		// Note the version is simply used as a unique identifier.
		String contentTemplateSetEntityName = "_" + version;
		
		// Replace the existing set.
		mPersistedContentTemplateSet = new PersistedContentTemplateSet(contentTemplateSetEntityName);

		// Each template is copied into the new set, so keys from the previous set are dropped
		// rather than merged in.
		for (String attr : newContentTemplates.keySet()) {
			mPersistedContentTemplateSet.setCountryTemplate(attr, newContentTemplates.get(attr));
		}
	}

	/**
	 * The store owns one reference on the stored route's destinations: it releases the old
	 * reference before replacing the route and retains the copy it keeps.
	 */
	@Override
	void setPersistedActiveRoute(DataStore.Transaction transaction, PersistedActiveRoute newActiveRoute) {
		// Release any route we may have already had persisted.
		if (mPersistedActiveRoute != null) {
			mPersistedActiveRoute.mDestinations.release();
		}
		
		// Create a new version.
		mPersistedActiveRoute = new PersistedActiveRoute(newActiveRoute);
		// Retain, since it represents a stored persisted object.
		mPersistedActiveRoute.mDestinations.retain();
	}
	
	@Override
	PersistedActiveRoute getPersistedActiveRoute(DataStore.Transaction transaction) {
		// Each call returns a new copy whose destinations carry one extra retain, so every caller
		// must release what it receives.
		PersistedActiveRoute retVal = new PersistedActiveRoute(mPersistedActiveRoute);
		
		// We need to retain the retuned value, because we're giving back a second copy of the persisted data.
		retVal.mDestinations.retain();
		
		return retVal;
	}
	
	@Override
	void setPersistedSharedRoute(DataStore.Transaction transaction,
			PersistedActiveRoute newActiveRoute, String setName) {
		// Release any route we may have already had persisted.
		if (mPersistedSharedRoute != null) {
			mPersistedSharedRoute.mDestinations.release();
		}

		// Backing entity used to place the shared route in the safe.
		mPersistedSharedRouteBackingEntity = new BackingEntityMemory(this, "DistributedRoute", "magellan.com:route:active-route");
		
		// Create a new version.
		mPersistedSharedRoute = new PersistedActiveRoute(newActiveRoute);
		// Retain, since it represents a stored persisted object.
		mPersistedSharedRoute.mDestinations.retain();
		
		// The entity records its own safe membership under setName after the route copy has been
		// stored and retained.
		mPersistedSharedRouteBackingEntity.addToSafe(transaction, setName);
	}
	
	@Override
	PersistedActiveRoute getPersistedSharedRoute(DataStore.Transaction transaction) {
		// Like getPersistedActiveRoute, this returns a fresh copy holding its own reference, which
		// the caller must release.
		PersistedActiveRoute retVal = new PersistedActiveRoute(mPersistedSharedRoute);
		
		// We need to retain the retuned value, because we're giving back a second copy of the persisted data.
		retVal.mDestinations.retain();
		
		return retVal;
	}

	@Override
	DeviceProfile getDeviceProfile(DataStore.Transaction transaction,
			String deviceName, String serialNumber) {
		// We ignore the device name and serial number and simply get the current one.
		return mDeviceProfile;
	}

	@Override
	void setDeviceProfile(DataStore.Transaction transaction, DeviceProfile deviceProfile) {
		// Stored by reference; getDeviceProfile hands back this same object for any device name or
		// serial number.
		mDeviceProfile = deviceProfile;
	}

	@Override
	PersistedOneTouch getOneTouch(DataStore.Transaction transaction) {
		// The OneTouch entity is created on the first call and looked up by its saved ID on later
		// calls; each call still wraps it in a new PersistedOneTouch.
		if (mOneTouchEntityID == null) {
			BackingEntity oneTouchEntity = createEntity(transaction, "OneTouch", "magellan.com:onetouch");
			mOneTouchEntityID = oneTouchEntity.getEntityID();
		}
		
		return new PersistedOneTouch(mEntities.get(mOneTouchEntityID), transaction);
	}
	
	@Override
	PersistedSelectedStreet[] getRecentlySelectedStreets(DataStore.Transaction transaction, PersistedSelectedArea[] selectedAreas,
			PersistedLocation locationFilter) {
		Set<String> areaEntites = new TreeSet<String>();
		// Collects the entity IDs of the selected areas so that each street entity can be checked
		// against them.
		for (PersistedSelectedArea currentArea : selectedAreas) {
			areaEntites.add(currentArea.getBackingEntity().getEntityID());
		}
		
		List<PersistedSelectedStreet> resultList = new ArrayList<PersistedSelectedStreet>();
		for (Map.Entry<String,BackingEntityMemory> currentEntry : mEntities.entrySet()) {
			BackingEntityMemory backingEntity = currentEntry.getValue();
			// locationFilter is not consulted. A street entity qualifies when any of its
			// selectedAfterCity values equals one of the selected area IDs.
			if (backingEntity.getObjectType().equals("magellan.com:searchhistory:street")) {
				List<BackingEntityMemory.AttributeData> attrData = backingEntity.mAttributes.get("selectedAfterCity");
				if (attrData != null) {
					for (BackingEntityMemory.AttributeData currentAttribute : attrData) {
						if (areaEntites.contains(currentAttribute.mStringValue)) {
							resultList.add(new PersistedSelectedStreet(backingEntity, transaction));
							// Stops at the first matching value, so a street linked to several
							// selected areas is added only once.
							break;
						}
					}
				}
			}
		}
		
		return resultList.toArray(new PersistedSelectedStreet[resultList.size()]);
	}
	
	@Override
	Collection<? extends BackingEntity> getBackingEntitiesForKeywordSearchParameters(DataStore.Transaction transaction,
			PersistedKeywordSearchParameters persistedKeywordSearchParameters) {
		Set<BackingEntityMemory> retVal = new TreeSet<BackingEntityMemory>();
		
		for (BackingEntityMemory currentEntity : mEntities.values()) {
			if (currentEntity.getObjectType().equals("magellan.com:poisearch")) {
				// Only poisearch entities are compared, and the parameters object decides whether
				// each one is the same search.
				if (persistedKeywordSearchParameters.sameSearchAs(transaction, currentEntity)) {
					retVal.add(currentEntity);
				}
			}
		}
		
		return retVal;
	}

	@Override
	BackingEntity getBaseAreaEntity(DataStore.Transaction transaction) {
		// Created on the first call and found by its saved ID afterwards.
		if (mBaseAreaEntityID == null) {
			BackingEntity baseAreaEntity = createEntity(transaction, "Base area", "magellan.com:baseArea");
			mBaseAreaEntityID = baseAreaEntity.getEntityID();
		}
		
		return mEntities.get(mBaseAreaEntityID);
	}
	
	@Override
	PersistedWeatherSyncLocation[] getWeatherSyncLocations(DataStore.Transaction transaction, int count) {
		int existingLocCount = 0;
		if (mWeatherLocs != null) {
			existingLocCount = mWeatherLocs.length;
		}

		// Extends only when more locations are asked for. For example, with 2 stored and count 5,
		// entries 0 and 1 are kept and 2 to 4 are created. A smaller count returns the whole
		// longer array, and a count of zero or less with nothing stored returns null.
		if (existingLocCount < count) {
			PersistedWeatherSyncLocation[] newLocs = new PersistedWeatherSyncLocation[count];
			int i;
			
			for (i = 0; i < existingLocCount; i++) {
				newLocs[i] = mWeatherLocs[i]; 
			}
			
			for (i = existingLocCount; i < count; i++) {
				newLocs[i] = createPersistedWeatherSyncLoc(transaction, i); 
			}
			
			mWeatherLocs = newLocs;
		}

		return mWeatherLocs;
	}
	
	/**
	 * Returns null rather than an empty list, so callers must check for it.
	 */
	@Override
	List<PremiumSubscription> getPremiumSubscriptions(DataStore.Transaction transaction) {
		// Not supported in-memory.
		return null;
	}
	
	@Override
	void dump() {
		// Dump contents.
		Logger.i("BackingStoreDump", "Entities:");
		for (Map.Entry<String, BackingEntityMemory> currentEntity : mEntities.entrySet()) {
			Logger.i("BackingStoreDump", "  EntityID = " + currentEntity.getKey());
			currentEntity.getValue().dump();
		}

		Logger.i("BackingStoreDump", "Safes:");
		for (Map.Entry<String, Set<String>> currentSafe : mSafes.entrySet()) {
			Logger.i("BackingStoreDump", "  Safe name = " + currentSafe.getKey());
			for (String currentEntityID : currentSafe.getValue()) {
				Logger.i("BackingStoreDump", "    Contains: " + currentEntityID);
			}
		}
		
		Logger.i("BackingStoreDump", "Persisted active route:");
		if (mPersistedActiveRoute == null) {
			Logger.i("BackingStoreDump", "  (null)");
		} else {
			Logger.i("BackingStoreDump", "  Completed waypoints: " + mPersistedActiveRoute.mCompletedWaypoints);
			Logger.i("BackingStoreDump", "  Trip EntityID = " + mPersistedActiveRoute.mDestinations.getBackingEntity().getEntityID());
		}
		
		Logger.i("BackingStoreDump", "Persisted shared route:");
		if (mPersistedSharedRoute == null) {
			Logger.i("BackingStoreDump", "  (null)");
		} else {
			Logger.i("BackingStoreDump", "  Completed waypoints: " + mPersistedSharedRoute.mCompletedWaypoints);
			Logger.i("BackingStoreDump", "  Trip EntityID = " + mPersistedSharedRoute.mDestinations.getBackingEntity().getEntityID());
			Logger.i("BackingStoreDump", "  Sequence Number = " + mPersistedSharedRoute.mSequenceNumber);
			Logger.i("BackingStoreDump", "  Waypoint Flags = " + mPersistedSharedRoute.mDestinationFlags);
		}
	}

	@Override
	void sync() {
		// Nothing to do.
	}
	
	/**
	 * Releases the store's own reference on each stored route's destinations; copies returned by
	 * the getters keep their own references.
	 */
	@Override
	void cleanup() {
		// Release the stored routes.
		if (mPersistedSharedRoute != null) {
			mPersistedSharedRoute.mDestinations.release();
		}
		if (mPersistedActiveRoute != null) {
			mPersistedActiveRoute.mDestinations.release();
		}
	}

	@Override
	boolean cancelCleanup() {
		// Nothing is cleaned up asynchronously here, so there is never a cleanup to cancel.
		return false;
	}
}
