/*
 * Stand-in for Mapsafe of the legacy Mapsafe SDK (not served by any registry): the store of items and safes, kept in the local cache database that
 * _UserDatabaseHelper (its DAO, the field "dao") manages, and searched with SearchRequest. There is no
 * Mapsafe server here (whatever the ServerType): sync() needs an access token and then has nothing to
 * exchange.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.net.Uri;

import com.quarerex.mapsafe.api.exception.IllegalConcurrentAccessException;
import com.quarerex.mapsafe.api.exception.NoCredentialsException;
import com.quarerex.mapsafe.api.exception.ServerCommunicationException;
import com.quarerex.mapsafe.api.exception.TransactionException;

import java.net.Proxy;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Mapsafe {
	private static final String DB_FILE_NAME = "mapsafe.db";

	final _UserDatabaseHelper dao;
	private final Map<String, String> mAccessTokens = new HashMap<String, String>();

	public Mapsafe(Context context, String apiKey, String applicationUserId, String cacheLocation,
			String metaDataLocation, ServerType serverType, String deviceId) {
		try {
			dao = _UserDatabaseHelper.getInstance(context, cacheLocation, applicationUserId, DB_FILE_NAME);
		} catch (DBInitException e) {
			throw new IllegalStateException("Mapsafe cache database could not be opened", e);
		}
	}

	public void addAccessToken(String provider, String token) throws IllegalConcurrentAccessException {
		mAccessTokens.put(provider, token);
	}

	public void setProxy(String hostname, int port, Proxy.Type proxyType) throws IllegalConcurrentAccessException {
	}

	public void sync() throws NoCredentialsException, ServerCommunicationException {
		if (mAccessTokens.isEmpty()) {
			throw new NoCredentialsException("No access token for Mapsafe sync");
		}
	}

	public void syncAllInOne() throws NoCredentialsException, IllegalConcurrentAccessException,
			ServerCommunicationException {
		sync();
	}

	public List<Safe> searchSafes(String searchString) {
		return new SearchRequest().searchSafes(this, searchString);
	}

	public List<Item> searchItems(String searchString) {
		return new SearchRequest().searchItems(this, searchString);
	}

	public Safe createSafe(String name, String description) {
		ContentValues values = new ContentValues();
		values.put("entity_id", _Utils.generateUUID());
		values.put("name", name);
		values.put("description", description);
		List<Safe> safes = Safe.load(this, dao.query(dao.insert(MapSafeContract.Safes.CONTENT_URI, values), null,
				null, null, null, null, 0, 0));
		return safes.isEmpty() ? null : safes.get(0);
	}

	public Item createItem(String name, String description) {
		ContentValues values = new ContentValues();
		values.put("entity_id", _Utils.generateUUID());
		values.put("name", name);
		values.put("description", description);
		return findItemById(ContentUris.parseId(dao.insert(MapSafeContract.Items.CONTENT_URI, values)));
	}

	public List<Item> getAllItems(int limit, int offset) {
		return Item.load(this, dao.query(MapSafeContract.Items.CONTENT_URI, null, null, null, null, null, limit, offset));
	}

	public List<Safe> getAllSafes(int limit, int offset) {
		return Safe.load(this, dao.query(MapSafeContract.Safes.CONTENT_URI, null, null, null, null, null, limit, offset));
	}

	/** The hybrid subscriptions are the system items. */
	public List<Item> getHybridSubsriptions() {
		return Item.load(this, dao.query(MapSafeContract.SYSTEM_ITEMS_URI, null, null, null, null, null, 0, 0));
	}

	public Item findItemById(long id) {
		List<Item> items = Item.load(this, dao.query(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, id),
				null, null, null, null, null, 0, 0));
		return items.isEmpty() ? null : items.get(0);
	}

	public Item findItemBySourceId(String sourceId) {
		List<Item> items = Item.load(this, dao.query(MapSafeContract.Items.CONTENT_URI, null,
				TableNames.ITEM_ENTITIES + ".ENTITY_ID=?", new String[] { sourceId }, null, null, 1, 0));
		return items.isEmpty() ? null : items.get(0);
	}

	public void startTransaction() throws TransactionException {
		try {
			dao.startTransaction();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
	}

	public void commitTransaction() throws TransactionException {
		try {
			dao.commitTransaction();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
	}

	public void rollbackTransaction() throws TransactionException {
		try {
			dao.rollbackTransaction();
		} catch (SQLException e) {
			throw new TransactionException(e);
		}
	}

	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder,
			String groupBy, int limit, int offset) {
		return dao.query(uri, projection, selection, selectionArgs, sortOrder, groupBy, limit, offset);
	}

	public Uri insert(Uri uri, ContentValues values) {
		return dao.insert(uri, values);
	}

	public int delete(Uri uri, String where, String[] selectionArgs) {
		return dao.delete(uri, where, selectionArgs);
	}
}
