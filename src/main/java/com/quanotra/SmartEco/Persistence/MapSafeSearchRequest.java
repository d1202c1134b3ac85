/*
 * Defines the text syntax of a mapsafe search request, a run of bracketed terms such as key,
 * operator and single-quoted value, along with the regular expressions that find, validate and
 * split those terms. It also names the filter keys, the result-limiting and ordering keys with
 * their order values, and an enum of search operators.
 */
package com.quanotra.SmartEco.Persistence;

import java.util.regex.Pattern;

public class MapSafeSearchRequest {
	/**
	 * One term: a key of letters, digits, dot, underscore, hyphen or slash, one of the listed
	 * operators, then a single-quoted value in which '' stands for a quote. Several values may be
	 * joined by '|'.
	 */
	public static final String KEY_VALUE_STRING    = "\\[([a-zA-Z0-9._\\-/]+)(=|>|>=|<|<=|=\\^|=\\$|==)'((?:(?:(?:[^']|'')+){1})|(?:(?:(?:[^']|'')+){1}(?:(?:'\\|'(?:[^']|'')+)*)))'\\]";
	public static final Pattern KEY_VALUE_PATTERN  = Pattern.compile(KEY_VALUE_STRING);
	/**
	 * Accepts a request only if it consists wholly of one or more terms placed directly after one
	 * another, with nothing before, between or after them.
	 */
	public static final Pattern VALIDATION_PATTERN = Pattern.compile("^(" + KEY_VALUE_STRING + ")+$");
	/**
	 * Captures everything after "query.order=" up to the closing bracket; unlike value terms, the
	 * order value carries no quotes.
	 */
	public static final Pattern ORDER_PATTERN      = Pattern.compile("\\[query.order=([^\\]]*)\\]");
	/**
	 * Splits a multi-value term at each '|' that is not next to a further quote, so a doubled
	 * quote inside a value is not treated as a separator.
	 */
	public static final String SPLIT_PATTERN       = "(?<!')'\\|'(?!')";
	//-----
	// Key names for supported filter types
	public static final String GEO_KEY_BBOX        = "proximity.bbox";
	public static final String GEO_KEY_CIRCLE      = "proximity.circle";
	public static final String GEO_KEY_TRACK       = "proximity.track";
	public static final String CONTENT_KEY_CONTENT = "free.content";
	public static final String CONTENT_KEY_ITEM_NAME = "item.name";
	public static final String CONTENT_KEY_ITEM_TAGS = "item.tags";
	public static final String CONTENT_KEY_ITEM_CREATED_AT = "item.created_at";
	public static final String CONTENT_KEY_ITEM_PROVIDER = "item.provider";
	public static final String CONTENT_KEY_ITEM_DESCRIPTION = "item.description";
	public static final String CONTENT_KEY_ITEM_OBJECT_TYPE = "item.object_type";
	public static final String CONTENT_KEY_SAFE_DESCRIPTION = "safe.description";
	public static final String CONTENT_KEY_SAFE_TAGS = "safe.tags";
	public static final String CONTENT_KEY_SAFE_NAME = "safe.name";
	public static final String CONTENT_KEY_SAFE_CREATED_AT = "safe.created_at";
	public static final String ADDRESS_KEY_COUNTRY = "address.country";
	public static final String ADDRESS_KEY_REGION = "address.region";
	public static final String ADDRESS_KEY_STATE = "address.state";
	public static final String ADDRESS_KEY_DISTRICT = "address.district";
	public static final String ADDRESS_KEY_CITY = "address.city";
	public static final String ADDRESS_KEY_ZIP = "address.zip";
	public static final String ADDRESS_KEY_STREET = "address.street";
	public static final String ADDRESS_KEY_HOUSE = "address.house";
	public static final String CONTENT_KEY_CATEGORY = "item.category";
	//-----
	// Parameters for limiting/ordering the result
	public static final String MOD_KEY_LIMIT  = "query.limit";
	public static final String MOD_KEY_OFFSET = "query.offset";
	public static final String MOD_KEY_ORDER  = "query.order";

	public static final String MOD_KEY_ORDER_VALUE_DISTANCE  = "item.distance";
	public static final String MOD_KEY_ORDER_VALUE_CATEGORY = "item.category";
	public static final String MOD_KEY_ORDER_VALUE_ITEM_NAME = "item.name";
	public static final String MOD_KEY_ORDER_VALUE_CREATED_AT  = "item.created_at";
	public static final String MOD_KEY_ORDER_VALUE_SAFE_NAME = "safe.name";

	public static enum SearchOperator {
		LIKE, LE, LT, GT, GE, STRICT_EQ,LIKE_START,LIKE_END;
	}
}
