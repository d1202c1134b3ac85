package com.melvera.SmartGPS.PlaceInfo;

import android.content.Intent;
import android.net.Uri;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.ISearchResult;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Parses the data URI in an Intent object with an action `android.intent.action.VIEW' and a scheme `google.navigation'.
 * <p>
 * Data URI is formatted like this:
 * <br>"google.navigation:ll=<lat>,<lon>&title=<title in quotes>"
 * <p>
 * Notes:
 * <ul>
 * <li>The location= parameter is not supported.
 * </ul>
 */
public final class GoogleNavigationIntentParser {
    private static final String LOG_TAG = "GoogleNavigationIntentParser";

    /** The URL scheme for Google navigation. */
    private static final String GOOGLE_NAVIGATION_URL_SCHEME = "google.navigation";

    /** The query parameter key for the lat/lon string. */
    private static final String GOOGLE_NAVIGATION_QUERY_PARAM_KEY_LL = "ll";

    /** The query parameter key for the destination title string. */
    private static final String GOOGLE_NAVIGATION_QUERY_PARAM_KEY_TITLE = "title";

    /**
     * Instances of this class are not allowed.
     */
    private GoogleNavigationIntentParser() {
        // Throwing here also stops instances created through reflection.
        throw new RuntimeException("No instances allowed");
    }

    /**
     * Quick way to check if the Intent can be parsed.
     * 
     * @param intent The Intent.
     * @return True if this parser really wants to parse the given Intent.
     */
    public static boolean canParseIntent(Intent intent) {
        // Null checks come before equals(); action and scheme must match exactly and
        // case-sensitively.
        return (intent != null &&
                intent.getAction() != null &&
                intent.getAction().equals(Intent.ACTION_VIEW) &&
                intent.getScheme() != null &&
                intent.getScheme().equals(GOOGLE_NAVIGATION_URL_SCHEME));
    }

    /**
     * Interprets the given intent as a google navigation intent object, which contains
     * information about the destination location.
     * <p>
     * If "searchFactory != null", a synchronous reverse geocode lookup is made for the
     * coordinates and the location of the first result is returned. Otherwise, or if the
     * lookup finds nothing, a network location with the coordinates (and the title, if
     * given) is returned.
     * 
     * @param intent        The Intent object received.
     * @param locationResolver The location resolver used to create a location around the
     *                         coordinate pair provided in the URI.
     * @param searchFactory The search factory for creating search objects for reverse
     *                      geocode lookups. If not null, reverse geocode lookups will
     *                      be made.
     * @return The location object containing the parsed data, or null if the intent
     *         could not be parsed.
     */
    public static Location parse(final Intent intent, final LocationResolver locationResolver, final OffboardSearchFactory searchFactory) {
        Location location = null;

        // intent and locationResolver are required; searchFactory may be null.
        Assert.assertNotNull(intent);
        Assert.assertNotNull(locationResolver);

        if (canParseIntent(intent)) {
            Uri dataURI = intent.getData();
            Logger.i(LOG_TAG, "Got navigation VIEW intent: " + dataURI);

            // Work around some android URI oddities by adding an "empty host"
            if (!dataURI.isHierarchical()) {
                dataURI = Uri.parse(dataURI.toString().replaceFirst(":", ":///?"));
            }

            // Retrieve the needed parameters
            String latlonStr = dataURI.getQueryParameter(GOOGLE_NAVIGATION_QUERY_PARAM_KEY_LL);
            // title stays null when the parameter is absent.
            String title = dataURI.getQueryParameter(GOOGLE_NAVIGATION_QUERY_PARAM_KEY_TITLE);

            // Parse the title string, replacing the '+' symbols with spaces
            if (title != null) title = title.replace("+", " ");

            // Check to make sure that we have the latitiude/longitude data
            if (latlonStr == null) {
                Logger.e(LOG_TAG, "Missing " + GOOGLE_NAVIGATION_QUERY_PARAM_KEY_LL + " query parameter");
            } else {
                // Parse the string: "ll=<lat>,<lon>"
                String[] latlon = latlonStr.split(",");
                GeographicCoord coord = null;
                if (latlon.length == 2) {
                    try {
                        coord = new GeographicCoord(Double.parseDouble(latlon[0]), Double.parseDouble(latlon[1]));
                    } catch (NumberFormatException e) {
                        coord = null;
                    }
                }
                // A bad or missing coordinate returns null, with no network location created.
                if (coord == null) {
                    Logger.e(LOG_TAG, "Bad " + GOOGLE_NAVIGATION_QUERY_PARAM_KEY_LL + " query parameter: \"" + latlonStr + "\"");
                } else {
                    if (searchFactory != null) {
                        SearchHandle reverseGeocodeSearch = null;
                        ISearchResultList resultList = null;
                        ISearchResult result = null;

                        // Only the first result is used. The finally releases all three objects,
                        // also after the early return.
                        try {
                            reverseGeocodeSearch = searchFactory.createReverseGeocodeSearch(coord);

                            // Run a synchronous reverse geocode of the lat/lon to get the corresponding address
                            if (reverseGeocodeSearch != null) {
                                resultList = reverseGeocodeSearch.executeSynchronously();
                                if (resultList != null && resultList.getResultCount() > 0) {
                                    result = resultList.getResultItem(0);
                                }
                            }

                            // Return whatever was found by the reverse geocode
                            if (result != null) {
                                return result.getLocation();
                            }
                        } finally {
                            if (result != null) result.release();
                            if (resultList != null) resultList.release();
                            if (reverseGeocodeSearch != null) reverseGeocodeSearch.release();
                        }
                    }

                    // Construct the location object, only setting the position and name fields.
                    if (title != null) {
                        location = locationResolver.createNetworkLocation(coord, title);
                    } else {
                        location = locationResolver.createNetworkLocation(coord);
                    }
                }
            }
        }

        // null when the intent isn't a navigation VIEW intent or "ll" is missing or malformed.
        return location;
    }
}
