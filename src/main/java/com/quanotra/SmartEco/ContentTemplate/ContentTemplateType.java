/*
 * String identifiers for the four content template types, with TYPE_COUNT recording how many are
 * defined.
 */
package com.quanotra.SmartEco.ContentTemplate;

public final class ContentTemplateType {
    public static final String TYPE_POI = "Poi";
    public static final String TYPE_GAS = "Gas";
    public static final String TYPE_REMINDER = "Reminder";
    public static final String TYPE_MOVIE = "Movie";
    public static final int TYPE_COUNT = 4;
}
