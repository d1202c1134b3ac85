/*
 * Entry point to the storage backend: it creates, finds, pages through and searches items and
 * safes, takes access tokens, syncs, and performs insert and delete by Uri. Most data calls take a
 * DataStore.Transaction, while startTransaction, commitTransaction and rollbackTransaction manage
 * transactions at store level. Token, sync and proxy failures surface as StorageException or one
 * of its subclasses.
 */
package com.quanotra.SmartEco.Persistence;

import android.content.ContentValues;
import android.net.Uri;

import java.net.Proxy;
import java.util.List;

public interface StorageStore {

	/**
	 * Root of the store's checked exceptions; catching it also catches the three subclasses
	 * declared below.
	 */
	public class StorageException extends Exception {
		/**
		 * A fixed serial version id keeps Java serialization of this exception stable while its
		 * fields stay compatible.
		 */
		private static final long serialVersionUID = -2405409416372322732L;

		public StorageException(String message) {
			super(message);
		}

		public StorageException(Exception e) {
			super(e);
		}
	}

	public class StorageNoCredentialsException extends StorageException {
		private static final long serialVersionUID = -3052324504179569693L;

		public StorageNoCredentialsException(String message) {
			super(message);
		}

		public StorageNoCredentialsException(Exception e) {
			super(e);
		}
	}

	public class StorageCommunicationException extends StorageException {
		private static final long serialVersionUID = 5226123979000686148L;

		public StorageCommunicationException(Exception e) {
			super(e);
		}
	}

	public class StorageIllegalConcurrentAccessException extends
	                                                      StorageException {
		private static final long serialVersionUID = 7330391426645115434L;

		public StorageIllegalConcurrentAccessException(Exception e) {
			super(e);
		}
	}

	// -- Item management -----------------------------------------------------

    StorageItem createItem(DataStore.Transaction trans, String objType, String name);

    StorageItem findItemById(DataStore.Transaction trans, long id);

    StorageItem findItemBySourceId(DataStore.Transaction trans, String id);

    List<StorageItem> getAllItems(DataStore.Transaction trans, int off,
                                         int limit);

    List<StorageItem> searchItems(DataStore.Transaction trans, String query);

    // -- Safe management -----------------------------------------------------

    StorageSafe createSafe(DataStore.Transaction trans, String name,
                                  String desc);

    List<StorageSafe> getAllSafes(DataStore.Transaction trans, int off,
                                         int limit);

    List<StorageSafe> searchSafes(DataStore.Transaction trans, String query);

    // -- Subscription management ---------------------------------------------

    List<StorageItem> getHybridSubscriptions(DataStore.Transaction trans);

    // -- Tokens management ---------------------------------------------------

    void addAccessToken(String service, String accessToken) throws StorageException;

    // -- Sync management -----------------------------------------------------

    void sync() throws StorageException;

    /**
     * StorageNoCredentialsException is already a StorageException, so listing it only documents
     * missing credentials as a possible failure.
     */
    void syncAllInOne() throws StorageException, StorageNoCredentialsException;

    // -- Transaction management ----------------------------------------------

    void startTransaction();

    void commitTransaction();

    void rollbackTransaction();

	// -- Content Provider ----------------------------------------------------

    int delete(DataStore.Transaction trans, Uri uri, String selection,
	           String[] selectionArgs);

	/**
	 * Like ContentProvider.insert, but with a DataStore.Transaction first; delete above follows
	 * the same pattern.
	 */
	Uri insert(DataStore.Transaction trans, Uri uri, ContentValues values);

    // -- Misc ----------------------------------------------------------------

    Object getWrappedObject();

    /**
     * Callers must handle StorageIllegalConcurrentAccessException, which wraps the underlying
     * exception.
     */
    void setProxy(String host, int port, Proxy.Type type) throws StorageIllegalConcurrentAccessException;

}
