/*
 * Wraps a Mapsafe instance as a StorageStore and times each forwarded call as a named profiling
 * scope, opened with beginBlock and closed with endBlock, both inherited from ProfiledBase. Each
 * scope's index is the ordinal of a ProfiledOperation constant, and the static initializer maps
 * each ordinal to that constant's name. Safes and items coming back from Mapsafe are passed
 * through wrapSafe or wrapItem, while cursors and URIs are returned as they are. Checked Mapsafe
 * exceptions are rethrown as the matching Storage exceptions, and transaction failures become
 * IllegalStateException. The DataStore.Transaction parameters are not passed on to Mapsafe.
 */
package com.quanotra.SmartEco.Persistence.ProfiledMapSafe;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quarerex.mapsafe.api.Mapsafe;
import com.quarerex.mapsafe.api.ServerType;
import com.quarerex.mapsafe.api.exception.IllegalConcurrentAccessException;
import com.quarerex.mapsafe.api.exception.NoCredentialsException;
import com.quarerex.mapsafe.api.exception.ServerCommunicationException;
import com.quarerex.mapsafe.api.exception.TransactionException;
import android.database.sqlite.SQLiteDatabase;
import com.quanotra.SmartEco.Persistence.BackingStoreMapsafe;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.reflect.Field;
import java.net.Proxy;
import java.util.List;

public class ProfiledMapSafeMapsafe extends ProfiledBase implements StorageStore 
{
	/**
	 * Log tag for the warnings and errors written by this class.
	 */
	private static final String TAG = "mapSafe";

	// Profiling scope names, derived from the ProfiledOperation constants in declaration order.
	final static String[] mOperationNames = new String[ProfiledOperation.values().length ];

	/**
	 * Runs before any constructor, so the array is full when the constructor passes it to
	 * ProfiledBase; it keeps mOperationNames[i] equal to the name of the constant whose ordinal is
	 * i, for example sync has ordinal 7 so mOperationNames[7] is "sync".
	 */
	static
	{
		for(int ii=0; ii<mOperationNames.length; ii++)
			mOperationNames[ii] = ProfiledOperation.values()[ii].name();
	}

	/**
	 * Converts the enum to its ordinal, which indexes mOperationNames, so every scope label
	 * matches the operation passed in here.
	 */
	void beginBlock(ProfiledOperation arg) 
	{
		super.beginBlock(arg.ordinal());
	}

	/**
	 * The single Mapsafe that every StorageStore call is forwarded to; it is fixed at
	 * construction.
	 */
	private final Mapsafe	mWrappedObject;

	/**
	 * Creates a profiled Mapsafe backing store.
	 * @param context
	 * @param apiKey
	 * @param developerUserId
	 * @param cacheLocation
	 * @param metaDataLocation
	 * @param serverType
	 * @param deviceID
	 */
	public ProfiledMapSafeMapsafe(Context context, String apiKey, String developerUserId, String cacheLocation, String metaDataLocation, ServerType serverType, String deviceID)
	{
		// Builds a new Mapsafe from the same arguments, in the same order, and hands it to the
		// wrapping constructor.
		this(new Mapsafe(context, apiKey, developerUserId, cacheLocation, metaDataLocation, serverType, deviceID));
	}

	public ProfiledMapSafeMapsafe(Mapsafe toProfile)
	{
		// Gives ProfiledBase the scope names before any beginBlock call can use an index into
		// them.
		super(mOperationNames);

		mWrappedObject = toProfile;
	}

	@Override
	public Mapsafe getWrappedObject() 
	{
		return mWrappedObject;
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#addAccessToken(java.lang.String, java.lang.String)
	 */
	@Override
	public void addAccessToken(String provider, String token)
			throws StorageIllegalConcurrentAccessException {
		// endBlock sits in the finally clause, so the scope is closed even when Mapsafe throws,
		// before the exception is translated.
		beginBlock(ProfiledOperation.addAccessToken);
		try
		{
			mWrappedObject.addAccessToken(provider, token);
		}
		catch (IllegalConcurrentAccessException e) 
		{
			throw new StorageIllegalConcurrentAccessException(e);
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#searchSafes(com.quanotra.SmartEco.Persistence.DataStore.Transaction, java.lang.String)
	 */
	@Override
	public List<StorageSafe> searchSafes(DataStore.Transaction t, String searchString) 
	{
		beginBlock(ProfiledOperation.searchSafes);
		try
		{
			// The Mapsafe result list is converted by wrapSafe before it is returned, and this
			// conversion still counts toward this operation's scope.
			return wrapSafe(mWrappedObject.searchSafes(searchString));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#searchItems(com.quanotra.SmartEco.Persistence.DataStore.Transaction, java.lang.String)
	 */
	@Override
	public List<StorageItem> searchItems(DataStore.Transaction t, String searchString) 
	{
		beginBlock(ProfiledOperation.searchItems);
		try
		{
			return wrapItem(mWrappedObject.searchItems(searchString));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#createSafe(com.quanotra.SmartEco.Persistence.DataStore.Transaction, java.lang.String, java.lang.String)
	 */
	@Override
	public ProfiledMapSafeSafe createSafe(DataStore.Transaction t, String name, String description) 
	{
		beginBlock(ProfiledOperation.createSafe);
		try
		{
			return wrapSafe(mWrappedObject.createSafe(name, description));
		}
		finally
		{
			endBlock();
		}
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#createItem(com.quanotra.SmartEco.Persistence.DataStore.Transaction, java.lang.String, java.lang.String)
	 */
	@Override
	public ProfiledMapSafeItem createItem(DataStore.Transaction t, String name, String description) 
	{
		beginBlock(ProfiledOperation.createItem);
		try
		{
			return wrapItem(mWrappedObject.createItem(name, description));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#getAllItems(com.quanotra.SmartEco.Persistence.DataStore.Transaction, int, int)
	 */
	@Override
	public List<StorageItem> getAllItems(DataStore.Transaction t, int limit, int offset) 
	{
		beginBlock(ProfiledOperation.getAllItems);
		try
		{
			// limit and offset are forwarded unchanged, so paging follows Mapsafe's own rules.
			return wrapItem(mWrappedObject.getAllItems(limit, offset));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#getAllSafes(com.quanotra.SmartEco.Persistence.DataStore.Transaction, int, int)
	 */
	@Override
	public List<StorageSafe> getAllSafes(DataStore.Transaction t, int limit, int offset) 
	{
		beginBlock(ProfiledOperation.getAllSafes);
		try
		{
			return wrapSafe(mWrappedObject.getAllSafes(limit, offset));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#getHybridSubscriptions(com.quanotra.SmartEco.Persistence.DataStore.Transaction)
	 */
	@Override
	public List<StorageItem> getHybridSubscriptions(DataStore.Transaction t) 
	{
		beginBlock(ProfiledOperation.getHybridSubscriptions);
		try
		{
			return wrapItem(mWrappedObject.getHybridSubsriptions());
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#sync()
	 */
	@Override
	public void sync() throws StorageException {
		// Catch order matters: the two specific exceptions must come before catch (Exception), or
		// they would be wrapped as a plain StorageException. Any other exception, including a
		// runtime one, ends up as a StorageException. A Storage exception thrown from one catch
		// clause is not caught by the later sibling clauses.
		beginBlock(ProfiledOperation.sync);
		try
		{
			mWrappedObject.sync();
		}
		catch (NoCredentialsException e) 
		{
			throw new StorageNoCredentialsException(e);
		}
		catch (ServerCommunicationException e) 
		{
			throw new StorageCommunicationException(e);
		}
		catch (Exception e)
		{
			throw new StorageException(e);
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#syncAllInOne()
	 */
	@Override
	public void syncAllInOne() throws StorageException,
			StorageNoCredentialsException,
			StorageIllegalConcurrentAccessException,
			StorageCommunicationException {
		// Same translation as sync, plus IllegalConcurrentAccessException, which is rethrown as
		// StorageIllegalConcurrentAccessException and is not folded into the generic
		// StorageException.
		beginBlock(ProfiledOperation.syncAllInOne);
		try
		{
			mWrappedObject.syncAllInOne();
		}
		catch (NoCredentialsException e) 
		{
			throw new StorageNoCredentialsException(e);
		}
		catch (IllegalConcurrentAccessException e)
		{
			throw new StorageIllegalConcurrentAccessException(e);
		}
		catch (ServerCommunicationException e) 
		{
			throw new StorageCommunicationException(e);
		}
		catch (Exception e)
		{
			throw new StorageException(e);
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#findItemBySourceId(com.quanotra.SmartEco.Persistence.DataStore.Transaction, java.lang.String)
	 */
	@Override
	public ProfiledMapSafeItem findItemBySourceId(DataStore.Transaction t, String sourceId) 
	{
		beginBlock(ProfiledOperation.findItemBySourceId);
		try
		{
			return wrapItem(mWrappedObject.findItemBySourceId(sourceId));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#startTransaction()
	 */
	@Override
	public void startTransaction() 
	{
		// The outer try wraps the timed block, so endBlock runs before a TransactionException
		// reaches the handler. The exception is rethrown as an unchecked IllegalStateException
		// with the original as its cause.
		try 
		{
			beginBlock(ProfiledOperation.startTransaction);
			try
			{
				mWrappedObject.startTransaction();
			}
			finally
			{
				endBlock();
			}		
		} 
		catch (TransactionException e) 
		{
			throw new IllegalStateException("Could not start transaction.", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#commitTransaction()
	 */
	@Override
	public void commitTransaction() 
	{
		try 
		{
			// Same structure as startTransaction: the scope closes first, then any failure becomes
			// an IllegalStateException.
			beginBlock(ProfiledOperation.commitTransaction);
			try
			{
				mWrappedObject.commitTransaction();
			}
			finally
			{
				endBlock();
			}		
		} 
		catch (TransactionException e) 
		{
			throw new IllegalStateException("Could not commit transaction.", e);
		}
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#rollbackTransaction()
	 */
	@Override
	public void rollbackTransaction() 
	{
		// The warning is logged before the scope opens, so logging time is not counted as rollback
		// time.
		Logger.w(TAG, "A mapsafe transaction is being rolled back");
		try 
		{
			beginBlock(ProfiledOperation.rollbackTransaction);
			try
			{
				mWrappedObject.rollbackTransaction();
			}
			finally
			{
				endBlock();
			}		
		} 
		catch (TransactionException e) 
		{
			throw new IllegalStateException("Could not rollback transaction.", e);
		}
	}

	public Cursor query(DataStore.Transaction transaction, Uri uri,
			String[] projection, 
			String selection, String[] selectionArgs, 
			String sortOrder, 
			String groupBy,
			int limit, int offset) 
	{
		// The flag is checked before beginBlock, so a rejected query opens no scope. The rejection
		// is logged as an error and thrown as IllegalStateException.
		if ((BackingStoreMapsafe.get_ALLOW_DB_PERFORMANCE_HACKS() == false))
		{
			Logger.e(TAG, "Not allowing custom queries, but getting one.");
			throw new IllegalStateException("Not allowing custom queries, but getting one.");
		}
		
		beginBlock(ProfiledOperation.query);
		try
		{
			// The Cursor from Mapsafe is returned as it is, with no wrapping.
			return mWrappedObject.query(uri, projection, selection, selectionArgs, sortOrder, groupBy, limit, offset);
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#findItemById(com.quanotra.SmartEco.Persistence.DataStore.Transaction, long)
	 */
	@Override
	public ProfiledMapSafeItem findItemById(DataStore.Transaction transaction,  long id) 
	{
		beginBlock(ProfiledOperation.findItemById);
		try
		{
			return wrapItem(mWrappedObject.findItemById(id));
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#insert(com.quanotra.SmartEco.Persistence.DataStore.Transaction, android.net.Uri, android.content.ContentValues)
	 */
	@Override
	public Uri insert(DataStore.Transaction transaction, Uri uri, ContentValues values) 
	{
		beginBlock(ProfiledOperation.insert);
		try
		{
			// insert and delete forward the raw URI and arguments and return Mapsafe's result as
			// it is.
			return mWrappedObject.insert(uri, values);
		}
		finally
		{
			endBlock();
		}		
	}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#delete(com.quanotra.SmartEco.Persistence.DataStore.Transaction, android.net.Uri, java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(DataStore.Transaction transaction, Uri uri, String where,
			String[] selectionArgs) 
	{
		beginBlock(ProfiledOperation.delete);
		try
		{
			return mWrappedObject.delete(uri, where, selectionArgs);
		}
		finally
		{
			endBlock();
		}		

	}

	// Reads the private "dao" field of the wrapped Mapsafe via reflection.
	private Object getDAO()
	{
		// Uses reflection to read the private field "dao" of the wrapped Mapsafe. Any failure,
		// such as the field not existing, is logged and gives null instead of an exception.
		Object retVal = null;

		try
		{
			Field dao = Mapsafe.class.getDeclaredField("dao");
			dao.setAccessible(true);
			retVal = dao.get(mWrappedObject);		
		}
		catch(Exception e)
		{
			Logger.e(TAG, "Exception while getting DAO", e);
		}

		return retVal;
	}

	// Reads the private "db" field of the DAO via reflection.
	private SQLiteDatabase getDB()
	{
		SQLiteDatabase retVal = null;

		try
		{
			// A null DAO skips the lookup and leaves the result null.
			Object tempDAO = getDAO();
			if (tempDAO != null)
			{
				// Loads the DAO's class by its fully qualified name and reads its private "db"
				// field from the DAO object. Any reflection failure or a failed cast is logged,
				// and the method returns null.
				Class daoClass = java.lang.Class.forName("com.quarerex.mapsafe.api._UserDatabaseHelper");
				Field db = daoClass.getDeclaredField("db");
				db.setAccessible(true);
				retVal = (SQLiteDatabase)db.get(tempDAO);
			}
		}
		catch(Exception e)
		{
			Logger.e(TAG, "Exception while getting DB", e);
		}

		return retVal;
	}

	public Cursor rawQuery(DataStore.Transaction transaction, String query,
			String[] selectionArgs) 
			{
		// Returns null, not an exception, when the database could not be reached by reflection, so
		// callers must check for null. The SQL runs straight on the database, outside any
		// profiling scope.
		SQLiteDatabase db = getDB();
		if (db == null)
			return null;

		return db.rawQuery(query, selectionArgs);
			}

	/* (non-Javadoc)
	 * @see com.quanotra.SmartEco.Persistence.StorageStore#setProxy(java.lang.String, int, java.net.Proxy.Type)
	 */
	@Override
	public void setProxy(String hostname, int port, Proxy.Type proxyType) throws StorageIllegalConcurrentAccessException
	{
		// Not profiled; it only translates IllegalConcurrentAccessException into the storage-layer
		// exception.
		try 
		{
			mWrappedObject.setProxy(hostname, port, proxyType);
		}
		catch(IllegalConcurrentAccessException e)
		{
			throw(new StorageIllegalConcurrentAccessException(e));
		}
	}

	/**
	 * Declaration order sets each constant's ordinal, which is its scope index, and the static
	 * initializer derives the names from it. A constant added here gets a name slot automatically.
	 */
	enum ProfiledOperation 
	{
		addAccessToken,
		searchSafes,
		searchItems,
		createSafe,
		createItem,
		getAllItems,
		getAllSafes,
		sync,
		syncAllInOne,
		findItemBySourceId,
		startTransaction,
		commitTransaction,
		query,
		findItemById,
		getHybridSubscriptions,
		insert,
		delete,
		rollbackTransaction
	}

}
