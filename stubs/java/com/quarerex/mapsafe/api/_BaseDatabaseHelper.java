/*
 * Stand-in for _BaseDatabaseHelper of the legacy Mapsafe SDK (not served by any registry): an SQLiteOpenHelper on a database file path that, on
 * creation, records a new database id in database_metadata and lets the subclass create its tables.
 */
package com.quarerex.mapsafe.api;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.io.File;

abstract class _BaseDatabaseHelper extends SQLiteOpenHelper {
	private static final int DB_VERSION = 1;

	private final String mDbPath;

	_BaseDatabaseHelper(Context context, String dbPath) {
		super(context, dbPath, null, DB_VERSION);
		mDbPath = dbPath;
	}

	protected abstract void createDB(SQLiteDatabase db);

	protected abstract void upgradeDB(SQLiteDatabase db);

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE database_metadata (database_id TEXT)");
		db.execSQL("INSERT INTO database_metadata (database_id) VALUES (?)", new Object[] { _Utils.generateUUID() });
		createDB(db);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		upgradeDB(db);
	}

	protected boolean checkDBFileExists() {
		return new File(mDbPath).exists();
	}

	protected void createTable(SQLiteDatabase db, String tableName, String columnDefinitions) {
		db.execSQL("CREATE TABLE " + tableName + " (" + columnDefinitions + ")");
	}
}
