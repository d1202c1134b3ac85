package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.Util.Logger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Class representing a Location persisted into a DataStore.
 * It is not possible to instantiate this class on its own.
 * It is important that the retain-/release calls are balanced properly.
 * <b>Warning:</b> Failing to do so will result in a resource leak.
 * 
 * The name is the backing entity's name, the position its geometry and the six mapped address
 * fields its address; the other address components, the key/value pairs, the search result type
 * and the search provider are attributes.
 */
public class PersistedLocation extends PersistenceAddressedResult {
	private static final String LOG_TAG = "PersistedLocation";

	protected static final String ATTRIBUTE_NAME_ADDRESS_COMPONENTS = "addressComponents";
	protected static final String ATTRIBUTE_NAME_KEY_VALUE_PAIRS = "keyValuePairs";
	protected static final String ATTRIBUTE_NAME_SEARCH_RESULT_TYPE = "searchResultType";
	protected static final String ATTRIBUTE_NAME_SEARCH_PROVIDER = "searchProvider";
	protected static final String ATTRIBUTE_NAME_TRIP_BACKLINKS = "tripBacklinks";
	protected static final String ATTRIBUTE_NAME_CONTACT_BACKLINKS = "contactBacklinks";
	
	/**
	 * Positions closer than this, in degrees on each axis, count as the same.
	 */
	private static final double POSITION_TOLERANCE = 0.000001;
	
	private GeographicCoord mPosition;
	private String mName;
	private BackingAddressMemory mAddress;
	/**
	 * The components that BackingAddress does not map, as SerializedAddressComponents writes them.
	 */
	private byte[] mAddressComponentData;
	private byte[] mKeyValueData;
	private SearchResultType mSearchResultType;
	private String mSearchProvider;
	/**
	 * Kept in memory only; it is handed on as ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE.
	 */
	private String mRecentNameOverride;
	
	PersistedLocation(BackingEntity backingEntity, DataStore.Transaction boundTransaction) {
		super(backingEntity, boundTransaction);
	}
	
	/**
	 * Reads a SearchResultType constant name. Null or an unknown name gives
	 * SEARCH_RESULT_UNDEFINED.
	 */
	public static SearchResultType stringToSearchResultType(String searchResultTypeName) {
		if(searchResultTypeName != null) {
			try {
				return SearchResultType.valueOf(searchResultTypeName);
			} catch(IllegalArgumentException e) {
				Logger.w(LOG_TAG, "Unknown search result type \"" + searchResultTypeName + "\".");
			}
		}
		return SearchResultType.SEARCH_RESULT_UNDEFINED;
	}
	
	/**
	 * Takes the data of the given location. The name is the given one, else the location's, else
	 * the one the name builder composes.
	 */
	void setLoadedData(DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder, Location location,
	                   SearchResultType searchResultType, String searchProvider, String name) {
		if(name == null) {
			name = location.getName();
		}
		if((name == null || name.length() == 0) && defaultLocationNameBuilder != null) {
			name = defaultLocationNameBuilder.getDefaultLocationName(location);
		}
		IAddressComponents components = location.getAddressComponents();
		mName = name;
		mPosition = location.getPosition();
		mAddress = new BackingAddressMemory();
		mAddress.populateFromAddressComponents(null, components);
		mAddressComponentData = SerializedAddressComponents.serialize(components);
		mKeyValueData = SerializedAddressComponents.serialize(location);
		mSearchResultType = (searchResultType == null) ? SearchResultType.SEARCH_RESULT_UNDEFINED : searchResultType;
		mSearchProvider = searchProvider;
		setStoredAddressComponents(null);
		super.setLoadedData();
	}
	
	/**
	 * Takes the data written by getSerializedData.
	 * @throws IllegalArgumentException If the data cannot be read.
	 */
	void setLoadedData(byte[] serializedData) {
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(serializedData));
		try {
			mPosition = in.readBoolean() ? new GeographicCoord(in.readDouble(), in.readDouble()) : null;
			mName = BackingAddress.readAddressComponent(in);
			mAddress = new BackingAddressMemory();
			mAddress.populateFromDataStream(null, in);
			mAddressComponentData = readBytes(in);
			mKeyValueData = readBytes(in);
			mSearchResultType = stringToSearchResultType(BackingAddress.readAddressComponent(in));
			mSearchProvider = BackingAddress.readAddressComponent(in);
		} catch(IOException e) {
			throw new IllegalArgumentException("Invalid serialized location data.", e);
		}
		setStoredAddressComponents(null);
		super.setLoadedData();
	}
	
	/**
	 * The whole location as bytes, as kept in the location references of trips and contacts.
	 */
	byte[] getSerializedData() {
		lazyLoad();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeBoolean(mPosition != null);
			if(mPosition != null) {
				out.writeDouble(mPosition.getLatitude());
				out.writeDouble(mPosition.getLongitude());
			}
			BackingAddress.writeAddressComponent(out, mName);
			mAddress.populateDataStream(out);
			writeBytes(out, mAddressComponentData);
			writeBytes(out, mKeyValueData);
			BackingAddress.writeAddressComponent(out, mSearchResultType.name());
			BackingAddress.writeAddressComponent(out, mSearchProvider);
			out.flush();
		} catch(IOException e) {
			throw new IllegalStateException("Could not serialize location.", e);
		}
		return bytes.toByteArray();
	}
	
	/**
	 * Sets the name to use when this location is stored again as a recent place.
	 */
	void setRecentNameOverride(String recentNameOverride) {
		mRecentNameOverride = recentNameOverride;
		setStoredAddressComponents(null);
	}
	
	void addBacklink(DataStore.Transaction transaction, PersistedTrip trip) {
		updateBacklink(transaction, ATTRIBUTE_NAME_TRIP_BACKLINKS, trip, true);
	}
	
	void removeBacklink(DataStore.Transaction transaction, PersistedTrip trip) {
		updateBacklink(transaction, ATTRIBUTE_NAME_TRIP_BACKLINKS, trip, false);
	}
	
	void addBacklink(DataStore.Transaction transaction, PersistedContact contact) {
		updateBacklink(transaction, ATTRIBUTE_NAME_CONTACT_BACKLINKS, contact, true);
	}
	
	void removeBacklink(DataStore.Transaction transaction, PersistedContact contact) {
		updateBacklink(transaction, ATTRIBUTE_NAME_CONTACT_BACKLINKS, contact, false);
	}
	
	/**
	 * The referring objects are kept as a set of their entity IDs.
	 */
	private void updateBacklink(DataStore.Transaction transaction, String attributeName, LazyPersistedObject referrer, boolean add) {
		BackingEntity.IAttributeSet backlinks = getBackingEntity().getAttributeSet(transaction, attributeName);
		if(add) {
			backlinks.addItem(referrer.getUUID());
		} else {
			backlinks.removeItem(referrer.getUUID());
		}
		backlinks.commitChanges(transaction);
	}
	
	/**
	 * Same position, name and address as the location stored in the given entity. A null name
	 * equals an empty one.
	 */
	boolean sameLocationAs(DataStore.Transaction transaction, BackingEntity otherLocation) {
		lazyLoad();
		return samePosition(mPosition, otherLocation.getGeoCoord())
		       && nullToEmpty(mName).equals(nullToEmpty(otherLocation.getName()))
		       && mAddress.compareTo(otherLocation.getAddress());
	}
	
	boolean sameLocationAs(PersistedLocation otherLocation) {
		lazyLoad();
		otherLocation.lazyLoad();
		return samePosition(mPosition, otherLocation.mPosition)
		       && nullToEmpty(mName).equals(nullToEmpty(otherLocation.mName))
		       && mAddress.compareTo(otherLocation.mAddress);
	}
	
	private static boolean samePosition(GeographicCoord position, GeographicCoord otherPosition) {
		if(position == null || otherPosition == null) {
			return position == otherPosition;
		}
		return Math.abs(position.getLatitude() - otherPosition.getLatitude()) < POSITION_TOLERANCE
		       && Math.abs(position.getLongitude() - otherPosition.getLongitude()) < POSITION_TOLERANCE;
	}
	
	private static String nullToEmpty(String value) {
		return (value == null) ? "" : value;
	}
	
	@Override
	protected void storeToBackingEntity(DataStore.Transaction transaction) {
		BackingEntity backingEntity = getBackingEntity();
		backingEntity.setName(transaction, mName);
		backingEntity.setGeoCoord(transaction, mPosition);
		copyAddress(transaction, mAddress, backingEntity.getAddress());
		backingEntity.setSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_ADDRESS_COMPONENTS, mAddressComponentData);
		backingEntity.setSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_KEY_VALUE_PAIRS, mKeyValueData);
		backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_RESULT_TYPE, mSearchResultType.name());
		backingEntity.setSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_PROVIDER, mSearchProvider);
	}
	
	@Override
	protected void loadFromBackingEntity(DataStore.Transaction transaction) {
		BackingEntity backingEntity = getBackingEntity();
		mPosition = backingEntity.getGeoCoord();
		mName = backingEntity.getName();
		mAddress = new BackingAddressMemory();
		copyAddress(null, backingEntity.getAddress(), mAddress);
		mAddressComponentData = backingEntity.getSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_ADDRESS_COMPONENTS);
		mKeyValueData = backingEntity.getSingularBinaryAttribute(transaction, ATTRIBUTE_NAME_KEY_VALUE_PAIRS);
		mSearchResultType = stringToSearchResultType(backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_RESULT_TYPE));
		mSearchProvider = backingEntity.getSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_PROVIDER);
		setStoredAddressComponents(null);
	}
	
	@Override
	protected void deepLoad(DataStore.Transaction transaction) {
		// A location holds no other persisted objects.
		lazyLoad();
	}
	
	@Override
	protected void fillStoredAddressComponents() {
		lazyLoad();
		MutableAddressComponents components = SerializedAddressComponents.deserialize(mAddressComponentData);
		if(components == null) {
			components = new MutableAddressComponents();
		}
		mAddress.populateAddressComponents(components);
		if(mName != null) {
			components.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_NAME, mName);
		}
		components.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_SEARCH_RESULT_TYPE, mSearchResultType.name());
		if(mRecentNameOverride != null) {
			components.addComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_RECENT_NAME_OVERRIDE, mRecentNameOverride);
		}
		setStoredAddressComponents(components);
	}
	
	/**
	 * A new Location at the stored position, with the stored components and key/value pairs. The
	 * caller releases it.
	 */
	@Override
	public Location getLocation() {
		lazyLoad();
		if(mPosition == null) {
			return null;
		}
		MutableKeyValuePairs keyValuePairs = SerializedAddressComponents.deserializeKVPs((mKeyValueData == null) ? new byte[0] : mKeyValueData);
		try {
			return getBackingStore().getLocationResolver().createUnsnappedLocation(mPosition, getAddressComponents(), keyValuePairs);
		} finally {
			if(keyValuePairs != null) {
				keyValuePairs.release();
			}
		}
	}
	
	@Override
	public boolean getPosition(GeographicCoord position) {
		lazyLoad();
		if(mPosition == null) {
			return false;
		}
		position.setLatitude(mPosition.getLatitude());
		position.setLongitude(mPosition.getLongitude());
		return true;
	}
	
	@Override
	public SearchResultType getType() {
		lazyLoad();
		return mSearchResultType;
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
		Location location = getLocation();
		if(location == null) {
			return new ArrayList<String>();
		}
		try {
			return location.getAddressLines();
		} finally {
			location.release();
		}
	}
	
	/**
	 * Copies the six mapped fields through BackingAddress's own stream format.
	 */
	private static void copyAddress(DataStore.Transaction transaction, BackingAddress source, BackingAddress target) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			source.populateDataStream(new DataOutputStream(bytes));
			target.populateFromDataStream(transaction, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		} catch(IOException e) {
			throw new IllegalStateException("Could not copy address.", e);
		}
	}
	
	/**
	 * Null is written as an empty array.
	 */
	private static void writeBytes(DataOutputStream out, byte[] value) throws IOException {
		int length = (value == null) ? 0 : value.length;
		out.writeInt(length);
		if(length > 0) {
			out.write(value);
		}
	}
	
	private static byte[] readBytes(DataInputStream in) throws IOException {
		byte[] value = new byte[in.readInt()];
		in.readFully(value);
		return value;
	}
}
