/*
 * Stand-in for Item of the legacy Mapsafe SDK (not served by any registry): an item row of the cache database, read and written through the
 * database helper by content URI. The static loaders run the searches that SearchRequest builds.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Item {
	private final Mapsafe mMapsafe;
	private final long mLocalId;
	private final String mSourceId;
	private String mName;
	private String mDescription;
	private String mObjectType;

	Item(Mapsafe mapsafe, Cursor c) {
		mMapsafe = mapsafe;
		mLocalId = c.getLong(c.getColumnIndexOrThrow("_id"));
		mSourceId = c.getString(c.getColumnIndexOrThrow("entity_id"));
		mName = c.getString(c.getColumnIndexOrThrow("name"));
		mDescription = c.getString(c.getColumnIndexOrThrow("description"));
		mObjectType = c.getString(c.getColumnIndexOrThrow("object_type"));
	}

	static Uri uri(long itemId, String child) {
		return Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, itemId), child);
	}

	static List<Item> load(Mapsafe mapsafe, Cursor c) {
		List<Item> items = new ArrayList<Item>();
		try {
			while (c.moveToNext()) {
				items.add(new Item(mapsafe, c));
			}
		} finally {
			c.close();
		}
		return items;
	}

	static String searchWhere(String table, String sql) {
		return sql == null ? null : table + "._ID IN (" + sql + ")";
	}

	/** Only ascending order is supported, so the direction is not passed on. */
	static List<Item> loadSearchResults(Mapsafe mapsafe, String sql, String[] whereArgs, String order,
			String direction, int limit, int offset) {
		return load(mapsafe, mapsafe.dao.query(Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI, "search"), null,
				searchWhere(TableNames.ITEM_ENTITIES, sql), whereArgs, order, null, limit, offset));
	}

	static List<Long> loadSearchResultIds(Mapsafe mapsafe, String sql, String[] whereArgs, String order,
			String direction, int limit, int offset) {
		List<Long> ids = new ArrayList<Long>();
		for (Item item : loadSearchResults(mapsafe, sql, whereArgs, order, direction, limit, offset)) {
			ids.add(item.mLocalId);
		}
		return ids;
	}

	static List<AggregateResult> loadAggregateSearchResults(Mapsafe mapsafe, String sql, String[] whereArgs,
			String sort, String direction, String groupBy, int limit, int offset) {
		List<AggregateResult> results = new ArrayList<AggregateResult>();
		Cursor c = mapsafe.dao.query(Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI, "aggregateSearch"), null,
				searchWhere(TableNames.ITEM_ENTITIES, sql), whereArgs, sort, groupBy, limit, offset);
		try {
			while (c.moveToNext()) {
				results.add(new AggregateResult(c.getString(0), c.getLong(1)));
			}
		} finally {
			c.close();
		}
		return results;
	}

	private boolean update(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		return mMapsafe.dao.update(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, mLocalId), values,
				null, null) > 0;
	}

	private List<Attribute> attributes(String where, String[] whereArgs, int limit, int offset) {
		List<Attribute> attributes = new ArrayList<Attribute>();
		Cursor c = mMapsafe.dao.query(uri(mLocalId, "attributes"), null, where, whereArgs, null, null, limit, offset);
		try {
			while (c.moveToNext()) {
				attributes.add(new Attribute(mMapsafe, c));
			}
		} finally {
			c.close();
		}
		return attributes;
	}

	public long getLocalId() {
		return mLocalId;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		boolean updated = update("name", name);
		if (updated) {
			mName = name;
		}
		return updated;
	}

	public String getDescription() {
		return mDescription;
	}

	public boolean setDescription(String description) {
		boolean updated = update("description", description);
		if (updated) {
			mDescription = description;
		}
		return updated;
	}

	public String getObjectType() {
		return mObjectType;
	}

	public boolean setObjectType(String objectType) {
		boolean updated = update("object_type", objectType);
		if (updated) {
			mObjectType = objectType;
		}
		return updated;
	}

	public List<Attribute> getAttributes(int limit, int offset) {
		return attributes(null, null, limit, offset);
	}

	public List<Attribute> findAttributesByKey(String key) {
		return attributes(TableNames.ITEM_ATTRIBUTES + ".KEY=?", new String[] { key }, 0, 0);
	}

	public Attribute createAttribute(String key, String metadata, String value, Attribute.AttributeType type) {
		ContentValues values = Attribute.values(value, type);
		values.put("key", key);
		values.put("metadata", metadata);
		Uri uri = mMapsafe.dao.insert(uri(mLocalId, "attributes"), values);
		List<Attribute> created = attributes(TableNames.ITEM_ATTRIBUTES + "._ID=?",
				new String[] { uri.getLastPathSegment() }, 0, 0);
		return created.isEmpty() ? null : created.get(0);
	}

	public boolean deleteAttribute(Attribute attribute) {
		return mMapsafe.dao.delete(attribute.getUri(), null, null) > 0;
	}

	public List<Safe> getSafes(int limit, int offset) {
		return Safe.load(mMapsafe, mMapsafe.dao.query(uri(mLocalId, "safes"), null, null, null, null, null, limit,
				offset));
	}

	public Geometry getGeometry() {
		Cursor c = mMapsafe.dao.query(uri(mLocalId, "geometries"), new String[] { "AsText(geometry)" }, null, null,
				null, null, 0, 0);
		try {
			return c.moveToFirst() ? new Geometry(mMapsafe, mLocalId, c.getString(0)) : null;
		} finally {
			c.close();
		}
	}

	public Address getAddress() {
		Cursor c = mMapsafe.dao.query(uri(mLocalId, "addresses"), Address.COLUMNS, null, null, null, null, 0, 0);
		try {
			return c.moveToFirst() ? new Address(mMapsafe, mLocalId, c) : null;
		} finally {
			c.close();
		}
	}

	public boolean delete() {
		return mMapsafe.dao.delete(ContentUris.withAppendedId(MapSafeContract.Items.CONTENT_URI, mLocalId), null,
				null) > 0;
	}
}
