/*
 * Adapts a MapsafeWrapper to the StorageStore interface: searches, listings and creation calls go
 * to the wrapper, and each result is wrapped in a CrossPlatformMapsafeSafe or
 * CrossPlatformMapsafeItem that shares the same wrapper and this store. When the static direct-SQL
 * flag is set, item searches and lookups instead read the user SQLite database. They turn
 * bracketed search clauses into SQL and decode geometry blobs into WKT text. Transactions form a
 * stack of pending sets: items register into the newest set, and commit or rollback pops that set
 * and calls write or rollback on each item. Begin/end trace lines wrap wrapper calls whenever the
 * trace debug flag is on.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.net.Uri;

import com.quanotra.EML.PersistentStorage.MapsafeWrapper;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAddress;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperAttribute;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperItem;
import com.quanotra.EML.PersistentStorage.MapsafeWrapperSafe;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageItem;
import com.quanotra.SmartEco.Persistence.StorageSafe;
import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

import java.net.Proxy;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A wrapper class for the Mapsafe API.
 */
public class CrossPlatformMapsafeStore implements StorageStore {
	/**
	 * TAG labels error logs; TRACE_TAG is both the log tag for begin/end trace lines and the name
	 * of the debug flag that traceEnabled checks.
	 */
	final static String TAG="CrossPlatformMapsafeStore";
	static String TRACE_TAG="CrossPlatformMapsafeTrace";

	/**
	 * Checked on every call, so tracing follows the flag at runtime; returns false while no engine
	 * parameters instance exists.
	 */
	static boolean traceEnabled() {
		EngineServiceParameters params = EngineServiceParameters.getInstance();
		if(params == null)
			return false;
		return params.isAppDebugFlagSet(TRACE_TAG);
	}
	
	/**
	 * Read by the constructor, searchItems and findItemBySourceId; the constructor resolves
	 * mUserDatabasePath only when this is true, so it must already be true when the store is
	 * built.
	 */
	static boolean ENABLE_DIRECT_SQL_QUERIES=false; //when true, searches read the user database directly with SQLite

	/**
	 * Skips every frame up to and including the first one named getMinistack, then lists the
	 * remaining method names, nearest caller first; a call from searchSafes invoked by load gives
	 * " from: searchSafes <- load". Returns "" if no frame has that name.
	 */
	static String getMinistack() {
		StringBuilder sb=new StringBuilder();
		boolean found=false;
		boolean appended=false;
		StackTraceElement[] trace=Thread.currentThread().getStackTrace();
		for(StackTraceElement elem : trace) {
			if(!found) {
				if(elem.getMethodName().equals("getMinistack")) {
					found=true;
				}
			} else {
				if(appended)
					sb.append(" <- ");
				else
					sb.append(" from: ");
				appended=true;
				sb.append(elem.getMethodName());
			}
		}
		return sb.toString();
	}

	/**
	 * Turns null into "" so new safes and items never carry a null name or description.
	 */
	static String doNotAssignNull(String in) {
		return (in==null)?"":in;
	}
	/**
	 * Handed to every safe and item wrapper this store creates, so they all talk to the same
	 * Mapsafe instance.
	 */
	private final MapsafeWrapper mMapsafe;
	private String mUserDatabasePath; //Only used if ENABLE_DIRECT_SQL_QUERIES is true.

	/**
	 * Used as a stack: the last element is the innermost open transaction, and addTransactionItem
	 * always targets it.
	 */
	private List<TransactionDetails> mPendingTransactions=new ArrayList<TransactionDetails>();

	@Override
	public Object getWrappedObject() {
        throw new UnsupportedOperationException("The cross-platform Mapsafe API does not support access to the underlying objects, please use appropriate accessors instead.");
	}
	/**
	 * With the direct-SQL flag on, opens the settings database read-only and finds the row for
	 * applicationUserId. The user database is a file in the same directory:
	 * "/data/app/settings.db" with user_db_filename "u1.db" gives "/data/app/u1.db". With no row,
	 * or on SQLiteException, the path stays null.
	 */
	public CrossPlatformMapsafeStore(MapsafeWrapper mapsafe, String applicationUserId, String databasePath) {
		this.mMapsafe = mapsafe;

		mUserDatabasePath = null;
		if(ENABLE_DIRECT_SQL_QUERIES) {
			SQLiteDatabase db;

			try {
				String directory = databasePath.substring(0, databasePath.lastIndexOf("/"));
				db = SQLiteDatabase.openDatabase(databasePath, null, SQLiteDatabase.OPEN_READONLY);

				Cursor cursor = db.query("settings", new String[] {"user_db_filename"}, "application_user_id=?", new String[] {applicationUserId}, null, null, null);
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					String path = directory + "/" + cursor.getString(0);
					mUserDatabasePath = path;
				}

				cursor.close();
				db.close();
			} catch (SQLiteException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void addAccessToken(String provider, String accessToken) throws StorageException {
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "begin setAccessParameters");
		}
		if (!this.mMapsafe.setAccessParameters(provider, accessToken)) {
			if(traceEnabled()) {
				Logger.d(TRACE_TAG, "end setAccessParameters");
			}
			throw new StorageException("Error setting access token: " + this.mMapsafe.getLastError());
		} else {
			if(traceEnabled()) {
				Logger.d(TRACE_TAG, "end setAccessParameters");
			}
		}
	}

	@Override
	public List<StorageSafe> searchSafes(DataStore.Transaction txn, String searchString) {
		List<StorageSafe> safes=new ArrayList<StorageSafe>();
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "begin searchSafes with query \""+searchString+"\" "+getMinistack());
		}
		for (MapsafeWrapperSafe mapsafeSafe : this.mMapsafe.searchSafes(searchString)) {
			safes.add(new CrossPlatformMapsafeSafe(this.mMapsafe, this, mapsafeSafe, false));
		}
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "end searchSafes");
		}

		// An empty list can mean no matches or a failure, so getLastError tells them apart; a
		// failure is only logged, and the caller still gets the empty list.
		if (safes.isEmpty()) {
			String lastError = this.mMapsafe.getLastError();
			if (!lastError.isEmpty()) {
				Logger.e(TAG, "Error running search \"" + searchString + "\" in safes: " + lastError);
				if(traceEnabled()) {
					// The exception is built only to carry the current stack into the verbose log
					// and is never thrown.
					Logger.v(TAG, "Current stack: ", new StorageException(""));
				}
			}

		}
		return safes;
	}

	/**
	 * Replace variables from the query language (ie [=^'myitem.provider') with the related field in the SQLite DB.
	 */
	private static String convertQuerySelector(String in) {
		String out = in;

		out = out.replace(".provider", ".provider_name");

		return out;
	}

	/**
	 * Create a WHERE clause with a single parameter subsitution.
	 */
	private static String buildOperation(String selector, String op, String arg, List<String> args) {
		StringBuilder sb = new StringBuilder();

		sb.append(convertQuerySelector(selector));

		// "==" is exact equality; the "?" is appended after it.
		if ("==".equals(op)) {
			sb.append("=");
		}
		// The three LIKE forms differ only in where the % wildcards go: "=" matches anywhere, "=^"
		// a prefix, "=$" a suffix.
		if ("=".equals(op) || "=^".equals(op) || "=$".equals(op)) {
			sb.append(" LIKE ");
			if ("=".equals(op) || "=^".equals(op)) {
				arg += "%";
			}
			if ("=".equals(op) || "=$".equals(op)) {
				arg = "%" + arg;
			}
		}
		// Comparison operators are copied into the SQL as written.
		if ("<=".equals(op) || "<".equals(op) || ">=".equals(op) || ">".equals(op)) {
			sb.append(op);
		}
		sb.append("?");

		args.add(arg);

		return sb.toString();
	}
	/**
	 * Puts the delimiter only between entries; an empty list gives "".
	 */
	private static String join(List<String> list, String delim) {
		StringBuilder sb = new StringBuilder();

		for (String item : list) {
			if (sb.length() != 0) {
				sb.append(delim);
			}
			sb.append(item);
		}

		return sb.toString();
	}
	/**
	 * Column order must match the positional reads in createItemFromCursor. The LEFT JOINs keep
	 * items without an address or geometry; their columns then read as null.
	 */
	private static final String ITEM_SELECT = "SELECT access_group_name,provider_key,provider_name,name,object_type,item.read_only,description,item.entity_id,country,state,region,city,district,street,house,zip,geometry FROM item_entities item LEFT JOIN item_addresses address ON item.entity_id = address.entity_id LEFT JOIN item_geometries ON item.entity_id = item_geometries.entity_id ";
	/**
	 * Reads columns by position as laid out in ITEM_SELECT. Attributes start empty for
	 * populateItemAttributes to fill, and the permalink is "" because the query does not select
	 * it.
	 */
	private MapsafeWrapperItem createItemFromCursor(Cursor cursor) {
		MapsafeWrapperItem item = new MapsafeWrapperItem();

		item.mAddress = new MapsafeWrapperAddress();
		item.mAttributes = new ArrayList<MapsafeWrapperAttribute>();

		item.mAccessGroupName = cursor.getString(0);
		item.mProviderKey = cursor.getString(1);
		item.mProviderName = cursor.getString(2);
		item.mName = cursor.getString(3);
		item.mObjectType = cursor.getString(4);
		item.mReadOnly = (cursor.getInt(5) != 0);
		item.mDescription = cursor.getString(6);
		item.mId = cursor.getString(7);
		item.mPermalink = "";
		item.mAddress.mCountry = cursor.getString(8);
		item.mAddress.mState = cursor.getString(9);
		item.mAddress.mRegion = cursor.getString(10);
		item.mAddress.mCity = cursor.getString(11);
		item.mAddress.mDistrict = cursor.getString(12);
		item.mAddress.mStreet = cursor.getString(13);
		item.mAddress.mHouse = cursor.getString(14);
		item.mAddress.mZip = cursor.getString(15);
		// A null geometry column gives "" from the converter, with an error log.
		item.mGeometry = convertSpatiaLiteBlobToWkt(cursor.getBlob(16));

		return item;
	}
	
	/**
	 * Loads the non-deleted attributes of item.mId. The value is read from the column that matches
	 * the type text. An unknown type is logged, and the attribute is still added with no value
	 * set.
	 */
	private void populateItemAttributes(SQLiteDatabase userDb, MapsafeWrapperItem item) {
		String attribute_sql = "SELECT id,key,metadata,type,binary_value,text_value,number_value,timestamp_value FROM item_attributes WHERE entity_id = ? AND deleted = 0";
		String attribute_args[] = {item.mId};
		Cursor attribute_cursor = userDb.rawQuery(attribute_sql, attribute_args);

		while (attribute_cursor.moveToNext()) {
			MapsafeWrapperAttribute attribute = new MapsafeWrapperAttribute();

			attribute.mId = attribute_cursor.getString(0);
			attribute.mKey = attribute_cursor.getString(1);
			attribute.mMetadata = attribute_cursor.getString(2);
			attribute.mValueType = attribute_cursor.getString(3);
			if ("binary".equals(attribute.mValueType)) {
				attribute.mValue = attribute_cursor.getString(4);
			} else if ("text".equals(attribute.mValueType)) {
				attribute.mValue = attribute_cursor.getString(5);
			} else if ("number".equals(attribute.mValueType)) {
				attribute.mValue = attribute_cursor.getString(6);
			} else if ("timestamp".equals(attribute.mValueType)) {
				// The stored value is treated as epoch milliseconds.
				long timestamp = attribute_cursor.getLong(7);
				// Without an explicit time zone, the device default zone is used; 0 formats as
				// "1970-01-01T00:00:00.000" under UTC. Locale.US keeps the digits ASCII.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS", Locale.US);
				attribute.mValue = sdf.format(new Date(timestamp));
			} else {
				Logger.e(TAG, "Could not parse type " + attribute.mValueType + " for attribute " + attribute.mKey + "[" + attribute.mId + "]");
			}

			item.mAttributes.add(attribute);
		}

		attribute_cursor.close();
	}

	@Override
	public List<StorageItem> searchItems(DataStore.Transaction txn, String searchString) {
		List<StorageItem> items;
		if (ENABLE_DIRECT_SQL_QUERIES) {
			String SELECT = ITEM_SELECT;
			// Each clause has the form [selector op 'value']: "[item.name=^'Park']" yields
			// item.name, =^ and Park. The operator is one or two characters from = < > ^ $.
			Pattern clause_split_pattern = Pattern.compile("\\[([a-zA-Z0-9_.]+)([=<>^$]{1,2})'(.*)'\\]");
			// Splits only at a "][" boundary, using lookarounds, so each piece keeps its brackets:
			// "[a='1'][b='2']" becomes "[a='1']" and "[b='2']".
			String[] clause_splits = searchString.split("(?<=\\])(?=\\[)");
			ArrayList<String> WHERE = new ArrayList<>();
			ArrayList<String> arguments = new ArrayList<>();
			ArrayList<String> ORDER_BY = new ArrayList<>();

			ArrayList<String> safes_WHERE = new ArrayList<>();
			ArrayList<String> safes_arguments = new ArrayList<>();

			for (String clause : clause_splits) {
				Matcher matcher = clause_split_pattern.matcher(clause);
				// This pattern always has three groups, so matches() decides. A clause that does
				// not match is logged and skipped, so it filters nothing.
				if (matcher.matches() && matcher.groupCount() == 3) {
					String vars = matcher.group(1);
					String op = matcher.group(2);
					String arg = matcher.group(3);

					// Order clauses are kept out of both filter lists. "safe." is tested before
					// "item.", so a selector containing both is treated as a safe filter. Any
					// other selector aborts the whole search with UnsupportedOperationException.
					if (vars.contains("query.order")) {
						ORDER_BY.add(arg);
					} else if (vars.contains("safe.")) {
						safes_WHERE.add(buildOperation(vars, op, arg, safes_arguments));
					} else if (vars.contains("item.") || vars.contains("address.")) {
						WHERE.add(buildOperation(vars, op, arg, arguments));
					} else {
						throw new UnsupportedOperationException("searchItems clause " + clause + " not supported in the search string " + searchString);
					}
				} else {
					Logger.e(TAG, "could not match any fields in searchString clause " + clause + ", groupcount: " + matcher.groupCount());
				}
			}

			StringBuilder query = new StringBuilder();
			query.append(SELECT);
			// The deleted filter always comes first, so every later condition can be joined with a
			// leading AND.
			query.append(" WHERE item.deleted = 0 ");

			if (!WHERE.isEmpty()) {
				query.append(" AND ");
				query.append(join(WHERE, " AND "));
			}

			// Safe conditions keep the items linked through link_entities to a safe that matches
			// them all. The subquery aliases safe_entities as "safe" so selectors like "safe.name"
			// resolve.
			if (!safes_WHERE.isEmpty()) {
				query.append(" AND ");
				query.append("item.entity_id IN ");
				query.append("(SELECT link_entities.entity_id FROM link_entities ");
				query.append("INNER JOIN safe_entities safe ON link_entities.to_entity_id=safe.entity_id ");
				query.append("WHERE ");
				query.append(join(safes_WHERE, " AND "));
				query.append(")");
			}

			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = SQLiteDatabase.openDatabase(mUserDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
				// Safe arguments go after the item arguments because the subquery placeholders
				// follow the main WHERE placeholders in the SQL text.
				arguments.addAll(safes_arguments);
				String[] temp = new String[arguments.size()];
				cursor = db.rawQuery(query.toString(), arguments.toArray(temp));
				items = new ArrayList<>();

				while (cursor.moveToNext()) {
					MapsafeWrapperItem item = createItemFromCursor(cursor);
					// Attributes are read per row through the same open database, before it
					// closes: one extra query per item.
					populateItemAttributes(db, item);
					StorageItem item_wrapper = new CrossPlatformMapsafeItem(this.mMapsafe, this, item, false);
					items.add(item_wrapper);
				}

				cursor.close();
				db.close();
			} catch (SQLiteException e) {
				Logger.e(TAG, "Error running SQL query against the mapsafe database.");
				if (cursor != null) {
					cursor.close();
				}
				if (db != null) {
					db.close();
				}
				e.printStackTrace();
				throw e;
			}

		} else {
			items=new ArrayList<>();
			if(traceEnabled()) {
				Logger.d(TRACE_TAG, "begin searchItems with query \""+searchString+"\" " + getMinistack());
			}
			// Without direct SQL, the raw search string goes to the wrapper, and each hit is
			// wrapped as an existing item.
			for (MapsafeWrapperItem item : this.mMapsafe.searchItems(searchString)) {
				items.add(new CrossPlatformMapsafeItem(this.mMapsafe, this, item, false));
			}
			if(traceEnabled()) {
				Logger.d(TRACE_TAG, "end searchItems");
			}

			if (items.isEmpty()) {
				String lastError = this.mMapsafe.getLastError();
				if (!lastError.isEmpty()) {
					Logger.e(TAG, "Error running search \"" + searchString + "\" in items: " + lastError);
					if(traceEnabled()) {
						Logger.v(TAG, "Current stack: ", new StorageException(""));
					}
				}

			}
		}
		return items;
	}

	@Override
	public StorageSafe createSafe(DataStore.Transaction txn, String name, String description) {
		MapsafeWrapperSafe safe = new MapsafeWrapperSafe();
		safe.mName=doNotAssignNull(name);
		safe.mDescription=doNotAssignNull(description);

		CrossPlatformMapsafeSafe storageSafe = new CrossPlatformMapsafeSafe(mMapsafe, this, safe, true);
		storageSafe.write();
		return storageSafe;
	}

	@Override
    public StorageItem createItem(DataStore.Transaction txn, String name, String description) {
        MapsafeWrapperItem item = new MapsafeWrapperItem();
        item.mName =doNotAssignNull(name);
        item.mDescription=doNotAssignNull(description);

		CrossPlatformMapsafeItem storageItem = new CrossPlatformMapsafeItem(mMapsafe, this, item, true);
		storageItem.write();
		return storageItem;
	}

	@Override
	public List<StorageItem> getAllItems(DataStore.Transaction txn, int limit, int offset) {
		List<StorageItem> items=new ArrayList<>();

		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "begin getAllItems " + getMinistack());
		}
		for (MapsafeWrapperItem item : this.mMapsafe.getAllItems()) {
			items.add(new CrossPlatformMapsafeItem(this.mMapsafe, this, item, false));
		}
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "end getAllItems");
		}
		return items;
	}

	@Override
	public List<StorageSafe> getAllSafes(DataStore.Transaction txn, int limit, int offset) {
		List<StorageSafe> safes=new ArrayList<StorageSafe>();
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "begin getAllSafes "+getMinistack());
		}
		for (MapsafeWrapperSafe mapsafeSafe : this.mMapsafe.getAllSafes()) {
			safes.add(new CrossPlatformMapsafeSafe(this.mMapsafe, this, mapsafeSafe, false));
		}
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "end getAllSafes");
		}
		return safes;
	}

	@Override
	public List<StorageItem> getHybridSubscriptions(DataStore.Transaction txn) {
		throw new UnsupportedOperationException("The cross-platform Mapsafe API does not support Hybrid.");
	}

	@Override
	public void sync() throws StorageException {
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "begin sync");
		}
		if (!this.mMapsafe.sync()) {
			String lastError = this.mMapsafe.getLastError();

            if (lastError.contains("CMMS_No_Access_Parameters")) {
    			if(traceEnabled()) {
    				Logger.d(TRACE_TAG, "end sync");
    			}
                throw new StorageNoCredentialsException(lastError);
            }

			Logger.e(TAG, "Error during sync: " + lastError);
			if (traceEnabled()) {
				Logger.v(TAG, "Current stack: ", new StorageException(""));
			}

		}
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "end sync");
		}
	}

	@Override
	public void syncAllInOne() throws StorageException {
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "begin syncAllInOne");
		}
		if (!this.mMapsafe.syncAllInOne()) {
			String lastError = this.mMapsafe.getLastError();

			if (lastError.contains("CMMS_No_Access_Parameters")) {
				if(traceEnabled()) {
					Logger.d(TRACE_TAG, "end syncAllInOne");
				}
				throw new StorageNoCredentialsException(lastError);
			}

			Logger.e(TAG, "Error during sync: " + lastError);
			Logger.v(TAG, "Current stack: ", new StorageException(""));

		}
		if(traceEnabled()) {
			Logger.d(TRACE_TAG, "end syncAllInOne");
		}
	}

	/**
	 * Reads a 4-byte integer at offset in the requested byte order.
	 */
	private long convertSpatiaLiteInt(byte[] input, int offset, boolean littleEndian) {
		ByteBuffer bb = ByteBuffer.wrap(input, offset, 4);
		bb.order((littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN));
		return bb.getInt() & 0xFFFFFFFF;
	}
	/**
	 * Reads an 8-byte double at offset in the requested byte order.
	 */
	private double convertSpatiaLiteDouble(byte[] input, int offset, boolean littleEndian) {
		ByteBuffer bb = ByteBuffer.wrap(input, offset, 8);
		bb.order(littleEndian ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
		return bb.getDouble();
	}
	/**
	 * Walks the blob by fixed offsets. Byte 0 must be zero, byte 1 gives the byte order, bytes 2–5
	 * are a skipped header int, and bytes 6–37 are four skipped doubles. Byte 38 must be 0x7C,
	 * bytes 39–42 hold the geometry type, and coordinates start at 43. Any mismatch logs and
	 * returns "". A point blob ends at byte 59, 60 bytes in all.
	 */
	private String convertSpatiaLiteBlobToWkt(byte[] input) {
		if (input == null) {
			Logger.e(TAG, "convertSpatiaLiteBlobToWkt: no geometry.");
			return "";
		}

		StringBuilder sb = new StringBuilder();

		int i = 0;
		if (input[i] != 0x00) {
			Logger.e(TAG, "convertSpatiaLiteBlobToWkt: invalid data, non-zero initial byte.");
			return "";
		}
		i++;

		// Any non-zero value selects little-endian for every later read.
		boolean is_little_endian = (input[i] != 0x00);
		i++;

		// The value is discarded; only the four-byte advance matters.
		convertSpatiaLiteInt(input, i, is_little_endian);
		i += 4; //header value, skipped

		//bounding box, skipped
		convertSpatiaLiteDouble(input, i, is_little_endian);
		i += 8;
		convertSpatiaLiteDouble(input, i, is_little_endian);
		i += 8;
		convertSpatiaLiteDouble(input, i, is_little_endian);
		i += 8;
		convertSpatiaLiteDouble(input, i, is_little_endian);
		i += 8;

		if ((input[i] & 0xFF) != 0x7C) {
			Logger.e(TAG, "convertSpatiaLiteBlobToWkt: invalid data, 0x7c did not follow bounding box information.");
			return "";
		}
		i += 1;

		long entity_type = convertSpatiaLiteInt(input, i, is_little_endian);
		i += 4;

		//point
		if (entity_type == 1) {
			// Reads x then y, giving text like "POINT (13.4 52.5)".
			double x = convertSpatiaLiteDouble(input, i, is_little_endian);
			i += 8;
			double y = convertSpatiaLiteDouble(input, i, is_little_endian);
			i += 8;

			sb.append("POINT (");
			sb.append(x);
			sb.append(" ");
			sb.append(y);
			sb.append(")");
		} else if (entity_type == 2) { //line string
			// A vertex count comes first, then x/y pairs; commas go between vertices only, so two
			// vertices give "LINESTRING (0.0 0.0,1.0 1.0)".
			long num_vertices = convertSpatiaLiteInt(input, i, is_little_endian);
			i += 4;

			sb.append("LINESTRING (");
			for (int v = 0; v < num_vertices; ++v) {
				double x = convertSpatiaLiteDouble(input, i, is_little_endian);
				i += 8;
				double y = convertSpatiaLiteDouble(input, i, is_little_endian);
				i += 8;

				sb.append(x);
				sb.append(" ");
				sb.append(y);
				if (v != (num_vertices - 1)) {
					sb.append(",");
				}
			}

			sb.append(")");
		} else {
			Logger.e(TAG, "convertSpatiaLiteBlobToWkt: unsupported WKB type: " + entity_type);
			return "";
		}


		// The end marker is checked right after the last coordinate; bytes after it are not
		// examined.
		if ((input[i] & 0xFF) != 0xFE) {
			Logger.e(TAG, "convertSpatiaLiteBlobToWkt: invalid data, 0xfe not found as the final byte.");
			return "";
		}

		return sb.toString();
	}

	@Override
	public StorageItem findItemBySourceId(DataStore.Transaction txn, String entityId) {
		StorageItem item;
		if (ENABLE_DIRECT_SQL_QUERIES) {
			String query = ITEM_SELECT + " WHERE item.entity_id = ?";
			SQLiteDatabase db;
			db = SQLiteDatabase.openDatabase(mUserDatabasePath, null, SQLiteDatabase.OPEN_READONLY);
			String args[] = {entityId};
			Cursor cursor = db.rawQuery(query, args);

			if (cursor.moveToFirst()) {
				MapsafeWrapperItem wrapperItem = createItemFromCursor(cursor);
				populateItemAttributes(db, wrapperItem);
				item = new CrossPlatformMapsafeItem(this.mMapsafe, this, wrapperItem, false);
			} else {
				item = null;
			}

			cursor.close();
			db.close();
		} else {
			if(traceEnabled()) {
				Logger.d(TRACE_TAG, "begin getItem " + getMinistack());
			}
			MapsafeWrapperItem wrapperItem = this.mMapsafe.getItem(entityId);
			if(traceEnabled()) {
				Logger.d(TRACE_TAG, "end getItem");
			}
			if (wrapperItem.mId == null || wrapperItem.mId.isEmpty()) {
				Logger.e(TAG, this.mMapsafe.getLastError());
			}
			item = new CrossPlatformMapsafeItem(this.mMapsafe, this, wrapperItem, false);
		}

		return item;
	}

	@Override
	public StorageItem findItemById(DataStore.Transaction txn, long localId) {
		throw new UnsupportedOperationException("The cross-platform Mapsafe API does not support using localId values; search for items by UUID instead.");
	}

	@Override
	public Uri insert(DataStore.Transaction txn, Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("The cross-platform Mapsafe API does not support StorageStore.insert() yet.");
	}

	@Override
	public int delete(DataStore.Transaction txn, Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("The cross-platform Mapsafe API does not support StorageStore.delete() yet.");
	}

	/**
	 * Holds the items registered during one transaction; commit calls write and rollback calls
	 * rollback on each, in the order they were added.
	 */
	private class TransactionDetails {
		List<TransactionableItem> items=new ArrayList<TransactionableItem>();
		void commit() {
			for(TransactionableItem item : items) {
				item.write();
			}
		}
		void rollback() {
			for(TransactionableItem item : items) {
				item.rollback();
			}
		}
	}
	/**
	 * Needs an open transaction, since it reads the last pending set. Adding the same object again
	 * is ignored, while a different object with the same non-empty source id throws. Items with no
	 * source id skip that check, so several new items can share one transaction.
	 */
	void addTransactionItem(TransactionableItem item) {
		TransactionDetails txn=mPendingTransactions.get(mPendingTransactions.size()-1);
		if(txn.items.contains(item))
			return;
		if(item.getSourceId() != null && !item.getSourceId().isEmpty()) {
			for(TransactionableItem preexisting : txn.items) {
				if(item.getSourceId().equals(preexisting.getSourceId())) {
					throw new IllegalStateException("Attempted to add item with ID "+item.getSourceId()+" to the transaction set twice - two objects are referring to this item.");
				}
			}
		}
		txn.items.add(item);
	}
	@Override
	public void startTransaction() {
		mPendingTransactions.add(new TransactionDetails());
	}

	@Override
	public void commitTransaction() {
		// Pops only the innermost set and writes its items; they are not handed to an enclosing
		// transaction.
		TransactionDetails mostRecentUncommittedTransaction=mPendingTransactions.remove(mPendingTransactions.size()-1);
		mostRecentUncommittedTransaction.commit();
	}

	@Override
	public void rollbackTransaction() {
		// Pops the innermost set and rolls back each of its items; outer sets are untouched.
		TransactionDetails mostRecentUncommittedTransaction=mPendingTransactions.remove(mPendingTransactions.size()-1);
		mostRecentUncommittedTransaction.rollback();
	}

    @Override
    public void setProxy(String host, int port, Proxy.Type type) {
        //Nothing to do.
    }
}
