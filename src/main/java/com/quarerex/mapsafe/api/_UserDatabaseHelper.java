/*
 * Stores items, safes and tags in a local SQLite database with SpatiaLite geometry support. It
 * answers URI-addressed queries, inserts, updates and soft deletes against that database, and
 * feeds a sync process with changed rows and pulled data. A single instance, reused while the
 * cache location, file name and user id stay the same, owns one writable handle and a cached copy
 * of the sync settings row. Each insert, update and delete through a URI stamps its rows with the
 * temporary USN plus one and then persists the incremented counter, so changes can later be found
 * through local_usn. Pulling attaches a second database as SYNC_DB, copies its rows over with
 * copyPullObjects, then repairs the local id columns with updateForeignKeyLocalIds before
 * detaching.
 */
package com.quarerex.mapsafe.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteConstraintException;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.database.sqlite.SQLiteStatement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Implements the data-access and the transaction interfaces over the same db handle. A transaction
 * opened through startTransaction therefore covers any query, insert, update, delete or pull step
 * issued on this instance until it is committed or rolled back.
 */
class _UserDatabaseHelper extends _BaseDatabaseHelper implements _MapsafeDAO,
		_MapsafeTransactionDAO {

	private static final String TAG = "MapsafeDB";

	/**
	 * Where fragments for reads. Each joins a child or entity table to its ENTITIES row through
	 * ENTITY_LOCAL_ID and hides rows whose entity is soft-deleted; the attribute fragments also
	 * hide deleted attributes. Fragments ending in "=?" take the local _ID read from the URI.
	 */
	private static final String SELECT_ADDRESSES_WHERE_CLAUSE = " ITEM_ADDRESSES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.DELETED ";
	private static final String SELECT_ADDRESS_IN_ITEM_WHERE_CLAUSE = " ITEM_ADDRESSES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.DELETED  AND ITEM_ENTITIES._ID=? ";
	private static final String SELECT_ATTRIBUTES_IN_ITEM_WHERE_CLAUSE = " ITEM_ATTRIBUTES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID AND  NOT ITEM_ATTRIBUTES.DELETED AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.DELETED  AND ITEM_ATTRIBUTES.ENTITY_LOCAL_ID=? ";
	private static final String SELECT_ATTRIBUTES_WHERE_CLAUSE = " ITEM_ATTRIBUTES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID AND  NOT ITEM_ATTRIBUTES.DELETED AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.DELETED ";
	private static final String SELECT_GEOMETRIES_WHERE_CLAUSE = " ITEM_GEOMETRIES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.DELETED ";
	private static final String SELECT_GEOMETRY_IN_ITEM_WHERE_CLAUSE = " ITEM_GEOMETRIES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.DELETED  AND ITEM_ENTITIES._ID=? ";
	/**
	 * Link fragments walk LINK_ENTITIES by global ids: ENTITY_ID is the source (an item or safe)
	 * and TO_ENTITY_ID the target (a safe or tag), and links marked deleted are skipped. The
	 * system and deleted checks apply to the ENTITIES row of the side being listed, so for items
	 * in safe 7 the bound "7" matches SAFE_ENTITIES._ID and only non-system, non-deleted items
	 * come back.
	 */
	private static final String SELECT_ITEMS_FROM_SAFES_WHERE_CLAUSE = " LINK_ENTITIES.ENTITY_ID=ITEM_ENTITIES.ENTITY_ID  AND LINK_ENTITIES.TO_ENTITY_ID=SAFE_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED  AND SAFE_ENTITIES._ID=? AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_ITEMS_FROM_TAGS_WHERE_CLAUSE = " LINK_ENTITIES.ENTITY_ID=ITEM_ENTITIES.ENTITY_ID  AND LINK_ENTITIES.TO_ENTITY_ID=TAG_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED  AND TAG_ENTITIES._ID=? AND  ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_NON_SYSTEM_ITEMS_WHERE_CLAUSE = " ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_NON_SYSTEM_ITEM_WHERE_CLAUSE = " ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED  AND ITEM_ENTITIES._ID=? ";
	private static final String SELECT_SAFES_FROM_ITEMS_WHERE_CLAUSE = " LINK_ENTITIES.ENTITY_ID=ITEM_ENTITIES.ENTITY_ID  AND LINK_ENTITIES.TO_ENTITY_ID=SAFE_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED  AND ITEM_ENTITIES._ID=? AND  SAFE_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_SAFES_FROM_TAGS_WHERE_CLAUSE = " LINK_ENTITIES.ENTITY_ID=SAFE_ENTITIES.ENTITY_ID  AND LINK_ENTITIES.TO_ENTITY_ID=TAG_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED  AND TAG_ENTITIES._ID=? AND  SAFE_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_SAFES_WHERE_CLAUSE = " SAFE_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_SAFE_WHERE_CLAUSE = " SAFE_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED  AND SAFE_ENTITIES._ID=? ";
	/**
	 * The system variants require ENTITIES.SYSTEM instead of NOT ENTITIES.SYSTEM, so the
	 * systemItems URIs and the items URIs see disjoint sets of item rows.
	 */
	private static final String SELECT_SYSTEM_ITEMS_WHERE_CLAUSE = " ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  ENTITIES.SYSTEM AND  NOT ENTITIES.DELETED ";
	private static final String SELECT_SYSTEM_ITEM_WHERE_CLAUSE = " ITEM_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  ENTITIES.SYSTEM AND  NOT ENTITIES.DELETED  AND ITEM_ENTITIES._ID=? ";
	private static final String SELECT_TAGS_FROM_ITEMS_WHERE_CLAUSE = " LINK_ENTITIES.ENTITY_ID=ITEM_ENTITIES.ENTITY_ID  AND LINK_ENTITIES.TO_ENTITY_ID=TAG_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED  AND ITEM_ENTITIES._ID=? AND  TAG_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_TAGS_FROM_SAFES_WHERE_CLAUSE = " LINK_ENTITIES.ENTITY_ID=SAFE_ENTITIES.ENTITY_ID  AND LINK_ENTITIES.TO_ENTITY_ID=TAG_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED  AND SAFE_ENTITIES._ID=? AND  TAG_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_TAGS_WHERE_CLAUSE = " TAG_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED ";
	private static final String SELECT_TAG_WHERE_CLAUSE = " TAG_ENTITIES.ENTITY_LOCAL_ID=ENTITIES._ID AND  NOT ENTITIES.SYSTEM AND NOT ENTITIES.DELETED  AND TAG_ENTITIES._ID=? ";

	/**
	 * Write statements. The UPDATE_*_WHERE_CLAUSE fragments and the cascade statements touch only
	 * rows that are neither READ_ONLY nor already DELETED, so an update or delete aimed at such a
	 * row changes nothing and reports a count of 0. Address and geometry rows are matched by
	 * ENTITY_LOCAL_ID, which holds the ITEM_ENTITIES._ID of their item.
	 */
	private static final String UPDATE_ADDRESSES_UPON_DELETE_ITEM = "UPDATE ITEM_ADDRESSES SET LOCAL_USN=?, DELETED=? WHERE  ITEM_ADDRESSES.ENTITY_LOCAL_ID=? AND NOT ITEM_ADDRESSES.READ_ONLY AND NOT ITEM_ADDRESSES.DELETED ";
	private static final String UPDATE_ADDRESS_WHERE_CLAUSE = " ITEM_ADDRESSES.ENTITY_LOCAL_ID=? AND NOT ITEM_ADDRESSES.READ_ONLY AND NOT ITEM_ADDRESSES.DELETED ";
	/**
	 * Copies the owning item's global ENTITY_ID onto a freshly inserted attribute row, found
	 * through its ENTITY_LOCAL_ID. insert runs it before
	 * UPDATE_ENTITIES_AUDIT_UPON_INSERT_ATTRIBUTE, which looks the entity up through that copied
	 * value.
	 */
	private static final String UPDATE_ATTRIBUTES_ENTITY_ID_UPON_INSERT_ATTRIBUTE = "UPDATE ITEM_ATTRIBUTES SET ENTITY_ID=(SELECT ENTITY_ID FROM ITEM_ENTITIES WHERE ITEM_ATTRIBUTES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID) WHERE ITEM_ATTRIBUTES._ID=?";
	private static final String UPDATE_ATTRIBUTE_WHERE_CLAUSE = " ITEM_ATTRIBUTES._ID=? AND NOT ITEM_ATTRIBUTES.READ_ONLY AND NOT ITEM_ATTRIBUTES.DELETED ";
	/**
	 * Audit statements stamp UPDATED_AT and LOCAL_USN on the ENTITIES row reached from a local
	 * _ID, so a change to a child row makes its parent entity appear in getChangedEntities; the
	 * delete variants also set DELETED.
	 */
	private static final String UPDATE_ENTITIES_AUDIT_UPON_DELETE_ITEM = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=?, DELETED=? WHERE ID=(SELECT ITEM_ENTITIES.ENTITY_ID FROM ITEM_ENTITIES WHERE ITEM_ENTITIES._ID=?)";
	private static final String UPDATE_ENTITIES_AUDIT_UPON_DELETE_SAFE = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=?, DELETED=? WHERE ID=(SELECT SAFE_ENTITIES.ENTITY_ID FROM SAFE_ENTITIES WHERE SAFE_ENTITIES._ID=?)";
	private static final String UPDATE_ENTITIES_AUDIT_UPON_DELETE_TAG = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=?, DELETED=? WHERE ID=(SELECT TAG_ENTITIES.ENTITY_ID FROM TAG_ENTITIES WHERE TAG_ENTITIES._ID=?)";
	private static final String UPDATE_ENTITIES_AUDIT_UPON_INSERT_ATTRIBUTE = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=? WHERE ID=(SELECT ITEM_ATTRIBUTES.ENTITY_ID FROM ITEM_ATTRIBUTES WHERE ITEM_ATTRIBUTES._ID=?)";
	/**
	 * Finds the entity through a link row. The link's ENTITY_LOCAL_ID gives the ITEM_ENTITIES row
	 * and its ENTITY_ID the ENTITIES row, so linking item 12 to a safe or tag stamps item 12's
	 * entity, not the target's.
	 */
	private static final String UPDATE_ENTITIES_AUDIT_UPON_INSERT_ITEM_TO_X = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=? WHERE ID=(SELECT ENTITIES.ID FROM ITEM_ENTITIES, LINK_ENTITIES WHERE LINK_ENTITIES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID  AND ITEM_ENTITIES.ENTITY_ID=ENTITIES.ID AND LINK_ENTITIES._ID=?)";
	/**
	 * The same lookup for safe-to-tag links, so the safe's entity is stamped.
	 */
	private static final String UPDATE_ENTITIES_AUDIT_UPON_INSERT_SAFE_TO_TAG = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=? WHERE ID=(SELECT ENTITIES.ID FROM SAFE_ENTITIES, LINK_ENTITIES WHERE LINK_ENTITIES.ENTITY_LOCAL_ID=SAFE_ENTITIES._ID  AND SAFE_ENTITIES.ENTITY_ID=ENTITIES.ID AND LINK_ENTITIES._ID=?)";
	private static final String UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=? WHERE ID=(SELECT ITEM_ENTITIES.ENTITY_ID FROM ITEM_ENTITIES WHERE ITEM_ENTITIES._ID=?)";
	private static final String UPDATE_ENTITIES_AUDIT_UPON_UPDATE_SAFE = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=? WHERE ID=(SELECT SAFE_ENTITIES.ENTITY_ID FROM SAFE_ENTITIES WHERE SAFE_ENTITIES._ID=?)";
	private static final String UPDATE_ENTITIES_AUDIT_UPON_UPDATE_TAG = "UPDATE ENTITIES SET UPDATED_AT=?, LOCAL_USN=? WHERE ID=(SELECT TAG_ENTITIES.ENTITY_ID FROM TAG_ENTITIES WHERE TAG_ENTITIES._ID=?)";
	private static final String UPDATE_GEOMETRIES_UPON_DELETE_ITEM = "UPDATE ITEM_GEOMETRIES SET LOCAL_USN=?, DELETED=? WHERE  ITEM_GEOMETRIES.ENTITY_LOCAL_ID=? AND NOT ITEM_GEOMETRIES.READ_ONLY AND NOT ITEM_GEOMETRIES.DELETED ";
	private static final String UPDATE_GEOMETRY_WHERE_CLAUSE = " ITEM_GEOMETRIES.ENTITY_LOCAL_ID=? AND NOT ITEM_GEOMETRIES.READ_ONLY AND NOT ITEM_GEOMETRIES.DELETED ";
	private static final String UPDATE_ITEM_WHERE_CLAUSE = " ITEM_ENTITIES._ID=? AND NOT ITEM_ENTITIES.READ_ONLY AND NOT ITEM_ENTITIES.DELETED ";
	/**
	 * Soft-deletes a link by translating both local ids to global ids and matching on the
	 * ENTITY_ID and TO_ENTITY_ID pair, whatever the link's read-only or deleted state.
	 */
	private static final String UPDATE_LINKS_UPON_DELETE_ITEM_TO_SAFE = "UPDATE LINK_ENTITIES SET UPDATED_AT=?, LOCAL_USN=?, DELETED=? WHERE ENTITY_ID=(SELECT ITEM_ENTITIES.ENTITY_ID FROM ITEM_ENTITIES WHERE ITEM_ENTITIES._ID=?) AND TO_ENTITY_ID=(SELECT SAFE_ENTITIES.ENTITY_ID FROM SAFE_ENTITIES WHERE SAFE_ENTITIES._ID=?)";
	private static final String UPDATE_LINKS_UPON_DELETE_ITEM_TO_TAG = "UPDATE LINK_ENTITIES SET UPDATED_AT=?, LOCAL_USN=?, DELETED=? WHERE ENTITY_ID=(SELECT ITEM_ENTITIES.ENTITY_ID FROM ITEM_ENTITIES WHERE ITEM_ENTITIES._ID=?) AND TO_ENTITY_ID=(SELECT TAG_ENTITIES.ENTITY_ID FROM TAG_ENTITIES WHERE TAG_ENTITIES._ID=?)";
	private static final String UPDATE_LINKS_UPON_DELETE_SAFE_TO_TAG = "UPDATE LINK_ENTITIES SET UPDATED_AT=?, LOCAL_USN=?, DELETED=? WHERE ENTITY_ID=(SELECT SAFE_ENTITIES.ENTITY_ID FROM SAFE_ENTITIES WHERE SAFE_ENTITIES._ID=?) AND TO_ENTITY_ID=(SELECT TAG_ENTITIES.ENTITY_ID FROM TAG_ENTITIES WHERE TAG_ENTITIES._ID=?)";
	/**
	 * A link row is first inserted with local ids; this fills ENTITY_ID and TO_ENTITY_ID from the
	 * ENTITIES ids of both ends. Because LINKS_UNIQUE_IDX covers these two columns, this update,
	 * not the insert, is where a second link between the same pair fails with a constraint error.
	 */
	private static final String UPDATE_LINKS_UPON_INSERT_ITEM_TO_SAFE = "UPDATE LINK_ENTITIES SET ENTITY_ID=(SELECT ENTITIES.ID FROM ENTITIES, ITEM_ENTITIES WHERE LINK_ENTITIES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID  AND ITEM_ENTITIES.ENTITY_ID=ENTITIES.ID), TO_ENTITY_ID=(SELECT ENTITIES.ID FROM ENTITIES, SAFE_ENTITIES WHERE LINK_ENTITIES.TO_ENTITY_LOCAL_ID=SAFE_ENTITIES._ID  AND SAFE_ENTITIES.ENTITY_ID=ENTITIES.ID) WHERE LINK_ENTITIES._ID=?";
	private static final String UPDATE_LINKS_UPON_INSERT_ITEM_TO_TAG = "UPDATE LINK_ENTITIES SET ENTITY_ID=(SELECT ENTITIES.ID FROM ENTITIES, ITEM_ENTITIES WHERE LINK_ENTITIES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID  AND ITEM_ENTITIES.ENTITY_ID=ENTITIES.ID), TO_ENTITY_ID=(SELECT ENTITIES.ID FROM ENTITIES, TAG_ENTITIES WHERE LINK_ENTITIES.TO_ENTITY_LOCAL_ID=TAG_ENTITIES._ID  AND TAG_ENTITIES.ENTITY_ID=ENTITIES.ID) WHERE LINK_ENTITIES._ID=?";
	private static final String UPDATE_LINKS_UPON_INSERT_SAFE_TO_TAG = "UPDATE LINK_ENTITIES SET ENTITY_ID=(SELECT ENTITIES.ID FROM ENTITIES, SAFE_ENTITIES WHERE LINK_ENTITIES.ENTITY_LOCAL_ID=SAFE_ENTITIES._ID  AND SAFE_ENTITIES.ENTITY_ID=ENTITIES.ID), TO_ENTITY_ID=(SELECT ENTITIES.ID FROM ENTITIES, TAG_ENTITIES WHERE LINK_ENTITIES.TO_ENTITY_LOCAL_ID=TAG_ENTITIES._ID  AND TAG_ENTITIES.ENTITY_ID=ENTITIES.ID) WHERE LINK_ENTITIES._ID=?";
	private static final String UPDATE_SAFE_WHERE_CLAUSE = " SAFE_ENTITIES._ID=? AND NOT SAFE_ENTITIES.READ_ONLY AND NOT SAFE_ENTITIES.DELETED ";
	private static final String UPDATE_TAG_WHERE_CLAUSE = " TAG_ENTITIES._ID=? AND NOT TAG_ENTITIES.READ_ONLY AND NOT TAG_ENTITIES.DELETED ";
	
	/**
	 * Arguments of the last constructed instance; getInstance compares them to decide whether
	 * _instance can be reused.
	 */
	private static String savedApplicationUserId = null;
	private static String savedCacheLocation = null;
	private static String savedDbFileName = null;
	private static _UserDatabaseHelper _instance = null;
	
	/**
	 * Returns the cached instance when cache location, file name and user id all equal the saved
	 * ones, and re-runs initDataBaseHelper on it; TextUtils.equals treats two nulls as equal.
	 * Otherwise it builds a new instance, which replaces the saved arguments. The Context is not
	 * compared, so a reused instance keeps the Context it was created with.
	 */
	protected static _UserDatabaseHelper getInstance(Context context, String cacheLocation, String applicationUserId, String dbFileName) throws DBInitException
	{
		if(_instance != null && TextUtils.equals(cacheLocation,savedCacheLocation) && TextUtils.equals(dbFileName,savedDbFileName) && TextUtils.equals(applicationUserId,savedApplicationUserId))
		{
			// let initDataBaseHelper be called additionally to ensure that DBFile exist
			_instance.initDataBaseHelper();
			return _instance;
		}
		else
		{
			_instance = new _UserDatabaseHelper(context,cacheLocation,applicationUserId,dbFileName);
			return _instance;
		}
	}

	/**
	 * Maps URIs under the provider authority to match codes. The first segment is "*", so any text
	 * is accepted there and the handlers ignore it. "#" accepts only digits, so "items/search" and
	 * "items/aggregateSearch" never fall into the "items/#" pattern. The handlers read ids by
	 * their position counted from the end of the path.
	 */
	private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items", PrivateUtils.MATCH_LIST_ITEMS);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#",
				PrivateUtils.MATCH_SELECT_ITEM);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/#/items",
				PrivateUtils.MATCH_LIST_ITEMS_IN_SAFE);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/#/items/#",
				PrivateUtils.MATCH_SELECT_ITEM_IN_SAFE);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes", PrivateUtils.MATCH_LIST_SAFES);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/#",
				PrivateUtils.MATCH_SELECT_SAFE);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/safes",
				PrivateUtils.MATCH_LIST_SAFES_IN_ITEM);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/safes/#",
				PrivateUtils.MATCH_SELECT_SAFE_IN_ITEM);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/attributes",
				PrivateUtils.MATCH_LIST_ATTRIBUTES);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/attributes/#",
				PrivateUtils.MATCH_SELECT_ATTRIBUTE);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/attributes",
				PrivateUtils.MATCH_LIST_ATTRIBUTES_IN_ITEM);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/attributes/#",
				PrivateUtils.MATCH_SELECT_ATTRIBUTE_IN_ITEM);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/addresses",
				PrivateUtils.MATCH_LIST_ADDRESS_IN_ITEM);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/geometries",
				PrivateUtils.MATCH_LIST_GEOMETRY_IN_ITEM);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/tags", PrivateUtils.MATCH_LIST_TAGS);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/tags/#",
				PrivateUtils.MATCH_SELECT_TAG);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/#/tags",
				PrivateUtils.MATCH_LIST_TAGS_IN_SAFE);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/#/tags/#",
				PrivateUtils.MATCH_SELECT_TAG_IN_SAFE);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/tags",
				PrivateUtils.MATCH_LIST_TAGS_IN_ITEM);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/#/tags/#",
				PrivateUtils.MATCH_SELECT_TAG_IN_ITEM);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/tags/#/safes",
				PrivateUtils.MATCH_LIST_SAFES_IN_TAG);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/tags/#/safes/#",
				PrivateUtils.MATCH_SELECT_SAFE_IN_TAG);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/tags/#/items",
				PrivateUtils.MATCH_LIST_ITEMS_IN_TAG);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/tags/#/items/#",
				PrivateUtils.MATCH_SELECT_ITEM_IN_TAG);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/systemItems",
				PrivateUtils.MATCH_LIST_SYSTEM_ITEMS);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/systemItems/#",
				PrivateUtils.MATCH_SELECT_SYSTEM_ITEM);	

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/addresses",
				PrivateUtils.MATCH_LIST_ADDRESSES);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/geometries",
				PrivateUtils.MATCH_LIST_GEOMETRIES);

		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/search", PrivateUtils.MATCH_SEARCH_ITEMS);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/search", PrivateUtils.MATCH_SEARCH_SAFES);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/items/aggregateSearch", PrivateUtils.MATCH_SEARCH_AGGREGATE_ITEMS);
		sUriMatcher.addURI("com.quarerex.mapsafe", "*/safes/aggregateSearch", PrivateUtils.MATCH_SEARCH_AGGREGATE_SAFES);
	}	
	
	/**
	 * Names written to ENTITIES.type when insert creates an entity; Item is also used for system
	 * items.
	 */
	protected static enum EntityTypes{
		Item,
		Safe,
		Tag,
	}
	
	/**
	 * Match codes returned by sUriMatcher. Only their distinctness matters, since they are
	 * compared in the switch statements of query, insert, update and delete.
	 */
	private static class PrivateUtils{
		
		public static final int MATCH_LIST_ITEMS = 2;
		public static final int MATCH_SELECT_ITEM = 1;

		public static final int MATCH_LIST_ITEMS_IN_SAFE = 10;
		public static final int MATCH_SELECT_ITEM_IN_SAFE = 9;

		public static final int MATCH_LIST_SAFES = 4;
		public static final int MATCH_SELECT_SAFE = 3;

		public static final int MATCH_LIST_SAFES_IN_ITEM = 32;
		public static final int MATCH_SELECT_SAFE_IN_ITEM = 31;

		public static final int MATCH_LIST_ATTRIBUTES = 6;
		public static final int MATCH_SELECT_ATTRIBUTE = 5;
		public static final int MATCH_LIST_ATTRIBUTES_IN_ITEM = 8;
		public static final int MATCH_SELECT_ATTRIBUTE_IN_ITEM = 7;

		public static final int MATCH_LIST_ADDRESS_IN_ITEM = 11;
		public static final int MATCH_LIST_GEOMETRY_IN_ITEM = 12;

		public static final int MATCH_LIST_TAGS = 14;
		public static final int MATCH_SELECT_TAG = 13;

		public static final int MATCH_LIST_TAGS_IN_SAFE = 18;
		public static final int MATCH_SELECT_TAG_IN_SAFE = 17;

		public static final int MATCH_LIST_TAGS_IN_ITEM = 16;
		public static final int MATCH_SELECT_TAG_IN_ITEM = 15;
		
		public static final int MATCH_LIST_SAFES_IN_TAG = 22;
		public static final int MATCH_SELECT_SAFE_IN_TAG = 21;

		public static final int MATCH_LIST_ITEMS_IN_TAG = 20;
		public static final int MATCH_SELECT_ITEM_IN_TAG = 19;	
		
		public static final int MATCH_LIST_SYSTEM_ITEMS = 26;
		public static final int MATCH_SELECT_SYSTEM_ITEM = 25;

		public static final int MATCH_LIST_ADDRESSES = 29;
		public static final int MATCH_LIST_GEOMETRIES = 30;
		
		/**
		 * Search codes. Only the query method handles them, and there MATCH_SEARCH_AGGREGATE_SAFES
		 * shares the unknown-URI branch.
		 */
		public static final int MATCH_SEARCH_ITEMS = 100;
		public static final int MATCH_SEARCH_SAFES = 101;
		public static final int MATCH_SEARCH_AGGREGATE_ITEMS = 102;
		public static final int MATCH_SEARCH_AGGREGATE_SAFES = 103;
	}
	
	/**
	 * Removes one link row by _id. insert uses it to discard the row it has just added when the
	 * same pair already has a live link.
	 */
	private static final String DELETE_DUPLICATE_LINK_UPON_INSERT_WHERE = "DELETE FROM " + TableNames.LINK_ENTITIES + " WHERE _id=?";

	/**
	 * Set by createDB and reset at the start of initDataBaseHelper. After opening, it tells
	 * whether the file was created during this call and therefore needs its spatial metadata.
	 */
	private boolean dbCreation = false;
	/**
	 * In-memory copy of the SYNC_SETTINGS row. Every write method reads its temp USN, so
	 * initDataBaseHelper must have loaded it before any insert, update or delete runs.
	 */
	private _SyncSettings syncSettings = null;
	/**
	 * Writable handle opened in initDataBaseHelper and shared by all methods; this class closes it
	 * only in finalize.
	 */
	private SQLiteDatabase db = null;
	private Context mContext;
	
	//private constructor ensures to be called only from getInstance
	private _UserDatabaseHelper(Context context, String cacheLocation, String applicationUserId, String dbFileName) throws DBInitException {
		// Database path: cache location "cache" and file "user.db" give "cache/user.db", while a
		// null or empty location gives just "user.db".
		super(
				context, 
				(cacheLocation != null && !TextUtils.isEmpty(cacheLocation) ? cacheLocation + "/" : "") + dbFileName);
		// Recorded for the reuse check in getInstance.
		savedCacheLocation = cacheLocation;
		savedDbFileName = dbFileName;
		savedApplicationUserId = applicationUserId;
		mContext = context;
		// Native setup, called before the database is first opened.
		initGeometry();
		initDataBaseHelper();
	}
	
	/**
	 * Opens or creates the database, loads SpatiaLite, prepares spatial metadata on a new file and
	 * loads the sync settings. getInstance also re-runs it on a reused instance. SQL failures and
	 * an unknown package are rethrown as DBInitException.
	 */
	protected void initDataBaseHelper() throws DBInitException
	{		
		dbCreation = false;
		
		// When checkDBFileExists reports false, the cached settings are dropped. loadSyncSettings
		// then keeps no values from the lost file and, finding an empty table, inserts a fresh
		// row.
		if(!checkDBFileExists())
		{
			syncSettings = null;
		}		
	
		try
		{
			// Opening may run createDB on a new file; dbCreation is read further down to decide on
			// the spatial setup.
			db = getWritableDatabase();
			// ANALYZE runs on every open, before the extension is loaded.
			analyzeDB();
			// load the spatialite extension
			SQLiteStatement stmt = db.compileStatement("Select load_extension('"+mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(), 0).dataDir+"/lib/libspatialite.so')");
			stmt.simpleQueryForString();
			stmt.close(); stmt = null;
			// Only a freshly created file gets the spatial setup: InitSpatialMetaData, then a
			// 2-dimensional GEOMETRY column named geometry on ITEM_GEOMETRIES with SRID 4326, then
			// a spatial index on that column. The column must exist before the index can be built
			// on it.
			if(dbCreation)
			{
				stmt = db.compileStatement("SELECT InitSpatialMetaData()");
				long c_InitSpatialMetaData = stmt.simpleQueryForLong();
				Log.d(TAG,"InitSpatialMetadata result:" + c_InitSpatialMetaData);
				stmt.close(); stmt = null;
				stmt = db.compileStatement(String.format("SELECT AddGeometryColumn('%s','%s',%d,'%s',%d)", TableNames.ITEM_GEOMETRIES,"geometry",4326,"GEOMETRY",2));
				long c_AddGeometryColumn = stmt.simpleQueryForLong();
				Log.d(TAG,"AddGeometryColumn result:" + c_AddGeometryColumn);
				stmt.close(); stmt = null;			
				stmt = db.compileStatement(String.format("SELECT CreateSpatialIndex('%s','%s')", TableNames.ITEM_GEOMETRIES,"geometry"));
				long c_CreateSpatialIndex = stmt.simpleQueryForLong();
				Log.d(TAG,"CreateSpatialIndex result:" + c_CreateSpatialIndex);
				stmt.close(); stmt = null;
				// Each of the three calls must return 1. Results of 1, 0 and 1, for example, raise
				// DBInitException whose message ends in "1;0;1".
				if( c_InitSpatialMetaData!=1 || c_AddGeometryColumn != 1 || c_CreateSpatialIndex!=1 )
					throw new DBInitException(String.format("Error while creating cache database. Values:%d;%d;%d", c_InitSpatialMetaData,c_AddGeometryColumn,c_CreateSpatialIndex));
			}
			// cache_size is a per-connection setting, so it holds for this handle only and is set
			// again on every open.
			db.execSQL("PRAGMA CACHE_SIZE=20000");
			// Settings are loaded last, after any new tables exist, so createSyncSettings can
			// insert into SYNC_SETTINGS.
			loadSyncSettings();	        
		}
		catch (SQLException e) {
			// SQL failures, including those from the SpatiaLite calls above, surface as
			// DBInitException.
			throw new DBInitException(e);
		}
		catch (PackageManager.NameNotFoundException e)
		{
			throw new DBInitException(e);
		}
	}

	@Override
	protected void createDB(SQLiteDatabase db) {
		// Marks this open as a creation so initDataBaseHelper adds the spatial metadata
		// afterwards. The table layouts come from the _TableHelper definitions.
		dbCreation = true;
		createTable(db, TableNames.ENTITIES,_TableHelper.getEntityTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_ENTITIES,_TableHelper.getItemTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_ADDRESSES,_TableHelper.getAddressTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_GEOMETRIES,_TableHelper.getGeometryTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.ITEM_ATTRIBUTES,_TableHelper.getAttributeTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.SAFE_ENTITIES,_TableHelper.getSafeTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.LINK_ENTITIES,_TableHelper.getLinkTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.TAG_ENTITIES,_TableHelper.getTagTableDefinition().getColumnDefinitions());
		createTable(db, TableNames.SYNC_SETTINGS,_TableHelper.getSyncSettingsEntityDefinition().getColumnDefinitions());
		// create trigger for delete
		db.execSQL("CREATE TRIGGER delete_entity "+
				  "BEFORE DELETE ON 'entities' "+
				  "FOR EACH ROW "+
				  "begin "+
				  "DELETE FROM ITEM_ENTITIES WHERE ENTITY_ID=old.ID; "+
				  "DELETE FROM SAFE_ENTITIES WHERE ENTITY_ID=old.ID; "+
				  "DELETE FROM TAG_ENTITIES WHERE ENTITY_ID=old.ID; "+
				  "DELETE FROM ITEM_ATTRIBUTES WHERE ENTITY_ID=old.ID; "+
				  "DELETE FROM ITEM_ADDRESSES WHERE ENTITY_ID=old.ID; "+
				  "DELETE FROM ITEM_GEOMETRIES WHERE ENTITY_ID=old.ID; "+
				  "DELETE FROM LINK_ENTITIES WHERE ENTITY_ID=old.ID; "+
				  "end");
		// The trigger above removes every child row keyed by the entity's global id whenever an
		// ENTITIES row is physically deleted, as copyPullObjects and deleteObject do. This index
		// makes a second link with the same ENTITY_ID and TO_ENTITY_ID fail, and the link cases in
		// insert depend on that failure.
		db.execSQL("CREATE UNIQUE INDEX LINKS_UNIQUE_IDX ON LINK_ENTITIES (ENTITY_ID, TO_ENTITY_ID)");
		
	}

	/**
	 * The schema is left as it is on a version change.
	 */
	@Override
	protected void upgradeDB(SQLiteDatabase db) {
		// no upgrades
	}
	
	@Override
	public void onOpen(SQLiteDatabase db) {
		super.onOpen(db);
		// Only the first row is read; with no row, _SDKMetadata.databaseId keeps its previous
		// value.
		Cursor metadataCursor = db.query("database_metadata", new String[] { "database_id" }, null, null, null, null, null);
		if (metadataCursor.moveToNext())
			_SDKMetadata.databaseId = metadataCursor.getString(0);
		if (metadataCursor!=null)
			metadataCursor.close();		
	}

	/**
	 * Returns ENTITIES rows changed after startingUsn in ascending local_usn order, cut by the
	 * limit text. For startingUsn 5, rows with local_usn 6, 7 and so on come back in that order;
	 * the caller must close the cursor.
	 */
	@Override
	public Cursor getChangedEntities(int startingUsn, String limit) {
		String selection = "local_usn>?";
		String[] selectionArgs = { startingUsn+""};
		Cursor c = db.query(TableNames.ENTITIES, null, selection, selectionArgs, null, null, "local_usn ASC ", limit);
		return c;
	}

	/**
	 * Returns the child rows of one entity, matched by its global id in entity_id, whose local_usn
	 * exceeds the given value. For the geometry table only five columns are returned and the
	 * geometry is turned into text with AsText, the form GEOMFROMTEXT reads back during
	 * copyPullObjects; other tables return all columns.
	 */
	@Override
	public Cursor getChangedChilds(String tableName, String entityID,
			String modTimePushUsn) {
		String[] columns = null;
		String selection = "local_usn>? AND entity_id=?";		
		String[] selectionArgs = { modTimePushUsn, entityID};
		if(tableName.equalsIgnoreCase(TableNames.ITEM_GEOMETRIES))
		{
			columns = new String[]{"entity_id","_id","user_id","deleted","AsText(geometry) as geometry"};
		}
		Cursor c = db.query(tableName, columns , selection, selectionArgs, null, null, "local_usn ASC ", null);
		return c;		
	}

	/**
	 * Stamps mod_time_push_usn with the current push USN on the listed ENTITIES rows, chosen by
	 * local _ID. The set {3, 7} becomes "_ID IN (3,7)", written into the SQL rather than bound. An
	 * empty set yields "IN ()", which SQLite accepts and which matches no row.
	 */
	@Override
	public void updateModTimePushUsn(Set<Integer> pushed_IDs) {
		ContentValues cv = new ContentValues(1);
		StringBuilder idsDelimited = new StringBuilder();
		cv.put("mod_time_push_usn", getSyncSettings().getPushUsn());
		boolean needsComma = false;
		for (Integer integer : pushed_IDs) {
			int _id = integer;
			if(needsComma)
			{
				idsDelimited.append(",");
			}
			else
			{
				needsComma = true;
			}
			idsDelimited.append(_id);
		}		
		db.update(TableNames.ENTITIES, cv, "_ID IN ("+idsDelimited+")", null);
	}
	
	/**
	 * Reads usn from the ENTITIES row with the given global id and returns -1 when no such row
	 * exists. The cursor is closed in finally on both paths.
	 */
	@Override
	public int getBaseUsn(String id) 
	{
		Cursor c = null;
		try{
			c = db.query(TableNames.ENTITIES, new String[]{"usn"}, "id=?", new String[]{id}, null,null,null);
			if(c.moveToNext())
			{
				return c.getInt(0);				
			}
			else
			{
				return -1;
			}
		}
		finally
		{
			if(c!=null)
				c.close();
		}

	}

	/**
	 * Physically removes rows rather than marking them deleted. Entities are matched on id and
	 * child rows on entity_id, optionally narrowed by one more column: isEntity false with
	 * idColumnName "id" gives "entity_id=? AND id=?", bound to entityID and idValue. Deleting an
	 * ENTITIES row fires delete_entity, which also removes that entity's child rows.
	 */
	@Override
	public void deleteObject(String tableName,String entityID, String idColumnName, String idValue, boolean isEntity) {
		String whereClause = isEntity ? "id=?" : "entity_id=?";
		String[] whereArgs;
		if(idColumnName != null)
		{
			whereClause += (" AND " + idColumnName + "=?");
			whereArgs = new String[2];
			whereArgs[0] = entityID; whereArgs[1] = idValue;
		}
		else
		{			
			whereArgs = new String[1];
			whereArgs[0] = entityID;
		}
		db.delete(tableName, whereClause, whereArgs);
	}
	
	/**
	 * Tracks whether SYNC_DB is attached, so a repeated attach or detach is skipped instead of
	 * being sent to SQLite.
	 */
	private boolean syncDbAttached = false;
	
	@Override
	public void attachSyncDB(String pathToDB)
	{
		if(!syncDbAttached)
		{
			syncDbAttached = true;
			// The path is bound as an argument. From here until detachSyncDB, the pull statements
			// can read the SYNC_DB tables.
			db.execSQL("ATTACH DATABASE ? AS SYNC_DB", new String[]{pathToDB});	
		}
	}
	
	@Override
	public void detachSyncDB()
	{
		if(syncDbAttached)
		{
			syncDbAttached = false;
			db.execSQL("DETACH DATABASE SYNC_DB");
		}
	}
	
	/**
	 * Pull deletes, each run against rows marked deleted in SYNC_DB: attributes and entities are
	 * matched on their global id, links on the ENTITY_ID and TO_ENTITY_ID pair.
	 */
	private static final String DELETE_ATTRIBUTES_ON_PULL_WHERE_PART = "id IN (SELECT id FROM SYNC_DB."+TableNames.ITEM_ATTRIBUTES +" WHERE SYNC_DB."+TableNames.ITEM_ATTRIBUTES +".deleted)";
	private static final String DELETE_LINKS_ON_PULL_WHERE_PART = "_id IN (SELECT a._id FROM "+TableNames.LINK_ENTITIES +" a, SYNC_DB."+TableNames.LINK_ENTITIES +" b WHERE a.ENTITY_ID=b.ENTITY_ID AND a.TO_ENTITY_ID=b.TO_ENTITY_ID AND b.deleted)";
	private static final String DELETE_ENTITIES_ON_PULL_WHERE_PART = "id IN (SELECT id FROM SYNC_DB."+TableNames.ENTITIES +" WHERE SYNC_DB."+TableNames.ENTITIES +".deleted)";
	
	/**
	 * Pull copy for ENTITIES. Each non-deleted SYNC_DB row is joined to the local row with the
	 * same id; the local _id, local_usn and mod_time_push_usn are kept, and all other columns come
	 * from SYNC_DB. For a new entity there is no local row, so those local columns come through as
	 * null. The bound value is the push USN: with push USN 40, a local row at local_usn 38 is
	 * overwritten, while one at 42, changed locally since, is left untouched.
	 */
	private static final String INSERT_OR_REPLACE_ENTITIES_ON_PULL = "INSERT OR REPLACE INTO " + TableNames.ENTITIES +" (_id, local_usn, mod_time_push_usn,type, updated_at, deleted, user_id, system, usn, read_only, created_at, id) SELECT " +
							" a._id" +
							", a.local_usn" +
							", a.mod_time_push_usn" +
							",b.type" +
							", b.updated_at" +
							", b.deleted" +
							", b.user_id" +
							", b.system" +
							", b.usn" +
							", b.read_only" +
							", b.created_at" +
							", b.id " +
							" FROM SYNC_DB." +TableNames.ENTITIES + " b LEFT JOIN "+ TableNames.ENTITIES +" a ON (b.id=a.id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";

	/**
	 * Items follow the same pattern, joined on entity_id. entity_local_id is not in the column
	 * list, so a replaced row gets the column default, and updateForeignKeyLocalIds must run
	 * afterwards to set it again.
	 */
	private static final String INSERT_OR_REPLACE_ITEMS_ON_PULL = "INSERT OR REPLACE INTO " + TableNames.ITEM_ENTITIES +" (_id, local_usn, access_group_name, expires_at, provider_key, provider_name, name, object_type, deleted, user_id, read_only, token, description, entity_id) SELECT " +
					"a._id" +
							", a.local_usn" +
							", b.access_group_name" +
							", b.expires_at" +
							", b.provider_key" +
							", b.provider_name" +
							", b.name" +
							", b.object_type" +
							", b.deleted" +
							", b.user_id" +
							", b.read_only" +
							", b.token" +
							", b.description" +
							", b.entity_id " +
			" FROM SYNC_DB." +TableNames.ITEM_ENTITIES + " b LEFT JOIN "+ TableNames.ITEM_ENTITIES +" a ON (b.entity_id=a.entity_id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";

	/**
	 * Safes and tags use the same entity_id join and keep the same two local columns.
	 */
	private static final String INSERT_OR_REPLACE_SAFES_ON_PULL = "INSERT OR REPLACE INTO " + TableNames.SAFE_ENTITIES +" (_id, local_usn, deleted, user_id, read_only, description, name, entity_id) SELECT " +
			"a._id" +
					", a.local_usn" +
					", b.deleted" +
					", b.user_id" +
					", b.read_only" +
					", b.description" +
					", b.name" +
					", b.entity_id " +
	" FROM SYNC_DB." +TableNames.SAFE_ENTITIES + " b LEFT JOIN "+ TableNames.SAFE_ENTITIES +" a ON (b.entity_id=a.entity_id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";
	
	private static final String INSERT_OR_REPLACE_TAGS_ON_PULL = "INSERT OR REPLACE INTO " + TableNames.TAG_ENTITIES +" (_id, local_usn, deleted, user_id, value, read_only, entity_id) SELECT " +
			"a._id" +
					", a.local_usn" +
					", b.deleted" +
					", b.user_id" +
					", b.value" +
					", b.read_only" +
					", b.entity_id " +
	" FROM SYNC_DB." +TableNames.TAG_ENTITIES + " b LEFT JOIN "+ TableNames.TAG_ENTITIES +" a ON (b.entity_id=a.entity_id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";

	/**
	 * Attributes are joined on their own global id, so each attribute is matched individually
	 * rather than per item.
	 */
	private static final String INSERT_OR_REPLACE_ATTRIBUTES_ON_PULL = "INSERT OR REPLACE INTO "
			+ TableNames.ITEM_ATTRIBUTES
			+ " (_id, local_usn, type, binary_value, text_value, id, metadata, number_value, deleted, key, user_id, read_only, timestamp_value, entity_id) SELECT "
			+ "a._id"
			+ ", a.local_usn"
			+ ", b.type"
			+ ", b.binary_value"
			+ ", b.text_value"
			+ ", b.id"
			+ ", b.metadata"
			+ ", b.number_value"
			+ ", b.deleted"
			+ ", b.key"
			+ ", b.user_id"
			+ ", b.read_only"
			+ ", b.timestamp_value"
			+ ", b.entity_id "
			+ " FROM SYNC_DB."
			+ TableNames.ITEM_ATTRIBUTES
			+ " b LEFT JOIN "
			+ TableNames.ITEM_ATTRIBUTES
			+ " a ON (b.id=a.id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";
	
	/**
	 * Addresses are joined on entity_id, the item's global id; insert creates one address row per
	 * item.
	 */
	private static final String INSERT_OR_REPLACE_ADDRESSES_ON_PULL = "INSERT OR REPLACE INTO "
			+ TableNames.ITEM_ADDRESSES
			+ " (_id, local_usn, state, country, zip, street, district, region, city, deleted, user_id, read_only, house, entity_id) SELECT "
			+ "a._id"
			+ ", a.local_usn"
			+ ", b.state"
			+ ", b.country"
			+ ", b.zip"
			+ ", b.street"
			+ ", b.district"
			+ ", b.region"
			+ ", b.city"
			+ ", b.deleted"
			+ ", b.user_id"
			+ ", b.read_only"
			+ ", b.house"
			+ ", b.entity_id "
			+ " FROM SYNC_DB."
			+ TableNames.ITEM_ADDRESSES
			+ " b LEFT JOIN "
			+ TableNames.ITEM_ADDRESSES
			+ " a ON (b.entity_id=a.entity_id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";
	

	/**
	 * Geometries arrive as text in SYNC_DB and are rebuilt with GEOMFROMTEXT and SRID 4326, the
	 * SRID of the column created in initDataBaseHelper.
	 */
	private static final String INSERT_OR_REPLACE_GEOMETRIES_ON_PULL = "INSERT OR REPLACE INTO " + TableNames.ITEM_GEOMETRIES +" (_id, local_usn, read_only, deleted, user_id, entity_id, geometry) SELECT " +
			"a._id" +
					", a.local_usn" +
					", b.read_only" +
					", b.deleted" +
					", b.user_id" +
					", b.entity_id" +
					", GEOMFROMTEXT(b.geometry, 4326) " +
	" FROM SYNC_DB." +TableNames.ITEM_GEOMETRIES + " b LEFT JOIN "+ TableNames.ITEM_GEOMETRIES +" a ON (b.entity_id=a.entity_id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";
	
	/**
	 * Links are joined on both global ends, the same pair that LINKS_UNIQUE_IDX keeps unique.
	 */
	private static final String INSERT_OR_REPLACE_LINKS_ON_PULL = "INSERT OR REPLACE INTO " + TableNames.LINK_ENTITIES +" (_id, local_usn, to_entity_id, updated_at, deleted, user_id, read_only, created_at, entity_id) SELECT "
					+ "a._id" 
					+ ", a.local_usn" 
					+ ", b.to_entity_id" 
					+ ", b.updated_at"
					+ ", b.deleted" 
					+ ", b.user_id" 
					+ ", b.read_only" 
					+ ", b.created_at"
					+ ", b.entity_id "
					+ " FROM SYNC_DB."+TableNames.LINK_ENTITIES+" b "
					+ "LEFT JOIN "+ TableNames.LINK_ENTITIES +" a "
					+ "ON (b.entity_id=a.entity_id AND b.to_entity_id=a.to_entity_id) WHERE NOT b.deleted AND (a.local_usn is null OR a.local_usn<=?)";

	/**
	 * Points entity_local_id at the ENTITIES._id that has the same global id. Only entities whose
	 * usn is 0 or at least the bound pull USN are touched: with pull USN 120, usn 125 and usn 0
	 * qualify, usn 90 does not.
	 */
	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_ITEMS_ON_PULL = "UPDATE " + TableNames.ITEM_ENTITIES +" SET entity_local_id= " +						
			"(SELECT _id FROM "+TableNames.ENTITIES +" WHERE "+TableNames.ITEM_ENTITIES+".entity_id="+TableNames.ENTITIES+".id) " +
					"WHERE entity_id IN (SELECT id FROM "+TableNames.ENTITIES +" WHERE (usn=0 OR usn>=?))";
	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_SAFES_ON_PULL = "UPDATE " + TableNames.SAFE_ENTITIES +" SET entity_local_id= " +						
			"(SELECT _id FROM "+TableNames.ENTITIES +" WHERE "+TableNames.SAFE_ENTITIES+".entity_id="+TableNames.ENTITIES+".id) " +
					"WHERE entity_id IN (SELECT id FROM "+TableNames.ENTITIES +" WHERE (usn=0 OR usn>=?))";
	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_TAGS_ON_PULL = "UPDATE " + TableNames.TAG_ENTITIES +" SET entity_local_id= " +						
			"(SELECT _id FROM "+TableNames.ENTITIES +" WHERE "+TableNames.TAG_ENTITIES+".entity_id="+TableNames.ENTITIES+".id) " +
					"WHERE entity_id IN (SELECT id FROM "+TableNames.ENTITIES +" WHERE (usn=0 OR usn>=?))";
	
	/**
	 * Attribute, address and geometry rows are re-pointed at ITEM_ENTITIES._id, not ENTITIES._id,
	 * matching the joins in the read fragments.
	 */
	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_ATTRIBUTES_ON_PULL = "UPDATE " + TableNames.ITEM_ATTRIBUTES
			+ " SET entity_local_id= "
			+ "(SELECT _id FROM "
			+ TableNames.ITEM_ENTITIES
			+ " WHERE "
			+ TableNames.ITEM_ATTRIBUTES
			+ ".entity_id="
			+ TableNames.ITEM_ENTITIES
			+ ".entity_id) " + "WHERE entity_id IN (SELECT id FROM "
			+ TableNames.ENTITIES + " WHERE (usn=0 OR usn>=?))";

	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_ADDRESSES_ON_PULL = "UPDATE " + TableNames.ITEM_ADDRESSES
			+ " SET entity_local_id= "
			+ "(SELECT _id FROM "
			+ TableNames.ITEM_ENTITIES
			+ " WHERE "
			+ TableNames.ITEM_ADDRESSES
			+ ".entity_id="
			+ TableNames.ITEM_ENTITIES
			+ ".entity_id) " + "WHERE entity_id IN (SELECT id FROM "
			+ TableNames.ENTITIES + " WHERE (usn=0 OR usn>=?))";
	
	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_GEOMETRIES_ON_PULL = "UPDATE " + TableNames.ITEM_GEOMETRIES
			+ " SET entity_local_id= "
			+ "(SELECT _id FROM "
			+ TableNames.ITEM_ENTITIES
			+ " WHERE "
			+ TableNames.ITEM_GEOMETRIES
			+ ".entity_id="
			+ TableNames.ITEM_ENTITIES
			+ ".entity_id) " + "WHERE entity_id IN (SELECT id FROM "
			+ TableNames.ENTITIES + " WHERE (usn=0 OR usn>=?))";
	
	/**
	 * For links, entity_local_id comes from the item or safe row and to_entity_local_id from the
	 * safe or tag row with the matching global id. Each scalar subquery yields the first row of
	 * its UNION.
	 */
	private static final String UPDATE_ENTITY_LOCAL_ID_FOR_LINKS_ON_PULL = "UPDATE " + TableNames.LINK_ENTITIES +
			" SET " +
			"entity_local_id= " +						
			"(SELECT _id FROM "+TableNames.ITEM_ENTITIES +" a WHERE "+TableNames.LINK_ENTITIES+".entity_id=a.entity_id UNION SELECT _id FROM "+TableNames.SAFE_ENTITIES +" a WHERE "+TableNames.LINK_ENTITIES+".entity_id=a.entity_id), " +
			"to_entity_local_id= " +			
			"(SELECT _id FROM "+TableNames.SAFE_ENTITIES +" a WHERE "+TableNames.LINK_ENTITIES+".to_entity_id=a.entity_id UNION SELECT _id FROM "+TableNames.TAG_ENTITIES +" a WHERE "+TableNames.LINK_ENTITIES+".to_entity_id=a.entity_id) " +
			
			" WHERE entity_id IN (SELECT id FROM "+TableNames.ENTITIES+" WHERE (usn=0 OR usn>=?))";


	/**
	 * Applies a pulled SYNC_DB snapshot; SYNC_DB must already be attached. Deletions run first.
	 * Attributes and links are removed separately because delete_entity clears children only
	 * through their own ENTITY_ID, which leaves links whose TO_ENTITY_ID names a deleted entity.
	 * Deleting entities then fires the trigger for their children. The copies run parent tables
	 * first, all bound to the current push USN.
	 */
	@Override
	public void copyPullObjects() {
		db.delete(TableNames.ITEM_ATTRIBUTES, DELETE_ATTRIBUTES_ON_PULL_WHERE_PART, null);
		db.delete(TableNames.LINK_ENTITIES, DELETE_LINKS_ON_PULL_WHERE_PART, null);
		db.delete(TableNames.ENTITIES, DELETE_ENTITIES_ON_PULL_WHERE_PART, null);
		Integer[] bindArgs = new Integer[1];
		bindArgs[0] = new Integer(getSyncSettings().getPushUsn());
		db.execSQL(INSERT_OR_REPLACE_ENTITIES_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_ITEMS_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_SAFES_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_TAGS_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_ATTRIBUTES_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_ADDRESSES_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_GEOMETRIES_ON_PULL,bindArgs);
		db.execSQL(INSERT_OR_REPLACE_LINKS_ON_PULL,bindArgs);		
	}

	/**
	 * Rebinds the local id columns after copyPullObjects, using the stored pull USN. The
	 * ITEM_ENTITIES, SAFE_ENTITIES and TAG_ENTITIES rows go first, then attributes, addresses,
	 * geometries and links.
	 */
	@Override
	public void updateForeignKeyLocalIds() {
		Integer[] bindArgs = new Integer[1];
		bindArgs[0] = new Integer(getSyncSettings().getPullUsn());
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_ITEMS_ON_PULL,bindArgs);
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_SAFES_ON_PULL,bindArgs);
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_TAGS_ON_PULL,bindArgs);
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_ATTRIBUTES_ON_PULL,bindArgs);
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_ADDRESSES_ON_PULL,bindArgs);
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_GEOMETRIES_ON_PULL,bindArgs);		
		db.execSQL(UPDATE_ENTITY_LOCAL_ID_FOR_LINKS_ON_PULL,bindArgs);				
	}

	/**
	 * Resolves a URI to a read. Most cases build an inner SELECT over the joined tables with a
	 * fixed fragment, then apply the caller's projection, group by, sort order and limit to
	 * "(inner)", so callers can name child-table columns without prefixes. Address and geometry
	 * lists query the joined tables directly instead.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String where,
			String[] whereArgs, String sortOrder, String groupBy, int limit, int offset) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		
		String having = null;

		// A limit of 0 or below becomes -1, which SQLite reads as no limit.
		if(limit <= 0)
		{
			limit = -1;
		}
						
		String offsetWithLimit;
		// SQLite accepts "offset,count" in LIMIT, so offset 20 with limit 10 gives "20,10".
		// Without an offset only the count is passed, and offset 0 with limit 0 gives "-1".
		if(offset > 0)
		{
			offsetWithLimit = offset + "," + limit;
		}
		else
		{
			offsetWithLimit = limit+""; 
		}

		// The caller's where text is wrapped in parentheses and ANDed before the fixed fragment.
		// Its arguments therefore come first in whereArguments and the URI id is appended after
		// them; for where "name=?" the list becomes the name value followed by the id.
		StringBuilder wherePart = new StringBuilder((TextUtils.isEmpty(where) ? "": "( " + where + " ) AND "));
		wherePart.ensureCapacity(200);
		List<String> whereArguments = new ArrayList<String>();
		if(whereArgs != null)
		{
			whereArguments.addAll(Arrays.asList(whereArgs));
		}
		Cursor c = null;
		
		String filteredQuery = null;
		
		switch (sUriMatcher.match(uri)) {

		case PrivateUtils.MATCH_LIST_SAFES:
			wherePart.append(_UserDatabaseHelper.SELECT_SAFES_WHERE_CLAUSE);
			qb.setTables(" SAFE_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"SAFE_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			// The arguments go to the outer query while the placeholders sit inside the subquery
			// text. SQLite binds them by position across the whole statement, so the order built
			// above is the order used.
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_SELECT_SAFE:
			String safe_local_ID = uri.getLastPathSegment();
			wherePart.append(_UserDatabaseHelper.SELECT_SAFE_WHERE_CLAUSE);
			whereArguments.add(safe_local_ID);
			qb.setTables(" SAFE_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"SAFE_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_ITEMS_IN_SAFE:
			// List-in-parent URIs take the parent id from the second-to-last segment: for
			// ".../safes/7/items" it is "7".
			safe_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_ITEMS_FROM_SAFES_WHERE_CLAUSE);
			whereArguments.add(safe_local_ID);
			qb.setTables(" LINK_ENTITIES, ENTITIES, ITEM_ENTITIES, SAFE_ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_ITEMS:
			wherePart.append(_UserDatabaseHelper.SELECT_NON_SYSTEM_ITEMS_WHERE_CLAUSE);
			qb.setTables(" ITEM_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_SELECT_ITEM:
			String item_local_ID = uri.getLastPathSegment();
			wherePart.append(_UserDatabaseHelper.SELECT_NON_SYSTEM_ITEM_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			qb.setTables(" ITEM_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_ADDRESS_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_ADDRESS_IN_ITEM_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			// The projection runs directly over the three-table join, so a column present in more
			// than one table, such as _ID, must carry its table prefix.
			c = db.query("ITEM_ADDRESSES, ITEM_ENTITIES, ENTITIES", projection, wherePart.toString(), whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_GEOMETRY_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_GEOMETRY_IN_ITEM_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			c = db.query("ITEM_GEOMETRIES, ITEM_ENTITIES, ENTITIES", projection, wherePart.toString(), whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;
		case PrivateUtils.MATCH_LIST_ATTRIBUTES:
			wherePart.append(_UserDatabaseHelper.SELECT_ATTRIBUTES_WHERE_CLAUSE);
			qb.setTables("ITEM_ATTRIBUTES, ITEM_ENTITIES, ENTITIES");
			// Attribute lists return only ITEM_ATTRIBUTES columns, without the entity timestamps
			// the other lists add.
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ATTRIBUTES.*"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_ATTRIBUTES_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_ATTRIBUTES_IN_ITEM_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			qb.setTables("ITEM_ATTRIBUTES, ITEM_ENTITIES, ENTITIES");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ATTRIBUTES.*"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_TAGS:
			wherePart.append(_UserDatabaseHelper.SELECT_TAGS_WHERE_CLAUSE);
			qb.setTables(" TAG_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"TAG_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_SELECT_TAG:
			String tag_local_ID = uri.getLastPathSegment();
			wherePart.append(_UserDatabaseHelper.SELECT_TAG_WHERE_CLAUSE);
			whereArguments.add(tag_local_ID);
			qb.setTables(" TAG_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"TAG_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_TAGS_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_TAGS_FROM_ITEMS_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			qb.setTables(" LINK_ENTITIES, ENTITIES, ITEM_ENTITIES, TAG_ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"TAG_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_TAGS_IN_SAFE:
			safe_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_TAGS_FROM_SAFES_WHERE_CLAUSE);
			whereArguments.add(safe_local_ID);
			qb.setTables(" LINK_ENTITIES, ENTITIES, TAG_ENTITIES, SAFE_ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"TAG_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_SAFES_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_SAFES_FROM_ITEMS_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			qb.setTables(" LINK_ENTITIES, ENTITIES, ITEM_ENTITIES, SAFE_ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"SAFE_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_SAFES_IN_TAG:
			tag_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_SAFES_FROM_TAGS_WHERE_CLAUSE);
			whereArguments.add(tag_local_ID);
			qb.setTables(" LINK_ENTITIES, ENTITIES, TAG_ENTITIES, SAFE_ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"SAFE_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_ITEMS_IN_TAG:
			tag_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			wherePart.append(_UserDatabaseHelper.SELECT_ITEMS_FROM_TAGS_WHERE_CLAUSE);
			whereArguments.add(tag_local_ID);
			qb.setTables(" LINK_ENTITIES, ENTITIES, ITEM_ENTITIES, TAG_ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_SYSTEM_ITEMS:
			wherePart.append(_UserDatabaseHelper.SELECT_SYSTEM_ITEMS_WHERE_CLAUSE);
			qb.setTables(" ITEM_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_SELECT_SYSTEM_ITEM:
			item_local_ID = uri.getLastPathSegment();
			wherePart.append(_UserDatabaseHelper.SELECT_SYSTEM_ITEM_WHERE_CLAUSE);
			whereArguments.add(item_local_ID);
			qb.setTables(" ITEM_ENTITIES, ENTITIES ");
			filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;


		case PrivateUtils.MATCH_LIST_ADDRESSES:
			wherePart.append(_UserDatabaseHelper.SELECT_ADDRESSES_WHERE_CLAUSE);
			c = db.query("ITEM_ADDRESSES, ITEM_ENTITIES, ENTITIES", projection, wherePart.toString(), whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_LIST_GEOMETRIES:
			wherePart.append(_UserDatabaseHelper.SELECT_GEOMETRIES_WHERE_CLAUSE);
			c = db.query("ITEM_GEOMETRIES, ITEM_ENTITIES, ENTITIES", projection, wherePart.toString(), whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;

		case PrivateUtils.MATCH_SEARCH_SAFES:
			wherePart.append(_UserDatabaseHelper.SELECT_SAFES_WHERE_CLAUSE);
			qb.setTables(" SAFE_ENTITIES, ENTITIES ");	
			// The "safe." prefix is stripped because the subquery exposes plain column names:
			// "safe.name DESC" becomes "name DESC".
			String sortColumn = sortOrder.startsWith("safe.") ? sortOrder.replaceAll("safe.", "") : sortOrder;
			filteredQuery = qb.buildQuery(new String[]{"SAFE_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortColumn, offsetWithLimit);
			break;
			
		case PrivateUtils.MATCH_SEARCH_AGGREGATE_ITEMS:		
			String value, count;
			// groupBy selects the join: text containing "address." groups over addresses, "item."
			// over items, and anything else over attributes. For "address.city" the prefix is
			// removed and the outer query returns only "city as value" and "count(*) as count",
			// grouped by city, whatever projection was passed.
			if(groupBy.contains("address."))
			{
				qb.setTables(" ITEM_ENTITIES, ENTITIES, ITEM_ADDRESSES");
				wherePart.append(_UserDatabaseHelper.SELECT_ADDRESSES_WHERE_CLAUSE);
				groupBy = groupBy.replace("address.","");
			}
			else if(groupBy.contains("item."))
			{
				qb.setTables(" ITEM_ENTITIES, ENTITIES ");
				wherePart.append(_UserDatabaseHelper.SELECT_NON_SYSTEM_ITEMS_WHERE_CLAUSE);
				groupBy = groupBy.replace("item.", "");
			}		
			else
			{
				qb.setTables(" ITEM_ENTITIES, ENTITIES, ITEM_ATTRIBUTES");
				wherePart.append(_UserDatabaseHelper.SELECT_ATTRIBUTES_WHERE_CLAUSE);
			}
			
			value = groupBy + " as value";
			count = "count(*) as count";			
			// A null column list makes the inner query select every column of the joined tables.
			filteredQuery = qb.buildQuery(null, wherePart.toString(), null, null, null, null, null);
			c = db.query("(" + filteredQuery + ")", new String[]{value,count}, null, whereArguments.toArray(new String[0]), groupBy,
					having, sortOrder, offsetWithLimit);
			break;
			
		case PrivateUtils.MATCH_SEARCH_ITEMS:		
			wherePart.append(_UserDatabaseHelper.SELECT_NON_SYSTEM_ITEMS_WHERE_CLAUSE);
			qb.setTables(" ITEM_ENTITIES, ENTITIES ");	
			// Sorting by an item column: the "item." prefix is removed, so "item.name" becomes
			// "name", and the plain item list runs.
			if(sortOrder.startsWith("item."))
			{
				sortOrder = sortOrder.replaceAll("item.", "");
				filteredQuery = qb.buildQuery(new String[]{"ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, null, null);
				c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
						having, sortOrder, offsetWithLimit);
				break;		
			}	
			else if(sortOrder.startsWith("proximity."))
			{
				// The LEFT JOIN keeps items that have no geometry row, and DISTINCT collapses
				// repeats the join produces.
				String onTableToRightTables=new String("ITEM_GEOMETRIES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID ");			
				qb.setTables(" ITEM_ENTITIES, ENTITIES LEFT JOIN ITEM_GEOMETRIES ON (" + onTableToRightTables + ")");
		
				// The text after "proximity.distance," holds two comma-separated numbers; the
				// first becomes y and the second x. "proximity.distance,48.2,16.3" therefore gives
				// POINT(16.3 48.2). A non-numeric value makes parseDouble throw
				// NumberFormatException out of query before any SQL runs.
				sortOrder = sortOrder.replaceFirst("proximity.distance,", "");
				String[] coords = sortOrder.split(",");
				// the coordinates arrive in reverse order
				String x = coords[1];
				String y = coords[0];
				// both coordinates must be plain numbers
				Double.parseDouble(x);
				Double.parseDouble(y);
				
				// The point and each stored geometry are transformed from SRID 4326 to SRID 2163
				// before Distance. The ordering sits in the inner query and the outer query gets
				// none. A null geometry yields a null distance, which SQLite sorts first in
				// ascending order.
				sortOrder = new StringBuffer("Distance(TRANSFORM(GeomFromText('POINT(?x ?y)', 4326), 2163), TRANSFORM(")			
						.append("geometry")
						.append(", 2163))").toString();
				sortOrder = sortOrder.replace("?x", x).replace("?y", y);
				
				filteredQuery = qb.buildQuery(new String[]{"DISTINCT ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, sortOrder, null);
				c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
						having, null, offsetWithLimit);
				break;

			}
			else // sorting by attribute value; items without a value for the attribute come last
			{
				// join the requested attribute table to the main query
				String onTableToRightTables=new String(
						   "ITEM_ATTRIBUTES.ENTITY_LOCAL_ID=ITEM_ENTITIES._ID " +
						   "AND NOT ITEM_ATTRIBUTES.DELETED " +
						   "AND ITEM_ATTRIBUTES.KEY=" + DatabaseUtils.sqlEscapeString(sortOrder));
				// The key is escaped with sqlEscapeString before going into the ON clause, so here
				// sortOrder is an attribute key such as "price" rather than a column expression.
				// Only non-deleted attributes with that key join.
				qb.setTables(" ITEM_ENTITIES, ENTITIES LEFT JOIN ITEM_ATTRIBUTES ON (" +
						onTableToRightTables+")");
				// The isnull flags sort first and 0 comes before 1. Items with a number value come
				// first, then those with a timestamp, then text, and items lacking the attribute
				// last; within each group values sort ascending. Item A with number_value 5 gets
				// flags 0,1,1 and sorts before item B, which has no attribute and gets flags
				// 1,1,1.
				sortOrder = TableNames.ITEM_ATTRIBUTES+".number_value isnull ,"+TableNames.ITEM_ATTRIBUTES+".timestamp_value isnull ,"+TableNames.ITEM_ATTRIBUTES+".text_value isnull ," +
						TableNames.ITEM_ATTRIBUTES+".number_value  ,"+TableNames.ITEM_ATTRIBUTES+".timestamp_value  ,"+TableNames.ITEM_ATTRIBUTES+".text_value";				
				filteredQuery = qb.buildQuery(new String[]{"DISTINCT ITEM_ENTITIES.*", "ENTITIES.CREATED_AT", "ENTITIES.UPDATED_AT"}, wherePart.toString(), null, null, null, sortOrder, null);
				c = db.query("(" + filteredQuery + ")", projection, null, whereArguments.toArray(new String[0]), groupBy,
						having, null, offsetWithLimit);
				break;
			}
						
		// Aggregate safe searches share the default branch and raise IllegalArgumentException.
		case PrivateUtils.MATCH_SEARCH_AGGREGATE_SAFES:
		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// Tell the cursor what uri to watch, so it knows when its source data
		// changes
		c.setNotificationUri(mContext.getContentResolver(), uri);
		// The cursor is watched for changes on the request URI; the caller owns it and must close
		// it.
		return c;

	}


	/**
	 * Creates what the URI names and returns its URI. newUsn is the cached temp USN plus one, as
	 * text: with temp USN 41, every row written here gets local_usn "42", and incrementTempUsn
	 * then stores 42. currentTime is epoch milliseconds, used for created_at and updated_at.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		
		String currentTime = String.valueOf(System.currentTimeMillis());
		String newUsn = (String.valueOf(getSyncSettings().getTempUsn()+1));
		
		// A null values is replaced so the put calls below can run.
		if (values == null) {
			values = new ContentValues();
		}

		Uri responseBase = null;
		Uri directResponse = null;

		long rowId;
		Uri responseUri;
		
		switch (sUriMatcher.match(uri)) {
		case PrivateUtils.MATCH_LIST_ITEMS:
			// The caller's entity_id becomes the global id; when it is absent, an error is logged
			// and a UUID is generated. The same id goes to ENTITIES.id and
			// ITEM_ENTITIES.entity_id.
			String uniqueID = values.getAsString("entity_id");
			if (uniqueID == null) {
				Log.e("MapsafeDB", "No UUID provided for Item!");
				uniqueID = _Utils.generateUUID();
				values.put("entity_id", uniqueID);
			}
			ContentValues entityValues = new ContentValues(7);
			entityValues.put("system","0");
			entityValues.put("id", uniqueID);
			entityValues.put("local_usn", newUsn);
			entityValues.put("created_at",currentTime);
			entityValues.put("updated_at",currentTime);
			entityValues.put("type",EntityTypes.Item.name());
			// the entity row is inserted first
			long _id = db.insert(TableNames.ENTITIES, null , entityValues);
			// The item row references the ENTITIES row through its local _id, which is why the
			// ENTITIES insert comes first.
			values.put("entity_local_id",_id);
			values.put("local_usn", newUsn);			
			rowId = db.insert(TableNames.ITEM_ENTITIES, null, values);
			// need to create default address entity 
			ContentValues addressValues = new ContentValues(3);
			addressValues.put("entity_id",uniqueID);
			// The default address and geometry rows reference the item's ITEM_ENTITIES._id, not
			// ENTITIES._id, matching the joins used by query and by the delete cascade.
			addressValues.put("entity_local_id",rowId);
			addressValues.put("local_usn",newUsn);
			db.insert(TableNames.ITEM_ADDRESSES, null, addressValues);
			// need to create default geometry entity
			ContentValues geometryValues = new ContentValues(3);
			geometryValues.put("entity_id",uniqueID);
			geometryValues.put("entity_local_id",rowId);
			geometryValues.put("local_usn",newUsn);
			db.insert(TableNames.ITEM_GEOMETRIES, null, geometryValues);
			// The response is the items URI with the ITEM_ENTITIES row id appended.
			responseBase = MapSafeContract.Items.CONTENT_URI;
			break;

		case PrivateUtils.MATCH_LIST_SAFES:
			uniqueID = values.getAsString("entity_id");
			if (uniqueID == null) {
				Log.e("MapsafeDB", "No UUID provided for SAFE!");
				uniqueID = _Utils.generateUUID();
				values.put("entity_id", uniqueID);
			}
			entityValues = new ContentValues(7);
			entityValues.put("system","0");
			entityValues.put("id", uniqueID);
			entityValues.put("local_usn", newUsn);
			entityValues.put("created_at",currentTime);
			entityValues.put("updated_at",currentTime);
			entityValues.put("type",EntityTypes.Safe.name());
			_id = db.insert(TableNames.ENTITIES, null , entityValues);
			values.put("entity_local_id",_id);
			values.put("local_usn", newUsn);
			rowId = db.insert(TableNames.SAFE_ENTITIES, null, values);
			responseBase = MapSafeContract.Safes.CONTENT_URI;
			break;
			
		case PrivateUtils.MATCH_SELECT_ITEM_IN_SAFE:
			// For ".../safes/7/items/12", the item id is "12" (last segment) and the safe id "7"
			// (third from the end). The caller's values are cleared, so only local ids, timestamps
			// and the USN are stored.
			String item_local_ID = uri.getLastPathSegment();
			String safe_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			values.clear();
			values.put("entity_local_id", item_local_ID);
			values.put("to_entity_local_id", safe_local_ID);
			values.put("created_at", currentTime);
			values.put("updated_at", currentTime);
			values.put("local_usn", newUsn);
			// The row is inserted with local ids only. The global ids that LINKS_UNIQUE_IDX covers
			// are filled by the update below, and that is where a duplicate pair raises
			// SQLiteConstraintException.
			rowId = db.insertWithOnConflict(TableNames.LINK_ENTITIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			try 
			{
				db.execSQL(UPDATE_LINKS_UPON_INSERT_ITEM_TO_SAFE,new String[]{rowId+""});
			}
			catch (SQLiteConstraintException e) 
			{
				// the same link already exists: drop an old deleted duplicate, otherwise discard the new row
				int count = db.delete(TableNames.LINK_ENTITIES, " LINK_ENTITIES.ENTITY_LOCAL_ID=? AND LINK_ENTITIES.TO_ENTITY_LOCAL_ID=? AND LINK_ENTITIES.DELETED AND LINK_ENTITIES._ID!=?", 
						new String[]{item_local_ID,safe_local_ID,rowId+""});
				// Removing exactly one old deleted link frees the pair, so the update is retried.
				// Otherwise a live link already joins the two: the new row is deleted and the item
				// URI is returned without an audit stamp.
				if(count==1)
				{
					db.execSQL(UPDATE_LINKS_UPON_INSERT_ITEM_TO_SAFE, new String[]{rowId+""});
				}
				else
				{
					db.execSQL(DELETE_DUPLICATE_LINK_UPON_INSERT_WHERE,new Long[]{rowId});
					directResponse = Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI,uri.getLastPathSegment());
					break;										
				}					
			}
			// On success, the item's entity is stamped through the new link row, so
			// getChangedEntities reports the item.
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_INSERT_ITEM_TO_X, new String[]{currentTime,newUsn,rowId+""});
			directResponse = Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI,uri.getLastPathSegment());
			break;
			
		case PrivateUtils.MATCH_LIST_ATTRIBUTES_IN_ITEM:
			// Attributes carry their own global id in "id"; a UUID is generated when it is
			// missing.
			uniqueID = values.getAsString("id");
			if (uniqueID == null) {
				Log.e("MapsafeDB", "No UUID provided for Attribute!");
				uniqueID = _Utils.generateUUID();
				values.put("id", uniqueID);
			}
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			values.put("local_usn", newUsn);
			values.put("entity_local_id", item_local_ID);
			rowId = db.insert(TableNames.ITEM_ATTRIBUTES, null, values);
			// ENTITY_ID must be copied from the item before the audit update, which finds the
			// entity through ITEM_ATTRIBUTES.ENTITY_ID.
			db.execSQL(UPDATE_ATTRIBUTES_ENTITY_ID_UPON_INSERT_ATTRIBUTE, new String[]{rowId+""});
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_INSERT_ATTRIBUTE, new String[]{currentTime,newUsn,rowId+""});
		
			responseBase = MapSafeContract.Attributes.CONTENT_URI;

			break;
			
		case PrivateUtils.MATCH_SELECT_TAG_IN_SAFE:		
			String tag_local_ID = uri.getLastPathSegment();
			// For ".../safes/7/tags/3", the safe is the link source and the tag the target.
			// Duplicates are handled as for item-to-safe links, and the safe's entity gets the
			// audit stamp.
			safe_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			values.clear();
			values.put("entity_local_id", safe_local_ID);
			values.put("to_entity_local_id", tag_local_ID);
			values.put("created_at", currentTime);
			values.put("updated_at", currentTime);
			values.put("local_usn", newUsn);
			rowId = db.insertWithOnConflict(TableNames.LINK_ENTITIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			try 
			{
				db.execSQL(UPDATE_LINKS_UPON_INSERT_SAFE_TO_TAG,new String[]{rowId+""});
			}
			catch (SQLiteConstraintException e) 
			{
				// the same link already exists: drop an old deleted duplicate, otherwise discard the new row
				int count = db.delete(TableNames.LINK_ENTITIES, " LINK_ENTITIES.ENTITY_LOCAL_ID=? AND LINK_ENTITIES.TO_ENTITY_LOCAL_ID=? AND LINK_ENTITIES.DELETED AND LINK_ENTITIES._ID!=?", 
						new String[]{safe_local_ID,tag_local_ID,rowId+""});
				if(count==1)
				{
					db.execSQL(UPDATE_LINKS_UPON_INSERT_SAFE_TO_TAG, new String[]{rowId+""});
				}
				else
				{
					db.execSQL(DELETE_DUPLICATE_LINK_UPON_INSERT_WHERE,new Long[]{rowId});
					directResponse = Uri.withAppendedPath(MapSafeContract.Safes.CONTENT_URI,safe_local_ID);
					break;										
				}	
			}
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_INSERT_SAFE_TO_TAG, new String[]{currentTime,newUsn,rowId+""});
			directResponse = Uri.withAppendedPath(MapSafeContract.Safes.CONTENT_URI,safe_local_ID);
			break;
			
		case PrivateUtils.MATCH_LIST_TAGS:
			uniqueID = values.getAsString("entity_id");
			if (uniqueID == null) {
				Log.e("MapsafeDB", "No UUID provided for TAG!");
				uniqueID = _Utils.generateUUID();
				values.put("entity_id", uniqueID);
			}
			entityValues = new ContentValues(7);
			entityValues.put("system","0");
			entityValues.put("id", uniqueID);
			entityValues.put("local_usn", newUsn);
			entityValues.put("created_at",currentTime);
			entityValues.put("updated_at",currentTime);
			entityValues.put("type",EntityTypes.Tag.name());
			_id = db.insert(TableNames.ENTITIES, null , entityValues);
			values.put("entity_local_id",_id);
			values.put("local_usn", newUsn);
			rowId = db.insert(TableNames.TAG_ENTITIES, null, values);
			responseBase = MapSafeContract.Tags.CONTENT_URI;
			break;
			
		case PrivateUtils.MATCH_SELECT_TAG_IN_ITEM:
			tag_local_ID = uri.getLastPathSegment();
			// For item-to-tag links, the item is the source and the tag the target. The item's
			// entity is stamped through UPDATE_ENTITIES_AUDIT_UPON_INSERT_ITEM_TO_X.
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			values.clear();
			values.put("entity_local_id", item_local_ID);
			values.put("to_entity_local_id", tag_local_ID);
			values.put("created_at", currentTime);
			values.put("updated_at", currentTime);
			values.put("local_usn", newUsn);
			rowId = db.insertWithOnConflict(TableNames.LINK_ENTITIES, null, values, SQLiteDatabase.CONFLICT_IGNORE);
			try 
			{
				db.execSQL(UPDATE_LINKS_UPON_INSERT_ITEM_TO_TAG,new String[]{rowId+""});
			}
			catch (SQLiteConstraintException e) 
			{
				// the same link already exists: drop an old deleted duplicate, otherwise discard the new row
				int count = db.delete(TableNames.LINK_ENTITIES, " LINK_ENTITIES.ENTITY_LOCAL_ID=? AND LINK_ENTITIES.TO_ENTITY_LOCAL_ID=? AND LINK_ENTITIES.DELETED AND LINK_ENTITIES._ID!=?", 
						new String[]{item_local_ID,tag_local_ID,rowId+""});
				if(count==1)
				{
					db.execSQL(UPDATE_LINKS_UPON_INSERT_ITEM_TO_TAG, new String[]{rowId+""});
				}
				else
				{
					db.execSQL(DELETE_DUPLICATE_LINK_UPON_INSERT_WHERE,new Long[]{rowId});
					directResponse = Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI,item_local_ID);
					break;										
				}	
			}
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_INSERT_ITEM_TO_X, new String[]{currentTime,newUsn,rowId+""});
			directResponse = Uri.withAppendedPath(MapSafeContract.Items.CONTENT_URI,item_local_ID);
			break;
			
		case PrivateUtils.MATCH_LIST_SYSTEM_ITEMS:
			uniqueID = values.getAsString("entity_id");
			if (uniqueID == null) {
				Log.e("MapsafeDB", "No UUID provided for Item!");
				uniqueID = _Utils.generateUUID();
				values.put("entity_id", uniqueID);
			}
			entityValues = new ContentValues(7);
			// System items differ from plain items only in system "1", so they appear under
			// systemItems and are hidden from the items lists.
			entityValues.put("system","1");
			entityValues.put("id", uniqueID);
			entityValues.put("local_usn", newUsn);
			entityValues.put("created_at",currentTime);
			entityValues.put("updated_at",currentTime);
			entityValues.put("type",EntityTypes.Item.name());
			// the entity row is inserted first
			_id = db.insert(TableNames.ENTITIES, null , entityValues);
			values.put("entity_local_id",_id);
			values.put("local_usn", newUsn);
			rowId = db.insert(TableNames.ITEM_ENTITIES, null, values);
			// need to create default address entity 
			addressValues = new ContentValues(3);
			addressValues.put("entity_id",uniqueID);
			addressValues.put("entity_local_id",rowId);
			addressValues.put("local_usn",newUsn);
			db.insert(TableNames.ITEM_ADDRESSES, null, addressValues);
			// need to create default geometry entity
			geometryValues = new ContentValues(3);
			geometryValues.put("entity_id",uniqueID);
			geometryValues.put("entity_local_id",rowId);
			geometryValues.put("local_usn",newUsn);
			db.insert(TableNames.ITEM_GEOMETRIES, null, geometryValues);
			responseBase = MapSafeContract.Items.CONTENT_URI;
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}

		// The counter advances after every handled case, including a rejected duplicate link; the
		// unknown-URI exception above leaves it unchanged.
		incrementTempUsn();

		
		// db.insert returns -1 on failure, which leads to the SQLException below. A rejected
		// duplicate link keeps its positive rowId and returns the parent URI.
		if (rowId > 0) 
		{
			// Entity and attribute inserts answer with the base URI plus the row id, for example
			// the tags URI with "/5" for row 5. Link inserts answer with the parent URI set above,
			// and observers of the answered URI are notified.
			if(directResponse == null)
			{
				responseUri = ContentUris.withAppendedId(responseBase, rowId);
			}
			else
			{
				responseUri = directResponse;
			}
			mContext.getContentResolver().notifyChange(responseUri, null);
			return responseUri;
		}

		throw new SQLException("Error occured while inserting data. Uri="
				+ uri.toString());
	}

	/**
	 * Updates the row the URI names and returns the affected count. Every case stamps the owning
	 * entity through an audit statement, even when no row matched. Observers of the request URI
	 * are then notified and the temp USN is advanced.
	 */
	@Override
	public int update(Uri uri, ContentValues values, String where,
			String[] whereArgs) {
				
		if (values == null) {
			values = new ContentValues();
		}
		String currentTime = String.valueOf(System.currentTimeMillis());
		String newUsn = (String.valueOf(getSyncSettings().getTempUsn()+1));
		// Stays 1 for the geometry case, whose execSQL reports no count.
		int count = 1;

		// As in query, the caller's where text and arguments come first and the id from the URI is
		// added last.
		StringBuilder wherePart = new StringBuilder((TextUtils.isEmpty(where) ? "": "( " + where + " ) AND "));
		wherePart.ensureCapacity(200);
		List<String> whereArguments = new ArrayList<String>();
		if(whereArgs != null)
		{
			whereArguments.addAll(Arrays.asList(whereArgs));
		}

		String item_local_ID;
		String safe_local_ID;
		String geometry;
		String attribute_local_ID;
		String tag_local_ID;
		switch (sUriMatcher.match(uri)) {
		case PrivateUtils.MATCH_SELECT_SAFE:
			safe_local_ID = uri.getLastPathSegment();
			values.put("local_usn",newUsn);
			whereArguments.add(safe_local_ID);
			count = db.update(TableNames.SAFE_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_SAFE_WHERE_CLAUSE).toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_SAFE,new String[]{currentTime,newUsn,safe_local_ID});
			break;

		case PrivateUtils.MATCH_SELECT_ITEM:
			item_local_ID = uri.getLastPathSegment();
			values.put("local_usn",newUsn);
			whereArguments.add(item_local_ID);
			count = db.update(TableNames.ITEM_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ITEM_WHERE_CLAUSE).toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_ATTRIBUTE_IN_ITEM:
			attribute_local_ID = uri.getLastPathSegment();
			// For ".../items/12/attributes/30", the attribute id is "30" and the owning item is
			// "12"; the item's entity gets the audit stamp.
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			values.put("local_usn",newUsn);
			whereArguments.add(attribute_local_ID);
			count = db.update(TableNames.ITEM_ATTRIBUTES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ATTRIBUTE_WHERE_CLAUSE).toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_LIST_GEOMETRY_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			// Only the "geometry" value is used. It is text passed to GeomFromText with SRID 4326,
			// and any other keys in values are ignored.
			geometry = values.getAsString("geometry");
			StringBuilder sql = new StringBuilder("UPDATE ITEM_GEOMETRIES SET GEOMETRY=GeomFromText(?, 4326)").append(", LOCAL_USN=? WHERE ")
					.append(wherePart).append(_UserDatabaseHelper.UPDATE_GEOMETRY_WHERE_CLAUSE);
			// the SET placeholders come before the caller's where arguments
			whereArguments.add(0, geometry);
			// With caller arguments ["a"], the final list is the geometry text, the new USN, "a",
			// then the item id, matching the placeholder order of the built statement.
			whereArguments.add(1, newUsn);
			whereArguments.add(item_local_ID);
			db.execSQL(sql.toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_LIST_ADDRESS_IN_ITEM:
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 2);
			values.put("local_usn",newUsn);
			whereArguments.add(item_local_ID);
			count = db.update(TableNames.ITEM_ADDRESSES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ADDRESS_WHERE_CLAUSE).toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_TAG:
			tag_local_ID = uri.getLastPathSegment();
			values.put("local_usn",newUsn);
			whereArguments.add(tag_local_ID);
			count = db.update(TableNames.TAG_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_TAG_WHERE_CLAUSE).toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_TAG,new String[]{currentTime,newUsn,tag_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_SYSTEM_ITEM:
			// System items share UPDATE_ITEM_WHERE_CLAUSE with plain items, so the system flag is
			// not checked here.
			item_local_ID = uri.getLastPathSegment();
			values.put("local_usn",newUsn);
			whereArguments.add(item_local_ID);
			count = db.update(TableNames.ITEM_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ITEM_WHERE_CLAUSE).toString(),whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;		

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
				
		// Observers of the request URI are notified before the temp USN is advanced and saved.
		mContext.getContentResolver().notifyChange(uri, null);
		incrementTempUsn();
		return count;
	}


	/**
	 * Soft-deletes what the URI names by setting deleted to 1 and stamping local_usn, so rows stay
	 * available for sync while the read fragments hide them. Entity and attribute cases return the
	 * affected count, link cases return 1.
	 */
	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		String currentTime = String.valueOf(System.currentTimeMillis());
		String newUsn = (String.valueOf(getSyncSettings().getTempUsn()+1));
		int count = 1;
		ContentValues values;
		
		StringBuilder wherePart = new StringBuilder(
				(TextUtils.isEmpty(where) ? "" : "( " + where + " ) AND "));
		wherePart.ensureCapacity(200);
		List<String> whereArguments = new ArrayList<String>();
		if (whereArgs != null) {
			whereArguments.addAll(Arrays.asList(whereArgs));
		}

		String item_local_ID, safe_local_ID, attribute_local_ID, tag_local_ID;
		switch (sUriMatcher.match(uri)) {

		case PrivateUtils.MATCH_SELECT_ITEM:
			item_local_ID = uri.getLastPathSegment();
			
			values = new ContentValues(2);
			values.put("local_usn", newUsn);
			values.put("deleted", "1");
			whereArguments.add(item_local_ID);
			count = db.update(TableNames.ITEM_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ITEM_WHERE_CLAUSE).toString(), whereArguments.toArray(new String[0]));
			// The cascade runs only when the item row was actually marked. The entity row is then
			// marked deleted and audited, and the item's address and geometry rows are marked with
			// the same USN.
			if(count > 0)
			{
				db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_DELETE_ITEM,new String[]{currentTime,newUsn,"1",item_local_ID});
				db.execSQL(UPDATE_ADDRESSES_UPON_DELETE_ITEM,new String[]{newUsn,"1",item_local_ID});
				db.execSQL(UPDATE_GEOMETRIES_UPON_DELETE_ITEM,new String[]{newUsn,"1",item_local_ID});
			}
			break;

		case PrivateUtils.MATCH_SELECT_SAFE:
			safe_local_ID = uri.getLastPathSegment();
			
			values = new ContentValues(2);
			values.put("local_usn", newUsn);
			values.put("deleted", "1");
			whereArguments.add(safe_local_ID);
			count = db.update(TableNames.SAFE_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_SAFE_WHERE_CLAUSE).toString(), whereArguments.toArray(new String[0]));
			if(count > 0)
			{
				db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_DELETE_SAFE,new String[]{currentTime,newUsn,"1",safe_local_ID});
			}
			break;

		case PrivateUtils.MATCH_SELECT_ATTRIBUTE_IN_ITEM:
			attribute_local_ID = uri.getLastPathSegment();
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			
			values = new ContentValues(2);
			values.put("local_usn",newUsn);
			values.put("deleted","1");
			whereArguments.add(attribute_local_ID);			
			// The item's entity is stamped even when the attribute was read-only or already
			// deleted and count is 0.
			count = db.update(TableNames.ITEM_ATTRIBUTES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ATTRIBUTE_WHERE_CLAUSE).toString() ,whereArguments.toArray(new String[0]));
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_TAG_IN_SAFE:
			tag_local_ID = uri.getLastPathSegment();
			safe_local_ID =  uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			// Link removal marks the link deleted through its global pair; count stays 1 whether
			// or not a link matched.
			db.execSQL(UPDATE_LINKS_UPON_DELETE_SAFE_TO_TAG,new String[]{currentTime,newUsn,"1",safe_local_ID,tag_local_ID});
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_SAFE,new String[]{currentTime,newUsn,safe_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_TAG_IN_ITEM:
			tag_local_ID = uri.getLastPathSegment();
			item_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			db.execSQL(UPDATE_LINKS_UPON_DELETE_ITEM_TO_TAG,new String[]{currentTime,newUsn,"1",item_local_ID,tag_local_ID});
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_ITEM_IN_SAFE:
			item_local_ID = uri.getLastPathSegment();
			safe_local_ID = uri.getPathSegments().get(uri.getPathSegments().size() - 3);
			db.execSQL(UPDATE_LINKS_UPON_DELETE_ITEM_TO_SAFE,new String[]{currentTime,newUsn,"1",item_local_ID,safe_local_ID});
			db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_UPDATE_ITEM,new String[]{currentTime,newUsn,item_local_ID});
			break;
			
		case PrivateUtils.MATCH_SELECT_TAG:
			tag_local_ID = uri.getLastPathSegment();
			
			values = new ContentValues(2);
			values.put("local_usn", newUsn);
			values.put("deleted", "1");
			whereArguments.add(tag_local_ID);
			count = db.update(TableNames.TAG_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_TAG_WHERE_CLAUSE).toString(), whereArguments.toArray(new String[0]));
			if(count > 0)
			{
				db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_DELETE_TAG,new String[]{currentTime,newUsn,"1",tag_local_ID});
			}
			break;
			
		case PrivateUtils.MATCH_SELECT_SYSTEM_ITEM:
			item_local_ID = uri.getLastPathSegment();
			
			values = new ContentValues(2);
			values.put("local_usn", newUsn);
			values.put("deleted", "1");
			whereArguments.add(item_local_ID);
			count = db.update(TableNames.ITEM_ENTITIES, values, wherePart.append(_UserDatabaseHelper.UPDATE_ITEM_WHERE_CLAUSE).toString(), whereArguments.toArray(new String[0]));
			if(count > 0)
			{
				db.execSQL(UPDATE_ENTITIES_AUDIT_UPON_DELETE_ITEM,new String[]{currentTime,newUsn,"1",item_local_ID});
				db.execSQL(UPDATE_ADDRESSES_UPON_DELETE_ITEM,new String[]{newUsn,"1",item_local_ID});
				db.execSQL(UPDATE_GEOMETRIES_UPON_DELETE_ITEM,new String[]{newUsn,"1",item_local_ID});
			}
			break;

		default:
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		
		// The USN is advanced before observers are notified.
		incrementTempUsn();
		mContext.getContentResolver().notifyChange(uri, null);
		return count;

	}

	// Evaluates a geometry function and returns its result as a blob
	private byte[] getGeometryBlob(SQLiteDatabase db, String geometryFunc) {
		// Runs "SELECT " plus the given function text and returns the first column of the first
		// row as a blob.
		Cursor tempCursor = db.rawQuery("SELECT "
				+ geometryFunc, null);
		byte[] geometry;
		if (tempCursor.moveToFirst()) {
			geometry = tempCursor.getBlob(0);
		} else {
			// With no row, the bytes of the function text itself, in the platform default charset,
			// are returned.
			geometry = geometryFunc.getBytes();
		}
		tempCursor.close();
		return geometry;
	}
	
	/**
	 * Transactions wrap db directly; each startTransaction must be ended by exactly one
	 * commitTransaction or rollbackTransaction.
	 */
	@Override
	public void startTransaction() {	
		db.beginTransaction();
	}

	@Override
	public void commitTransaction() {		
		// Marking success before endTransaction makes the end commit; without the mark, Android
		// rolls the transaction back.
		db.setTransactionSuccessful();
		db.endTransaction();
	}
	
	@Override
	public void rollbackTransaction() {
		// Ends without marking success, so all work since startTransaction is rolled back.
		db.endTransaction();
	}
	
	@Override
	protected void finalize() throws Throwable
	{
		// The handle is closed when the instance is collected; no other method in this class
		// closes it.
		if(db!=null)
			db.close();
		super.finalize();
	}	
	
	/**
	 * Refreshes SQLite's planner statistics for every table listed by TableNames.getSyncedTables;
	 * initDataBaseHelper calls it on each open.
	 */
	protected void analyzeDB()
	{
		// creating statistics for the synced tables
		for (String tableName: TableNames.getSyncedTables())
		{
			db.execSQL("ANALYZE "+tableName);
		}
	}
	
	/**
	 * Builds syncSettings from the first SYNC_SETTINGS row, reading each column by name;
	 * last_local_usn becomes the temp USN. With no row, createSyncSettings inserts a default row
	 * instead.
	 */
	private void loadSyncSettings()
	{
		Cursor c = db.query(TableNames.SYNC_SETTINGS, null, null, null, null, null, null);
		if(c.moveToFirst())
		{
			syncSettings = new _SyncSettings();
			syncSettings.setPushUsn(c.getInt(c.getColumnIndex("push_usn")));
			syncSettings.setPullUsn(c.getInt(c.getColumnIndex("pull_usn")));			
			syncSettings.setPushTime(c.getLong(c.getColumnIndex("push_time")));
			syncSettings.setPullTime(c.getLong(c.getColumnIndex("pull_time")));
			syncSettings.setTempUsn(c.getInt(c.getColumnIndex("last_local_usn")));
			syncSettings.setObjectTypesFilter(c.getString(c.getColumnIndex("object_types_filter")));
			syncSettings.setApiKeysFilter(c.getString(c.getColumnIndex("apikeys_filter")));
			syncSettings.setMapsafeUserId(c.getString(c.getColumnIndex("mapsafe_user_id")));
		}
		c.close();
		if(syncSettings == null)
		{
			createSyncSettings();
		}		
		
	}
	
	/**
	 * Inserts the defaults of a new _SyncSettings as a row. The user id and the two filter columns
	 * are not written here.
	 */
	private void createSyncSettings()
	{
		syncSettings = new _SyncSettings();		
		ContentValues initialSyncSettings = new ContentValues(); 
		initialSyncSettings.put("pull_usn", syncSettings.getPullUsn());
		initialSyncSettings.put("push_usn", syncSettings.getPushUsn());
		initialSyncSettings.put("pull_time", syncSettings.getPullTime());
		initialSyncSettings.put("push_time", syncSettings.getPushTime());
		initialSyncSettings.put("last_local_usn", syncSettings.getTempUsn());
		db.insert(TableNames.SYNC_SETTINGS,  null, initialSyncSettings);
	}
	
	/**
	 * Writes every field of syncSettings back. With no where clause, all rows of SYNC_SETTINGS are
	 * updated; createSyncSettings inserts only one.
	 */
	private void updateSyncSettings()
	{
		ContentValues cvSyncSettings = new ContentValues();
		cvSyncSettings.put("mapsafe_user_id",syncSettings.getMapsafeUserId());
		cvSyncSettings.put("pull_usn", syncSettings.getPullUsn());
		cvSyncSettings.put("push_usn", syncSettings.getPushUsn());
		cvSyncSettings.put("pull_time", syncSettings.getPullTime());
		cvSyncSettings.put("push_time", syncSettings.getPushTime());
		cvSyncSettings.put("last_local_usn", syncSettings.getTempUsn());
		cvSyncSettings.put("object_types_filter",syncSettings.getObjectTypesFilter());
		cvSyncSettings.put("apikeys_filter",syncSettings.getApiKeysFilter());
		db.update(TableNames.SYNC_SETTINGS, cvSyncSettings, null, null);
	}
	
	/**
	 * Returns the live cached object; changes made through it reach the table only with the next
	 * updateSyncSettings call.
	 */
	@Override
	public _SyncSettings getSyncSettings()
	{
		return syncSettings;
	}
	
	/**
	 * Stores the user id in memory and in the settings row.
	 */
	public void setMapsafeUserId(String newMapsafeUserId)
	{
		syncSettings.setMapsafeUserId(newMapsafeUserId);
		updateSyncSettings();
	}
	
	/**
	 * Records the USN reached by a push, with the current time in milliseconds.
	 */
	@Override
	public void updatePushUsn(int newPushUsn)
	{
		syncSettings.setPushUsn(newPushUsn);
		syncSettings.setPushTime(new Date().getTime());
		updateSyncSettings();
	}
	
	/**
	 * Records the pull USN and time; updateForeignKeyLocalIds reads the stored value.
	 */
	@Override
	public void updatePull(int newPullUsn)
	{
		syncSettings.setPullUsn(newPullUsn);
		syncSettings.setPullTime(new Date().getTime());
		updateSyncSettings();
	}
	
	/**
	 * Called once per insert, update and delete. Each call writes the settings row, so the counter
	 * survives a restart.
	 */
	void incrementTempUsn()
	{
		syncSettings.setTempUsn(syncSettings.getTempUsn()+1);
		updateSyncSettings();
	}
		
	/**
	 * Stores the keys joined by commas, so ["k1","k2"] gives "k1,k2" and null gives "", and resets
	 * the pull USN to 0. With pull USN 0, the usn filter in updateForeignKeyLocalIds accepts every
	 * entity whose usn is 0 or above.
	 */
	void setApiKeysFilter(String[] apiKeys)
	{
		syncSettings.setApiKeysFilter(apiKeys != null ? TextUtils.join(",", apiKeys): "");	
		syncSettings.setPullUsn(0);
		updateSyncSettings();
	}
	
	/**
	 * Same comma joining and pull USN reset, applied to the object type filter.
	 */
	void setObjectTypesFilter(String[] objectTypes)
	{
		syncSettings.setObjectTypesFilter(objectTypes != null ? TextUtils.join(",", objectTypes) : "");
		syncSettings.setPullUsn(0);
		updateSyncSettings();
	}

	/**
	 * Implemented in native code; the constructor calls it before opening the database.
	 */
	private native void initGeometry();
}
