/*
 * Builds SQL text for the mapsafe SQLite schema: "?" placeholder lists, case-insensitive IN
 * clauses on names, a selection of item local IDs across safes, and ORDER BY expressions.
 * getSelectionString_localIDsOfItemsInSafes builds its query from the other helpers. Any value
 * bound through a placeholder is appended to the caller's argument list in the same order its "?"
 * appears in the SQL, so the list must be passed in the order the clauses are built. Safe names
 * are written as quoted literals rather than placeholders, so they add no arguments.
 */
package com.quanotra.SmartEco.Persistence;

import com.quarerex.mapsafe.api.Attribute;
import com.quanotra.SmartEco.Util.Assert;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

/**
 * A class that is tightly coupled with the implementation and SQL syntax of the mapsafe SQLite database 
 */
public class MapSafeRawQuery {

	//-------------------------------------------------------------------------------------

	static public String makeSQLPlaceholders(int placeholdCount, boolean withOptionParenthesis) {
		String retval;

		// Counts 1 and 2 use constant strings; a count of zero is allowed only with parentheses,
		// giving the empty list "()", and without them throws IllegalArgumentException.
		switch(placeholdCount) {
		case 0: {
			if (!withOptionParenthesis) {
				throw new IllegalArgumentException();
			}

			retval = "()";
		}
		break;

		case 1: {
			retval = withOptionParenthesis ? "(?)" : "?";
		}
		break;

		case 2: {
			retval = withOptionParenthesis ? "(?,?)" : "?,?";
		}
		break;

		default: {
			int newBufLength;
			int firstFillPos;
			int lastFillPos;

			if (withOptionParenthesis) {
				// Each placeholder takes one character and one separator; with parentheses one
				// comma is dropped and two parentheses are added, so the length is 2n+1, otherwise
				// 2n-1.
				newBufLength = placeholdCount * 2 + 1;
				firstFillPos = 1;
			}
			else {
				newBufLength = placeholdCount * 2 - 1;
				firstFillPos = 0;
			}

			// Index of the closing parenthesis, or one past the end when there are none. Example:
			// n=4 with parentheses gives length 9 and lastFillPos 8; the loop writes ",?" at 2, 4
			// and 6, giving "(?,?,?,?)". For n=3 without parentheses the loop writes at 1 and 3,
			// giving "?,?,?".
			lastFillPos = firstFillPos + placeholdCount * 2 - 1;

			char [] retvalChars = new char[newBufLength];

			if (withOptionParenthesis) {
				retvalChars[0] = '(';
				retvalChars[lastFillPos] = ')';
			}

			retvalChars[firstFillPos] = '?';

			for(int copyPos = firstFillPos + 1; copyPos < lastFillPos; copyPos += 2) {
				retvalChars[copyPos] = ',';
				retvalChars[copyPos + 1] = '?';
			}

			retval = new String(retvalChars);
		}
		break;
		}

		return retval;
	}
	
	//-------------------------------------------------------------------------------------

	static private StringBuilder inClauseBuilderInit(
			String columnName,
			String columnNameTransform) {
		// Opens an outer parenthesis that inClauseBuilderComplete closes together with the value
		// list. Example: column "c" with transform "UPPER" starts "(UPPER(c) IN (".
		final StringBuilder retValBuilder = new StringBuilder();
		retValBuilder.append('(');
		
		if (columnNameTransform != null) {
			retValBuilder.append(columnNameTransform);
			retValBuilder.append('(');
		}
		
		retValBuilder.append(columnName);

		if (columnNameTransform != null) {
			retValBuilder.append(')');
		}
		
		retValBuilder.append(" IN (");
		
		return retValBuilder;
	}
	
	//-------------------------------------------------------------------------------------

	static private void inClauseBuilderAppend(
					StringBuilder retValBuilder,
					String item, 
					String literalTransform,
					boolean firstItem) {
		// Every item after the first is preceded by ", ", so the caller must pass true only for
		// the first one.
		if (! firstItem) {
			retValBuilder.append(", ");
		}
		
		if (literalTransform != null) {
			retValBuilder.append(literalTransform);
			retValBuilder.append('(');
		}

		// Double any embedded quote so the value stays a single literal
		retValBuilder.append('\"');
		retValBuilder.append(item == null ? null : item.replace("\"", "\"\""));
		retValBuilder.append('\"');

		if (literalTransform != null) {
			retValBuilder.append(')');
		}
	}

	//-------------------------------------------------------------------------------------

	static private void inClauseBuilderComplete(StringBuilder retValBuilder) {
		// Closes the value list and then the outer parenthesis opened in inClauseBuilderInit.
		retValBuilder.append("))");
	}
	
	//-------------------------------------------------------------------------------------

	static public String getObjectTypeInClause(
			EnumSet<DataStore.Query.IncludedResultTypes> includedResultTypes, 
			List<String> resultWhereArguments) {
		String retval;

		// Null means no type filter and no arguments are added; an empty set still yields "()", an
		// IN list that matches nothing.
		if (includedResultTypes == null) {
			retval = null;
		}
		else {
			int whereArgCount = 0;

			if (includedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocation)) {
				// Arguments are added in a fixed order, location, reminder, contact, trip, which
				// is the order their placeholders are bound.
				resultWhereArguments.add("magellan.com:placemark");
				++whereArgCount;
			}
			if (includedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeLocationReminder)) {
				resultWhereArguments.add("magellan.com:placemark:reminder");
				++whereArgCount;
			}
			if (includedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeContact)) {
				resultWhereArguments.add("magellan.com:contact");
				++whereArgCount;
			}
			if (includedResultTypes.contains(DataStore.Query.IncludedResultTypes.ResultTypeTrip)) {
				resultWhereArguments.add("magellan.com:route:trip");
				resultWhereArguments.add("magellan.com:route:recentTrip");
				// Trips cover two object types, so they add two arguments and two placeholders.
				// Example: location plus trip gives "(?,?,?)" with three arguments.
				whereArgCount += 2;
			}

			retval = MapSafeRawQuery.makeSQLPlaceholders(whereArgCount, true);
		}

		return retval;
	}
	
	//-------------------------------------------------------------------------------------

	static public String getSafeNameWhereClause(String columnName, Set<String> items) {
		String retval;

		if (items == null) {
			retval = null;
		}
		else {
			// Both the column and each literal are wrapped in UPPER, so names match without regard
			// to case.
			final StringBuilder retValBuilder = inClauseBuilderInit(columnName, "UPPER");
			
			boolean firstItem = true;

			for(String item : items) {
				inClauseBuilderAppend(retValBuilder, item, "UPPER", firstItem);
				firstItem = false;
			}
			
			// The item set must not be empty, because an empty IN list would be produced
			// otherwise.
			Assert.assertFalse(firstItem);
			
			inClauseBuilderComplete(retValBuilder);
			
			retval = retValBuilder.toString();
		}

		return retval;
	}

	
	//-------------------------------------------------------------------------------------

	static public String getSelectionString_localIDsOfItemsInSafes(
			Set<String> safeNames,
			EnumSet<DataStore.Query.IncludedResultTypes> includedResultTypes,
			String requiredAttrKey, Attribute.AttributeType requiredAttrValueType,
			String excludedSafeEntityID, List<String> selectionArgsToFill) {

		final StringBuilder sqlStringBuilder = new StringBuilder();
		
		// Joins each safe to its links, the linked items and the entity rows of both safe and
		// item, matching every join on both the local ID and the entity ID.
		sqlStringBuilder.append("SELECT item_entities_WHERECLAUSE._id AS _id FROM");
		sqlStringBuilder.append(" safe_entities as safe_entities_WHERECLAUSE");

		sqlStringBuilder.append(" INNER JOIN link_entities AS link_entities_WHERECLAUSE");
		sqlStringBuilder.append("   ON    link_entities_WHERECLAUSE.to_entity_local_id = safe_entities_WHERECLAUSE._id");
		sqlStringBuilder.append("     AND link_entities_WHERECLAUSE.to_entity_id       = safe_entities_WHERECLAUSE.entity_id");

		sqlStringBuilder.append(" INNER JOIN item_entities AS item_entities_WHERECLAUSE");
		sqlStringBuilder.append("   ON    item_entities_WHERECLAUSE._id       = link_entities_WHERECLAUSE.entity_local_id");
		sqlStringBuilder.append("     AND item_entities_WHERECLAUSE.entity_id = link_entities_WHERECLAUSE.entity_id");

		sqlStringBuilder.append(" INNER JOIN entities AS entities_WHERECLAUSE_SAFE");
		sqlStringBuilder.append("   ON    entities_WHERECLAUSE_SAFE._id = safe_entities_WHERECLAUSE.entity_local_id");
		sqlStringBuilder.append("     AND entities_WHERECLAUSE_SAFE.id  = safe_entities_WHERECLAUSE.entity_id");

		sqlStringBuilder.append(" INNER JOIN entities AS entities_WHERECLAUSE_ITEM");
		sqlStringBuilder.append("   ON    entities_WHERECLAUSE_ITEM._id = item_entities_WHERECLAUSE.entity_local_id");
		sqlStringBuilder.append("     AND entities_WHERECLAUSE_ITEM.id  = item_entities_WHERECLAUSE.entity_id");

		// The attribute join is added only when an attribute key is required;
		// requiredAttrValueType must then be non-null.
		if (requiredAttrKey != null) {
			sqlStringBuilder.append(" INNER JOIN item_attributes AS item_attributes_WHERECLAUSE");
			sqlStringBuilder.append("   ON item_attributes_WHERECLAUSE.entity_local_id = item_entities_WHERECLAUSE._id");
		}

		// The leading unary plus on these columns keeps SQLite from using an index on them.
		sqlStringBuilder.append(" WHERE (+safe_entities_WHERECLAUSE.deleted = 0)");
		sqlStringBuilder.append(" AND (+entities_WHERECLAUSE_SAFE.deleted = 0)");
		sqlStringBuilder.append(" AND (+entities_WHERECLAUSE_SAFE.system = 0)");

		sqlStringBuilder.append(" AND (+link_entities_WHERECLAUSE.deleted = 0)");

		sqlStringBuilder.append(" AND (+item_entities_WHERECLAUSE.deleted = 0)");
		sqlStringBuilder.append(" AND (+entities_WHERECLAUSE_ITEM.deleted = 0)");
		sqlStringBuilder.append(" AND (+entities_WHERECLAUSE_ITEM.system = 0)");
		
		if (requiredAttrKey != null) {
			sqlStringBuilder.append(" AND (+item_attributes_WHERECLAUSE.deleted = 0)");
			sqlStringBuilder.append(" AND (item_attributes_WHERECLAUSE.key = ?)");
			// Arguments are added as each placeholder is appended: attribute key, attribute type,
			// excluded safe, then object types. This keeps the argument list in step with the "?"
			// marks.
			selectionArgsToFill.add(requiredAttrKey);
			
			sqlStringBuilder.append(" AND (item_attributes_WHERECLAUSE.type = ?)");
			selectionArgsToFill.add(requiredAttrValueType.toString());
		}

		if (excludedSafeEntityID != null) {
			sqlStringBuilder.append(" AND (safe_entities_WHERECLAUSE.entity_id != ?)");
			selectionArgsToFill.add(excludedSafeEntityID);
		}

		// Uses literals, not placeholders, so it adds nothing to selectionArgsToFill; this keeps
		// the object-type arguments after it correctly placed.
		final String safeNameWhereClause = getSafeNameWhereClause("safe_entities_WHERECLAUSE.name", safeNames);
		if (safeNameWhereClause != null) {
			sqlStringBuilder.append(" AND ");
			sqlStringBuilder.append(safeNameWhereClause);
		}

		// Called last because its placeholders come last in the SQL.
		final String ojectTypeInClause = getObjectTypeInClause(includedResultTypes, selectionArgsToFill);
		if (ojectTypeInClause != null) {
			sqlStringBuilder.append(" AND (item_entities_WHERECLAUSE.object_type in ");
			sqlStringBuilder.append(ojectTypeInClause);
			sqlStringBuilder.append(")");
		}

		final String sqlString = sqlStringBuilder.toString();
		return sqlString;
	}

	//-------------------------------------------------------------------------------------

	public static String getOrderString_byItemName(boolean descending) {
		// Sorts on the name column without regard to case.
		return descending ? 
				"name COLLATE NOCASE DESC" 
				:
				"name COLLATE NOCASE ASC";
	}
	
	//-------------------------------------------------------------------------------------

	public static String getOrderString_byAttr(String key, Attribute.AttributeType type, boolean descending) {

		// Inner table of attribute rows whose value column is chosen by the type name followed by
		// "_value".
		final String entityTableQuery = 
			"SELECT item_attributes_ORDERCLAUSE.deleted AS ORDERCLAUSE_attr_deleted, item_attributes_ORDERCLAUSE.key AS ORDERCLAUSE_attr_key, item_attributes_ORDERCLAUSE.type AS ORDERCLAUSE_attr_type, item_attributes_ORDERCLAUSE." + type.toString() + "_value AS ORDERCLAUSE_attr_value, item_attributes_ORDERCLAUSE.entity_local_id AS ORDERCLAUSE_entity_local_id FROM item_attributes AS item_attributes_ORDERCLAUSE";

		final StringBuilder orderClauseBuilder = new StringBuilder();

		orderClauseBuilder.append("(SELECT ");
		// Per item, the largest value is used for descending order and the smallest for ascending,
		// so an item with several matching attributes sorts by its extreme value.
		orderClauseBuilder.append(descending ? "MAX" : "MIN");
		
		orderClauseBuilder.append("(");
		orderClauseBuilder.append("ORDERCLAUSE_attr_value)");
		orderClauseBuilder.append(" FROM (");
		orderClauseBuilder.append(entityTableQuery);
		
		orderClauseBuilder.append(") WHERE (+");
		orderClauseBuilder.append("ORDERCLAUSE_attr_deleted = 0");
		
		orderClauseBuilder.append(") AND (");
		orderClauseBuilder.append("ORDERCLAUSE_attr_key=\"");
		orderClauseBuilder.append(key);
		orderClauseBuilder.append("\"");
		
		orderClauseBuilder.append(") AND (");
		orderClauseBuilder.append("ORDERCLAUSE_attr_type=\"");
		orderClauseBuilder.append(type.toString());
		orderClauseBuilder.append("\"");
		
		orderClauseBuilder.append(") AND (");
		// Correlates the subquery with the _id of the outer row, so the expression yields one
		// value per item, or NULL when the item lacks the attribute.
		orderClauseBuilder.append("ORDERCLAUSE_entity_local_id = _id");
		
		orderClauseBuilder.append(")");
		
		orderClauseBuilder.append(descending ? ") DESC" : ") ASC");

		return orderClauseBuilder.toString();
	}

	//-------------------------------------------------------------------------------------
}
