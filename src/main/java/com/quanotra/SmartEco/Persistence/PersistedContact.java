package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Persistence.DataStore.Transaction;
import com.quanotra.SmartEco.Persistence.LazyPersistedObject.LazyLocationEntry;
import com.quanotra.SmartEco.Util.Assert;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/// <summary>Represents a contact which has been persisted.</summary>
/// <remarks>
/// <para>
///   A contact holds a set of typed locations, a set of typed phone numbers which are not bound to a location, a priority order
///   between the location/phone types and an optional structured name. Each of these parts is lazily loaded from the backing entity.
/// </para>
/// </remarks>
public class PersistedContact extends PersistenceAddressedResult {
	/// <summary>Name of the metadata attribute associated to address types</summary>
	protected static final String ATTRIBUTE_NAME_LOCATION = "location";

	/// <summary>Name of the metadata attribute associated to telephone types</summary>
	protected static final String ATTRIBUTE_NAME_TELEPHONE = "phone";

	/// <summary>Name of the metadata attribute associated to location priorities</summary>
	private static final String ATTRIBUTE_NAME_LOCATION_PRIORITIES = "locationPriorities";

	/// <summary>Flag bit for <see cref="mLocations"/> field.</summary>
	private static int LAZY_LOADED_LOCATIONS = 0x1;

	/// <summary>Flag bit for <see cref="mOtherPhoneNumbers"/> field.</summary>
	private static int LAZY_LOADED_OTHER_PHONES = 0x2;

	/// <summary>Flag bit for <see cref="mLocationPriorities"/> field.</summary>
	private static int LAZY_LOADED_LOCATION_PRIORITIES = 0x4;

	/// <summary>Flag bit for <see cref="mStructuredName"/> field.</summary>
	private static int LAZY_LOADED_STRUCTURED_NAME = 0x8;

	/// <summary>Flag mask to match all fields (<see cref="LAZY_LOADED_LOCATIONS"/> | <see cref="LAZY_LOADED_OTHER_PHONES"/> | <see cref="LAZY_LOADED_LOCATION_PRIORITIES"/>
	/// | <see cref="LAZY_LOADED_STRUCTURED_NAME"/>).</summary>
	private static int LAZY_LOADED_ALL = (LAZY_LOADED_LOCATIONS | LAZY_LOADED_OTHER_PHONES |
			LAZY_LOADED_LOCATION_PRIORITIES | LAZY_LOADED_STRUCTURED_NAME);

	/// <summary>
	/// A bit mask stating which lazy loaded fields are fully loaded and valid and which still need to be loaded.<br/>
	/// A combination (bitmask) of: <see cref="LAZY_LOADED_LOCATIONS"/>|<see cref="LAZY_LOADED_OTHER_PHONES"/>|<see cref="LAZY_LOADED_LOCATION_PRIORITIES"/>|<see cref="LAZY_LOADED_STRUCTURED_NAME"/>.
	/// </summary>
	private int mLazyLoadedParts;

	/// <summary>
	/// Access to all assigned addresses (if any), indexed by Address type.
	/// </summary>
	private Map<String, LazyLocationEntry> mLocations;

	/// <summary>
	/// All available phone numbers (if any), indexed by phone number type.
	/// </summary>
	private Map<String, String> mOtherPhoneNumbers;

	/// <summary>
	/// Access to the preference order between location/phone types.
	/// </summary>
	private List<String> mLocationPriorities;

	/// <summary>
	/// The structured name associated to this contact.<br/>
	/// <b>null</b> if none is set.
	/// </summary>
	private PersistenceStructuredName mStructuredName;

	/// <summary>Gets the first location in the underlying location map with a resolveable destination.</summary>
	/// <returns>The first resolveable persisted location in the map, or <b>null</b> if no destination could be resolved.</returns>
	private PersistedLocation getFirstResolvablePersistedLocation() {
		// Make sure all addresses are loaded...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);

		// Resolve and return only the (unretained) PersistedLocation ...
		PersistedLocation retVal = null;
		// mLocations is a TreeMap, so "first" means the smallest type key whose entry resolves.
		// Entries that fail to resolve are passed over, not returned.
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet()) {
			LazyLocationEntry currentEntry = currentMapEntry.getValue();
			if (currentEntry == null)
				continue;

			// Resolve this address entry...
			retVal = resolveLazyLocation(currentEntry, getName(), currentMapEntry.getKey());
			if (retVal != null)
				break;
		}

		return (retVal);
	}

	/*
	 * Gets the unretained (and resolved) <see cref="PersistedLocation"/> for the address type in question, or <b>null</b>.
	 */
	private PersistedLocation getUnretainedLocationForType(String locationType) {
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);
		LazyLocationEntry lazyLocation = mLocations.get(locationType);
		// The result is not retained; callers must not release it or keep it beyond the contact's
		// lifetime.
		return ((lazyLocation == null) ? null : (resolveLazyLocation(lazyLocation, getName(), locationType)));
	}

	/// <summary>Gets the best location for this contact.</summary>
	/// <remarks>
	/// <para>
	///   The method evaluates the sequence of locations according to the following evaluation:
	/// </para>
	/// <list type="number">
	/// <item><description>If the <see cref="mLocations"/> collection contains only one item, that item is resolved and returned.</description></item>
	/// <item><description>
	///   If <see cref="mLocationPriorities"/> contains a resolveable priority entry for the <see cref="mLocations"/> collection, that location
	///   is returned.
	/// </description></item>
	/// <item><description>Else, the first resolveable location in <see cref="mLocations"/> is returned.</description></item>
	/// <item><description>Else, <b>null</b> is returned (which may happen if <see cref="mLocations"/> contains zero, or only unresolveable, address entries).</description></item>
	/// </list>
	/// </remarks>
	/// <returns>The priority <see cref="PersistedLocation"/> corresponding to the current set of assigned addresses, or <b>null</b>.</returns>
	private PersistedLocation getPriorityPersistedLocation() {
		// Note: No need to lazy-load on location priorities here, yet...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);

		// If there are no addresses, indicate this...
		if (mLocations.size() == 0)
			return (null);

		// Check for only one address entry (and, if only one, still attempt to resolve it)...
		if (mLocations.size() <= 1)
			return (getFirstResolvablePersistedLocation());

		// The priorities are only needed when there is more than one address...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATION_PRIORITIES);

		// Check for any 'priority' entry for the labels in the underlying set...
		for (String currentLocationType : mLocationPriorities) {
			// Priorities may name phone-only types or unassigned types; for those this returns
			// null and the next priority is tried.
			PersistedLocation retVal = getUnretainedLocationForType(currentLocationType);
			if (retVal != null)
				return (retVal);
		}

		// Return the first 'resolveable' address, instead (which may be null, if none is resolveable)...
		return (getFirstResolvablePersistedLocation());
	}

	/// <summary>Gets the first location phone number in the underlying location map with a resolveable destination.</summary>
	/// <returns>The first location's phone number in the map, or <b>null</b> if none has been set.</returns>
	private String getFirstLocationPhoneNumber() {
		// Make sure all addresses are loaded...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);

		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet()) {
			LazyLocationEntry currentEntry = currentMapEntry.getValue();
			if (currentEntry == null)
				continue;

			// Resolve this address entry, and then check if it has a phone number...
			PersistedLocation currentDestination = resolveLazyLocation(currentEntry, getName(), currentMapEntry.getKey());
			if (currentDestination == null)
				continue;
			// A resolved location without a telephone component is skipped.
			String retVal = currentDestination.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
			if (retVal != null)
				return (retVal);
		}

		// None found, if we get to here, so return 'null', instead...
		return (null);
	}

	/// <summary>Gets the best phone number for this contact.</summary>
	/// <remarks>
	/// <para>
	///   The method evaluates the sequence of available phone numbers according to the following evaluation:
	/// </para>
	/// <list type="number">
	/// <item><description>If <see cref="mLocationPriorities"/> contains a valid priority entry for the set of <see cref="mOtherPhoneNumbers"/>, that number is returned.</description></item>
	/// <item><description>
	///   Else, if it contains during the iteration any 'priority' entry for the labels in <see cref="mLocations"/>, that location's phone
	///   number is returned.
	/// </description></item>
	/// <item><description>Else, the first (non-null) phone number in <see cref="mOtherPhoneNumbers"/> is returned.</description></item>
	/// <item><description>Else, the first (non-null) phone number in <see cref="mLocations"/> is returned.</description></item>
	/// <item><description>Else, <b>null</b> is returned.</description></item>
	/// </list>
	/// </remarks>
	/// <returns>The priority phone number corresponding to the current set of assigned phone numbers and/or locations, or <b>null</b>.</returns>
	private String getPriorityPhoneNumber() {
		// Make sure that the priorities and non-location phones are loaded for this...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATION_PRIORITIES | LAZY_LOADED_OTHER_PHONES);

		// Check for any 'priority' entry for the labels in the underlying phone number set...
		for (String currentLocationType : mLocationPriorities) {
			// First, check the phone numbers which are not bound to a location...
			String retVal = mOtherPhoneNumbers.get(currentLocationType);
			// An unbound number wins over a location's telephone of the same type. The location is
			// only consulted when no unbound number exists for it.
			if (retVal == null) {
				PersistedLocation lazyLocationCv = getUnretainedLocationForType(currentLocationType);
				if (lazyLocationCv != null)
					retVal = lazyLocationCv.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
			}
			if (retVal != null)
				return (retVal);
		}

		// Return the first phone number, instead (which may be null, if none is resolveable)...
		if (mOtherPhoneNumbers.size() > 0) {
			// Check for the first non-null phone number in the set of additional phone numbers...
			for (String currentPhoneNumber : mOtherPhoneNumbers.values()) {
				// Null values in the unbound phone map are skipped rather than returned.
				if (currentPhoneNumber != null)
					return (currentPhoneNumber);
			}

			// No non-null value in the set, at all, try the address set...
			return (getFirstLocationPhoneNumber());
		}

		// No additional phone numbers; try to get the phone number of a (resolveable) location, instead...
		return (getFirstLocationPhoneNumber());
	}

	private String packLocationPriorities() {
		String retVal = null;
		// An empty or absent list packs to null rather than an empty string. Unpacking treats both
		// null and "" as an empty list.
		if ((mLocationPriorities != null) && (mLocationPriorities.size() != 0)) {
			StringBuilder fullString = new StringBuilder();
			boolean firstEntry = true;
			for (String currentField : mLocationPriorities) {
				if (firstEntry == false)
					fullString.append(';');
				// Each type is URL-encoded so that a ';' inside a type cannot be mistaken for the
				// separator. For example, ["home", "a;b"] packs to "home;a%3Bb" and unpacks back
				// to the same two entries.
				fullString.append(URLEncoder.encode(currentField));
				firstEntry = false;
			}
			retVal = fullString.toString();
		}

		return (retVal);
	}

	private void unpackLocationPriorities(String locationPriorities) {
		// Unpack the priorities back into the list...
		mLocationPriorities = new ArrayList<String>();
		// A null or empty attribute yields an empty list, never null, so callers can iterate the
		// priorities without a null check.
		if ((locationPriorities != null) && (locationPriorities.length() > 0)) {
			String[] fieldList = locationPriorities.split(";");
			for (String currentField : fieldList) {
				String decodedField = URLDecoder.decode(currentField);
				mLocationPriorities.add(decodedField);
			}
		}
	}

	private void addLocationPriority(Transaction transaction, String locationType) {
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATION_PRIORITIES);
		if (mLocationPriorities.indexOf(locationType) == -1) {
			mLocationPriorities.add(locationType);
			storeLocationPrioritiesToBackingEntity(transaction);
			// The cached address components depend on the priorities through the priority location
			// and phone, so they are reset.
			setStoredAddressComponents(null);   // No longer reflecting reality, likely
		}
	}

	/// <summary>Creates a new instance.</summary>
	/// <param name="backingEntity">The underlying backing entity (which may have been newly created).</param>
	/// <param name="boundTransaction">The transaction this instance is bound to, or <b>null</b>.</param>
	PersistedContact(BackingEntity backingEntity, Transaction boundTransaction) {
		super(backingEntity, boundTransaction);
	}

	/// <summary>A mapping of one specific location assigned to the contact to its location type.</summary>
	public static class ContactLocationEntry {
		/// <summary>The location type of this list entry.</summary>
		public String mLocationType;

		/// <summary>The mapped location, for this list entry; never <b>null</b>.</summary>
		public PersistedLocation mPersistedLocation;
	}

	/// <summary>A mapping of one specific location telephone number assigned to the contact mapped to its phone number type.</summary>
	public static class ContactPhoneEntry {
		/// <summary>The location or phone number type of this list entry.</summary>
		public String mLocationType;

		/// <summary>The mapped phone number, for this list entry; never <b>null</b>.</summary>
		public String mPhoneNumber;
	}

	/// <summary>Store the full address location set into the serialized store.</summary>
	/// <param name="transaction">The transaction within which the address set is to be stored.</param>
	private void storeLocationsToBackingEntity(Transaction transaction) {
		// A TreeMap is used, so the stored attribute set is built in type-key order. The whole set
		// is handed over on every store, so a removed type is simply absent.
		Map<String, String> locationMap = new TreeMap<String, String>();

		BackingEntity.LocationReferenceData refData = new BackingEntity.LocationReferenceData();
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet()) {
			LazyLocationEntry currentEntry = currentMapEntry.getValue();

			// If this entry has an updated reference, update the serialized representation from it...
			PersistedLocation currentDestination = currentMapEntry.getValue().mPersistedLocation;
			// Only entries that hold a resolved location are re-serialized. Entries that were
			// never resolved keep the serialized string they were loaded with. refData is reused
			// on every iteration, and both of its fields are overwritten each time.
			if (currentDestination != null) {
				refData.mEntityID = currentDestination.getBackingEntity().getEntityID();
				refData.mSerializedData = currentDestination.getSerializedData();
				// The fresh string is written back into the entry, so a later store of an entry
				// that is still resolved starts from current data.
				currentEntry.mSerializedLocationData = refData.getSingleLocationString();
			}

			// Serialize the current entry...
			locationMap.put(currentMapEntry.getKey(), currentEntry.mSerializedLocationData);
		}

		// Store the (type-tagged) location set metadata item...
		BackingEntity.IMetadataAttributeSet addressAttributes = getBackingEntity().getMetadataAttributeSet(transaction, ATTRIBUTE_NAME_LOCATION);
		addressAttributes.assignFrom(locationMap);
		addressAttributes.commitChanges(transaction);
	}

	/// <summary>Store the (non-location bound) phone number set into the serialized store.</summary>
	/// <param name="transaction">The transaction within which the phone number set is to be stored.</param>
	private void storeOtherPhoneNumbersToBackingEntity(Transaction transaction) {
		// Store the phone number metadata item...
		BackingEntity.IMetadataAttributeSet phoneAttributes = getBackingEntity().getMetadataAttributeSet(transaction, ATTRIBUTE_NAME_TELEPHONE);
		phoneAttributes.assignFrom(mOtherPhoneNumbers);
		phoneAttributes.commitChanges(transaction);
	}

	/// <summary>Store the location priority set into the serialized store.</summary>
	/// <param name="transaction">The transaction within which the location priority set is to be stored.</param>
	private void storeLocationPrioritiesToBackingEntity(Transaction transaction) {
		// Store the location priority metadata item...
		getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_LOCATION_PRIORITIES, packLocationPriorities());
	}

	/// <summary>Store the structured name into the serialized store.</summary>
	/// <param name="transaction">The transaction within which the structured name is to be stored.</param>
	private void storeStructuredNameToBackingEntity(Transaction transaction) {
		// Store the fields/elements...
		mStructuredName.storeToBackingEntity(transaction, getBackingEntity());
	}

	@Override
	protected void storeToBackingEntity(Transaction transaction) {
		// Only parts that have been loaded or assigned are written back. Unloaded parts have null
		// fields, and their stored values stay as they are in the backing entity.
		if ((mLazyLoadedParts & LAZY_LOADED_LOCATIONS) != 0)
			storeLocationsToBackingEntity(transaction);
		if ((mLazyLoadedParts & LAZY_LOADED_OTHER_PHONES) != 0)
			storeOtherPhoneNumbersToBackingEntity(transaction);
		if ((mLazyLoadedParts & LAZY_LOADED_LOCATION_PRIORITIES) != 0)
			storeLocationPrioritiesToBackingEntity(transaction);
		if ((mLazyLoadedParts & LAZY_LOADED_STRUCTURED_NAME) != 0)
			storeStructuredNameToBackingEntity(transaction);
	}

	/// <summary>Load the full address location set, from within the serialized store.</summary>
	/// <param name="transaction">The transaction within which the details are to be loaded.</param>
	private void loadLocationsFromBackingEntity(Transaction transaction) {
		// Reloading over an existing map is a programming error. lazyLoadFromBackingEntity masks
		// out loaded bits, and fullyReleased resets the mask and the fields together.
		Assert.assertNull(mLocations);
		mLocations = new TreeMap<String, LazyLocationEntry>();

		// Retrieve the (type-tagged) location set metadata item...
		Iterator<Map.Entry<String, String>> locationIter = getBackingEntity().getMetadataAttributeSet(transaction, ATTRIBUTE_NAME_LOCATION).entrySetIterator();
		while (locationIter.hasNext()) {
			Map.Entry<String, String> currentEntry = locationIter.next();
			LazyLocationEntry newEntry = new LazyLocationEntry();
			newEntry.mSerializedLocationData = currentEntry.getValue();
			// Duplicate keys are not expected from the attribute set; the assertion checks this.
			LazyLocationEntry checkEntry = mLocations.put(currentEntry.getKey(), newEntry);
			Assert.assertNull(checkEntry);
		}

		// The loaded bit is set only after the map is filled.
		mLazyLoadedParts |= LAZY_LOADED_LOCATIONS;
	}

	/// <summary>Load the (non-location bound) phone number set, from within the serialized store.</summary>
	/// <param name="transaction">The transaction within which the details are to be loaded.</param>
	private void loadOtherPhoneNumbersFromBackingEntity(Transaction transaction) {
		// Same rule as for locations: this part must not already be loaded.
		Assert.assertNull(mOtherPhoneNumbers);
		mOtherPhoneNumbers = new TreeMap<String, String>();

		// Retrieve the phone number metadata items...
		Iterator<Map.Entry<String, String>> phoneNumberIter = getBackingEntity().getMetadataAttributeSet(transaction,
				ATTRIBUTE_NAME_TELEPHONE).entrySetIterator();
		while (phoneNumberIter.hasNext()) {
			Map.Entry<String, String> currentEntry = phoneNumberIter.next();
			String prevEntry = mOtherPhoneNumbers.put(currentEntry.getKey(), currentEntry.getValue());
			Assert.assertNull(prevEntry);
		}

		mLazyLoadedParts |= LAZY_LOADED_OTHER_PHONES;
	}

	/// <summary>Load the location priority set, from within the serialized store.</summary>
	/// <param name="transaction">The transaction within which the details are to be loaded.</param>
	private void loadLocationPrioritiesFromBackingEntity(Transaction transaction) {
		// The unpacked list replaces any previous list, which is never null afterwards.
		unpackLocationPriorities(getBackingEntity().getSingularStringAttribute(transaction, ATTRIBUTE_NAME_LOCATION_PRIORITIES));

		mLazyLoadedParts |= LAZY_LOADED_LOCATION_PRIORITIES;
	}

	/// <summary>Load the structured name, from within the serialized store.</summary>
	/// <param name="transaction">The transaction within which the details are to be loaded.</param>
	private void loadStructuredNameFromBackingEntity(Transaction transaction) {
		// Read in the fields from the store...
		mStructuredName = new PersistenceStructuredName();
		mStructuredName.loadFromBackingEntity(transaction, getBackingEntity());

		mLazyLoadedParts |= LAZY_LOADED_STRUCTURED_NAME;
	}

	/// <summary>Load specific elements, from within the serialized store.</summary>
	/// <param name="transaction">The transaction within which the details are to be loaded.</param>
	/// <param name="partsToLoad">A combination (bitmask) of values to identify elements that must be loaded.</param>
	private void loadFromBackingEntity(Transaction transaction, int partsToLoad) {
		if ((partsToLoad & LAZY_LOADED_LOCATIONS) != 0)
			loadLocationsFromBackingEntity(transaction);
		if ((partsToLoad & LAZY_LOADED_OTHER_PHONES) != 0)
			loadOtherPhoneNumbersFromBackingEntity(transaction);
		if ((partsToLoad & LAZY_LOADED_LOCATION_PRIORITIES) != 0)
			loadLocationPrioritiesFromBackingEntity(transaction);
		if ((partsToLoad & LAZY_LOADED_STRUCTURED_NAME) != 0)
			loadStructuredNameFromBackingEntity(transaction);
	}

	/// <summary>Lazy loads specific elements, from within the serialized store.</summary>
	/// <remarks>
	/// <para>The routine does nothing if the indicated elements have already been loaded.</para>
	/// </remarks>
	/// <param name="requiredParts">The combination (bitmask) of values to identify elements to be lazy loaded.</param>
	private void lazyLoadFromBackingEntity(int requiredParts) {
		// Extract the parts that are required but not yet loaded...
		requiredParts = requiredParts & ~mLazyLoadedParts;
		if (requiredParts != 0) {
			// The operation transaction is closed even if a load throws.
			Transaction transaction = getOperationTransaction();
			try {
				loadFromBackingEntity(transaction, requiredParts);
			} finally {
				closeOperationTransaction(transaction);
			}
		}
	}

	@Override
	protected void loadFromBackingEntity(Transaction transaction) {
		// Load any/all as yet lazy loaded fields...
		loadFromBackingEntity(transaction, LAZY_LOADED_ALL & ~mLazyLoadedParts);
	}

	/// <summary>Do any remaining deep-load work from the backing entity which is associated to the current instance.</summary>
	/// <param name="transaction">A <see cref="Transaction"/> which is used for the operation.</param>
	@Override
	protected void deepLoad(Transaction transaction) {
		// First, make sure that all parts not yet loaded are loaded...
		loadFromBackingEntity(transaction);

		// Next, resolve all 'lazy-loaded' locations and deep-load them...
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet()) {
			LazyLocationEntry currentEntry = currentMapEntry.getValue();
			PersistedLocation currentLocation = resolveLazyLocation(currentEntry, getName(), currentMapEntry.getKey());
			if (currentLocation != null)
				currentLocation.deepLoad(transaction);
		}
	}

	// Calculates the 'address components' from the priority location, overridden by the contact's own name and best phone number.
	@Override
	protected void fillStoredAddressComponents() {
		// The structured name must be loaded before the display name is used as
		// ADDRESS_COMPONENT_NAME.
		lazyLoadFromBackingEntity(LAZY_LOADED_STRUCTURED_NAME);

		// First, obtain the components of the 'priority' location...
		Map<AddressComponentType, String> components = null;
		PersistedLocation priorityLocation = getPriorityPersistedLocation();
		if (priorityLocation != null)
			components = priorityLocation.getAddressComponents().getComponents();

		// Now, let the contact's own name override any 'location' name...
		if (components == null)
			components = new EnumMap<AddressComponentType, String>(AddressComponentType.class);
		// When the contact has no structured name or display name, the priority location's own
		// name is kept.
		String name = ((mStructuredName == null) ? null : mStructuredName.getDisplayName());
		if (name != null) {
			components.put(AddressComponentType.ADDRESS_COMPONENT_NAME, name);
			// The phoneme belongs to the location's name, so it is dropped once the contact's name
			// replaces it.
			components.remove(AddressComponentType.ADDRESS_COMPONENT_NAME_PHONEME);   // May not match supplied name...
		}

		// Fill in the 'best' phone number, if the location has none...
		if (components.get(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE) == null) {
			String phoneNumber = getPriorityPhoneNumber();
			if (phoneNumber != null)
				components.put(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE, phoneNumber);
		}

		// Store the calculated details as the stored address components...
		MutableAddressComponents workingAddressComponents = new MutableAddressComponents();
		for (Map.Entry<AddressComponentType, String> currentEntry : components.entrySet())
			workingAddressComponents.addComponent(currentEntry.getKey(), currentEntry.getValue());
		// Components are copied into a fresh MutableAddressComponents that becomes the cached
		// value. The setters below reset this cache to null when data changes.
		setStoredAddressComponents(workingAddressComponents);
	}

	/// <summary>Get the geographic coordinate that represents the 'where' position of the result.</summary>
	/// <param name="findValue">The coordinate into which the coordinate of the result is copied.</param>
	/// <returns><b>true</b> if successful, or <b>false</b> if there is no resolveable location.</returns>
	@Override
	public boolean getPosition(GeographicCoord findValue) {
		// Use the position of the 'priority' location...
		PersistedLocation priorityAddress = getPriorityPersistedLocation();
		if (priorityAddress == null)
			return (false);
		return (priorityAddress.getPosition(findValue));
	}

	/// <summary>Get the type of item represented by the contained data.</summary>
	/// <returns>Always <see cref="SearchResultType.SEARCH_RESULT_UNDEFINED"/>.</returns>
	@Override
	public SearchResultType getType() {
		// A contact has no search result type of its own, so this always reports
		// SEARCH_RESULT_UNDEFINED.
		return (SearchResultType.SEARCH_RESULT_UNDEFINED);
	}

	/// <summary>Get the location of the 'priority' address.</summary>
	/// <returns>The location of the priority address, or <b>null</b> if there is none.</returns>
	@Override
	public Location getLocation() {
		PersistedLocation priorityAddress = getPriorityPersistedLocation();
		return ((priorityAddress == null) ? null : priorityAddress.getLocation());
	}

	/// <summary>Gets the distance from any origin.</summary>
	/// <returns>Always '0'.</returns>
	@Override
	public int getDistanceFromOrigin() {
		// Contacts are not positioned relative to a search origin, so the distance is always 0.
		return (0);
	}

	/// <summary>Gets the detour distance.</summary>
	/// <returns>Always '0'.</returns>
	@Override
	public int getDetourDistance() {
		return (0);
	}

	/// <summary>Get the geographic coordinate that represents the originating position for the result (if any).</summary>
	/// <param name="findValue">The coordinate into which the coordinate of the originating position should be copied.</param>
	/// <returns>Always <b>false</b>; contacts have no originating position.</returns>
	@Override
	public boolean getOriginPosition(GeographicCoord findValue) {
		return (false);
	}

	/// <summary>Gets the primary 'name' for this <see cref="PersistedObject"/>, if any.</summary>
	/// <returns>The display name of the structured name; possibly <b>null</b>.</returns>
	@Override
	public String getName() {
		lazyLoadFromBackingEntity(LAZY_LOADED_STRUCTURED_NAME);
		return ((mStructuredName == null) ? null : mStructuredName.getDisplayName());
	}

	/// <summary>Return the address line(s) of the 'priority' address.</summary>
	/// <returns>The displayable address lines describing this result; empty if there is no address.</returns>
	@Override
	public List<String> getAddressLines() {
		PersistedLocation priorityAddress = getPriorityPersistedLocation();
		// With no priority address, a new empty list is returned, never null.
		return ((priorityAddress == null) ? (new ArrayList<String>()) : priorityAddress.getAddressLines());
	}

	/// <summary>Callback which is invoked when the last retain count is released.</summary>
	@Override
	protected void fullyReleased() {
		// Release any resolved PersistedLocations...
		if (mLocations != null) {
			// Only entries holding a resolved location carry a retain owned by this contact.
			// Entries holding just serialized data have nothing to release.
			for (LazyLocationEntry currentEntry : mLocations.values()) {
				if (currentEntry.mPersistedLocation != null)
					currentEntry.mPersistedLocation.release();
			}
		}

		// Now, clear our extended memory held elements...
		mLazyLoadedParts = 0;

		mLocations = null;
		mOtherPhoneNumbers = null;
		mLocationPriorities = null;
		mStructuredName = null;

		// Give the base class(es) a chance to finish off the work...
		super.fullyReleased();
	}

	/// <summary>Access a list of all resolved locations (along with their location types), for this contact.</summary>
	/// <remarks>
	/// <para>The collection may be empty; the caller is expected to release the mapped locations.</para>
	/// </remarks>
	/// <returns>A list of locations (with types), for this contact; possibly empty, never <b>null</b>.</returns>
	public List<ContactLocationEntry> getLocationList() {
		// Obtain the list of assigned labels and locations, and any assigned label priorities...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS | LAZY_LOADED_LOCATION_PRIORITIES);

		// Generate the returned entries in 'priority' order, and then the rest in map order...
		List<ContactLocationEntry> retVal = new ArrayList<ContactLocationEntry>();
		// Every location is resolved first, so the loops below can read mPersistedLocation
		// directly. Entries that fail to resolve keep a null mPersistedLocation and are left out.
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet())
			resolveLazyLocation(currentMapEntry.getValue(), getName(), currentMapEntry.getKey());
		// Track the locations not yet covered by a priority entry...
		TreeMap<String, LazyLocationEntry> remainingLocations = new TreeMap<String, LazyLocationEntry>(mLocations);
		for (String currentLabel : mLocationPriorities) {
			LazyLocationEntry currentLocation = mLocations.get(currentLabel);
			if (currentLocation != null) {
				PersistedLocation persistedLocation = currentLocation.mPersistedLocation;
				if (persistedLocation != null) {
					// Generate the new location entry...
					ContactLocationEntry newEntry = new ContactLocationEntry();
					newEntry.mLocationType = currentLabel;
					newEntry.mPersistedLocation = persistedLocation;
					// Each returned location gets its own retain, which the caller must release
					// once per entry. getAssignedLocationTypeList does this.
					newEntry.mPersistedLocation.retain();
					retVal.add(newEntry);
				}
				// The type is removed even when its location did not resolve, so the second pass
				// does not revisit it.
				remainingLocations.remove(currentLabel);
			}
		}

		// Retrieve and map any remaining labeled entries, after the 'priority' ones...
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : remainingLocations.entrySet()) {
			LazyLocationEntry currentLocation = currentMapEntry.getValue();
			if (currentLocation != null) {
				PersistedLocation persistedLocation = currentLocation.mPersistedLocation;
				if (persistedLocation != null) {
					// Generate the new location entry...
					ContactLocationEntry newEntry = new ContactLocationEntry();
					newEntry.mLocationType = currentMapEntry.getKey();
					newEntry.mPersistedLocation = persistedLocation;
					newEntry.mPersistedLocation.retain();
					retVal.add(newEntry);
				}
			}
		}

		// Return the result set...
		return (retVal);
	}

	/// <summary>Get the location assigned to the contact for the address type indicated.</summary>
	/// <param name="locationType">The address location type whose address is to be retrieved.</param>
	/// <returns>A <see cref="PersistedLocation"/> (which <b>must</b> be Released by the caller) on success, or <b>null</b> (if there is/was no such location assigned for the label).</returns>
	public PersistedLocation getLocationForType(String locationType) {
		// Pull the persisted address for the type indicated (if defined)...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);
		LazyLocationEntry lazyLocation = mLocations.get(locationType);
		// The location is retained for the caller, who must release it. null is returned without a
		// retain.
		PersistedLocation retVal = ((lazyLocation == null) ? null : (resolveLazyLocation(lazyLocation, getName(), locationType)));
		if (retVal != null)
			retVal.retain();

		return (retVal);
	}

	/// <summary>Access a list of all phone numbers, including those of any assigned <i>locations</i>, for this contact, along with their types.</summary>
	/// <remarks>
	/// <para>The collection may be empty.</para>
	/// </remarks>
	/// <returns>A collection of the telephone numbers resolved and associated with the contact; possibly empty.</returns>
	public List<ContactPhoneEntry> getPhoneList() {
		// Obtain the list of assigned phone numbers and associated labels, including any from locations...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS | LAZY_LOADED_OTHER_PHONES | LAZY_LOADED_LOCATION_PRIORITIES);

		// Generate the returned entries in 'priority' order, and then the rest in map order...
		List<ContactPhoneEntry> retVal = new ArrayList<ContactPhoneEntry>();
		// Track the locations and phone numbers not yet covered by a priority entry...
		TreeMap<String, LazyLocationEntry> remainingLocations = new TreeMap<String, LazyLocationEntry>(mLocations);
		// These are copies, so the removals below only track what is still to be emitted and never
		// change the contact.
		TreeMap<String, String> remainingPhoneNumbers = new TreeMap<String, String>(mOtherPhoneNumbers);
		for (String currentLabel : mLocationPriorities) {
			// An unbound phone number of a type takes precedence over the telephone of the
			// location with the same type.
			String phoneNumber = remainingPhoneNumbers.get(currentLabel);
			if (phoneNumber == null) {
				LazyLocationEntry currentLocation = mLocations.get(currentLabel);
				if (currentLocation != null) {
					PersistedLocation currentPersistedLocation = resolveLazyLocation(currentLocation, getName(), currentLabel);
					if (currentPersistedLocation != null)
						phoneNumber = currentPersistedLocation.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
				}
			}
			if (phoneNumber != null) {
				// Generate the new phone number entry...
				ContactPhoneEntry newEntry = new ContactPhoneEntry();
				newEntry.mLocationType = currentLabel;
				newEntry.mPhoneNumber = phoneNumber;
				retVal.add(newEntry);
				// A type emitted through a priority is removed from both remaining sets, so each
				// type appears at most once in the result.
				remainingLocations.remove(currentLabel);
				remainingPhoneNumbers.remove(currentLabel);
			}
		}

		// Retrieve and map any remaining PhoneNumber entries, after the 'priority' ones...
		for (Map.Entry<String, String> currentMapEntry : remainingPhoneNumbers.entrySet()) {
			// Generate the new phone number entry...
			ContactPhoneEntry newEntry = new ContactPhoneEntry();
			newEntry.mLocationType = currentMapEntry.getKey();
			newEntry.mPhoneNumber = currentMapEntry.getValue();
			retVal.add(newEntry);

			// A location of the same type is covered by this phone number...
			remainingLocations.remove(currentMapEntry.getKey());
		}

		// Retrieve and map any remaining labeled location entries, after the 'priority' ones...
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : remainingLocations.entrySet()) {
			LazyLocationEntry currentLocation = currentMapEntry.getValue();
			if (currentLocation != null) {
				PersistedLocation currentPersistedLocation = resolveLazyLocation(currentLocation, getName(), currentMapEntry.getKey());
				if (currentPersistedLocation != null) {
					String phoneNumber = currentPersistedLocation.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
					if (phoneNumber != null) {
						// Generate the new phone number entry...
						ContactPhoneEntry newEntry = new ContactPhoneEntry();
						newEntry.mLocationType = currentMapEntry.getKey();
						newEntry.mPhoneNumber = phoneNumber;
						retVal.add(newEntry);
					}
				}
			}
		}

		// Return the list we just built...
		return (retVal);
	}

	/// <summary>Get the phone number assigned for the type indicated, if any.</summary>
	/// <param name="phoneNumberType">The Phone Number type for which the phone number is to be retrieved.</param>
	/// <returns>The phone number matching the type (or that of the location of the same type), if assigned; or <b>null</b> (to indicate otherwise).</returns>
	public String getPhoneNumberForType(String phoneNumberType) {
		// First, see does an individual phone number exist for the type indicated...
		lazyLoadFromBackingEntity(LAZY_LOADED_OTHER_PHONES);
		// Locations are loaded only if no unbound number exists for the type.
		String retVal = mOtherPhoneNumbers.get(phoneNumberType);
		if (retVal == null) {
			// Now, see does a location exist, of which a telephone number is a part...
			lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);
			LazyLocationEntry currentLocation = mLocations.get(phoneNumberType);
			if (currentLocation != null) {
				PersistedLocation currentPersistedLocation = resolveLazyLocation(currentLocation, getName(), phoneNumberType);
				if (currentPersistedLocation != null)
					retVal = currentPersistedLocation.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
			}
		}

		return (retVal);
	}

	/// <summary>Assign a Persisted Address for a contact, tagging it with the specified label.</summary>
	/// <param name="transaction">The transaction within which the address assignment is taking place.</param>
	/// <param name="locationType">The location type label to attach to the assigned address.</param>
	/// <param name="newLocation">
	/// The address to assign; if <b>null</b>, any location assigned for the label is removed from the contact.
	/// </param>
	public void assignLocation(Transaction transaction, String locationType, PersistedLocation newLocation) {
		// Load the address set...
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);

		// prevLocation stays null when no entry existed for the type, or when the replaced entry
		// cannot be resolved.
		PersistedLocation prevLocation = null;
		if (newLocation == null) {
			LazyLocationEntry lazyLoadedEntry = mLocations.remove(locationType);
			prevLocation = ((lazyLoadedEntry == null) ? null : resolveLazyLocation(lazyLoadedEntry, getName(), locationType));
		} else {
			LazyLocationEntry newEntry = new LazyLocationEntry();
			newEntry.mPersistedLocation = newLocation;
			// This retain is paired with the release when the type is reassigned or removed, or in
			// fullyReleased.
			newLocation.retain();   // Released when replaced, or when this contact is fully released
			LazyLocationEntry lazyLoadedEntry = mLocations.put(locationType, newEntry);
			prevLocation = ((lazyLoadedEntry == null) ? null : resolveLazyLocation(lazyLoadedEntry, getName(), locationType));
		}
		// The location set is stored before back-links are updated, so the stored set already
		// reflects the new assignment.
		storeLocationsToBackingEntity(transaction);
		if (prevLocation != null) {
			// Purge back-links of the previous location, and release it...
			prevLocation.removeBacklink(transaction, this);
			prevLocation.release();
		} else if (newLocation != null) {
			// No previous assignment...
			// Insert the label into the label priorities list (at the end, if unknown)!
			addLocationPriority(transaction, locationType);
		}
		if (newLocation != null)
			newLocation.addBacklink(transaction, this);
		// Any assignment or removal changes the priority location and phone, so the cached
		// components are reset.
		setStoredAddressComponents(null);   // Expired
	}

	/// <summary>Assign a Persisted Address for a contact, derived from a search result location, tagging it with the specified label.</summary>
	/// <param name="transaction">The transaction within which the address assignment is taking place.</param>
	/// <param name="locationType">The location type label to attach to the assigned address.</param>
	/// <param name="newLocation">
	/// The address to assign (to the label); if <b>null</b>, any location assigned for that location type is removed from the contact.
	/// </param>
	/// <param name="searchResultType">If <paramref name="newLocation"/> is non-<b>null</b>, indicates the type of value represented in the location object.</param>
	/// <param name="searchProviderName">The name of the search provider the location was found with, or <b>null</b>.</param>
	public void assignLocation(Transaction transaction, String locationType, Location newLocation, SearchResultType searchResultType, String searchProviderName) {
		// Obtain a PersistedLocation for the newLocation, if it is non-null...
		PersistedLocation locationToCommit = null;
		// The reference obtained here is released in finally. The contact keeps its own retain,
		// taken inside the three-argument assignLocation, so the reference is not leaked when
		// assignment throws.
		try {
			if (newLocation != null) {
				locationToCommit = getBackingStore().getPersistedLocation(transaction, newLocation, searchResultType, searchProviderName, null);
			}

			// Perform the normal routine for processing...
			assignLocation(transaction, locationType, locationToCommit);
		} finally {
			if (locationToCommit != null)
				locationToCommit.release();
		}
	}

	/// <summary>Assign a Persisted Address for a contact, derived from a location, tagging it with the specified label.</summary>
	/// <param name="transaction">The transaction within which the address assignment is taking place.</param>
	/// <param name="locationType">The location type label to attach to the assigned address.</param>
	/// <param name="newLocation">The address to assign; if <b>null</b>, any location assigned for the label is removed from the contact.</param>
	public void assignLocation(Transaction transaction, String locationType, Location newLocation) {
		// Forward the call to the more specific overload, using the default search result type...
		assignLocation(transaction, locationType, newLocation, DataStore.getDefaultSearchResultType(newLocation), null);
	}

	/// <summary>Obtain the set of all location types which are assigned to the contact.</summary>
	/// <returns>The set of location types assigned to the contact; possibly empty.</returns>
	public Set<String> getAssignedLocationTypes() {
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATIONS);
		// This returns the live key set of the internal map, not a copy, and is ordered by type
		// key.
		return (mLocations.keySet());
	}

	/// <summary>Obtain a list of all location types which are assigned to the contact.</summary>
	/// <remarks>
	/// <para>The result is ordered as <see cref="getLocationList"/> and includes only the types of resolved locations.</para>
	/// </remarks>
	/// <returns>A list of strings representing the Location types indicated for the address entries in the list; possibly empty.</returns>
	public List<String> getAssignedLocationTypeList() {
		List<ContactLocationEntry> locationList = getLocationList();
		// The retains taken by getLocationList are released in finally, even if building the type
		// list fails.
		try {
			List<String> retVal = new ArrayList<String>();
			for (ContactLocationEntry currentEntry : locationList)
				retVal.add(currentEntry.mLocationType);
			return (retVal);
		} finally {
			for (ContactLocationEntry currentEntry : locationList) {
				if (currentEntry.mPersistedLocation != null)
					currentEntry.mPersistedLocation.release();
			}
		}
	}

	/// <summary>Assign a telephone number to a contact record.</summary>
	/// <remarks>
	/// <para>Any phone number previously assigned to <paramref name="phoneNumberType"/> is replaced.
	///   If the type is new, it is added at the end of the location priorities.</para>
	/// </remarks>
	/// <param name="transaction">The transaction within which the phone number assignment is taking place.</param>
	/// <param name="phoneNumberType">The phone type label to attach to the new number.</param>
	/// <param name="phoneNumber">
	/// The new phone number; if <b>null</b>, any previous phone number set for the specified type is removed (the location priorities
	/// are not affected).
	/// </param>
	public void assignPhoneNumber(Transaction transaction, String phoneNumberType, String phoneNumber) {
		// Lazy load the additional phone numbers...
		lazyLoadFromBackingEntity(LAZY_LOADED_OTHER_PHONES);

		if (phoneNumber == null)
			mOtherPhoneNumbers.remove(phoneNumberType);
		else {
			// The priority is appended only for a new type. Replacing a number keeps the current
			// position, and removing one leaves the priorities unchanged.
			String prevPhone = mOtherPhoneNumbers.put(phoneNumberType, phoneNumber);

			// Insert the label into the label priorities list (at the end, if unknown)!
			if (prevPhone == null)
				addLocationPriority(transaction, phoneNumberType);
		}
		storeOtherPhoneNumbersToBackingEntity(transaction);
		// The best phone number may change, so the cached components are reset.
		setStoredAddressComponents(null);   // Expired
	}

	/// <summary>Obtain a set of all phone number types (including those of locations with a phone number) which are assigned to the contact.</summary>
	/// <returns>A set of types corresponding to the phone numbers (i.e., phone number types and/or the matching location types); possibly empty.</returns>
	public Set<String> getAssignedPhoneNumberTypes() {
		lazyLoadFromBackingEntity(LAZY_LOADED_OTHER_PHONES | LAZY_LOADED_LOCATIONS);

		// Assemble labels/telephones from both sources...
		Set<String> retVal = new HashSet<String>(mOtherPhoneNumbers.keySet());
		for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet()) {
			// Resolve the current location, and add its type if it has a phone number...
			LazyLocationEntry currentEntry = currentMapEntry.getValue();
			PersistedLocation currentLocation = resolveLazyLocation(currentEntry, getName(), currentMapEntry.getKey());
			// A location type counts only when the location resolves and carries a telephone
			// component.
			if ((currentLocation != null) && (currentLocation.getAddressComponent(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE) != null))
				retVal.add(currentMapEntry.getKey());
		}

		return (retVal);
	}

	/// <summary>Obtain a list of all phone number types which are assigned to the contact.</summary>
	/// <remarks>
	/// <para>The result is ordered as <see cref="getPhoneList"/>.</para>
	/// </remarks>
	/// <returns>A list of strings representing the phone number types of the contact's phone numbers; possibly empty.</returns>
	public List<String> getAssignedPhoneNumberTypeList() {
		// Assemble labels/telephones from both sources...
		List<ContactPhoneEntry> phoneList = getPhoneList();
		List<String> retVal = new ArrayList<String>();
		// Phone entries hold plain strings, so there is nothing to release here, unlike
		// getAssignedLocationTypeList.
		for (ContactPhoneEntry currentEntry : phoneList)
			retVal.add(currentEntry.mLocationType);

		return (retVal);
	}

	/// <summary>Get the structured name associated to the contact (if any).</summary>
	/// <returns>
	/// A copy of the structured name associated to the contact, caller-owned, or <b>null</b> if no structured name has been assigned to it.
	/// </returns>
	public PersistenceStructuredName getStructuredName() {
		lazyLoadFromBackingEntity(LAZY_LOADED_STRUCTURED_NAME);
		// A copy is returned, so changes by the caller do not reach the contact until
		// setStructuredName is called.
		return (mStructuredName == null) ? null : (new PersistenceStructuredName(mStructuredName));
	}

	/// <summary>Set a new name on the contact object (in a structured form).</summary>
	/// <remarks>
	/// <para>The display name of the structured name also becomes the name of the backing entity.</para>
	/// </remarks>
	/// <param name="transaction">The transaction within which the structured name assignment is taking place.</param>
	/// <param name="structuredName">The modified name to store.</param>
	public void setStructuredName(Transaction transaction, PersistenceStructuredName structuredName) {
		// Overwrite and store the full structured name (without disturbing any other data)...
		mStructuredName = new PersistenceStructuredName(structuredName);
		// The name is marked as loaded, so storeToBackingEntity includes it and a later lazy load
		// does not overwrite it with the stored name.
		mLazyLoadedParts |= LAZY_LOADED_STRUCTURED_NAME;
		storeStructuredNameToBackingEntity(transaction);
		// The backing entity's name is taken from the argument's display name, so it matches the
		// stored structured name.
		getBackingEntity().setName(transaction, structuredName.getDisplayName());
		setStoredAddressComponents(null);   // Expired

		// Fix up any (resolved) addresses to include the new name...
		if (mLocations != null) {
			for (Map.Entry<String, LazyLocationEntry> currentMapEntry : mLocations.entrySet()) {
				// Resolve this address entry again, if it was already resolved...
				LazyLocationEntry currentEntry = currentMapEntry.getValue();
				// Only entries that were already resolved are re-resolved. Unresolved entries
				// receive the new name on their first resolution.
				if ((currentEntry != null) && (currentEntry.mPersistedLocation != null))
					resolveLazyLocation(currentEntry, getName(), currentMapEntry.getKey());
			}
		}
	}

	/// <summary>Gets the presentation order of location/phone types.</summary>
	/// <remarks>
	/// <para>
	///   The returned list may contain types of unassigned entries. The ordering starts with highest priority.
	/// </para>
	/// </remarks>
	/// <returns>A copy of the list of types, listed from first (most preferred) to last.</returns>
	public List<String> getLocationPriorities() {
		lazyLoadFromBackingEntity(LAZY_LOADED_LOCATION_PRIORITIES);
		return (new ArrayList<String>(mLocationPriorities));
	}

	/// <summary>Sets the presentation order of location/phone types.</summary>
	/// <remarks>
	/// <para>
	///   This method replaces the <see cref="mLocationPriorities"/> field of this instance with a copy of <paramref name="locationPriorities"/>
	///   and stores it. The ordering starts with highest priority.
	/// </para>
	/// </remarks>
	/// <param name="transaction">The transaction within which the location priority assignment is taking place.</param>
	/// <param name="locationPriorities">The new presentation order of location labels, listed from first to last.</param>
	public void setLocationPriorities(Transaction transaction, List<String> locationPriorities) {
		// Assign the priorities into our internal field (no validation)...
		mLocationPriorities = new ArrayList<String>(locationPriorities);
		// The priorities are marked as loaded so a later lazy load does not replace the list just
		// assigned. The list is stored as given, without validation or removal of duplicates.
		mLazyLoadedParts |= LAZY_LOADED_LOCATION_PRIORITIES;
		storeLocationPrioritiesToBackingEntity(transaction);
		setStoredAddressComponents(null);   // Expired
	}

	/// <summary>Assign a phone number for the type indicated, within an operation transaction.</summary>
	/// <param name="phoneNumberType">The phone type label to attach to the new number.</param>
	/// <param name="phoneNumber">The new phone number, or <b>null</b> to remove the phone number of that type.</param>
	@Deprecated
	public void assignPhoneNumber(String phoneNumberType, String phoneNumber)
	{
		// The deprecated overloads each open and close their own operation transaction around the
		// call.
		Transaction transaction = getOperationTransaction();
		try {
			assignPhoneNumber(transaction, phoneNumberType, phoneNumber);
		} finally {
			closeOperationTransaction(transaction);
		}
	}

	/// <summary>Set a new name on the item, in a structured form, within an operation transaction.</summary>
	/// <param name="structuredName">The new name of the item instance.</param>
	@Deprecated
	public void setStructuredName(PersistenceStructuredName structuredName) {
		Transaction transaction = getOperationTransaction();
		try {
			setStructuredName(transaction, structuredName);
		} finally {
			closeOperationTransaction(transaction);
		}
	}

	/// <summary>Sets the presentation order of location/phone types, within an operation transaction.</summary>
	/// <param name="locationPriorities">The new presentation order of location labels, listed from first to last.</param>
	@Deprecated
	public void setLocationPriorities(List<String> locationPriorities)
	{
		Transaction transaction = getOperationTransaction();
		try {
			setLocationPriorities(transaction, locationPriorities);
		} finally {
			closeOperationTransaction(transaction);
		}
	}
}
