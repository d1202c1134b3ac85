/*
 * Holds string constants that name rolodex square types; the class has no methods or state.
 */
package com.quanotra.SmartEco.InteractivityMediator;

public class RolodexTypeIdentifier {

    /**
     * Any comparison of types sees these string values, not the field names. Most fields end in
     * _SQUARE while their values drop it, and AAA, GOODSAM and SANIDUMP have no suffix at all. The
     * values must stay distinct for types to be told apart.
     */
    public static final String AAA = "AAA";
    public static final String GOODSAM = "GOODSAM";
    public static final String TRAFFIC_ALERT_SQUARE = "TRAFFIC_ALERT";
    public static final String SAFETY_ALERT_SQUARE = "SAFETY_ALERT";
    public static final String PARKING_ALERT_SQUARE = "PARKING_ALERT";
    public static final String AGGREGATED_SEARCH_SQUARE = "AGGREGATED_SEARCH";
    public static final String TURN_INSTRUCTION_SQUARE = "TURN_INSTRUCTION";
    public static final String AGGREGATED_ALERT_SQUARE = "AGGREGATED_ALERT";
    public static final String BOOKMARK_SQUARE = "BOOKMARK";
    public static final String LOGBOOK_SQUARE = "LOGBOOK";
    public static final String WEATHER_SQUARE = "WEATHER";
    public static final String MENUMANIA_SEARCH_SQUARE = "MENUMANIA_SEARCH";
    public static final String IPEEN_SEARCH_SQUARE = "IPEEN_SEARCH";
    public static final String FOURSQUARE_SEARCH_SQUARE = "FOURSQUARE_SEARCH";
    public static final String YELP_SEARCH_SQUARE = "YELP_SEARCH";
    public static final String MOBILE01_SEARCH_SQUARE = "MOBILE01_SEARCH";
    public static final String GAS_SEARCH_SQUARE = "GAS_SEARCH";
    public static final String SANIDUMP = "SANIDUMP";
    public static final String INTERNET_RADIO_SQUARE = "INTERNET_RADIO";
    public static final String REDBOX_MOVIE_SQUARE = "REDBOX_MOVIE";


}
