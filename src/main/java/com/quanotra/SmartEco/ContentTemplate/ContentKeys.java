/*
 * Holds the string constants used as keys for provider data fields and as provider names; the
 * class has no behaviour.
 */
package com.quanotra.SmartEco.ContentTemplate;

public class ContentKeys {
	
	/**
	 * Each value is the literal string with its case as written: "Title", "MPAARating" and the
	 * BoxArtImages keys start with a capital, while the other data keys are lower case or camel
	 * case.
	 */
	public static final String KEY_DATA_TITLE = "Title";
    public static final String KEY_DATA_RATING = "rating";
    public static final String KEY_DATA_DEALS = "deals";
    public static final String KEY_DATA_REVIEWS = "reviews";
    public static final String KEY_DATA_URL = "url";
    public static final String KEY_DATA_IMAGE = "image";
    
    /**
     * Count fields use underscore-separated names, unlike the camel-case reminder keys below.
     */
    public static final String KEY_DATA_REVIEWCOUNT = "total_reviews";
    public static final String KEY_DATA_CHECKINCOUNT = "total_checkin";
    
    public static final String KEY_DATA_MOVIE_THUMB_URL = "BoxArtImages_Thumb";
    public static final String KEY_DATA_MOVIE_FULL_URL = "BoxArtImages_Full";
    public static final String KEY_DATA_MOVIE_FORMAT = "format";
    public static final String KEY_DATA_MOVIE_MPAA_RATING = "MPAARating";
    
    public static final String KEY_DATA_FUELTYPE  = "fuel_type";
    public static final String KEY_DATA_FUELPRICE = "fuel_price";
    public static final String KEY_DATA_FUELPRICEUNIT = "fuel_price_unit";
    
    public static final String KEY_DATA_BRAND = "brand";
    
    public static final String KEY_DATA_REMINDER_NAME = "reminderName";
    public static final String KEY_DATA_REMINDER_TEXT = "reminderText";
    public static final String KEY_DATA_REMINDER_TYPE = "reminderType";
    public static final String KEY_DATA_REMINDER_RADIUS = "reminderRadius";
    public static final String KEY_DATA_REMINDER_ORIGINAL_LOCATION_PROVIDER = "reminderOriginalLocationProvider";
    
    public static final String KEY_DATA_URL_TYPE = "urltype"; 
    public static final String KEY_DATA_URL_TYPE_CHECKIN = "checkin";
    

    //various providers
    public static final String KEY_PROVIDER = "provider";
    /**
     * Provider name values may hold spaces, as in "Gas prices", and differ from the type strings
     * ContentProviderFactory takes from LocalDataPointManager.ListType.
     */
    public static final String KEY_PROVIDER_YELP = "Yelp";
    public static final String KEY_PROVIDER_FOURSQUARE = "Foursquare";
    public static final String KEY_PROVIDER_MOTORMOUTH = "MotorMouth";
    public static final String KEY_PROVIDER_GASPRICES = "Gas prices";
    public static final String KEY_PROVIDER_MOBILE01 = "Mobile01";
	public static final String KEY_PROVIDER_IPEEN = "IPeen";
	public static final String KEY_PROVIDER_MENUMANIA = "MenuMania";
}
