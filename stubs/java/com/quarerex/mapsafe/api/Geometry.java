/*
 * Stand-in for Geometry of the legacy Mapsafe SDK (not served by any registry): the geometry of an item in the cache database, as WKT text.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.net.Uri;

public class Geometry {
	private final Mapsafe mMapsafe;
	private final Uri mUri;
	private String mWkt;

	Geometry(Mapsafe mapsafe, long itemId, String wkt) {
		mMapsafe = mapsafe;
		mUri = Item.uri(itemId, "geometries");
		mWkt = wkt;
	}

	public String getWkt() {
		return mWkt;
	}

	public void setWkt(String wkt) {
		ContentValues values = new ContentValues();
		values.put("geometry", wkt);
		mMapsafe.dao.update(mUri, values, null, null);
		mWkt = wkt;
	}
}
