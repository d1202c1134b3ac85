/*
 * Shared integer limits as constants; the class has no other members.
 */
package com.quanotra.EML.Searching;

public abstract class SearchingDefaults
{
    /**
     * These are compile-time constants, so Java inlines them into the classes that use them, and a
     * changed value only reaches code that is recompiled.
     */
    public static final int MAX_MERGE_DISTANCE = 100;
    public static final int MAX_JUPITER_MERGE_DISTNACE = 20;
    public static final int MAX_SEARCH_RESULT_COUNT = 100;
    public static final int MAX_SEARCH_ALONG_ROUTE_DETOUR_DISTANCE = 1000;
    public static final int MAX_SEARCH_ALONG_ROUTE_DISTANCE = 100000;
}
