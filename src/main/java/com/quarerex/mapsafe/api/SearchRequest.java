/*
 * Turns a bracketed search string into one SQLite SELECT of _ID values and hands it, with its
 * bound arguments and paging values, to the Item or Safe loaders. A parse method first checks the
 * whole string against the grammar and sorts its entries into per-kind lists. It then emits one
 * subquery per kind of condition and joins them with INTERSECT; free text is a UNION of two
 * subqueries. Each ?N placeholder is numbered in step with finalWhereArgs. The search methods run
 * a parse first, which fills sqlBuilder, finalWhereArgs, order, limit, offset and finalSQL, and
 * then pick the sort column. Parsing only appends to these fields and never resets them, so one
 * instance serves one search.
 */
package com.quarerex.mapsafe.api;

import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses and performs SQL queries for search
 * 
 * Search format
 * <ul>
 * <li>[key OPERATOR 'value'[|'value'...]][key OPERATOR 'value'[|'value'...]]...</li>
 * <li>Supported operators: = (contains, via LIKE), =^ (starts with), =$ (ends with), == (strict equality),
 * &lt;, &lt;=, &gt;, &gt;=</li>
 * <li>Values of one entry are OR'ed, entries of the same kind are AND'ed and the results of the different kinds are
 * intersected</li>
 * <li>[free.content = 'query'] searches within names, descriptions and tags</li>
 * <li>Keys without a dot are searched as item attributes</li>
 * <li>[item.created_at = 'date'] and [safe.created_at = 'date'] values are parsed as dates</li>
 * <li>Bounding box is specified as latNE,lonNE,latSW,lonSW, circle as radius,lat,lon and track as radius followed by
 * lat,lon pairs</li>
 * <li>[query.order = ...], [query.limit = ...] and [query.offset = ...] control ordering and paging. Only ascending
 * order is supported</li>
 * </ul>
 * 
 */
public class SearchRequest {

    /**
     * Address keys. Once the "address." prefix is stripped, the rest is written into the SQL as a
     * column name of ITEM_ADDRESSES. Each suffix must therefore name a real column of that table.
     */
    public static final String ADDRESS_KEY_REGION = "address.region";
    public static final String ADDRESS_KEY_CITY = "address.city";
    public static final String ADDRESS_KEY_STREET = "address.street";
    public static final String ADDRESS_KEY_HOUSE = "address.house";
    public static final String ADDRESS_KEY_ZIP = "address.zip";
    public static final String ADDRESS_KEY_STATE = "address.state";
    public static final String ADDRESS_KEY_COUNTRY = "address.country";
    public static final String ADDRESS_KEY_DISTRICT = "address.district";

    /**
     * Geometry keys. Their values are comma-separated numbers that are parsed into doubles and
     * written into the SQL text instead of being bound as arguments.
     */
    public static final String GEO_KEY_BBOX = "proximity.bbox";
    public static final String GEO_KEY_CIRCLE = "proximity.circle";
    public static final String GEO_KEY_TRACK = "proximity.track";

    /**
     * free.content is in both ITEM_KEYS and SAFE_KEYS. It matches the name, the description and
     * the tags of whichever entity kind is being searched.
     */
    public static final String CONTENT_KEY_CONTENT = "free.content";
    public static final String CONTENT_KEY_CATEGORY = "item.category";
    public static final String CONTENT_KEY_ITEM_NAME = "item.name";
    public static final String CONTENT_KEY_ITEM_DESCRIPTION = "item.description";
    public static final String CONTENT_KEY_ITEM_TAGS = "item.tags";
    public static final String CONTENT_KEY_ITEM_PROVIDER = "item.provider";
    public static final String CONTENT_KEY_ITEM_OBJECT_TYPE = "item.object_type";
    public static final String CONTENT_KEY_ITEM_CREATED_AT = "item.created_at";
    public static final String CONTENT_KEY_SAFE_NAME = "safe.name";
    public static final String CONTENT_KEY_SAFE_DESCRIPTION = "safe.description";
    public static final String CONTENT_KEY_SAFE_TAGS = "safe.tags";
    public static final String CONTENT_KEY_SAFE_CREATED_AT = "safe.created_at";

    /**
     * Accepted address keys. This set is used when validating dotted keys, when routing an entry
     * to the address subquery, and when searchItemsAggregate checks its field name.
     */
    public static final Set<String> ADDRESS_KEYS = new HashSet<String>(10);
    static {
        ADDRESS_KEYS.add(ADDRESS_KEY_COUNTRY);
        ADDRESS_KEYS.add(ADDRESS_KEY_STATE);
        ADDRESS_KEYS.add(ADDRESS_KEY_REGION);
        ADDRESS_KEYS.add(ADDRESS_KEY_CITY);
        ADDRESS_KEYS.add(ADDRESS_KEY_DISTRICT);
        ADDRESS_KEYS.add(ADDRESS_KEY_STREET);
        ADDRESS_KEYS.add(ADDRESS_KEY_HOUSE);
        ADDRESS_KEYS.add(ADDRESS_KEY_ZIP);
    }

    /**
     * The three proximity shapes. This set is used to validate dotted keys in an item search and
     * is folded into STRICT_MATCH_KEYS.
     */
    public static final Set<String> GEOMETRY_KEYS = new HashSet<String>(5);
    static {
        GEOMETRY_KEYS.add(GEO_KEY_BBOX);
        GEOMETRY_KEYS.add(GEO_KEY_CIRCLE);
        GEOMETRY_KEYS.add(GEO_KEY_TRACK);
    }

    /**
     * Field names that searchItemsAggregate accepts verbatim as its grouping column. They also
     * join ITEM_KEYS below, so each of them is a valid item search key too.
     */
    public static final Set<String> ITEM_AGGREGATION_KEYS = new HashSet<String>(6);
    static {
        ITEM_AGGREGATION_KEYS.add(CONTENT_KEY_ITEM_NAME);
        ITEM_AGGREGATION_KEYS.add(CONTENT_KEY_ITEM_DESCRIPTION);
        ITEM_AGGREGATION_KEYS.add(CONTENT_KEY_ITEM_OBJECT_TYPE);
        ITEM_AGGREGATION_KEYS.add(CONTENT_KEY_ITEM_PROVIDER);
        ITEM_AGGREGATION_KEYS.add(CONTENT_KEY_ITEM_TAGS);
        ITEM_AGGREGATION_KEYS.add(CONTENT_KEY_SAFE_NAME);
    }

    /**
     * Dotted keys an item search accepts besides address, geometry and query.* keys. safe.name
     * arrives here through ITEM_AGGREGATION_KEYS, which lets an item search filter items by the
     * name of a linked safe.
     */
    public static final Set<String> ITEM_KEYS = new HashSet<String>(10);
    static {
        ITEM_KEYS.add(CONTENT_KEY_CONTENT);
        ITEM_KEYS.add(CONTENT_KEY_CATEGORY);
        ITEM_KEYS.add(CONTENT_KEY_ITEM_CREATED_AT);
        ITEM_KEYS.addAll(ITEM_AGGREGATION_KEYS);
    }

    /**
     * Dotted keys a safe search accepts besides query.* keys. A safe search rejects every dotless
     * key later, as an invalid search key.
     */
    public static final Set<String> SAFE_KEYS = new HashSet<String>(6);
    static {
        SAFE_KEYS.add(CONTENT_KEY_CONTENT);
        SAFE_KEYS.add(CONTENT_KEY_SAFE_CREATED_AT);
        SAFE_KEYS.add(CONTENT_KEY_SAFE_NAME);
        SAFE_KEYS.add(CONTENT_KEY_SAFE_DESCRIPTION);
        SAFE_KEYS.add(CONTENT_KEY_SAFE_TAGS);
    }

    /**
     * Modifier keys. They add no SQL condition; they set order, limit and offset, which are passed
     * to the loaders.
     */
    public static final String MOD_KEY_ORDER = "query.order";
    public static final String MOD_KEY_LIMIT = "query.limit";
    public static final String MOD_KEY_OFFSET = "query.offset";

    public static final Set<String> MOD_KEYS = new HashSet<String>();
    static {
        MOD_KEYS.add(MOD_KEY_ORDER);
        MOD_KEYS.add(MOD_KEY_LIMIT);
        MOD_KEYS.add(MOD_KEY_OFFSET);
    }

    /**
     * Keys whose operator is forced to STRICT_EQ, so their values never get LIKE wildcards.
     * Geometry, limit and offset values are parsed as numbers, and a leading or trailing % would
     * make that parsing fail.
     */
    private static final Set<String> STRICT_MATCH_KEYS;
    static {
        STRICT_MATCH_KEYS = new HashSet<String>();
        STRICT_MATCH_KEYS.addAll(GEOMETRY_KEYS);
        STRICT_MATCH_KEYS.addAll(MOD_KEYS);
    }

    /**
     * Order values understood by the search methods. searchItems maps item.category to the
     * "category" sort column. Any order containing item.distance is sent as "proximity.distance".
     * searchSafes accepts only safe.name.
     */
    public static final String MOD_KEY_ORDER_VALUE_ITEM_NAME = "item.name";
    public static final String MOD_KEY_ORDER_VALUE_SAFE_NAME = "safe.name";
    public static final String MOD_KEY_ORDER_VALUE_CATEGORY = "item.category";
    public static final String MOD_KEY_ORDER_VALUE_CREATED_AT = "item.created_at";
    public static final String MOD_KEY_ORDER_VALUE_DISTANCE = "item.distance";

    /**
     * One entry has a key made of letters, digits, dot, underscore, dash or slash, then an
     * operator, then quoted values. A literal quote inside a value is doubled, and several values
     * are joined by '|'. Group 1 is the key, group 2 the operator and group 3 the text between the
     * outer quotes. A quote must follow the operator, so the alternation backtracks past = and >
     * until it takes == or >=. Example: [item.name=^'O''Hara'|'Smith'] gives item.name, =^ and
     * O''Hara'|'Smith.
     */
    public static final String KEY_VALUE_STRING = "\\[([a-zA-Z0-9._\\-/]+)(=|>|>=|<|<=|=\\^|=\\$|==)'((?:(?:(?:[^']|'')+){1})|(?:(?:(?:[^']|'')+){1}(?:(?:'\\|'(?:[^']|'')+)*)))'\\]";
    public static final Pattern KEY_VALUE_PATTERN = Pattern.compile(KEY_VALUE_STRING);

    /**
     * The whole string must be such entries back to back, with no spaces or other text between or
     * around them. Checking this before find() walks the entries means find() can never silently
     * skip stray text.
     */
    public static final Pattern VALIDATION_PATTERN = Pattern.compile("^(" + KEY_VALUE_STRING + ")+$");

    public static final Pattern ORDER_PATTERN = Pattern.compile("\\[query.order=([^\\]]*)\\]");

    /**
     * Splits group 3 on a '|' separator whose quotes are not themselves part of a doubled quote.
     * Example: O''Hara'|'Smith splits into O''Hara and Smith. Doubled quotes are turned into
     * single ones only after the split.
     */
    public static final String SPLIT_PATTERN = "(?<!')'\\|'(?!')";

    /**
     * Characters allowed in a query.order value of an item search. An unrecognised order value is
     * passed to the loaders as the sort column text itself, not as a bound argument.
     */
    private static final Pattern ORDER_VALUE_PATTERN = Pattern.compile("[a-zA-Z0-9._\\-/]+");

    /**
     * Outer wrapper of the compound query. Every subquery yields one column named or aliased _ID
     * so that UNION and INTERSECT line up. The parse methods append the closing parenthesis last.
     */
    StringBuilder sqlBuilder = new StringBuilder("SELECT _ID FROM ( ");
    /**
     * Bound arguments in placeholder order: the element at index k answers the placeholder ?(k+1)
     * in the SQL text.
     */
    List<String> finalWhereArgs = new ArrayList<String>();
    /**
     * Set from a query.order entry; it stays null when no such entry is given, and the search
     * methods then use the default name sort.
     */
    String order = null;
    /**
     * Set from query.limit and query.offset entries. Both are passed on as 0 when the entries are
     * absent, and negative values are rejected during parsing.
     */
    int limit = 0;
    int offset = 0;
    /**
     * Assigned only when at least one subquery was appended. A string that holds only query.*
     * entries leaves it null, and null is what the loaders then receive.
     */
    String finalSQL = null;

    /*
     * free.content = query
     * item.category = query
     * item.name = query
     * item.description = query
     * item.*tags = query
     * item.provider = query
     * item.object_type = query
     * address.*key* = query
     * item.attribute = query
     * safe.name=query
     * safe.description=query
     * safe.tags=query
     * order=distance/name
     */

    private static final String ITEM_FREE_CONTENT_IN_ITEM_CLAUSE =
            new String("(ITEM_ENTITIES.NAME ?func (?val) OR ITEM_ENTITIES.DESCRIPTION ?func (?val))");

    /**
     * Tag side of an item free-text search. It runs inside the IN_TAG template, which joins items
     * to their tags through LINK_ENTITIES and skips deleted links and deleted tags.
     */
    private static final String ITEM_FREE_CONTENT_IN_TAG_CLAUSE = new String("(TAG_ENTITIES.value ?func (?val))");

    /**
     * Every template ends with WHERE or with AND, so the grouped clauses can be appended straight
     * after it.
     */
    private static final String SELECT_ITEM_FREE_CONTENT_IN_ITEM_TEMPLATE =
            new String("SELECT ITEM_ENTITIES._ID FROM ITEM_ENTITIES WHERE ");

    private static final String SELECT_ITEM_FREE_CONTENT_IN_TAG_TEMPLATE =
            new String(
                    "SELECT ITEM_ENTITIES._ID FROM ITEM_ENTITIES, LINK_ENTITIES, TAG_ENTITIES WHERE ITEM_ENTITIES.ENTITY_ID=LINK_ENTITIES.ENTITY_ID "
                            + " AND NOT LINK_ENTITIES.DELETED AND NOT TAG_ENTITIES.DELETED "
                            + " AND TAG_ENTITIES.ENTITY_ID=LINK_ENTITIES.TO_ENTITY_ID AND");

    /**
     * In these clause templates, ?func is replaced by the SQL operator from getOperator and ?val
     * by a numbered placeholder such as ?3. The parentheses around ?val stay in the final SQL.
     */
    private static final String ITEM_NAME_CLAUSE = new String("(NAME ?func (?val))");

    private static final String ITEM_DESCRIPTION_CLAUSE = new String("(DESCRIPTION ?func (?val))");

    private static final String ITEM_OBJECT_TYPE_CLAUSE = new String("(OBJECT_TYPE ?func (?val))");

    private static final String ITEM_PROVIDER_NAME_CLAUSE = new String("(PROVIDER_NAME ?func (?val))");

    private static final String ITEM_CREATED_AT_CLAUSE = new String("(CREATED_AT ?func (?val))");

    /**
     * One SELECT over ITEM_ENTITIES holds all conditions on direct item columns. Name,
     * description, provider, object type and creation-time conditions are ANDed inside it rather
     * than intersected.
     */
    private static final String SELECT_ITEM_TEMPLATE = new String("SELECT ITEM_ENTITIES._ID FROM ITEM_ENTITIES WHERE ");

    private static final String ITEM_TAG_CLAUSE = new String("(TAG_ENTITIES.value ?func (?val))");

    private static final String SELECT_ITEM_TAG_TEMPLATE =
            new String(
                    "SELECT ITEM_ENTITIES._ID FROM ITEM_ENTITIES, LINK_ENTITIES, TAG_ENTITIES WHERE ITEM_ENTITIES.ENTITY_ID=LINK_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED AND NOT TAG_ENTITIES.DELETED "
                            + " AND TAG_ENTITIES.ENTITY_ID=LINK_ENTITIES.TO_ENTITY_ID AND");

    /**
     * Compares the name of a linked safe. The item template joins through LINK_ENTITIES to
     * SAFE_ENTITIES. searchSafesParse reuses this clause against SAFE_ENTITIES alone for
     * safe.name.
     */
    private static final String SAFE_NAME_CLAUSE = new String("(SAFE_ENTITIES.name ?func (?val))");

    private static final String SELECT_ITEM_SAFE_NAME_TEMPLATE =
            new String(
                    "SELECT ITEM_ENTITIES._ID FROM ITEM_ENTITIES, LINK_ENTITIES, SAFE_ENTITIES WHERE ITEM_ENTITIES.ENTITY_ID=LINK_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED AND NOT SAFE_ENTITIES.DELETED "
                            + " AND SAFE_ENTITIES.ENTITY_ID=LINK_ENTITIES.TO_ENTITY_ID AND");

    /**
     * Both the attribute name and the value are bound placeholders, so the attribute name never
     * appears in the SQL text.
     */
    private static final String ATTRIBUTE_CLAUSE =
            new String("(ITEM_ATTRIBUTES.KEY=?key AND  ITEM_ATTRIBUTES.TEXT_VALUE ?func (?val))");

    /**
     * Attribute rows are selected by ENTITY_LOCAL_ID renamed to _ID, so they can intersect with
     * ITEM_ENTITIES._ID from the other subqueries. Deleted attribute rows are skipped.
     */
    private static final String SELECT_ITEM_ATTRIBUTE_TEMPLATE =
            new String("SELECT ITEM_ATTRIBUTES.ENTITY_LOCAL_ID as _ID FROM ITEM_ATTRIBUTES WHERE NOT ITEM_ATTRIBUTES.DELETED AND ");

    /**
     * ?addr is replaced by a column name (the address key with its prefix removed); only ?val is
     * bound.
     */
    private static final String ADDRESS_CLAUSE = new String("(?addr ?func (?val))");

    private static final String SELECT_ITEM_ADDRESS_TEMPLATE =
            new String("SELECT ITEM_ADDRESSES.ENTITY_LOCAL_ID as _ID FROM ITEM_ADDRESSES WHERE ");

    /**
     * GEOMETRY_BBOX_CLAUSE Template
     */
    private static final String GEOMETRY_BBOX_CLAUSE = new String(
            "(MbrIntersects(BuildMbr(?x1, ?y1, ?x2, ?y2), ITEM_GEOMETRIES.GEOMETRY))");

    /**
     * GEOMETRY_CIRCLE_CLAUSE Template
     */
    private static final String GEOMETRY_CIRCLE_CLAUSE = new String(
            "MbrIntersects(BuildCircleMBR(?x, ?y, ?r), ITEM_GEOMETRIES.GEOMETRY) "
                    + "AND Distance(TRANSFORM(GeomFromText('POINT(?x ?y)', 4326), 2163), TRANSFORM(ITEM_GEOMETRIES.GEOMETRY, 2163)) <=?r");

    /**
     * GEOMETRY_TRACK Template
     */
    private static final String GEOMETRY_TRACK_LINE_PART = new String("GeomFromText('LINESTRING(?track)', 4326)");
    /**
     * ?track is replaced by a whole GeomFromText linestring. It is first used in an MBR widened by
     * ?r on every side, as a coarse overlap test, and then in the Distance comparison. Both
     * geometries are transformed to SRID 2163 before Distance is taken.
     */
    private static final String GEOMETRY_TRACK_CLAUSE =
            new String(
                    "MbrIntersects(BuildMbr(MbrMinX(?track)-?r, MbrMinY(?track)-?r, MbrMaxX(?track)+?r, MbrMaxY(?track)+?r),ITEM_GEOMETRIES.GEOMETRY) AND "
                            + "Distance(TRANSFORM(?track ,2163), TRANSFORM(ITEM_GEOMETRIES.GEOMETRY, 2163)) <=?r");

    /**
     * One SELECT over ITEM_GEOMETRIES. Its box, circle and track conditions are all ANDed in a
     * single WHERE.
     */
    private static final String SELECT_ITEM_GEOMETRY_TEMPLATE =
            new String("SELECT ITEM_GEOMETRIES.ENTITY_LOCAL_ID as _ID FROM ITEM_GEOMETRIES WHERE  ");

    /**
     * Name-or-description side of a safe free-text search. As with items, the same ?N is used for
     * both columns.
     */
    private static final String SAFE_FREE_CONTENT_IN_SAFE_CLAUSE =
            new String("(SAFE_ENTITIES.NAME ?func (?val) OR SAFE_ENTITIES.DESCRIPTION ?func (?val))");

    private static final String SAFE_FREE_CONTENT_IN_TAG_CLAUSE = new String("(TAG_ENTITIES.value ?func (?val))");

    private static final String SELECT_SAFE_FREE_CONTENT_IN_SAFE_TEMPLATE =
            new String("SELECT SAFE_ENTITIES._ID FROM SAFE_ENTITIES WHERE ");

    /**
     * Joins safes to their tags through LINK_ENTITIES, skipping deleted links and tags. Its
     * results are UNIONed with the name/description subquery.
     */
    private static final String SELECT_SAFE_FREE_CONTENT_IN_TAG_TEMPLATE =
            new String(
                    "SELECT SAFE_ENTITIES._ID FROM SAFE_ENTITIES, LINK_ENTITIES, TAG_ENTITIES WHERE SAFE_ENTITIES.ENTITY_ID=LINK_ENTITIES.ENTITY_ID "
                            + " AND NOT LINK_ENTITIES.DELETED AND NOT TAG_ENTITIES.DELETED "
                            + " AND TAG_ENTITIES.ENTITY_ID=LINK_ENTITIES.TO_ENTITY_ID AND");

    private static final String SAFE_DESCRIPTION_CLAUSE = new String("(DESCRIPTION ?func (?val))");

    private static final String SAFE_CREATED_AT_CLAUSE = new String("(CREATED_AT ?func (?val))");

    /**
     * One SELECT over SAFE_ENTITIES carries the name, description and creation-time conditions of
     * a safe search.
     */
    private static final String SELECT_SAFE_TEMPLATE = new String("SELECT SAFE_ENTITIES._ID FROM SAFE_ENTITIES WHERE ");

    private static final String SAFE_TAG_CLAUSE = new String("(TAG_ENTITIES.value ?func (?val))");

    private static final String SELECT_SAFE_TAG_TEMPLATE =
            new String(
                    "SELECT SAFE_ENTITIES._ID FROM SAFE_ENTITIES, LINK_ENTITIES, TAG_ENTITIES WHERE SAFE_ENTITIES.ENTITY_ID=LINK_ENTITIES.ENTITY_ID AND NOT LINK_ENTITIES.DELETED AND NOT TAG_ENTITIES.DELETED "
                            + " AND TAG_ENTITIES.ENTITY_ID=LINK_ENTITIES.TO_ENTITY_ID AND");

    /**
     * Parses an item search in two passes. The first fills one list per condition kind; the second
     * turns the lists into SQL while appending arguments to finalWhereArgs. It throws
     * IllegalArgumentException on any grammar, key, date, shape or paging error. The mapsafe
     * argument is not used in the shown body.
     */
    private void searchItemsParse(final Mapsafe mapsafe, final String searchString) {
        // matches() requires the entire string to fit the grammar. This rejects input that find()
        // alone would partly accept.
        Matcher validator = VALIDATION_PATTERN.matcher(searchString);
        if (!validator.matches()) {
            throw new IllegalArgumentException("Invalid search string: \"" + searchString + "\"");
        }
        // Each SearchEntry is one bracketed entry. Entries with the same key are ANDed later, and
        // the values inside an entry are ORed.
        List<SearchEntry> freeContentValues, nameValues, descriptionValues, providerValues, objectTypeValues, tagValues, attributeValues, safeNameValues, createdAtValues;
        freeContentValues = new ArrayList<SearchEntry>();
        nameValues = new ArrayList<SearchEntry>();
        descriptionValues = new ArrayList<SearchEntry>();
        providerValues = new ArrayList<SearchEntry>();
        objectTypeValues = new ArrayList<SearchEntry>();
        tagValues = new ArrayList<SearchEntry>();
        attributeValues = new ArrayList<SearchEntry>();
        safeNameValues = new ArrayList<SearchEntry>();
        createdAtValues = new ArrayList<SearchEntry>();
        // Keyed by address column name, so repeated entries for one column stay together in a
        // list.
        Map<String, List<SearchEntry>> addressValues = new HashMap<String, List<SearchEntry>>();

        // One list element per entry. Each row of its double[][] is one |-separated value; for
        // example, an entry with two bounding boxes gives two rows of four numbers.
        List<double[][]> proximityBBox = new ArrayList<double[][]>();
        List<double[][]> proximityCircle = new ArrayList<double[][]>();
        List<double[][]> proximityTrack = new ArrayList<double[][]>();

        Matcher matcher = KEY_VALUE_PATTERN.matcher(searchString);
        while (matcher.find()) {
            String key = matcher.group(1);

            // Dotted keys must be known, while dotless keys fall through to the attribute search
            // at the end of the chain.
            if (key.contains(".")) {
                if (!ITEM_KEYS.contains(key) && !ADDRESS_KEYS.contains(key) && !GEOMETRY_KEYS.contains(key)
                        && !MOD_KEYS.contains(key)) {
                    throw new IllegalArgumentException("Unknown key: \"" + key + "\"");
                }
            }

            // Group 2 can only be one of the eight operators the regex allows, so parse does not
            // throw here.
            SearchOperator op = SearchOperator.parse(matcher.group(2));
            String rawValues = matcher.group(3);

            // Always yields at least one value, because the regex requires at least one character
            // between the outer quotes.
            String values[] = rawValues.split(SPLIT_PATTERN);

            if (STRICT_MATCH_KEYS.contains(key)) {
                op = SearchOperator.STRICT_EQ;
            }

            // Doubled quotes are unescaped first, then the operator adds its wildcards. With = the
            // value O''Hara becomes %O'Hara%, and with =^ it becomes O'Hara%.
            for (int i = 0; i < values.length; i++) {
                values[i] = op.transformParameter(values[i].replace("''", "'")).toString();
            }

            if (CONTENT_KEY_CONTENT.equals(key)) {
                freeContentValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_ITEM_NAME.equals(key)) {
                nameValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_ITEM_DESCRIPTION.equals(key)) {
                descriptionValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_ITEM_PROVIDER.equals(key)) {
                providerValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_ITEM_OBJECT_TYPE.equals(key)) {
                objectTypeValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_ITEM_TAGS.equals(key)) {
                tagValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_SAFE_NAME.equals(key)) {
                safeNameValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_CATEGORY.equals(key)) {
                // The category is the item's "category" attribute, the one its order sorts by.
                attributeValues.add(new SearchEntry("category", op, values));
            } else if (ADDRESS_KEYS.contains(key)) {
                // Strips the prefix so the key becomes the address column name. Example:
                // address.city becomes city.
                key = key.replaceAll("address.", "");
                List<SearchEntry> valuesList = addressValues.get(key);
                // Creates the column's list on the first entry; put() below stores it back under
                // the same key.
                if (valuesList == null) {
                    valuesList = new ArrayList<SearchEntry>();
                }
                valuesList.add(new SearchEntry(key, op, values));
                addressValues.put(key, valuesList);
            } else if (CONTENT_KEY_ITEM_CREATED_AT.equals(key)) {
                // Dates are re-split from rawValues, so the text handed to parseDate has none of
                // the wildcards the operator added. A null result counts as unparsable. Each value
                // is then replaced by milliseconds since the epoch, which is compared with the
                // operator's SQL symbol.
                final String[] dateValues = rawValues.split(SPLIT_PATTERN);
                for (int i = 0; i < values.length; i++) {
                    final Date parsedDate = MapSafeContract.DateFormats.parseDate(dateValues[i]);
                    if (parsedDate == null) {
                        throw new IllegalArgumentException("Error parsing date:" + dateValues[i]);
                    }
                    values[i] = "" + parsedDate.getTime();
                }
                createdAtValues.add(new SearchEntry(key, op, values));
            } else if (GEO_KEY_BBOX.equals(key)) {
                // Each value needs exactly four numbers. Double.parseDouble throws
                // NumberFormatException on non-numeric text, and that exception leaves the method
                // as is.
                double[][] params = new double[values.length][];
                for (int j = 0; j < values.length; j++) {
                    String[] coords = values[j].split(",");
                    if (coords.length != 4) {
                        throw new IllegalArgumentException(
                                "Bounding Box must be specified with 2 points (latNE,lonNE,latSW,lonSW)");
                    }
                    params[j] = new double[coords.length];
                    int i = 0;
                    for (String s : coords) {
                        params[j][i++] = Double.parseDouble(s);
                    }
                }
                proximityBBox.add(params);
            } else if (GEO_KEY_CIRCLE.equals(key)) {
                // Each circle value needs exactly three numbers: radius, latitude, longitude, in
                // that order.
                double[][] params = new double[values.length][];
                for (int j = 0; j < values.length; j++) {
                    String[] coords = values[j].split(",");
                    if (coords.length != 3) {
                        throw new IllegalArgumentException(
                                "Circle must be specified with 3 parameters (radius, lat, lon)");
                    }
                    params[j] = new double[coords.length];
                    int i = 0;
                    for (String s : coords) {
                        params[j][i++] = Double.parseDouble(s);
                    }
                }
                proximityCircle.add(params);
            } else if (GEO_KEY_TRACK.equals(key)) {
                double[][] params = new double[values.length][];
                for (int j = 0; j < values.length; j++) {
                    String[] coords = values[j].split(",");
                    // An odd count means a radius followed by whole lat,lon pairs. Example:
                    // 100,10,20,11,21 is radius 100 and two points.
                    if (coords.length % 2 != 1) {
                        throw new IllegalArgumentException(
                                "The track must be specified starting with radius followed by lat,lon pairs");
                    }
                    params[j] = new double[coords.length];
                    int i = 0;
                    for (String s : coords) {
                        params[j][i++] = Double.parseDouble(s);
                    }
                }
                proximityTrack.add(params);
            } else if (MOD_KEY_ORDER.equals(key)) {
                // An order entry must hold a single value made only of key characters. The last
                // one seen wins if several are given.
                if (values.length != 1 || !ORDER_VALUE_PATTERN.matcher(values[0]).matches()) {
                    throw new IllegalArgumentException("Invalid order parameter: \"'" + rawValues + "\"'");
                }
                order = values[0];
            } else if (MOD_KEY_LIMIT.equals(key)) {
                if (values.length != 1) {
                    throw new IllegalArgumentException("Invalid limit parameter: \"'" + rawValues + "\"'");
                }

                // The IllegalArgumentException thrown for a negative number is not caught by the
                // NumberFormatException handler, so it reaches the caller with its own message.
                try {
                    limit = Integer.parseInt(values[0]);
                    if (limit < 0) {
                        throw new IllegalArgumentException("Limit must not be negative");
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid limit parameter: \"'" + rawValues
                            + "\"'. Should be valid integer");
                }
            } else if (MOD_KEY_OFFSET.equals(key)) {
                if (values.length != 1) {
                    throw new IllegalArgumentException("Invalid offset parameter: \"'" + rawValues + "\"'");
                }

                // Same rules as the limit: a single integer, not negative; a later query.offset
                // entry overrides an earlier one.
                try {
                    offset = Integer.parseInt(values[0]);
                    if (offset < 0) {
                        throw new IllegalArgumentException("Offset must not be negative");
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid offset parameter: \"'" + rawValues
                            + "\"'. Should be valid integer");
                }
            } else {
                // Only dotless keys reach this branch, because every dotted key that passed
                // validation is handled above. The Uri-decoded key becomes the bound attribute
                // name.
                attributeValues.add(new SearchEntry(Uri.decode(key), op, values));
            }
        }

        // True once some subquery is already in sqlBuilder. Each later subquery is then prefixed
        // with INTERSECT, and at the end the flag decides whether finalSQL is set.
        boolean useUnion = false;
        // Next placeholder number. It starts at 1 because SQLite numbers ?N from 1 and the first
        // element of finalWhereArgs answers ?1.
        int pos = 1;

        // Free search
        if (freeContentValues.size() > 0) {
            // The item-side and tag-side subqueries are built in parallel with identical
            // placeholder numbers. The arguments are added only once, because both subqueries
            // refer to the same ?N.
            useUnion = true;
            StringBuilder sbItem = new StringBuilder(SELECT_ITEM_FREE_CONTENT_IN_ITEM_TEMPLATE);
            StringBuilder sbTag = new StringBuilder(SELECT_ITEM_FREE_CONTENT_IN_TAG_TEMPLATE);
            boolean isFirst = false;
            for (SearchEntry entry : freeContentValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sbItem.append(" AND ");
                    sbTag.append(" AND ");
                }
                // Example: two free.content entries with 2 and 1 values. The first uses ?1 and ?2
                // and moves pos to 3; the second uses ?3.
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sbItem.append("(");
                        sbTag.append("(");
                        isFirst1 = true;
                    } else {
                        sbItem.append(" OR ");
                        sbTag.append(" OR ");
                    }
                    // ?val occurs twice in this clause, and both occurrences become the same ?N,
                    // so one argument is tested against both name and description.
                    sbItem.append(ITEM_FREE_CONTENT_IN_ITEM_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i))
                            .replaceAll("\\?func", func));
                    sbTag.append(ITEM_FREE_CONTENT_IN_TAG_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i))
                            .replaceAll("\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sbItem.append(")");
                sbTag.append(")");
            }

            // SQLite evaluates compound operators left to right, so any INTERSECT appended later
            // applies to the whole union.
            sqlBuilder.append(sbItem).append(" UNION ").append(sbTag);
        }

        // Shared by the five loops below, so name, description, provider, object type and
        // creation-time entries are all ANDed inside one WHERE.
        boolean isFirst = false;
        // Name query
        {
            // Example: [item.name='a'|'b'][item.description='c'] with pos starting at 1 gives
            // (NAME LIKE (?1) OR NAME LIKE (?2)) AND ( DESCRIPTION LIKE (?3)) with the arguments
            // %a%, %b% and %c%.
            StringBuilder sb = new StringBuilder(SELECT_ITEM_TEMPLATE);
            for (SearchEntry entry : nameValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append("(");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(ITEM_NAME_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll("\\?func",
                            func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(")");
            }

            //
            // Description query
            //

            for (SearchEntry entry : descriptionValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(ITEM_DESCRIPTION_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i))
                            .replaceAll("\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(")");
            }

            //
            // Provider query
            //

            for (SearchEntry entry : providerValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(ITEM_PROVIDER_NAME_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                            "\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(")");
            }

            //
            // Object type query
            //

            for (SearchEntry entry : objectTypeValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(ITEM_OBJECT_TYPE_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                            "\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(")");
            }

            //
            // Created at query
            //

            for (SearchEntry entry : createdAtValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(ITEM_CREATED_AT_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                            "\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(" ) ");
            }

            // The ITEM_ENTITIES subquery is added only when at least one of the five lists had an
            // entry; otherwise its bare template would be left dangling after WHERE.
            if (isFirst) {
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Tag query
        {
            // Tags are a separate subquery because they need the LINK_ENTITIES join. isFirst is
            // reset so that its first entry gets no leading AND.
            if (tagValues.size() > 0) {
                StringBuilder sb = new StringBuilder(SELECT_ITEM_TAG_TEMPLATE);
                isFirst = false;
                for (SearchEntry entry : tagValues) {
                    final String func = entry.operator.getOperator();
                    if (!isFirst) {
                        isFirst = true;
                    } else {
                        sb.append(" AND ");
                    }
                    int size = entry.values.length;
                    boolean isFirst1 = false;
                    for (int i = 0; i < size; i++) {
                        if (!isFirst1) {
                            sb.append(" ( ");
                            isFirst1 = true;
                        } else {
                            sb.append(" OR ");
                        }
                        sb.append(ITEM_TAG_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                                "\\?func", func));
                        finalWhereArgs.add(entry.values[i]);
                    }
                    pos += size;
                    sb.append(" ) ");
                }
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Safe name query
        {
            // Items are kept here when some linked, non-deleted safe has a matching name.
            if (safeNameValues.size() > 0) {
                StringBuilder sb = new StringBuilder(SELECT_ITEM_SAFE_NAME_TEMPLATE);
                isFirst = false;
                for (SearchEntry entry : safeNameValues) {
                    final String func = entry.operator.getOperator();
                    if (!isFirst) {
                        isFirst = true;
                    } else {
                        sb.append(" AND ");
                    }
                    int size = entry.values.length;
                    boolean isFirst1 = false;
                    for (int i = 0; i < size; i++) {
                        if (!isFirst1) {
                            sb.append(" ( ");
                            isFirst1 = true;
                        } else {
                            sb.append(" OR ");
                        }
                        sb.append(SAFE_NAME_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                                "\\?func", func));
                        finalWhereArgs.add(entry.values[i]);
                    }
                    pos += size;
                    sb.append(" ) ");
                }
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Attribute query
        {
            // Category and dotless attribute keys share one subquery. Each entry binds its own
            // attribute name.
            if (attributeValues.size() > 0) {
                StringBuilder sb = new StringBuilder(SELECT_ITEM_ATTRIBUTE_TEMPLATE);
                isFirst = false;
                for (SearchEntry entry : attributeValues) {
                    final String func = entry.operator.getOperator();
                    if (!isFirst) {
                        isFirst = true;
                    } else {
                        sb.append(" AND ");
                    }
                    int size = entry.values.length;
                    boolean isFirst1 = false;
                    // The attribute name is added to the arguments once, before its values, so it
                    // takes the number pos and the values follow it.
                    if (size > 0) {
                        finalWhereArgs.add(entry.key);
                    }
                    for (int i = 0; i < size; i++) {
                        if (!isFirst1) {
                            sb.append(" ( ");
                            isFirst1 = true;
                        } else {
                            sb.append(" OR ");
                        }
                        // Every OR branch repeats the key placeholder ?pos. Example: entry color
                        // with values red and blue at pos 4 gives ?4 bound to "color", ?5 and ?6
                        // bound to the values, and pos moves to 7.
                        sb.append(ATTRIBUTE_CLAUSE.toString().replaceAll("\\?key", "\\?" + pos).replaceAll(
                                "\\?val", "\\?" + (pos + i + 1)).replaceAll("\\?func", func));
                        finalWhereArgs.add(entry.values[i]);
                    }
                    // One extra step accounts for the attribute-name argument added before the
                    // values.
                    pos += size + 1;
                    sb.append(" ) ");
                }
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Address query
        {
            // HashMap iteration order decides the order of the column groups. Placeholders are
            // numbered in that same order, so the SQL and the arguments still match.
            if (addressValues.size() > 0) {
                StringBuilder sb = new StringBuilder(SELECT_ITEM_ADDRESS_TEMPLATE);
                isFirst = false;
                for (Map.Entry<String, List<SearchEntry>> keyEntry : addressValues.entrySet()) {
                    for (SearchEntry entry : keyEntry.getValue()) {
                        final String func = entry.operator.getOperator();
                        if (!isFirst) {
                            isFirst = true;
                        } else {
                            sb.append(" AND ");
                        }
                        int size = entry.values.length;
                        boolean isFirst1 = false;
                        for (int i = 0; i < size; i++) {
                            if (!isFirst1) {
                                sb.append(" ( ");
                                isFirst1 = true;
                            } else {
                                sb.append(" OR ");
                            }
                            // The column name is substituted as text; ?val becomes the numbered
                            // placeholder.
                            sb.append(ADDRESS_CLAUSE.toString().replaceAll("\\?addr", keyEntry.getKey()).replaceAll(
                                    "\\?val", "\\?" + (pos + i)).replaceAll("\\?func", func));
                            finalWhereArgs.add(entry.values[i]);
                        }
                        pos += size;
                        sb.append(" ) ");
                    }
                }
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Proximity query
        {
            // Geometry numbers are written into the SQL text, so this block adds no arguments and
            // leaves pos unchanged.
            boolean isFirstGeom = false;
            StringBuilder sbMBR = new StringBuilder(SELECT_ITEM_GEOMETRY_TEMPLATE);

            for (double[][] bboxValues : proximityBBox) {
                if (!isFirstGeom) {
                    isFirstGeom = true;
                } else {
                    sbMBR.append(" AND ");
                }
                int size = bboxValues.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sbMBR.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sbMBR.append(" OR ");
                    }
                    // x is longitude and y is latitude. For latNE,lonNE,latSW,lonSW = 10,20,5,15
                    // this gives BuildMbr(20.0, 10.0, 15.0, 5.0).
                    sbMBR.append(GEOMETRY_BBOX_CLAUSE.toString().replaceAll("\\?x1", "" + bboxValues[i][1])
                            .replaceAll("\\?y1", "" + bboxValues[i][0]).replaceAll("\\?x2", "" + bboxValues[i][3])
                            .replaceAll("\\?y2", "" + bboxValues[i][2]));
                }
                sbMBR.append(" ) ");
            }
            for (double[][] circleValues : proximityCircle) {
                if (!isFirstGeom) {
                    isFirstGeom = true;
                } else {
                    sbMBR.append(" AND ");
                }
                int size = circleValues.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sbMBR.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sbMBR.append(" OR ");
                    }
                    // Replacing ?x leaves ?y and ?r untouched. For radius,lat,lon = 500,10,20 this
                    // gives BuildCircleMBR(20.0, 10.0, 500.0) and POINT(20.0 10.0) in the Distance
                    // test.
                    sbMBR.append(GEOMETRY_CIRCLE_CLAUSE.toString().replaceAll("\\?x", "" + circleValues[i][2])
                            .replaceAll("\\?y", "" + circleValues[i][1])
                            .replaceAll("\\?r", "" + circleValues[i][0]));
                }
                sbMBR.append(" ) ");
            }
            for (double[][] trackValues : proximityTrack) {
                if (!isFirstGeom) {
                    isFirstGeom = true;
                } else {
                    sbMBR.append(" AND ");
                }
                int size = trackValues.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sbMBR.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sbMBR.append(" OR ");
                    }
                    StringBuilder sbTrack = new StringBuilder();
                    boolean isFirst2 = false;
                    // j starts after the radius and steps by pairs, reading the latitude at j and
                    // the longitude at j+1, then writes them longitude first. Example:
                    // 100,10,20,11,21 becomes 20.0 10.0 , 21.0 11.0.
                    for (int j = 1; j < trackValues[i].length; j += 2) {
                        if (!isFirst2) {
                            isFirst2 = true;
                        } else {
                            sbTrack.append(" , ");
                        }
                        sbTrack.append(trackValues[i][j + 1]).append(" ").append(trackValues[i][j]);
                    }
                    // The wrapped linestring replaces every ?track in the clause: the four MBR
                    // bounds and the Distance argument.
                    String part = GEOMETRY_TRACK_LINE_PART.toString().replaceAll("\\?track", sbTrack.toString());
                    sbMBR.append(GEOMETRY_TRACK_CLAUSE.toString().replaceAll("\\?track", part).replaceAll("\\?r",
                            "" + trackValues[i][0]));
                }
                sbMBR.append(" ) ");
            }
            if (isFirstGeom) {
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sbMBR);
                useUnion = true;
            }

        }

        // Closes the parenthesis opened by the initial text of sqlBuilder.
        sqlBuilder.append(")");

        // With no condition at all, finalSQL keeps its null value even though sqlBuilder now holds
        // text.
        if (useUnion) {
            finalSQL = sqlBuilder.toString();
        }
    }

    /**
     * Uses the same grammar and placeholder scheme as searchItemsParse but accepts only safe keys.
     * There are no attribute, address or geometry subqueries, and a dotless key is rejected
     * instead of becoming an attribute search.
     */
    private void searchSafesParse(final Mapsafe mapsafe, final String searchString) {
        Matcher validator = VALIDATION_PATTERN.matcher(searchString);
        if (!validator.matches()) {
            throw new IllegalArgumentException("Invalid search string: \"" + searchString + "\"");
        }
        List<SearchEntry> freeContentValues, nameValues, descriptionValues, tagValues, createdAtValues;
        freeContentValues = new ArrayList<SearchEntry>();
        nameValues = new ArrayList<SearchEntry>();
        descriptionValues = new ArrayList<SearchEntry>();
        tagValues = new ArrayList<SearchEntry>();
        createdAtValues = new ArrayList<SearchEntry>();
        Matcher matcher = KEY_VALUE_PATTERN.matcher(searchString);
        while (matcher.find()) {
            String key = matcher.group(1);

            if (key.contains(".")) {
                // Address, geometry and item keys are rejected in a safe search.
                if (!SAFE_KEYS.contains(key) && !MOD_KEYS.contains(key)) {
                    throw new IllegalArgumentException("Unknown key: \"" + key + "\"");
                }
            }

            SearchOperator op = SearchOperator.parse(matcher.group(2));
            String rawValues = matcher.group(3);

            String values[] = rawValues.split(SPLIT_PATTERN);

            if (STRICT_MATCH_KEYS.contains(key)) {
                op = SearchOperator.STRICT_EQ;
            }

            for (int i = 0; i < values.length; i++) {
                values[i] = op.transformParameter(values[i].replace("''", "'")).toString();
            }

            if (CONTENT_KEY_CONTENT.equals(key)) {
                freeContentValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_SAFE_NAME.equals(key)) {
                nameValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_SAFE_DESCRIPTION.equals(key)) {
                descriptionValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_SAFE_TAGS.equals(key)) {
                tagValues.add(new SearchEntry(key, op, values));
            } else if (CONTENT_KEY_SAFE_CREATED_AT.equals(key)) {
                final String[] dateValues = rawValues.split(SPLIT_PATTERN);
                for (int i = 0; i < values.length; i++) {
                    final Date parsedDate = MapSafeContract.DateFormats.parseDate(dateValues[i]);
                    if (parsedDate == null) {
                        throw new IllegalArgumentException("Error parsing date:" + dateValues[i]);
                    }
                    values[i] = "" + parsedDate.getTime();
                }
                createdAtValues.add(new SearchEntry(key, op, values));
            } else if (MOD_KEY_ORDER.equals(key)) {
                // Only the value count is checked here. searchSafes later rejects any order other
                // than safe.name.
                if (values.length != 1) {
                    throw new IllegalArgumentException("Invalid order parameter: \"'" + rawValues + "\"'");
                }
                order = values[0];
            } else if (MOD_KEY_LIMIT.equals(key)) {
                if (values.length != 1) {
                    throw new IllegalArgumentException("Invalid limit parameter: \"'" + rawValues + "\"'");
                }

                try {
                    limit = Integer.parseInt(values[0]);
                    if (limit < 0) {
                        throw new IllegalArgumentException("Limit must not be negative");
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid limit parameter: \"'" + rawValues
                            + "\"'. Should be valid integer");
                }
            } else if (MOD_KEY_OFFSET.equals(key)) {
                if (values.length != 1) {
                    throw new IllegalArgumentException("Invalid offset parameter: \"'" + rawValues + "\"'");
                }

                try {
                    offset = Integer.parseInt(values[0]);
                    if (offset < 0) {
                        throw new IllegalArgumentException("Offset must not be negative");
                    }
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Invalid offset parameter: \"'" + rawValues
                            + "\"'. Should be valid integer");
                }
            } else {
                // Reached by dotless keys, which the dotted-key check above lets through.
                throw new IllegalArgumentException("Invalid search key: \"" + key + "\"");
            }
        }

        boolean useUnion = false;
        int pos = 1;

        // Free search
        if (freeContentValues.size() > 0) {
            // Same UNION construction as the item free-text search, against SAFE_ENTITIES and safe
            // tags.
            useUnion = true;
            StringBuilder sbItem = new StringBuilder(SELECT_SAFE_FREE_CONTENT_IN_SAFE_TEMPLATE);
            StringBuilder sbTag = new StringBuilder(SELECT_SAFE_FREE_CONTENT_IN_TAG_TEMPLATE);
            boolean isFirst = false;
            for (SearchEntry entry : freeContentValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sbItem.append(" AND ");
                    sbTag.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sbItem.append("(");
                        sbTag.append("(");
                        isFirst1 = true;
                    } else {
                        sbItem.append(" OR ");
                        sbTag.append(" OR ");
                    }
                    sbItem.append(SAFE_FREE_CONTENT_IN_SAFE_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i))
                            .replaceAll("\\?func", func));
                    sbTag.append(SAFE_FREE_CONTENT_IN_TAG_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i))
                            .replaceAll("\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sbItem.append(")");
                sbTag.append(")");
            }

            // The later INTERSECTs apply to this union as a whole, because SQLite evaluates
            // compound operators left to right.
            sqlBuilder.append(sbItem).append(" UNION ").append(sbTag);
        }

        // Shared by the name, description and creation-time loops, which AND into one
        // SAFE_ENTITIES subquery.
        boolean isFirst = false;
        // Name query
        {
            StringBuilder sb = new StringBuilder(SELECT_SAFE_TEMPLATE);
            for (SearchEntry entry : nameValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append("(");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(SAFE_NAME_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll("\\?func",
                            func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(")");
            }

            //
            // Description query
            //

            for (SearchEntry entry : descriptionValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(SAFE_DESCRIPTION_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                            "\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(")");
            }

            //
            // Created at query
            //

            for (SearchEntry entry : createdAtValues) {
                final String func = entry.operator.getOperator();
                if (!isFirst) {
                    isFirst = true;
                } else {
                    sb.append(" AND ");
                }
                int size = entry.values.length;
                boolean isFirst1 = false;
                for (int i = 0; i < size; i++) {
                    if (!isFirst1) {
                        sb.append(" ( ");
                        isFirst1 = true;
                    } else {
                        sb.append(" OR ");
                    }
                    sb.append(SAFE_CREATED_AT_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                            "\\?func", func));
                    finalWhereArgs.add(entry.values[i]);
                }
                pos += size;
                sb.append(" ) ");
            }

            // The SAFE_ENTITIES subquery is added only if one of its three lists contributed a
            // condition.
            if (isFirst) {
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Tag query
        {
            // Safe tags get their own joined subquery, intersected with the others.
            if (tagValues.size() > 0) {
                StringBuilder sb = new StringBuilder(SELECT_SAFE_TAG_TEMPLATE);
                isFirst = false;
                for (SearchEntry entry : tagValues) {
                    final String func = entry.operator.getOperator();
                    if (!isFirst) {
                        isFirst = true;
                    } else {
                        sb.append(" AND ");
                    }
                    int size = entry.values.length;
                    boolean isFirst1 = false;
                    for (int i = 0; i < size; i++) {
                        if (!isFirst1) {
                            sb.append(" ( ");
                            isFirst1 = true;
                        } else {
                            sb.append(" OR ");
                        }
                        sb.append(SAFE_TAG_CLAUSE.toString().replaceAll("\\?val", "\\?" + (pos + i)).replaceAll(
                                "\\?func", func));
                        finalWhereArgs.add(entry.values[i]);
                    }
                    pos += size;
                    sb.append(" ) ");
                }
                if (useUnion) {
                    sqlBuilder.append(" INTERSECT ");
                }
                sqlBuilder.append(sb);
                useUnion = true;
            }
        }

        // Closes the outer parenthesis; finalSQL stays null when nothing was added.
        sqlBuilder.append(")");

        if (useUnion) {
            finalSQL = sqlBuilder.toString();
        }
    }

    /**
     * Performs safes search
     * 
     * @param mapsafe the mapsafe instance to search in
     * @param searchString the search string
     * @return found safes
     */
    List<Safe> searchSafes(final Mapsafe mapsafe, final String searchString) {
        // Parsing must run first because it fills finalSQL, finalWhereArgs, order, limit and
        // offset. Both accepted cases sort by safe.name ascending, and any other order throws only
        // after parsing.
        searchSafesParse(mapsafe, searchString);
        List<Safe> result;
        if (order != null) {
            if (order.equals(MOD_KEY_ORDER_VALUE_SAFE_NAME)) {
                result = Safe.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "safe.name", "asc", limit, offset);
            } else {
                throw new IllegalArgumentException("Unknown order: \"" + order + "\"");
            }
        } else {
            result = Safe.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                    "safe.name", "asc", limit, offset);
        }
        return result;
    }

    /**
     * Performs safes search
     * 
     * @param mapsafe the mapsafe instance to search in
     * @param searchString the search string
     * @return ids of the found safes
     */
    List<Long> searchSafeIds(final Mapsafe mapsafe, final String searchString) {
        // Same parse and order rules as searchSafes, but loads ids instead of Safe objects.
        searchSafesParse(mapsafe, searchString);
        List<Long> result;
        if (order != null) {
            if (order.equals(MOD_KEY_ORDER_VALUE_SAFE_NAME)) {
                result = Safe.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "safe.name", "asc", limit, offset);
            } else {
                throw new IllegalArgumentException("Unknown order: \"" + order + "\"");
            }
        } else {
            result = Safe.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                    "safe.name", "asc", limit, offset);
        }
        return result;
    }

    /**
     * Items search; the conditions of the different Item properties are intersected
     * 
     * @param mapsafe the mapsafe instance to search in
     * @param searchString the search string
     * @return found items
     */
    List<Item> searchItems(final Mapsafe mapsafe, final String searchString) {
        // Parsing fills the fields read below. Without an order entry the results are sorted by
        // item.name ascending.
        searchItemsParse(mapsafe, searchString);
        List<Item> result;

        if (order != null) {
            if (order.equals(MOD_KEY_ORDER_VALUE_ITEM_NAME)) {
                result = Item.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "item.name", "asc", limit, offset);
            } else if (order.equals(MOD_KEY_ORDER_VALUE_CATEGORY)) {
                // The category order sorts on the "category" column name rather than on the
                // item.category key.
                result = Item.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "category", "asc", limit, offset);
            } else if (order.equals(MOD_KEY_ORDER_VALUE_CREATED_AT)) {
                result = Item.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "item.created_at", "asc", limit, offset);
            } else if (order.contains(MOD_KEY_ORDER_VALUE_DISTANCE)) {
                // Matched with contains rather than equals. Example: item.distance is sent as
                // proximity.distance.
                result = Item.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "proximity." + order.replace("item.", ""), "asc", limit, offset);
            } else {
                // Any other order text is passed as the sort column as is; searchItemsParse has
                // limited it to key characters.
                result = Item.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]), order,
                        "asc", limit, offset);
            }
        } else {
            result = Item.loadSearchResults(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                    "item.name", "asc", limit, offset);
        }
        return result;
    }

    /**
     * Items search; the conditions of the different Item properties are intersected
     * 
     * @param mapsafe the mapsafe instance to search in
     * @param searchString the search string
     * @return ids of the found items
     */
    List<Long> searchItemIds(final Mapsafe mapsafe, final String searchString) {
        // Same order mapping as searchItems, but loads item ids.
        searchItemsParse(mapsafe, searchString);
        List<Long> result;

        if (order != null) {
            if (order.equals(MOD_KEY_ORDER_VALUE_ITEM_NAME)) {
                result = Item.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "item.name", "asc", limit, offset);
            } else if (order.equals(MOD_KEY_ORDER_VALUE_CATEGORY)) {
                result = Item.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "category", "asc", limit, offset);
            } else if (order.equals(MOD_KEY_ORDER_VALUE_CREATED_AT)) {
                result = Item.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "item.created_at", "asc", limit, offset);
            } else if (order.contains(MOD_KEY_ORDER_VALUE_DISTANCE)) {
                result = Item.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                        "proximity." + order.replace("item.", ""), "asc", limit, offset);
            } else {
                result = Item.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]), order,
                        "asc", limit, offset);
            }
        } else {
            result = Item.loadSearchResultIds(mapsafe, finalSQL, finalWhereArgs.toArray(new String[0]),
                    "item.name", "asc", limit, offset);
        }
        return result;
    }

    /**
     * Aggregates values within Item properties dataset
     * 
     * @param mapsafe the mapsafe instance to search in
     * @param searchString the search string
     * @param fieldName the field whose values are aggregated
     * @param method the aggregation method
     * @param additionalParams prefix length for the starts-with aggregation
     * @param aggregationSort the sorting of the aggregated results
     * @return aggregated results
     */
    List<AggregateResult> searchItemsAggregate(final Mapsafe mapsafe, final String searchString, String fieldName,
            AggregateResult.AggregationMethod method, String additionalParams,
            AggregateResult.AggregationSort aggregationSort) {
        String finalFieldName;
        // The field is checked before parsing, so an unknown dotted field fails before any SQL is
        // built.
        if (ITEM_AGGREGATION_KEYS.contains(fieldName) || ADDRESS_KEYS.contains(fieldName)) {
            finalFieldName = fieldName;
        } else if (fieldName.contains(".")) {
            throw new IllegalArgumentException("Unknown aggregation field name: \"" + fieldName + "\"");
        } else {
            // A dotless field name is read as an item attribute, grouped on the attribute value
            // column.
            finalFieldName = "text_value";
        }

        searchItemsParse(mapsafe, searchString);

        // SQLite Specific functions
        String groupBy = null;
        // Builds a SQLite grouping expression. LENGTH groups by value length, STARTSWITH by a
        // prefix and UNIQUE by the value itself.
        switch (method) {
            case LENGTH:
                groupBy = "length(" + finalFieldName + ")";
                break;
            case STARTSWITH:
                // TextUtils.isEmpty covers both null and empty text, and either case falls back to
                // a one-character prefix.
                if (TextUtils.isEmpty(additionalParams)) {
                    additionalParams = "1";
                } else {
                    try {
                        // The parse only checks that the text is an integer; the text itself goes
                        // into the SQL. Example: item.name with "3" gives substr(item.name, 1, 3).
                        Integer.parseInt(additionalParams);
                    } catch (NumberFormatException e) {
                        throw new IllegalArgumentException("Invalid number:" + additionalParams
                                + ". StartsWith aggregation method requires integer additional parameter");
                    }
                }
                groupBy = "substr(" + finalFieldName + ", 1, " + additionalParams + ")";
                break;
            case UNIQUE:
                groupBy = finalFieldName;
                break;
            // Any other method leaves groupBy null.
            default:
                break;
        }

        // The enum constant name of aggregationSort is passed as the sort value, always ascending.
        List<AggregateResult> result = Item.loadAggregateSearchResults(mapsafe, finalSQL,
                finalWhereArgs.toArray(new String[0]), aggregationSort.name(), "asc",
                groupBy, limit, offset);

        return result;
    }

    /**
     * Comparison, LIKE based and strict equality operators of the search string
     *
     */
    private enum SearchOperator {
        /**
         * LIKE, LIKE_START and LIKE_END differ only in where transformParameter puts the %
         * wildcards; the other constants pass values through unchanged.
         */
        LIKE, LE, LT, GT, GE, STRICT_EQ, LIKE_START, LIKE_END;

        /**
         * Appended before or after a parameter to form a LIKE pattern.
         */
        private static StringBuilder PERCENT_CHAR;
        static {
            PERCENT_CHAR = new StringBuilder("%");
        }

        /**
         * Maps the operator text matched by KEY_VALUE_PATTERN group 2 to a constant, and throws
         * IllegalArgumentException for any other text.
         */
        public static SearchOperator parse(final String operatorText) {
            SearchOperator operator;
            if ("=".equals(operatorText)) {
                operator = LIKE;
            } else if ("<=".equals(operatorText)) {
                operator = LE;
            } else if ("<".equals(operatorText)) {
                operator = LT;
            } else if (">".equals(operatorText)) {
                operator = GT;
            } else if (">=".equals(operatorText)) {
                operator = GE;
            } else if ("=^".equals(operatorText)) {
                operator = LIKE_START;
            } else if ("=$".equals(operatorText)) {
                operator = LIKE_END;
            } else if ("==".equals(operatorText)) {
                operator = STRICT_EQ;
            } else {
                throw new IllegalArgumentException("Unknown operator:" + operatorText
                        + "Allowed operators: < > <= >= = == =^ =$");
            }
            return operator;
        }

        /**
         * Returns the SQL operator substituted for ?func. All three LIKE variants return LIKE, and
         * STRICT_EQ returns =.
         */
        public String getOperator() {
            String operatorSymbol;
            switch (this) {
                case LIKE:
                    operatorSymbol = " LIKE ";
                    break;
                case LE:
                    operatorSymbol = " <= ";
                    break;
                case LT:
                    operatorSymbol = " < ";
                    break;
                case GT:
                    operatorSymbol = " > ";
                    break;
                case GE:
                    operatorSymbol = " >= ";
                    break;
                case LIKE_START:
                    operatorSymbol = " LIKE ";
                    break;
                case LIKE_END:
                    operatorSymbol = "LIKE ";
                    break;
                case STRICT_EQ:
                    operatorSymbol = " = ";
                    break;
                default:
                    operatorSymbol = " = ";
                    break;
            }
            return operatorSymbol;
        }

        /**
         * Example with "ab": LIKE gives %ab%, LIKE_START gives ab%, LIKE_END gives %ab, and every
         * other constant returns ab unchanged.
         */
        public String transformParameter(final String parameter) {
            StringBuilder result = new StringBuilder();
            switch (this) {
                case LIKE:
                    result.append(PERCENT_CHAR).append(parameter).append(PERCENT_CHAR);
                    break;
                case LE:
                    result.append(parameter);
                    break;
                case LT:
                    result.append(parameter);
                    break;
                case GT:
                    result.append(parameter);
                    break;
                case GE:
                    result.append(parameter);
                    break;
                case LIKE_START:
                    result.append(parameter).append(PERCENT_CHAR);
                    break;
                case LIKE_END:
                    result.append(PERCENT_CHAR).append(parameter);
                    break;
                case STRICT_EQ:
                    result.append(parameter);
                    break;
                default:
                    break;
            }
            return result.toString();
        }
    }

    /**
     * One bracketed entry after parsing. The SQL builders read its operator for ?func and its
     * values as the arguments to bind.
     */
    private static class SearchEntry {
        /**
         * For attribute entries this is the attribute name that gets bound; for address entries it
         * is the column name written into the SQL.
         */
        protected final String key;
        protected final SearchOperator operator;
        /**
         * Already unescaped and wildcard-wrapped, or converted to milliseconds for creation-date
         * keys. They are ORed within the entry.
         */
        protected final String[] values;

        public SearchEntry(String key, SearchOperator operator, String[] values) {
            this.key = key;
            this.operator = operator;
            this.values = values;
        }
    }
}
