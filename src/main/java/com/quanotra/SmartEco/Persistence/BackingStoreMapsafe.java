/*
 * Implements the persistence backing store on the Mapsafe store supplied by QuareRexResources:
 * each entity is a StorageItem, and each named list it belongs to is a StorageSafe. Every lookup
 * walks the store's items in the given transaction and wraps each one through wrapItem, so wrapper
 * identity and the local-ID index grow as items are seen. Transaction calls pass straight to the
 * store; commit and rollback also reset the per-transaction safe cache and the list of items
 * created since the transaction began. Singleton records (base area, OneTouch, routes, device
 * profile, template sets) are found by object type and name, and created on demand through
 * getSingleEntity.
 */
package com.quanotra.SmartEco.Persistence;

import android.content.Context;

import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.QuareRex.MapsafeUtils;
import com.quanotra.SmartEco.QuareRex.PremiumSubscription;
import com.quanotra.SmartEco.Util.DeviceProfile;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Keeps all entities and safes in the Mapsafe store of QuareRexResources. Transactions are the
 * store's own.
 * 
 * Each item is wrapped once and the wrapper is reused for the store's lifetime, and each safe once
 * per transaction, so all changes to an item or a safe within a transaction go through one object.
 */
public class BackingStoreMapsafe extends BackingStore {
	private static final String LOG_TAG = "BackingStoreMapsafe";
	
	/**
	 * Custom SQL queries against the legacy Mapsafe database stay off.
	 */
	private static final boolean ALLOW_DB_PERFORMANCE_HACKS = false;
	
	private static final String ACTIVE_ROUTE_ENTITY_NAME = "ActiveRoute";
	private static final String ATTRIBUTE_NAME_CONTENT_TEMPLATE = "contentTemplate";
	
	/**
	 * Taken from the resources in the constructor; every lookup, transaction call and sync goes
	 * through this one store.
	 */
	private final StorageStore mStore;
	/**
	 * Wrappers keyed by the item's source ID, which is also the entity ID used by
	 * getBackingEntityByID.
	 */
	private final Map<String, BackingEntityMapsafe> mEntities = new HashMap<String, BackingEntityMapsafe>();
	/**
	 * Maps local ID to source ID; it is filled only in wrapItem, so only items already wrapped can
	 * be found by local ID.
	 */
	private final Map<Long, String> mEntityIDsByLocalID = new HashMap<Long, String>();
	/**
	 * The items created in the open transaction; a rollback drops their wrappers.
	 */
	private final List<StorageItem> mCreatedItems = new ArrayList<StorageItem>();
	/**
	 * The safes looked up by name in the open transaction; emptied when it ends.
	 */
	private final Map<String, List<StorageSafe>> mSafesByName = new TreeMap<String, List<StorageSafe>>(String.CASE_INSENSITIVE_ORDER);
	
	BackingStoreMapsafe(Context context, QuareRexResources cmResources, LocationResolver locationResolver,
	                    DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder) {
		super(locationResolver, defaultLocationNameBuilder);
		mStore = cmResources.getMapsafe();
	}
	
	public static boolean get_ALLOW_DB_PERFORMANCE_HACKS() {
		return ALLOW_DB_PERFORMANCE_HACKS;
	}
	
	/**
	 * Syncs a store of its own for the given account, deletes every item and syncs the deletion.
	 */
	static void wipeCloudData(Context context, QuareRexConfig quareRexConfig, MapsafeAccessToken accessToken) {
		// A separate resources object and store, so the wipe does not touch this instance's
		// caches; the finally block destroys it even when a step throws.
		QuareRexResources cmResources = new QuareRexResources(quareRexConfig, context);
		try {
			StorageStore store = cmResources.getMapsafe();
			// Syncs first so the deletion covers the items already in the cloud, not only those
			// held locally.
			MapsafeUtils.syncMapsafeWithAccessTokenIfNecessary(store, accessToken);
			store.startTransaction();
			for (StorageItem item : store.getAllItems(null, 0, 0)) {
				item.delete();
			}
			store.commitTransaction();
			store.sync();
		} catch (StorageStore.StorageException e) {
			// Storage failures are logged and not rethrown, so callers cannot tell whether the
			// wipe completed.
			Logger.e(LOG_TAG, "Could not wipe the cloud data.", e);
		} finally {
			cmResources.destroy();
		}
	}
	
	private BackingEntityMapsafe wrapItem(StorageItem item) {
		// Returns the existing wrapper when there is one, so changes made through two lookups of
		// the same item within the store's lifetime land on the same object.
		BackingEntityMapsafe retVal = mEntities.get(item.getSourceId());
		if (retVal == null) {
			retVal = new BackingEntityMapsafe(this, item);
			mEntities.put(item.getSourceId(), retVal);
			// Recording the local ID here is what lets getBackingEntityByLocalID and the local-ID
			// result lists map back to an entity.
			mEntityIDsByLocalID.put(item.getLocalId(), item.getSourceId());
		}
		return retVal;
	}
	
	/**
	 * The type is read from the wrapper, so items created in the open transaction are found
	 * before their type is written.
	 */
	private List<BackingEntityMapsafe> getEntitiesOfType(DataStore.Transaction transaction, String objectType) {
		List<BackingEntityMapsafe> retVal = new ArrayList<BackingEntityMapsafe>();
		// A limit of 0 and offset of 0 are passed for every full scan in this class, so the cost
		// grows with the number of items in the store.
		for (StorageItem item : mStore.getAllItems(transaction, 0, 0)) {
			BackingEntityMapsafe entity = wrapItem(item);
			if (objectType.equals(entity.getObjectType())) {
				retVal.add(entity);
			}
		}
		return retVal;
	}
	
	/**
	 * The entity of the given type (and name, if not null) with the smallest entity ID. With none,
	 * one is created if asked for, else null is returned.
	 */
	private BackingEntity getSingleEntity(DataStore.Transaction transaction, String objectType, String name, boolean create) {
		BackingEntity retVal = null;
		for (BackingEntity entity : getEntitiesOfType(transaction, objectType)) {
			// Entity IDs are compared as strings, so the winner is the lexicographically smallest;
			// for example "a9" beats "b0". With a null name, every entity of the type is a
			// candidate.
			if ((name == null || name.equals(entity.getName())) &&
			    (retVal == null || entity.getEntityID().compareTo(retVal.getEntityID()) < 0)) {
				retVal = entity;
			}
		}
		if (retVal == null && create) {
			// The new entity gets the name passed in, which is null when the lookup had no name.
			retVal = createEntity(transaction, name, objectType);
		}
		return retVal;
	}
	
	/**
	 * Safe names match without regard to case. With createIfMissing, a missing safe is created.
	 */
	List<StorageSafe> getSafesWithName(DataStore.Transaction transaction, String safeName, boolean createIfMissing) {
		// Cached per transaction under a case-insensitive key, so "Home" and "home" share one
		// entry and one scan of the safes.
		List<StorageSafe> retVal = mSafesByName.get(safeName);
		if (retVal == null) {
			retVal = new ArrayList<StorageSafe>();
			for (StorageSafe safe : mStore.getAllSafes(transaction, 0, 0)) {
				if (safeName.equalsIgnoreCase(safe.getName())) {
					retVal.add(safe);
				}
			}
			mSafesByName.put(safeName, retVal);
		}
		if (retVal.isEmpty() && createIfMissing) {
			// The new safe is added to the cached list, so later lookups in the same transaction
			// see it without scanning again.
			retVal.add(mStore.createSafe(transaction, safeName, null));
		}
		return retVal;
	}
	
	BackingEntity getBackingEntityByLocalID(DataStore.Transaction transaction, long localID) {
		String entityID = mEntityIDsByLocalID.get(localID);
		// Returns null for a local ID whose item has not been wrapped yet, even if the item exists
		// in the store.
		return (entityID == null) ? null : getBackingEntityByID(transaction, entityID);
	}
	
	@Override
	void startTransaction() {
		mStore.startTransaction();
	}
	
	@Override
	void commitTransaction() {
		// Safes looked up in this transaction are not carried over, since another transaction may
		// rename or add safes.
		mSafesByName.clear();
		// After commit the created items are permanent, so their wrappers stay in the caches.
		mCreatedItems.clear();
		mStore.commitTransaction();
	}
	
	@Override
	void rollbackTransaction() {
		mSafesByName.clear();
		// These items stop existing after rollback; dropping their wrappers and local-ID entries
		// keeps later lookups from returning them.
		for (StorageItem item : mCreatedItems) {
			mEntities.remove(item.getSourceId());
			mEntityIDsByLocalID.remove(item.getLocalId());
		}
		mCreatedItems.clear();
		mStore.rollbackTransaction();
	}
	
	@Override
	BackingEntity createEntity(DataStore.Transaction transaction, String name, String objectType) {
		StorageItem item = mStore.createItem(transaction, name, null);
		// The object type is set right after creation so that getEntitiesOfType can find the new
		// entity within the same transaction.
		item.setObjectType(transaction, objectType);
		// Recorded so that a rollback can drop this item's wrapper.
		mCreatedItems.add(item);
		return wrapItem(item);
	}
	
	@Override
	BackingEntity getBackingEntityByID(DataStore.Transaction transaction, String entityID) {
		// The wrapper cache is checked first, which also finds entities created in the open
		// transaction before the store is queried.
		BackingEntityMapsafe retVal = mEntities.get(entityID);
		if (retVal == null) {
			StorageItem item = mStore.findItemBySourceId(transaction, entityID);
			// A missing item comes back as null or without its ID.
			if (item != null && entityID.equals(item.getSourceId())) {
				retVal = wrapItem(item);
			}
		}
		return retVal;
	}
	
	@Override
	BackingEntity getBaseAreaEntity(DataStore.Transaction transaction) {
		// Created on first use with the fixed name, so every later call returns the same entity.
		return getSingleEntity(transaction, OBJECT_TYPE_BASE_AREA, "Base area", true);
	}
	
	@Override
	Collection<? extends BackingEntity> getMatchingLocationEntities(DataStore.Transaction transaction, PersistedLocation locationFilter, String objectType) {
		List<BackingEntity> retVal = new ArrayList<BackingEntity>();
		for (BackingEntityMapsafe entity : getEntitiesOfType(transaction, objectType)) {
			// A null location matches every entity of the given object type.
			if (locationFilter == null || locationFilter.sameLocationAs(transaction, entity)) {
				retVal.add(entity);
			}
		}
		return retVal;
	}
	
	@Override
	Collection<? extends BackingEntity> getPossibleTripEntities(DataStore.Transaction transaction, PersistedTrip trip, PersistedTrip.TripType type) {
		// Filters only by object type; the trip and trip type serve just to pick that type, and
		// the caller must compare the candidates itself.
		return getEntitiesOfType(transaction, getObjectTypeForTripType(type));
	}
	
	@Override
	Collection<? extends BackingEntity> getBackingEntitiesForKeywordSearchParameters(DataStore.Transaction transaction, PersistedKeywordSearchParameters psp) {
		List<BackingEntity> retVal = new ArrayList<BackingEntity>();
		for (BackingEntityMapsafe entity : getEntitiesOfType(transaction, OBJECT_TYPE_POI_SEARCH)) {
			// Each POI search entity of the type is compared with the parameters; the list may
			// hold several matches.
			if (psp.sameSearchAs(transaction, entity)) {
				retVal.add(entity);
			}
		}
		return retVal;
	}
	
	/**
	 * Include-by-default returns the items outside the exception safes, exclude-by-default those
	 * inside them; then the sort order and the limit (if above 0) apply.
	 */
	@Override
	ISearchResultList runQuery(DataStore.Transaction transaction, DataStore.Query query) {
		List<String> objectTypes = new ArrayList<String>();
		// Fills objectTypes with the type names of the included result types; items of any other
		// type are left out.
		MapSafeRawQuery.getObjectTypeInClause(query.mIncludedResultTypes, objectTypes);
		
		Set<String> exceptionEntityIDs = new HashSet<String>();
		if (query.mNameExceptions != null) {
			for (String safeName : query.mNameExceptions) {
				// Safes are not created here, so an exception name with no safe adds no IDs.
				for (StorageSafe safe : getSafesWithName(transaction, safeName, false)) {
					for (StorageItem item : safe.getItems(transaction, 0, 0)) {
						exceptionEntityIDs.add(item.getSourceId());
					}
				}
			}
		}
		
		boolean includeByDefault = (query.mDefaultSearchMode == DataStore.Query.DefaultSearchMode.IncludeByDefault);
		List<Long> localIDs = new ArrayList<Long>();
		for (StorageItem item : mStore.getAllItems(transaction, 0, 0)) {
			BackingEntityMapsafe entity = wrapItem(item);
			if (objectTypes.contains(entity.getObjectType()) &&
			    exceptionEntityIDs.contains(entity.getEntityID()) != includeByDefault) {
				localIDs.add(entity.getEntityLocalID());
			}
		}
		
		Comparator<PersistenceSearchResult> sorter = null;
		// Any other sort order leaves the IDs in the order the store returned the items.
		switch (query.mSortOrder) {
			case SortByName:
				sorter = new DataStore.EntityNameSorter();
				break;
			case SortByLastUsage:
				sorter = new DataStore.EntityUsageTimeSorter(transaction);
				break;
			case SortByLastAddedToWishlistDesc:
				sorter = new DataStore.EntityAddedTimeSorter(transaction);
				break;
			default:
				break;
		}
		if (sorter != null) {
			sortLocalIDs(transaction, localIDs, sorter);
		}
		// For example, a limit of 10 over 25 sorted IDs keeps the first 10; a limit of 0 or below
		// keeps all of them.
		if (query.mLimit > 0 && localIDs.size() > query.mLimit) {
			// subList is a view of the sorted list and is passed on as it stands.
			localIDs = localIDs.subList(0, query.mLimit);
		}
		
		// The result list is built from local IDs, which the wrapItem calls above have recorded in
		// the local-ID index.
		MapSafeItemSearchResultList retVal = new MapSafeItemSearchResultList(this, transaction);
		retVal.initWithLocalIDs(localIDs);
		return retVal;
	}
	
	/**
	 * Sorts the IDs by loading each item for the comparator and releasing it afterwards.
	 */
	private void sortLocalIDs(DataStore.Transaction transaction, List<Long> localIDs, Comparator<PersistenceSearchResult> sorter) {
		// The comparators work on search results, so each ID is first loaded as one through a
		// temporary result list.
		MapSafeItemSearchResultList unsortedList = new MapSafeItemSearchResultList(this, transaction);
		unsortedList.initWithLocalIDs(localIDs);
		PersistenceSearchResult[] results = new PersistenceSearchResult[localIDs.size()];
		for (int i = 0; i < results.length; ++i) {
			results[i] = (PersistenceSearchResult) unsortedList.getResultItem(i);
		}
		// The temporary list is released once its items are fetched; the items themselves are
		// released one by one after sorting.
		unsortedList.release();
		
		// Arrays.sort is stable, so items that compare equal keep the order the store returned
		// them in.
		Arrays.sort(results, sorter);
		localIDs.clear();
		for (PersistenceSearchResult result : results) {
			// The list given by the caller is refilled in sorted order, which is how the result
			// reaches runQuery.
			localIDs.add(result.getLocalUUID());
			result.release();
		}
	}
	
	@Override
	void clearSafe(DataStore.Transaction transaction, String safeName) {
		// The items stay; only their membership in the safe ends.
		for (StorageSafe safe : getSafesWithName(transaction, safeName, false)) {
			for (StorageItem item : safe.getItems(transaction, 0, 0)) {
				// Removes every item from every safe with this name, matched without regard to
				// case.
				safe.removeItem(transaction, item);
			}
		}
	}
	
	@Override
	void renameSafes(DataStore.Transaction transaction, String oldName, String newName) {
		for (StorageSafe safe : getSafesWithName(transaction, oldName, false)) {
			// Every safe matching the old name, whatever its case, takes the new name.
			safe.setName(transaction, newName);
		}
		// Both names leave the cache, since the safes under the old name have moved and the list
		// for the new name is out of date.
		mSafesByName.remove(oldName);
		mSafesByName.remove(newName);
	}
	
	@Override
	PersistedOneTouch getOneTouch(DataStore.Transaction transaction) {
		// Created on first use, so a OneTouch object is returned on every call.
		return new PersistedOneTouch(getSingleEntity(transaction, OBJECT_TYPE_ONETOUCH, "OneTouch", true), transaction);
	}
	
	@Override
	PersistedSelectedStreet[] getRecentlySelectedStreets(DataStore.Transaction transaction, PersistedSelectedArea[] selectedCities, PersistedLocation bullseye) {
		Set<String> areaEntityIDs = new HashSet<String>();
		// The entity IDs of the selected areas, matched against the value of each street's
		// selected-after-city attribute.
		for (PersistedSelectedArea area : selectedCities) {
			areaEntityIDs.add(area.getBackingEntity().getEntityID());
		}
		
		List<PersistedSelectedStreet> retVal = new ArrayList<PersistedSelectedStreet>();
		for (BackingEntityMapsafe entity : getEntitiesOfType(transaction, OBJECT_TYPE_STREET_SEARCH_HISTORY)) {
			for (StorageAttribute attribute : entity.mMapSafeItem.findAttributesByKey(transaction, PersistedSelectedStreet.ATTRIBUTE_NAME_SELECTED_AFTER_CITY)) {
				if (areaEntityIDs.contains(attribute.getValue())) {
					retVal.add(new PersistedSelectedStreet(entity, transaction));
					// Stops after the first match so a street with several matching attributes is
					// added only once.
					break;
				}
			}
		}
		return retVal.toArray(new PersistedSelectedStreet[retVal.size()]);
	}
	
	@Override
	PersistedActiveRoute getPersistedActiveRoute(DataStore.Transaction transaction) {
		// Looked up without creating, so a missing entity or missing trip makes loadRoute return
		// null.
		return loadRoute(transaction, getSingleEntity(transaction, OBJECT_TYPE_ACTIVE_ROUTE, ACTIVE_ROUTE_ENTITY_NAME, false));
	}
	
	@Override
	void setPersistedActiveRoute(DataStore.Transaction transaction, PersistedActiveRoute newRoute) {
		// The entity is created if needed, then overwritten by storeRoute.
		storeRoute(transaction, getSingleEntity(transaction, OBJECT_TYPE_ACTIVE_ROUTE, ACTIVE_ROUTE_ENTITY_NAME, true), newRoute);
	}
	
	@Override
	PersistedActiveRoute getPersistedSharedRoute(DataStore.Transaction transaction) {
		return loadRoute(transaction, getSingleEntity(transaction, OBJECT_TYPE_ACTIVE_ROUTE, SHARED_ROUTE_ENTITY_NAME, false));
	}
	
	@Override
	void setPersistedSharedRoute(DataStore.Transaction transaction, PersistedActiveRoute newRoute, String routeName) {
		// The shared route is kept on its own entity name, so it does not overwrite the active
		// route.
		BackingEntity entity = getSingleEntity(transaction, OBJECT_TYPE_ACTIVE_ROUTE, SHARED_ROUTE_ENTITY_NAME, true);
		storeRoute(transaction, entity, newRoute);
		// Adds the membership only when it is missing, so storing the same route name again leaves
		// a single membership.
		if (!entity.getSafes(transaction).contains(routeName)) {
			entity.addToSafe(transaction, routeName);
		}
	}
	
	/**
	 * The route is present while its trip's entity ID is stored; a null route clears that ID.
	 */
	private void storeRoute(DataStore.Transaction transaction, BackingEntity entity, PersistedActiveRoute route) {
		// Written first, so a null route clears the ID while the other route attributes stay as
		// they were.
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_TRIP_ENTITY_ID,
		                                  (route == null) ? null : route.mDestinations.getUUID());
		if (route != null) {
			StringBuilder flags = new StringBuilder();
			// Joins the flags with commas; for example, flags {1, 0, 3} become "1,0,3", which
			// loadRoute splits back into the same array.
			for (int flag : route.mDestinationFlags) {
				if (flags.length() > 0)
					flags.append(',');
				flags.append(flag);
			}
			entity.setGeometryWKT(transaction, route.mWKTEncodedPath);
			entity.setSingularNumberAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_COMPLETED_WAYPOINTS, route.mCompletedWaypoints);
			// Stored as the enum constant's name, which loadRoute turns back with valueOf.
			entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_ROUTE_OPT_TYPE, route.mPresetRouteOptType.name());
			entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_WAYPOINT_FLAGS, flags.toString());
			entity.setSingularNumberAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SEQUENCE_NUMBER, route.mSequenceNumber);
			entity.setSingularDateAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_UPDATE_TIME, new Date(route.mUpdateTime));
		}
	}
	
	/**
	 * Null when no route is stored or its trip no longer exists. The caller releases the trip.
	 */
	private PersistedActiveRoute loadRoute(DataStore.Transaction transaction, BackingEntity entity) {
		String tripEntityID = (entity == null) ? null : entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_TRIP_ENTITY_ID);
		// A stored ID whose item no longer exists gives null here, and the route counts as absent.
		BackingEntity tripEntity = (tripEntityID == null) ? null : getBackingEntityByID(transaction, tripEntityID);
		if (tripEntity == null) {
			return null;
		}
		
		String flagsText = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_WAYPOINT_FLAGS);
		// An empty string is handled apart, since splitting it would give one empty part that
		// Integer.parseInt cannot read.
		String[] flagStrings = (flagsText == null || flagsText.length() == 0) ? new String[0] : flagsText.split(",");
		int[] flags = new int[flagStrings.length];
		for (int i = 0; i < flags.length; ++i) {
			flags[i] = Integer.parseInt(flagStrings[i]);
		}
		// Missing numbers and dates fall back to 0 in the constructor call below.
		Integer completedWaypoints = entity.getSingularNumberAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_COMPLETED_WAYPOINTS);
		Integer sequenceNumber = entity.getSingularNumberAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SEQUENCE_NUMBER);
		Date updateTime = entity.getSingularDateAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_UPDATE_TIME);
		return new PersistedActiveRoute(
				(completedWaypoints == null) ? 0 : completedWaypoints,
				new PersistedTrip(tripEntity, transaction),
				flags,
				entity.getGeometryWKT(),
				RouteUserPreferences.Preset.valueOf(entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_ROUTE_OPT_TYPE)),
				(sequenceNumber == null) ? 0 : sequenceNumber,
				(updateTime == null) ? 0L : updateTime.getTime());
	}
	
	@Override
	PersistedContentTemplateSet getStoredContentTemplateSet(DataStore.Transaction transaction, String ID) {
		// The ID is prefixed with an underscore; for example, ID "7" gives the entity name "_7",
		// the same name the setter uses.
		String entityName = "_" + ID;
		BackingEntity entity = getSingleEntity(transaction, OBJECT_TYPE_CONTENT_TEMPLATE_SET, entityName, false);
		if (entity == null) {
			return null;
		}
		PersistedContentTemplateSet retVal = new PersistedContentTemplateSet(entityName);
		// Each key and value of the metadata set becomes one country template in the result.
		Iterator<Map.Entry<String, String>> templates = entity.getMetadataAttributeSet(transaction, ATTRIBUTE_NAME_CONTENT_TEMPLATE).entrySetIterator();
		while (templates.hasNext()) {
			Map.Entry<String, String> template = templates.next();
			retVal.setCountryTemplate(template.getKey(), template.getValue());
		}
		return retVal;
	}
	
	@Override
	void setStoredContentTemplateSet(DataStore.Transaction transaction, Map<String, String> templates, String ID) {
		// The version is used as a unique identifier, as in the memory store.
		BackingEntity entity = getSingleEntity(transaction, OBJECT_TYPE_CONTENT_TEMPLATE_SET, "_" + ID, true);
		BackingEntity.IMetadataAttributeSet templateSet = entity.getMetadataAttributeSet(transaction, ATTRIBUTE_NAME_CONTENT_TEMPLATE);
		// The set is filled from the map, then committed; the changes are written only once
		// commitChanges runs.
		templateSet.assignFrom(templates);
		templateSet.commitChanges(transaction);
	}
	
	/**
	 * The stored locations, with new ones added up to maxcntr. Null when there are none.
	 */
	@Override
	PersistedWeatherSyncLocation[] getWeatherSyncLocations(DataStore.Transaction transaction, int maxcntr) {
		List<BackingEntityMapsafe> entities = getEntitiesOfType(transaction, OBJECT_TYPE_WEATHERLOC);
		// The array holds at least maxcntr entries: with 2 stored locations and maxcntr 5, entries
		// 2 to 4 are new; with 7 stored and maxcntr 5, all 7 stored ones are returned.
		int count = Math.max(entities.size(), maxcntr);
		if (count <= 0) {
			return null;
		}
		PersistedWeatherSyncLocation[] retVal = new PersistedWeatherSyncLocation[count];
		for (int i = 0; i < count; ++i) {
			retVal[i] = (i < entities.size()) ? new PersistedWeatherSyncLocation(entities.get(i), transaction)
			                                  : createPersistedWeatherSyncLoc(transaction, i);
		}
		return retVal;
	}
	
	/**
	 * One device profile is kept; the profile ID and product name are not used to look it up.
	 */
	@Override
	DeviceProfile getDeviceProfile(DataStore.Transaction transaction, String profileID, String productName) {
		// With a null name, the first device profile entity by entity ID is used, whatever its
		// name.
		BackingEntity entity = getSingleEntity(transaction, OBJECT_TYPE_DEVICE_PROFILE, null, false);
		if (entity == null) {
			return null;
		}
		DeviceProfile retVal = new DeviceProfile();
		retVal.mSerialNumber = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SERIAL);
		retVal.mMapsafePNDToken = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_PNDTOKEN);
		retVal.mIsSmartGPS = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_IS_SGPS);
		retVal.mSoftwareID = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SOFTWARE_ID);
		retVal.mModelName = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_MODEL);
		retVal.mMapVersion = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_MAP_VER);
		retVal.mDevFreeSpace = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_DEV_FREE_SPACE);
		retVal.mDevMapsSize = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_DEV_MAPS_SIZE);
		retVal.mSDFreeSize = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SD_FREE_SPACE);
		retVal.mSDMapsSize = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SD_MAPS_SIZE);
		retVal.mPhantomAlertVer = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_BASIC_PA_VERSION);
		retVal.mPhantomAlertPremiumVer = entity.getSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_PREM_PA_VERSION);
		Date firstFix = entity.getSingularDateAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_FIRST_FIX);
		// A missing first-fix date reads as 0, and the setter writes 0 back as the date at time 0.
		retVal.mGPSFirstFix = (firstFix == null) ? 0L : firstFix.getTime();
		return retVal;
	}
	
	@Override
	void setDeviceProfile(DataStore.Transaction transaction, DeviceProfile pfl) {
		// Creates the profile entity on first save; later saves overwrite each attribute in turn.
		BackingEntity entity = getSingleEntity(transaction, OBJECT_TYPE_DEVICE_PROFILE, null, true);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SERIAL, pfl.mSerialNumber);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_PNDTOKEN, pfl.mMapsafePNDToken);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_IS_SGPS, pfl.mIsSmartGPS);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SOFTWARE_ID, pfl.mSoftwareID);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_MODEL, pfl.mModelName);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_MAP_VER, pfl.mMapVersion);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_DEV_FREE_SPACE, pfl.mDevFreeSpace);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_DEV_MAPS_SIZE, pfl.mDevMapsSize);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SD_FREE_SPACE, pfl.mSDFreeSize);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_SD_MAPS_SIZE, pfl.mSDMapsSize);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_BASIC_PA_VERSION, pfl.mPhantomAlertVer);
		entity.setSingularStringAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_PREM_PA_VERSION, pfl.mPhantomAlertPremiumVer);
		entity.setSingularDateAttribute(transaction, BackingEntityMapsafe.ATTRIBUTE_NAME_FIRST_FIX, new Date(pfl.mGPSFirstFix));
	}
	
	@Override
	List<PremiumSubscription> getPremiumSubscriptions(DataStore.Transaction transaction) {
		List<PremiumSubscription> retVal = new ArrayList<PremiumSubscription>();
		// Subscriptions come from the store's own query, not from the entity wrappers, so they do
		// not enter the wrapper caches.
		for (StorageItem item : mStore.getHybridSubscriptions(transaction)) {
			HashMap<String, String> attributes = new HashMap<String, String>();
			for (StorageAttribute attribute : item.getAttributes(transaction, 0, 0)) {
				// If a key appears twice, the later attribute's value replaces the earlier one in
				// the map.
				attributes.put(attribute.getKey(), attribute.getValue());
			}
			retVal.add(new PremiumSubscription(item.getName(), attributes));
		}
		return retVal;
	}
	
	@Override
	void cleanup() {
		// Nothing is marked for deletion here; deleted items are purged by the store itself.
	}
	
	@Override
	boolean cancelCleanup() {
		// No cleanup ever runs, so there is never one to cancel.
		return false;
	}
	
	@Override
	void sync() {
		try {
			// Failures are logged and not rethrown, so a failed sync leaves the local data as it
			// was and the caller goes on.
			mStore.sync();
		} catch (StorageStore.StorageException e) {
			Logger.e(LOG_TAG, "Mapsafe sync failed.", e);
		}
	}
	
	@Override
	void dump() {
		// A transaction of its own, ended in the finally block even when logging throws.
		DataStore.Transaction transaction = beginTransaction();
		try {
			Logger.i("BackingStoreDump", "Entities:");
			for (StorageItem item : mStore.getAllItems(transaction, 0, 0)) {
				// Reads the raw items, not the wrappers, so the dump shows what the store holds.
				Logger.i("BackingStoreDump", "  EntityID = " + item.getSourceId() + ", ObjectType: " + item.getObjectType() + ", Name: " + item.getName());
			}
			Logger.i("BackingStoreDump", "Safes:");
			for (StorageSafe safe : mStore.getAllSafes(transaction, 0, 0)) {
				Logger.i("BackingStoreDump", "  Safe name = " + safe.getName());
				// Lists each safe's items by source ID, which matches the entity IDs in the list
				// above.
				for (StorageItem item : safe.getItems(transaction, 0, 0)) {
					Logger.i("BackingStoreDump", "    Contains: " + item.getSourceId());
				}
			}
		} finally {
			transaction.endTransaction();
		}
	}
}
