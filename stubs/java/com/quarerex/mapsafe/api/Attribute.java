/*
 * Stand-in for Attribute of the legacy Mapsafe SDK (not served by any registry): a key/value row of an item in the cache database. The value is kept
 * in the column of its type (text_value, number_value, timestamp_value or binary_value).
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class Attribute {
	public enum AttributeType {
		text,
		number,
		timestamp,
		binary
	}

	private final Mapsafe mMapsafe;
	private final Uri mUri;
	private final String mSourceId;
	private final String mKey;
	private final String mMetadata;
	private AttributeType mType;
	private String mValue;

	Attribute(Mapsafe mapsafe, Cursor c) {
		mMapsafe = mapsafe;
		long itemId = c.getLong(c.getColumnIndexOrThrow("entity_local_id"));
		mUri = ContentUris.withAppendedId(Item.uri(itemId, "attributes"), c.getLong(c.getColumnIndexOrThrow("_id")));
		mSourceId = c.getString(c.getColumnIndexOrThrow("id"));
		mKey = c.getString(c.getColumnIndexOrThrow("key"));
		mMetadata = c.getString(c.getColumnIndexOrThrow("metadata"));
		mType = AttributeType.valueOf(c.getString(c.getColumnIndexOrThrow("type")));
		mValue = c.getString(c.getColumnIndexOrThrow(mType.name() + "_value"));
	}

	static ContentValues values(String value, AttributeType type) {
		ContentValues values = new ContentValues();
		values.put("type", type.name());
		values.put(type.name() + "_value", value);
		return values;
	}

	Uri getUri() {
		return mUri;
	}

	public String getValue() {
		return mValue;
	}

	public void setValue(String value, AttributeType type) {
		if (mMapsafe.dao.update(mUri, values(value, type), null, null) > 0) {
			mValue = value;
			mType = type;
		}
	}

	public String getMetadata() {
		return mMetadata;
	}

	public String getSourceId() {
		return mSourceId;
	}

	public AttributeType getAttributeType() {
		return mType;
	}

	public String getKey() {
		return mKey;
	}
}
