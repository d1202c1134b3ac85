/*
 * Result orderings accepted by the sequential and alternate search overloads in SearchFactory.
 */
package com.quanotra.EML.Searching;

public enum SearchSortOrder {

    SORT_NONE(),

    SORT_DISTANCE_FROM_ORIGIN(),

    SORT_RANK_THEN_DISTANCE();
}
