/*
 * A stored item with a local numeric id and a source id, plus a name, type, description, geometry,
 * address and attributes. Attribute changes and setters take a DataStore.Transaction, and setters
 * and deleteAttribute report the outcome as a boolean, while delete takes no transaction.
 * Attributes and linked safes are read in ranges bounded by fromResult and toResult.
 */
package com.quanotra.SmartEco.Persistence;

import java.util.List;

public interface StorageItem {

	long getLocalId();

	String getSourceId();

    String getObjectType();

    boolean setObjectType(DataStore.Transaction transaction,
                          String objType);

    String getName();

    boolean setName(DataStore.Transaction transaction,
                    String itemName);

    String getDescription();

    boolean setDescription(DataStore.Transaction transaction,
                           String newDescription);

    StorageGeometry getGeometry();

	StorageAddress getAddress();

	StorageAttribute createAttribute(DataStore.Transaction transaction,
	                                 String key, String value,
	                                 String metadata, StorageAttribute.AttributeType type);

	List<StorageAttribute> getAttributes(DataStore.Transaction transaction,
	                                     int fromResult, int toResult);

	List<StorageAttribute> findAttributesByKey(DataStore.Transaction transaction,
	                                           String key);

	boolean deleteAttribute(DataStore.Transaction transaction,
	                        StorageAttribute attribute);

	List<StorageSafe> getSafes(DataStore.Transaction transaction,
	                           int fromResult, int toResult);

	boolean delete();

}
