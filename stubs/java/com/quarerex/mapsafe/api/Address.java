/*
 * Stand-in for Address of the legacy Mapsafe SDK (not served by any registry): the address row of an item in the cache database.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

public class Address {
	static final String[] COLUMNS = { "house", "street", "city", "state", "zip", "country" };

	private final Mapsafe mMapsafe;
	private final Uri mUri;
	private final ContentValues mValues = new ContentValues();

	Address(Mapsafe mapsafe, long itemId, Cursor c) {
		mMapsafe = mapsafe;
		mUri = Item.uri(itemId, "addresses");
		for (String column : COLUMNS) {
			mValues.put(column, c.getString(c.getColumnIndexOrThrow(column)));
		}
	}

	private void set(String column, String value) {
		ContentValues values = new ContentValues();
		values.put(column, value);
		if (mMapsafe.dao.update(mUri, values, null, null) > 0) {
			mValues.put(column, value);
		}
	}

	public String getHouse() { return mValues.getAsString("house"); }
	public void setHouse(String value) { set("house", value); }
	public String getStreet() { return mValues.getAsString("street"); }
	public void setStreet(String value) { set("street", value); }
	public String getCity() { return mValues.getAsString("city"); }
	public void setCity(String value) { set("city", value); }
	public String getState() { return mValues.getAsString("state"); }
	public void setState(String value) { set("state", value); }
	public String getZip() { return mValues.getAsString("zip"); }
	public void setZip(String value) { set("zip", value); }
	public String getCountry() { return mValues.getAsString("country"); }
	public void setCountry(String value) { set("country", value); }
}
