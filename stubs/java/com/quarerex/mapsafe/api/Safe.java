/*
 * Stand-in for Safe of the legacy Mapsafe SDK (not served by any registry): a safe (a named collection of items) row of the cache database, read and
 * written through the database helper by content URI. The static loaders run the searches that
 * SearchRequest builds.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class Safe {
	private final Mapsafe mMapsafe;
	private final long mLocalId;
	private String mName;
	private final String mDescription;

	Safe(Mapsafe mapsafe, Cursor c) {
		mMapsafe = mapsafe;
		mLocalId = c.getLong(c.getColumnIndexOrThrow("_id"));
		mName = c.getString(c.getColumnIndexOrThrow("name"));
		mDescription = c.getString(c.getColumnIndexOrThrow("description"));
	}

	static List<Safe> load(Mapsafe mapsafe, Cursor c) {
		List<Safe> safes = new ArrayList<Safe>();
		try {
			while (c.moveToNext()) {
				safes.add(new Safe(mapsafe, c));
			}
		} finally {
			c.close();
		}
		return safes;
	}

	/** Only ascending order is supported, so the direction is not passed on. */
	static List<Safe> loadSearchResults(Mapsafe mapsafe, String sql, String[] whereArgs, String order,
			String direction, int limit, int offset) {
		return load(mapsafe, mapsafe.dao.query(Uri.withAppendedPath(MapSafeContract.Safes.CONTENT_URI, "search"), null,
				Item.searchWhere(TableNames.SAFE_ENTITIES, sql), whereArgs, order, null, limit, offset));
	}

	static List<Long> loadSearchResultIds(Mapsafe mapsafe, String sql, String[] whereArgs, String order,
			String direction, int limit, int offset) {
		List<Long> ids = new ArrayList<Long>();
		for (Safe safe : loadSearchResults(mapsafe, sql, whereArgs, order, direction, limit, offset)) {
			ids.add(safe.mLocalId);
		}
		return ids;
	}

	private Uri itemUri(Item item) {
		return ContentUris.withAppendedId(
				Uri.withAppendedPath(ContentUris.withAppendedId(MapSafeContract.Safes.CONTENT_URI, mLocalId), "items"),
				item.getLocalId());
	}

	public boolean addItem(Item item) {
		return mMapsafe.dao.insert(itemUri(item), new ContentValues()) != null;
	}

	public boolean removeItem(Item item) {
		return mMapsafe.dao.delete(itemUri(item), null, null) > 0;
	}

	public List<Item> getItems(int limit, int offset) {
		return Item.load(mMapsafe, mMapsafe.dao.query(Uri.withAppendedPath(
				ContentUris.withAppendedId(MapSafeContract.Safes.CONTENT_URI, mLocalId), "items"), null, null, null,
				null, null, limit, offset));
	}

	public String getName() {
		return mName;
	}

	public boolean setName(String name) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		boolean updated = mMapsafe.dao.update(ContentUris.withAppendedId(MapSafeContract.Safes.CONTENT_URI, mLocalId),
				values, null, null) > 0;
		if (updated) {
			mName = name;
		}
		return updated;
	}

	public String getDescription() {
		return mDescription;
	}
}
