package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class representing a Trip persisted into a DataStore.
 * It is not possible to instantiate this class on its own.
 * It is important that the retain-/release calls are balanced properly.
 * <b>Warning:</b> Failing to do so will result in a resource leak.
 * 
 */
public class PersistedTrip extends PersistenceAddressedResult {

	/**
	 * Attribute name used to store waypoints.
	 * Use this instead of manually setting the attribute in order not to
	 * tie to a specific attribute storage implementation.
	 */
	protected static final String ATTRIBUTE_NAME_LOCATIONS = "waypoints";
	
	/**
	 * Ordered list of locations making up this trip.
	 */
	private LazyPersistedObject.LazyLocationEntry[] mLocations;
	
	/**
	 * Name override.
	 * Null if no override is currently active.
	 * Only set if an overriding name has been requested but not stored to
	 * the backing entity yet.
	 */
	private String mNameOverride;
	
	/**
	 * Computes the combined location string for a given list of locations.
	 * This does NOT affect the data stored in this trip.
	 * @param locations List of locations to compute combined string from.
	 * @return Multi-location string computed from given locations.
	 */
	private static String getCombinedLocationString(LazyPersistedObject.LazyLocationEntry[] locations) {
		// Each location string is appended once, separated by one space. An entry with neither a
		// resolved location nor serialized data is skipped, so no double space appears. Example:
		// "a b" and "c d" give "a b c d".
		StringBuilder resultBuilder = new StringBuilder();
		boolean firstLocation = true;
		
		// Create a single (recyclable) instance of LocationReferenceData in
		// order not to waste too much time on allocation.
		BackingEntity.LocationReferenceData referenceData = new BackingEntity.LocationReferenceData();
		
		for(LazyPersistedObject.LazyLocationEntry currentLazyLocation : locations) {
			// A resolved location is re-serialized, and its cached string is overwritten, so the
			// result reflects the resolved object rather than the text originally loaded.
			if(currentLazyLocation.mPersistedLocation != null) {
				referenceData.mEntityID = currentLazyLocation.mPersistedLocation.getBackingEntity().getEntityID();
				referenceData.mSerializedData = currentLazyLocation.mPersistedLocation.getSerializedData();
				currentLazyLocation.mSerializedLocationData = referenceData.getSingleLocationString();
			}
			
			if(currentLazyLocation.mSerializedLocationData != null) {
				if(!firstLocation) {
					resultBuilder.append(' ');
				}
				resultBuilder.append(currentLazyLocation.mSerializedLocationData);
				firstLocation = false;
			}
		}
		return resultBuilder.toString();
	}
	
	
	PersistedTrip(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
		super(backingEntity, boundTransaction);
	}
	//----------------------------------------------------------------
	
	void setLoadedData(PersistedLocation[] locations, final String temporaryName, boolean acquireOwnership) {
		// When acquireOwnership is false, the trip takes its own reference to each location. When
		// it is true, the caller's references are adopted. Either way, fullyReleased or
		// setLocations releases them later.
		mLocations = new LazyPersistedObject.LazyLocationEntry[locations.length];
		for(int locationIndex=0; locationIndex < locations.length; ++locationIndex) {
			mLocations[locationIndex] = new LazyPersistedObject.LazyLocationEntry();
			mLocations[locationIndex].mPersistedLocation = locations[locationIndex];
			if(!acquireOwnership) {
				locations[locationIndex].retain();
			}
		}
		// The name is kept in memory only and is written by the next storeToBackingEntity.
		mNameOverride = temporaryName;
		super.setLoadedData();
	}
	
	@Override
	protected void storeToBackingEntity(DataStore.Transaction transaction) {
		if(mLocations != null) {
			// The waypoint string is written first. Building it refreshes the cached serialized
			// data of every resolved entry.
			getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_LOCATIONS, PersistedTrip.getCombinedLocationString(mLocations));
			GeographicCoord[] coords = new GeographicCoord[mLocations.length];
			// getLocations retains every location; the release in the loop below balances each
			// retain. Entries still flagged as modified are returned as they are, so this nested
			// call does not store again.
			PersistedLocation[] persistedLocations = getLocations();
			for(int i=0; i<mLocations.length;++i) {
				// Clearing the flag here stops later reads from triggering another store for the
				// same change.
				mLocations[i].mModified = false;
				coords[i] = new GeographicCoord();
				persistedLocations[i].getPosition(coords[i]);
				persistedLocations[i].release();
			}
			// Coordinates are stored in the same order as the waypoints, one per location.
			getBackingEntity().setGeoCoords(transaction, coords);
		} else {
			getBackingEntity().setGeoCoords(transaction, null);
		}
		
		if(mNameOverride != null) {
			getBackingEntity().setName(transaction, mNameOverride);
		}
		// Cleared in both cases, so a later store does not rewrite the name.
		mNameOverride = null;
	}
	
	private void loadLocationsFromBackingEntity(DataStore.Transaction transaction) {
		String locationText = getBackingEntity().getSingularStringAttribute(transaction, ATTRIBUTE_NAME_LOCATIONS);
		if(locationText != null) {
			ArrayList<LazyPersistedObject.LazyLocationEntry> locations = new ArrayList<LazyPersistedObject.LazyLocationEntry>();
			// Each location occupies two space-separated tokens.
			int stringStartPos = 0;
			while(stringStartPos >= 0) {
				int nextSpace = locationText.indexOf(' ', stringStartPos);
				if(nextSpace >= 0) {
					nextSpace = locationText.indexOf(' ', nextSpace + 1);
					LazyPersistedObject.LazyLocationEntry newEntry = new LazyPersistedObject.LazyLocationEntry();
					if(nextSpace < 0) {
						newEntry.mSerializedLocationData = locationText.substring(stringStartPos);
						locations.add(newEntry);
						break;
					} else {
						newEntry.mSerializedLocationData = locationText.substring(stringStartPos, nextSpace);
						locations.add(newEntry);
						stringStartPos = nextSpace + 1;
					}
				} else {
					break;
				}
			}
			// Parsed entries hold only serialized data. They are resolved on demand by
			// getLocations, getLocation, deepLoad and sameTripAs.
			mLocations = locations.toArray(new LazyPersistedObject.LazyLocationEntry[locations.size()]);
			
		} else {
			// If this is null, the Trip's backing entity is somehow invalid, since every
			// trip should have a set of locations defined.
			Logger.e("PersistedTrip", "Invalid Trip! No waypoints attribute found.");
			// An empty array is used so that callers can rely on mLocations being non-null after
			// loading.
			mLocations = new LazyPersistedObject.LazyLocationEntry[0];
		}
	}
	
	@Override
	protected void loadFromBackingEntity(DataStore.Transaction transaction) {
		// Load locations set.
		if(mLocations == null) {
			// Locations that are already present, from setLoadedData, setLocations or an earlier
			// load, are not replaced by the stored text.
			loadLocationsFromBackingEntity(transaction);
		}
		
		
		// Acknowledge any changes made to name.
		mNameOverride = null;
	}
	
	@Override
	protected void assumeBackingEntity(BackingEntity backingEntity) {
		// Abort any ongoing name overrides.
		mNameOverride = null;
		super.assumeBackingEntity(backingEntity);
	}

	
	@Override
	protected void deepLoad(DataStore.Transaction transaction) {
		// Every entry is resolved and deep-loaded. If resolution changed any entry, the trip is
		// stored once at the end instead of once per entry.
		loadFromBackingEntity(transaction);
		boolean locationsModified = false;
		for(int locationIndex=0; locationIndex<mLocations.length; ++locationIndex) {
			PersistedLocation location = resolveLazyLocation(mLocations[locationIndex]);
			if(mLocations[locationIndex].mModified) {
				locationsModified = true;
			}
			if(location != null) {
				location.deepLoad(transaction);
			}
		}
		
		// Save any changes made during the lazy loading process.
		if(locationsModified) {
			storeToBackingEntity(transaction);
		}
	}
	
	/**
	 * Compares the waypoints stored in the given backing entity with the
	 * combined location string of this trip. This method will call #lazyLoad().
	 * @param transaction The transaction to participate.
	 * @param otherTrip The backing entity of the trip to compare to.
	 * @return True if both location strings are equal.
	 */
	// Package-private.
	boolean sameLocationsAs(DataStore.Transaction transaction, BackingEntity otherTrip) {
		// The literal matches ATTRIBUTE_NAME_LOCATIONS. The comparison is on strings only, so two
		// trips match only if their serialized text is identical.
		String otherCombinedLocationString = otherTrip.getSingularStringAttribute(transaction, "waypoints");
		if(otherCombinedLocationString == null) {
			// Invalid Trip object, no location representation defined:
			// assume no match.
			return false;
		}
		
		// Loading happens only after the other trip proved valid, so an invalid trip never
		// triggers a load of this one.
		lazyLoad();
		return otherCombinedLocationString.equals(getCombinedLocationString(mLocations));
	}

	@Override
	protected void fillStoredAddressComponents() {
		MutableAddressComponents addressComponents = new MutableAddressComponents();
		
		BackingEntity backingEntity = getBackingEntity();
		
		String tripName;
		if(backingEntity != null) {
			// With a backing entity present, the entity's name applies and no pending override may
			// exist. Without one, the pending override is the only name.
			Assert.assertNull(mNameOverride);
			tripName = backingEntity.getName();
		} else {
			tripName = mNameOverride;
		}
		// A null name yields empty address components rather than a null entry.
		if(tripName != null) {
			addressComponents.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME, tripName);
		}
		setStoredAddressComponents(addressComponents);
	}
	
	@Override
	public boolean getPosition(GeographicCoord position) {
		return false;
	}

	@Override
	public SearchResultType getType() {
		return SearchResultType.SEARCH_RESULT_UNDEFINED;
	}

	@Override
	public Location getLocation() {
		return null;
	}

	@Override
	public int getDistanceFromOrigin() {
		return 0;
	}

	@Override
	public int getDetourDistance() {
		return 0;
	}

	@Override
	public boolean getOriginPosition(GeographicCoord coord) {
		return false;
	}

	@Override
	public List<String> getAddressLines() {
		// A new empty list is returned on every call.
		return new ArrayList<String>();
	}
	
	
	@Override
	protected void fullyReleased() {
		// Each reference the trip holds is released once. Setting mLocations to null afterwards
		// makes loadFromBackingEntity parse the stored waypoints again if the object is loaded
		// later.
		if(mLocations != null) {
			for(LazyPersistedObject.LazyLocationEntry lazyLocation : mLocations) {
				if(lazyLocation != null && lazyLocation.mPersistedLocation != null) {
					lazyLocation.mPersistedLocation.release();
				}
			}
		}
		mLocations = null;
		super.fullyReleased();
	}
	

	//----------------------------------------------------------------
	
	/**
	 * Trip that can be created by the application: Normal trip or recent trip?
	 */
	public enum TripType {
		/**
		 * Create a normal trip with an application-defined name.
		 */
		NORMAL_TRIP,

		/**
		 * Create a recent trip with a software-defined name.
		 */
		RECENT_TRIP
	}
	//----------------------------------------------------------------
	
	/**
	 * \brief Gets the trip's list of locations.
	 * 
	 * \pre The caller must have a read or write lock on the transaction
	 * associated with this object.
	 * 
	 * This method returns the list of locations associated with this Trip, where
	 * the "start" location (i.e. the first place to travel) has index 0, then every
	 * subsequent point-to-travel-to follows. The last item in the returned list
	 * is the last point to be traveled to.
	 * 
	 * NOTE: Changes made to the PersistedLocation objects returned by this
	 * function will not be affected back into the DataStore automatically.
	 * If objects are manipulated and those changes need to be persisted, the
	 * Location objects have to be re-committed by calling #setLocations(Location[]...)
	 * manually.
	 * 
	 * \return An array of the locations associated with this trip, ordered
	 * as described above. Each returned location is retained.
	 * 
	 * @see #setLocations(Location[], SearchResultType[], String[])
	 */
	public PersistedLocation[] getLocations() {
		// The caller owns one reference to each returned location and must release it.
		lazyLoad();
		PersistedLocation[] retVal = new PersistedLocation[mLocations.length];
		boolean locationsModified = false;
		for(int locationIndex=0; locationIndex<mLocations.length; ++locationIndex) {
			// An already modified entry takes this branch and never sets locationsModified. This
			// keeps the nested call from storeToBackingEntity from storing again.
			if(mLocations[locationIndex].mModified) {
				// Lazy-loading is not needed for this location, because
				// it is already modified.
				retVal[locationIndex] = mLocations[locationIndex].mPersistedLocation;
			} else {
				// This location is backed by serialized data, unserialize
				// it and store changes immediately.
				retVal[locationIndex] = resolveLazyLocation(mLocations[locationIndex]);
				if(mLocations[locationIndex].mModified) {
					locationsModified = true;
				}
			}
			retVal[locationIndex].retain();
		}
		
		// Save any changes made during the lazy loading process.
		if(locationsModified) {
			storeToBackingEntity(getOperationTransaction());
		}
		
		return retVal;
	}
	
	
	/**
	 * Gets the combined location string for this Trip.
	 * The combined location string is a machine-readable space-separated sequence
	 * of the individual per-location data string that describe each Location
	 * contained in this Trip.
	 * @return The combined location string.
	 */
	public String getCombinedLocationString() {
		lazyLoad();
		return getCombinedLocationString(mLocations);
	}
	
	
	/**
	 * Gets a count of the number of locations managed by this trip.
	 * This is equivalent to getLocations().length, but potentially
	 * faster.
	 * 
	 * \pre The caller must have a read or write lock on the transaction
	 * associated with this object.
	 * 
	 * @return Number of locations contained in this Trip.
	 */
	public int getLocationCount() {
		// No entry is resolved here, so this never writes to the backing entity.
		lazyLoad();
		return mLocations.length;
	}
	
    
    /**
     * Gets the PersistedLocation with the specified sequence index from the
     * trip.
     * 
     * \pre The caller must have a read or write lock on the transaction
     * associated with this object.
     * 
     * NOTE: Changes made to the PersistedLocation objects returned by this
     * function will not be affected back into the DataStore automatically.
     * If objects are manipulated and those changes need to be persisted, the
     * Location objects have to be re-committed by calling #setLocations(Location[]...)
     * manually.
     * 
     * @param locationIndex Sequence index of the Location object to return.
     * @return The requested PersistedLocation, retained.
     * @throws IndexOutOfBoundsException If an invalid (too large or negative)
     * sequence index is specified.
     */
    public PersistedLocation getLocation(int locationIndex) {
    	lazyLoad();
    	// An index out of range throws ArrayIndexOutOfBoundsException from the array access.
    	PersistedLocation retVal = resolveLazyLocation(mLocations[locationIndex]);
    	retVal.retain();
    	
    	// The flag is also true for entries modified earlier; either way the store writes them and
    	// clears every flag.
    	if(mLocations[locationIndex].mModified) {
    		storeToBackingEntity(getOperationTransaction());
    	}
    	return retVal;
    }

    
    /**
     * Gets a list of indices that contain inaccurate data within this trip.
     * Currently no check is performed and null is always returned.
     * @return Always null.
     */
    public Set<Integer> staleLocationIndices() {
    	// Callers must handle a null result.
    	return null;
    }
    
    
    /**
     * Changes this Trip's Location set.
     * 
     * This method must be used to change the set of locations encapsulated in this
     * Trip.
     * 
     * \pre The caller must have a write lock on the transaction.
     * 
     * @param transaction The open transaction to participate.
     * @param persistedLocations The new location set to assume.
     * Backlink lists are updated and the data is written back.
     * @see #getLocations()
     */
    public void setLocations(DataStore.Transaction transaction, PersistedLocation[] persistedLocations) {
    	lazyLoad();
    	final LazyPersistedObject.LazyLocationEntry[] oldLocations = mLocations;
    	mLocations = null;
    	mLocations = new LazyPersistedObject.LazyLocationEntry[persistedLocations.length];
    	for(int destinationIndex = 0; destinationIndex < persistedLocations.length; ++destinationIndex) {
    		mLocations[destinationIndex] = new LazyPersistedObject.LazyLocationEntry();
    		final PersistedLocation currentLocation = persistedLocations[destinationIndex];
    		// Each new location is retained before the old ones are released. A location present
    		// in both lists therefore never drops to zero references in between.
    		currentLocation.retain(); // will be stored in new location entry.
    		mLocations[destinationIndex].mPersistedLocation = currentLocation;
    	}
    	// The new waypoints are stored before the backlinks are updated. updateBacklinks receives
    	// both the old and the new entries.
    	storeToBackingEntity(transaction);
    	updateBacklinks(transaction, oldLocations, mLocations, this);
    	for(LazyPersistedObject.LazyLocationEntry lazyLocation : oldLocations) {
    		if(lazyLocation != null && lazyLocation.mPersistedLocation != null) {
    			lazyLocation.mPersistedLocation.release(); // release formerly retained locations.
    		}
    	}
    }
    
    
    /**
     * Changes this Trip's Location list.
     * <p>
     * This method must be used to modify the set of locations encapsulated in this
     * Trip in order for backlink lists to be updated properly.
     * </p>
     * @param transaction The open transaction to participate.
     * @param newLocations The new location list to assume.
     * @param searchResultTypes The new search result type list to assume.
     * @param searchProviderNames The new search provider name to assume.
     * @throws IllegalArgumentException If the location and search result type arrays differ in size.
     */
    public void setLocations(DataStore.Transaction transaction, Location[] newLocations, SearchResultType[] searchResultTypes,
    		                  String[] searchProviderNames) {
    	// searchProviderNames must be at least as long as newLocations. Its length is not checked,
    	// and a shorter array throws ArrayIndexOutOfBoundsException in the loop. The check runs
    	// before lazyLoad, so a mismatch leaves the trip unchanged.
    	if(newLocations.length != searchResultTypes.length) {
    		throw new IllegalArgumentException("Array size mismatch.");
    	}
    	lazyLoad();
    	final LazyPersistedObject.LazyLocationEntry[] oldLocations = mLocations;
    	mLocations = null;
    	mLocations = new LazyPersistedObject.LazyLocationEntry[newLocations.length];
    	for(int destinationIndex = 0; destinationIndex < newLocations.length; ++destinationIndex) {
    		mLocations[destinationIndex] = new LazyPersistedObject.LazyLocationEntry();
    		// The reference returned here is stored without an extra retain, unlike in the
    		// PersistedLocation[] overload.
    		mLocations[destinationIndex].mPersistedLocation = getBackingStore().getPersistedLocation(transaction,
    		 newLocations[destinationIndex], searchResultTypes[destinationIndex], searchProviderNames[destinationIndex], null);
    	}
    	storeToBackingEntity(transaction);
    	updateBacklinks(transaction, oldLocations, mLocations, this);
    	for(LazyPersistedObject.LazyLocationEntry lazyLocation : oldLocations) {
    		if(lazyLocation != null && lazyLocation.mPersistedLocation != null) {
    			lazyLocation.mPersistedLocation.release(); // release formerly retained locations.
    		}
    	}
    }
    
    
    /**
     * Changes this Trip's Location list.
     * <p>
     * Same as #setLocations(Location[], SearchResultType...), but will
     * use the default search result type for each location and no search provider.
     * </p>
     * <p>
     * This method must be used to modify the set of locations encapsulated in this
     * Trip in order for backlink lists to be updated properly.
     * </p>
     * @param transaction The open transaction to participate.
     * @param newLocations The new location list to assume.
     */
    public void setLocations(DataStore.Transaction transaction, Location[] newLocations) {
    	SearchResultType[] searchResultTypes = new SearchResultType[newLocations.length];
    	String[] searchProviders = new String[newLocations.length];
    	for(int locationIndex = 0; locationIndex < newLocations.length; ++locationIndex) {
    		searchProviders[locationIndex] = null;
    		searchResultTypes[locationIndex] = DataStore.getDefaultSearchResultType(newLocations[locationIndex]);
    	}
    	setLocations(transaction, newLocations, searchResultTypes, searchProviders);
    }
    
    
    /**
     * Compares the locations of this trip with those of the given trip.
     * <p>
     * Returns true if the locations of this Trip and the given otherTrip
     * describe the same list of locations. Locations are first compared via
     * their combined location strings; if those differ, each location pair is
     * resolved and compared individually.
     * </p>
     * <p>This method will call {@link #lazyLoad()} and resolve lazy locations if
     * needed, storing any changes made during resolution.
     * </p>
     * @param otherTrip The Trip to compare to.
     * @return True if both trips contain the same locations, false otherwise.
     */
    public boolean sameTripAs(PersistedTrip otherTrip) {
    	lazyLoad();
    	otherTrip.lazyLoad();
    	// The cheap checks come first: count, then emptiness, then string equality. Entries are
    	// resolved only if the strings differ.
    	if(otherTrip.mLocations.length != mLocations.length) {  	
    		return false; // They've obviously got a different number of locations.
    	} else if(mLocations.length == 0) {
    		return true; // Both trips are empty and therefore the same.
    	} else {
    		String myLocations = getCombinedLocationString(mLocations);
    		String otherLocations = getCombinedLocationString(otherTrip.mLocations);
    		
    		if(myLocations.equals(otherLocations)) {
    			return true; // We need not check anything more than the location string to know which are the same.
    		} else {
    			boolean locationsModified = false;
    			boolean locationsModifiedOther = false;
    			
    			// Do a deeper comparison of each Location object.
    			for(int locationIndex=0; locationIndex<mLocations.length; ++locationIndex) {
    				resolveLazyLocation(mLocations[locationIndex]);
    				if(mLocations[locationIndex].mModified) {
    					locationsModified = true;
    				}
    				otherTrip.resolveLazyLocation(otherTrip.mLocations[locationIndex]);
    				if(otherTrip.mLocations[locationIndex].mModified) {
    					locationsModifiedOther = true;
    				}
    				
    				// Changes made by resolution are flushed for both trips before any return,
    				// including an early false. Both stores use this trip's operation transaction.
    				if(!otherTrip.mLocations[locationIndex].mPersistedLocation.sameLocationAs(mLocations[locationIndex].mPersistedLocation)) {
    					if(locationsModified) {
    						// Some data was already altered -- flush it out before returning.
    						storeToBackingEntity(getOperationTransaction());
    					}
    					if(locationsModifiedOther) {
    						otherTrip.storeToBackingEntity(getOperationTransaction());
    					}
    					return false;
    				}
    			}
    			
    			// Save any changes made while locating Location objects.
    			if(locationsModified) {
    				storeToBackingEntity(getOperationTransaction());
    			}
    			if(locationsModifiedOther) {
    				otherTrip.storeToBackingEntity(getOperationTransaction());
    			}
    			return true;
    		}
    	}
	}
	
	@Deprecated
	public void setLocations(Location[] locations, SearchResultType searchResultTypes[],
								String searchProviderNames[]) {
    	// The operation transaction is closed even if setLocations throws.
    	final DataStore.Transaction transaction = getOperationTransaction();
    	try {
    		setLocations(transaction, locations, searchResultTypes, searchProviderNames);
    	} finally {
    		closeOperationTransaction(transaction);
    	}
	}
    
    public TripType getTripType() {
    	String objectType = getBackingEntity().getObjectType();
    	
    	
    	TripType type;
    	// Only these two object types are valid trips; any other type throws
    	// IllegalStateException.
    	if("magellan.com:route:trip".equals(objectType)) {
    		type = TripType.NORMAL_TRIP;
    	} else if("magellan.com:route:recentTrip".equals(objectType)) {
    		type = TripType.RECENT_TRIP;
    	} else { throw new IllegalStateException(); }
    	return type;
    }
}
