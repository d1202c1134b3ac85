/*
 * Converts address components and key/value pairs to and from bytes. Each entry is written as a
 * key string and then a value string with DataOutputStream.writeUTF, in sorted key order. Reading
 * uses readUTF, pair by pair, until no bytes remain. Component types are stored as fixed names
 * from two static maps built once at class load, so writer and reader share one table. On an
 * IOException both directions print the stack trace and return null; deserialization also releases
 * the partly built object first.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.IKeyValuePairs;
import com.quanotra.EML.INameAndAddress.AddressComponentType;
import com.quanotra.EML.MutableAddressComponents;
import com.quanotra.EML.MutableKeyValuePairs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

public class SerializedAddressComponents {
	/**
	 * Forward and reverse views of the same pairs, filled only through addToTypeStringMaps so they
	 * stay mirror images; a type with no entry here is dropped on write.
	 */
	private static Map<AddressComponentType, String> typeToStringMap       = new TreeMap<AddressComponentType, String>();
	private static Map<String, AddressComponentType> stringToTypeMap       = new TreeMap<String, AddressComponentType>();


	private static void addToTypeStringMaps(AddressComponentType componentType, String typeString) {
		typeToStringMap.put(componentType, typeString);
		stringToTypeMap.put(typeString, componentType);
	}

	static {
		buildTypeStringMaps();
	}

	/**
	 * These names are what ends up in stored bytes, so renaming one makes earlier data map to an
	 * unknown type on read.
	 */
	private static void buildTypeStringMaps() {
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_UNKNOWN, "Unknown");

		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_NUMBER_AND_STREET, "NumberAndStreet");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_NAME_PHONEME, "NamePhoneme");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_SETTLEMENT, "Settlement");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_CROSSED_STREET, "CrossedStreet");

		// General Address Components
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_POITYPEIDS, "POITypeIDs");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_GOOGLE_LOCATION, "GoogleLocation");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_YELP_LOCATION, "YelpLocation");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_BING_LOCATION, "BingLocation");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_BESTPARKING_LOCATION, "BestParkingLocation");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_FOURSQUARE_LOCATION, "FourSquareLocation");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_TRUELOCAL_LOCATION, "TrueLocalLocation");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_NAVTEQ_ADS_CAMPAIGN_ID, "NavteqAdsCampaignID");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_TELEPHONE, "Telephone");

		// Contact Address Components
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_CONTACT_NAME, "ContactName");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_CONTACT_CREATION_DATE, "ContactCreationDate");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_CONTACT_RECORD_ID, "ContactRecordID");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_CONTACT_ADDRESS_TYPE, "ContactAddressType");

		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_FAVOURITE_TYPE, "FavouriteType");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_FAVOURITE_UTC_EXPIRY_DATE, "FavouriteUTCExpiryDate");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_OPEN_HOURS, "OpenHours");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_PAYMENT_TYPES, "PaymentTypes");

		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_PARKING_CAPACITY, "ParkingCapacity");
		addToTypeStringMaps(AddressComponentType.ADDRESS_COMPONENT_PARKING_TYPE, "ParkingType");
	}

	private static String addressComponentTypeString(AddressComponentType addressComponentType) {
		String retVal = typeToStringMap.get(addressComponentType);

		return (retVal);
	}

	/**
	 * An unknown name comes back as ADDRESS_COMPONENT_COUNT, which deserialize checks as a
	 * not-found marker in place of null.
	 */
	private static AddressComponentType stringToAddressComponentType(String string) {
		AddressComponentType retVal = stringToTypeMap.get(string);

		if (retVal == null) {
			retVal = AddressComponentType.ADDRESS_COMPONENT_COUNT;
		}

		return (retVal);
	}

	/*
	 * serialize takes an IAddressComponents object and returns a byte[]
	 * of key/value string pairs. The ADDRESS_COMPONENT_NAME field is only
	 * written when includeAddressComponentName is set; components without
	 * a known type string are skipped.
	 */
	public static byte[] serialize(IAddressComponents addressComponents, boolean includeAddressComponentName) {
		// Keyed by type name rather than by enum, so output is sorted alphabetically by name and
		// equal component sets give identical bytes.
		TreeMap<String, String> addressItems = new TreeMap<String, String>();
		Iterator<Entry<AddressComponentType, String>> iterator = addressComponents.getComponents().entrySet().iterator();

		while (iterator.hasNext()) {
			Entry<AddressComponentType, String> currentComponent = iterator.next();
			AddressComponentType componentType = currentComponent.getKey();
			String componentValue = currentComponent.getValue();
			String mapping;

			if ((!includeAddressComponentName)&&(componentType == AddressComponentType.ADDRESS_COMPONENT_NAME)) {
				continue;
			}

			mapping = addressComponentTypeString(componentType);

			if (mapping != null) {
				addressItems.put(mapping, componentValue);
			}
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Using TreeMap we can output the address items in a deterministic order.
		// We use Java DataOutputStream to handle serialization of the strings.

		try {
			// Each writeUTF emits a two-byte length and then the modified UTF-8 bytes. For
			// example, a Settlement component with value "Oak" becomes 0x000A, the ten bytes of
			// "Settlement", 0x0003, then "Oak". A string over 65535 encoded bytes makes writeUTF
			// throw into the catch below.
			for (Entry<String, String> entry : addressItems.entrySet()) {
				dos.writeUTF(entry.getKey());
				dos.writeUTF(entry.getValue());
			}
    		dos.flush();
		} catch (IOException e) {
			e.printStackTrace();

			return (null);
		}

		return (baos.toByteArray());
	}

	/**
	 * A null argument gives an empty array rather than null, which deserializeKVPs reads back as
	 * an empty set.
	 */
	public static byte[] serialize(IKeyValuePairs kvps) {
		if (kvps == null) {
			return (new byte[0]);
		}

		TreeMap<String, String> kvpItems = new TreeMap<String, String>();

		// Only the value at position 0 of each key is kept, so further values for a key are not
		// written.
		for (long index = 0; index < kvps.numberOfKeys(); index++) {
			String key = kvps.keyForIndex(index);
			String value = kvps.valueForKeyAtIndex(key, 0);

			kvpItems.put(key, value);
		}

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);

		// Using TreeMap we can output the items in a deterministic order.
		// We use Java DataOutputStream to handle serialization of the strings.

		try {
			for (Entry<String, String> entry : kvpItems.entrySet()) {
				dos.writeUTF(entry.getKey());
				dos.writeUTF(entry.getValue());
			}
    		dos.flush();
		} catch (IOException e) {
			e.printStackTrace();

			return (null);
		}

		return (baos.toByteArray());
	}

	/**
	 * Shorthand that always leaves out ADDRESS_COMPONENT_NAME.
	 */
	public static byte[] serialize(IAddressComponents addressComponents) {
		boolean includeAddressComponentName;

		includeAddressComponentName = false;

		return (serialize(addressComponents, includeAddressComponentName));

	}

	public static MutableAddressComponents deserialize(byte[] serializedData) {
		MutableAddressComponents addressComponents;

		// An empty component set serializes to zero bytes, so round-tripping an empty set yields
		// null here rather than an empty object.
		if ((serializedData == null)||(serializedData.length == 0)) {
			return (null);
		}

		ByteArrayInputStream bais = new ByteArrayInputStream(serializedData);
		DataInputStream dis = new DataInputStream(bais);

		addressComponents = new MutableAddressComponents();

		try {
			// On a ByteArrayInputStream, available is the number of unread bytes, so the loop
			// stops exactly at the end of the array. Data cut off inside a pair makes readUTF
			// throw EOFException instead.
			while (dis.available() > 0) {
				String addressComponentTypeString = dis.readUTF();
				String value = dis.readUTF();
				AddressComponentType addressComponentType = stringToAddressComponentType(addressComponentTypeString);

				// Pairs whose name is not in the lookup table are skipped, so data holding unknown
				// types still loads.
				if (addressComponentType != AddressComponentType.ADDRESS_COMPONENT_COUNT) {
					addressComponents.addComponent(addressComponentType, value);
				}
			}
		} catch (IOException e) {
			e.printStackTrace();

			addressComponents.release();
			addressComponents = null;
		}

		return (addressComponents);
	}

	/**
	 * Unlike deserialize, an empty array gives an empty MutableKeyValuePairs rather than null.
	 */
	public static MutableKeyValuePairs deserializeKVPs(byte[] serializedData) {
		ByteArrayInputStream bais = new ByteArrayInputStream(serializedData);
		DataInputStream dis = new DataInputStream(bais);

		MutableKeyValuePairs kvps = MutableKeyValuePairs.create();

		try {
			while (dis.available() > 0) {
				String key = dis.readUTF();
				String value = dis.readUTF();

				// Takes the value first and the key second, the reverse of the order in which the
				// pair was read.
				kvps.addValueForKey(value, key);
			}
		} catch (IOException e) {
			e.printStackTrace();

			kvps.release();
			kvps = null;
		}

		return (kvps);
	}
}
