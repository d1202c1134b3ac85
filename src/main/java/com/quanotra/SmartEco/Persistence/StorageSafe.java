/*
 * A named collection of stored items; adding, removing and listing items each run under a
 * DataStore.Transaction, and listing returns the range from fromResult to toResult.
 */
package com.quanotra.SmartEco.Persistence;

import java.util.List;

public interface StorageSafe {

	String getName();

	void setName(DataStore.Transaction transaction, String name);

	String getDescription();

	boolean addItem(DataStore.Transaction transaction, StorageItem item);

	boolean removeItem(DataStore.Transaction transaction, StorageItem item);

	List<StorageItem> getItems(DataStore.Transaction transaction,
	                           int fromResult, int toResult);

}
