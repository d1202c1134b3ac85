/*
 * Stand-in for _TableHelper of the legacy Mapsafe SDK (not served by any registry): the column definitions of the cache database's tables, as the
 * SQL of _UserDatabaseHelper reads and writes them. Flags default to 0, since that SQL tests them
 * with NOT. The geometry column is added by spatialite (AddGeometryColumn).
 */
package com.quarerex.mapsafe.api;

class _TableHelper {
	static class TableDefinition {
		private final String mColumnDefinitions;

		TableDefinition(String columnDefinitions) {
			mColumnDefinitions = columnDefinitions;
		}

		String getColumnDefinitions() {
			return mColumnDefinitions;
		}
	}

	// the columns that every synced table has
	private static TableDefinition synced(String columnDefinitions) {
		return new TableDefinition("_id INTEGER PRIMARY KEY AUTOINCREMENT, local_usn INTEGER, user_id TEXT, "
				+ "read_only INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0, " + columnDefinitions);
	}

	private static final String CHILD = "entity_id TEXT, entity_local_id INTEGER";

	static TableDefinition getEntityTableDefinition() {
		return synced("id TEXT UNIQUE, type TEXT, system INTEGER DEFAULT 0, usn INTEGER DEFAULT 0, "
				+ "mod_time_push_usn INTEGER DEFAULT 0, created_at INTEGER, updated_at INTEGER");
	}

	static TableDefinition getItemTableDefinition() {
		return synced(CHILD + ", name TEXT, description TEXT, object_type TEXT, provider_key TEXT, "
				+ "provider_name TEXT, access_group_name TEXT, expires_at INTEGER, token TEXT");
	}

	static TableDefinition getAddressTableDefinition() {
		return synced(CHILD + ", house TEXT, street TEXT, district TEXT, city TEXT, region TEXT, "
				+ "state TEXT, zip TEXT, country TEXT");
	}

	static TableDefinition getGeometryTableDefinition() {
		return synced(CHILD);
	}

	static TableDefinition getAttributeTableDefinition() {
		return synced(CHILD + ", id TEXT, key TEXT, type TEXT, metadata TEXT, text_value TEXT, "
				+ "number_value NUMERIC, timestamp_value INTEGER, binary_value BLOB");
	}

	static TableDefinition getSafeTableDefinition() {
		return synced(CHILD + ", name TEXT, description TEXT");
	}

	static TableDefinition getLinkTableDefinition() {
		return synced(CHILD + ", to_entity_id TEXT, to_entity_local_id INTEGER, created_at INTEGER, "
				+ "updated_at INTEGER");
	}

	static TableDefinition getTagTableDefinition() {
		return synced(CHILD + ", value TEXT");
	}

	static TableDefinition getSyncSettingsEntityDefinition() {
		return new TableDefinition("push_usn INTEGER, pull_usn INTEGER, push_time INTEGER, pull_time INTEGER, "
				+ "last_local_usn INTEGER, object_types_filter TEXT, apikeys_filter TEXT, mapsafe_user_id TEXT");
	}
}
