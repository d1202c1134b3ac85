/*
 * Stand-in for TableNames of the legacy Mapsafe SDK (not served by any registry): the tables of the local cache database.
 */
package com.quarerex.mapsafe.api;

class TableNames {
	static final String ENTITIES = "ENTITIES";
	static final String ITEM_ENTITIES = "ITEM_ENTITIES";
	static final String ITEM_ADDRESSES = "ITEM_ADDRESSES";
	static final String ITEM_GEOMETRIES = "ITEM_GEOMETRIES";
	static final String ITEM_ATTRIBUTES = "ITEM_ATTRIBUTES";
	static final String SAFE_ENTITIES = "SAFE_ENTITIES";
	static final String LINK_ENTITIES = "LINK_ENTITIES";
	static final String TAG_ENTITIES = "TAG_ENTITIES";
	static final String SYNC_SETTINGS = "SYNC_SETTINGS";

	static String[] getSyncedTables() {
		return new String[] { ENTITIES, ITEM_ENTITIES, ITEM_ADDRESSES, ITEM_GEOMETRIES, ITEM_ATTRIBUTES,
				SAFE_ENTITIES, LINK_ENTITIES, TAG_ENTITIES };
	}
}
