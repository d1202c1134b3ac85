/*
 * Stand-in for _MapsafeDAO of the legacy Mapsafe SDK (not served by any registry): the cache database as the SDK reads and writes it, by content URI
 * (MapSafeContract) and, for sync, by table.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.Set;

interface _MapsafeDAO {
	Cursor query(Uri uri, String[] projection, String where, String[] whereArgs, String sortOrder, String groupBy,
			int limit, int offset);

	Uri insert(Uri uri, ContentValues values);

	int update(Uri uri, ContentValues values, String where, String[] whereArgs);

	int delete(Uri uri, String where, String[] whereArgs);

	Cursor getChangedEntities(int startingUsn, String limit);

	Cursor getChangedChilds(String tableName, String entityID, String modTimePushUsn);

	void updateModTimePushUsn(Set<Integer> pushed_IDs);

	int getBaseUsn(String id);

	void deleteObject(String tableName, String entityID, String idColumnName, String idValue, boolean isEntity);

	void attachSyncDB(String pathToDB);

	void detachSyncDB();

	void copyPullObjects();

	void updateForeignKeyLocalIds();

	_SyncSettings getSyncSettings();

	void updatePushUsn(int newPushUsn);

	void updatePull(int newPullUsn);
}
