/*
 * Robolectric tests that drive the search screens, the search hub's address search and the
 * nearby-place lists against an engine prepared before every test. startEngine copies a resource
 * tree into the app's external files directory, builds the engine, fixes its manual location at
 * the default coordinates from the string resources, configures online search and installs the
 * engine on the application. The screen tests reach SearchActivity through openSearch or search,
 * which launch it through FlowHandler and let mManager settle the activity stack before top
 * returns the current screen. The address test collects completed results through a one-slot array
 * that completed empties after each read, so each step waits for its own search.
 */
package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Search.SearchActivity;
import com.melvera.SmartGPS.Search.SearchHub.IAddressSearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchConnection;
import com.melvera.SmartGPS.Search.SearchHub.SearchHub;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Searching.QuareRexOnlineFactoryParams;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import launch.ActivityManagerStandIn;
import launch.Launch;
import standin.server.ResourceServerStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The search jobs (JOBS.md 7, 9 and 10) on the engine's search stand-in and its place list, with the
 * engine at the app's default location and online search configured, as the start leaves it.
 */
@RunWith(RobolectricTestRunner.class)
public class SearchJobsTest {
    /**
     * The Robolectric application cast to the app's own class, set again before every test.
     */
    private MainApplication mApp;
    /**
     * The tests call settle on it after each launch or click and read the screen now showing from
     * top.
     */
    private ActivityManagerStandIn mManager;

    /**
     * Runs before every test, so each test starts from an engine built and located the same way.
     */
    @Before
    public void startEngine() throws Exception {
        mApp = (MainApplication) RuntimeEnvironment.getApplication();
        // The POI type names that the app reads from its resources.
        copy(new File("stubs/engine/bundle/resources"), new File(mApp.getExternalFilesDir(null), "resources"));
        // Built after the copy above, so the resources are already in the external files
        // directory.
        Engine engine = AppStart.engine(mApp, mApp.getPoiTypeManager().getPOITypeMapping());
        // The app's DEFAULT_LOCATION string resources are parsed as doubles; the distances
        // asserted below, such as 1.2 km and 410 m, are measured from this point.
        GeographicCoord here = new GeographicCoord(Double.parseDouble(mApp.getString(R.string.DEFAULT_LOCATION_LATITUDE)),
                Double.parseDouble(mApp.getString(R.string.DEFAULT_LOCATION_LONGITUDE)));
        // Setting a manual GPS location keeps the engine's position fixed for the whole test.
        engine.getLocationProvider().setManualLocation(engine.getLocationResolver().createGPSLocation(here, 0, -1));
        // Online search is configured with default factory parameters, and the engine manager is
        // then told that this initialisation is complete.
        engine.configureQuareRexOnline(new QuareRexOnlineFactoryParams());
        EngineManager.getEngineManager().notifyQuareRexInitialisationComplete();
        // The service parameters are registered before the engine is handed to the application.
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(mApp));
        mApp.setEngine(engine);
        // Created with a null argument; the tests use it to settle the activity stack and to read
        // its top screen and dialogs.
        mManager = new ActivityManagerStandIn(null);
    }

    /** Job 9: a keyword typed into SearchActivity lists the places with distances; a pick opens PlaceInfo. */
    @Test
    public void keywordSearchListsPlacesAndOpensThePickedOne() throws Exception {
        // Starts the servers that serve the place's photo and the base of the Check in URL checked
        // later in this test.
        Launch.startServers();
        // The keyword "taq" is typed and searched, and the results screen is returned.
        Activity results = search("taq");
        ListView list = results.findViewById(R.id.resultsListView);
        View first = list.getChildAt(0);
        assertEquals("Taqueria La Mision", text(first, R.id.title));
        assertEquals("2079 Mission St, San Francisco, CA 94110, USA", text(first, R.id.details));
        assertEquals("1.2 km", text(first, R.id.distance));
        // The first result shows the Yelp icon.
        assertEquals(View.VISIBLE, first.findViewById(R.id.searchresultitem_yelpIcon).getVisibility());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Clicks the first row at position 0 with id 0; settle then brings up the place screen
        // that the click starts.
        list.performItemClick(first, 0, 0);
        mManager.settle();
        Activity place = mManager.top();
        assertTrue(place instanceof PlaceInfoActivity);
        assertEquals("Taqueria La Mision", text(place.getWindow().getDecorView(), R.id.placeInfoName));
        assertEquals("2079 Mission St, San Francisco, CA 94110, USA", text(place.getWindow().getDecorView(), R.id.placeInfoAddress));
        assertEquals(View.VISIBLE, place.findViewById(R.id.placeInfoRating).getVisibility());

        // The Call entry starts an activity whose data is a tel: URI built from the place's phone
        // number, read from the place's next started intent.
        pick(place, R.string.ID_PLACEINFO_CALL_BUTTON);
        assertEquals("tel:(415) 555-0117", shadowOf(place).getNextStartedActivity().getDataString());

        // The place's photo, from the stand-in servers, and its Check in page.
        ImageView photo = place.findViewById(R.id.placeInfoPhoto);
        // Waits until the downloaded photo has been set on the view, then idles the main looper
        // one second so that the fade-in has run before visibility is checked.
        AppStart.idleUntil(() -> photo.getDrawable() != null);
        shadowOf(place.getMainLooper()).idleFor(Duration.ofSeconds(1)); // its fade-in
        assertEquals(View.VISIBLE, photo.getVisibility());
        pick(place, R.string.ID_PLACEINFO_CHECK_IN_BUTTON);
        // The Check in entry starts an ACTION_VIEW intent whose URL is the server base from the
        // system property followed by /checkin/ and the place's path.
        Intent page = shadowOf(place).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals(System.getProperty(ResourceServerStandIn.URL_PROPERTY) + "/checkin/taqueria-la-mision", page.getDataString());
    }

    /** Opens the place's menu and picks the item. */
    private void pick(Activity place, int item) {
        // Tapping the ImageButton found in the bottom control bar opens the menu.
        AppStart.tap(mManager, AppStart.find(place.findViewById(R.id.bottomControlBar), ImageButton.class::isInstance));
        // The entry is found by its string resource text anywhere in the window, so the menu has
        // to be showing.
        View picked = AppStart.find(place.getWindow().getDecorView(), AppStart.withText(place.getString(item)));
        // The text view's grandparent is taken as the menu list, which relies on the text sitting
        // directly inside the row view.
        ListView menu = (ListView) picked.getParent().getParent();
        // The click passes the row's own position from the list, so the menu acts on the entry
        // that was found.
        menu.performItemClick(picked, menu.getPositionForView(picked), 0);
    }

    /** Job 9: a keyword that matches nothing leaves the list empty, and its empty view says so. */
    @Test
    public void keywordThatMatchesNothingShowsTheEmptyList() throws Exception {
        // "zebra" is searched through the same typed-keyword path as "taq".
        Activity results = search("zebra");
        // Nothing matched, so the adapter holds no rows.
        assertEquals(0, ((ListView) results.findViewById(R.id.resultsListView)).getAdapter().getCount());
        assertEquals(View.VISIBLE, results.findViewById(R.id.emptySearchResultsList).getVisibility());
        assertEquals("No results", text(results.getWindow().getDecorView(), R.id.emptySearchResultsList));
    }

    /** Job 9: SearchActivity lists the POI categories by sort key; a picked one lists its places. */
    @Test
    public void pickedCategoryListsItsPlaces() throws Exception {
        // No keyword is typed, so the screen shows its category list.
        Activity search = openSearch();
        ListView categories = search.findViewById(R.id.searchOptionsListView);
        assertEquals("Restaurants", text(categories.getChildAt(0), R.id.title));
        assertEquals("Coffee Shops", text(categories.getChildAt(1), R.id.title));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // Clicks row 1, Coffee Shops; settle brings its results screen to the top.
        categories.performItemClick(categories.getChildAt(1), 1, 0);
        mManager.settle();

        ListView places = mManager.top().findViewById(R.id.resultsListView);
        // Coffee Shops yields three places; the first row is 410 m away and shows the Foursquare
        // icon.
        assertEquals(3, places.getAdapter().getCount());
        assertEquals("Blue Fog Coffee", text(places.getChildAt(0), R.id.title));
        assertEquals("410 m", text(places.getChildAt(0), R.id.distance));
        assertEquals(View.VISIBLE, places.getChildAt(0).findViewById(R.id.searchresultitem_foursquareIcon).getVisibility());
    }

    /** Job 10: SearchHub's address connection finds the town, then its street, then a crossing street. */
    @Test
    public void addressConnectionFindsAreaStreetAndCrossing() throws Exception {
        // The connection is opened before its address search part is read, and it is closed at the
        // end of the test.
        SearchConnection connection = SearchHub.getSharedInstance().createAddressConnection(mApp.getEngine());
        connection.openConnection();
        IAddressSearchConnection address = connection.getAddressSearchConnection();
        // A one-element array, so the lambda can store into it; all three steps share it, and
        // completed clears it after each read.
        final SearchResultList[] done = new SearchResultList[1];
        // Progress updates and the radius are ignored; only a completed search's list is kept.
        SearchConnection.ISearchResultListener listener = (progress, radius, results) -> {
            if (progress == SearchProgress.SearchProgressCompleted) {
                done[0] = results;
            }
        };
        // One listener serves area, street and crossing results, since each search is awaited
        // before the next is queued.
        address.subscribeToAreaResults(listener);
        address.subscribeToStreetResults(listener);
        address.subscribeToHouseNumberIntersectionResults(listener);

        address.enqueueAreaSearch("san");
        SearchResult town = completed(done).getResultItem(0);
        assertEquals("San Francisco", town.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_CITY));
        // Selecting the town scopes the street search that follows.
        address.selectAreaResult(town);
        address.enqueueStreetSearch("market");
        SearchResult street = completed(done).getResultItem(0);
        assertEquals("Market St", street.getAddressLines().get(0));
        // Selecting Market St scopes the crossing search, so "van" finds Van Ness Ave as the
        // crossing.
        address.selectStreetResult(street);
        address.enqueueHouseNumberIntersectionSearch("van");
        assertEquals("Market St & Van Ness Ave", completed(done).getResultItem(0).getAddressLines().get(0));
        connection.closeConnection();
    }

    /**
     * Job 7: the squares' nearby searches fill their lists: gas cheapest first; Yelp, for a user who
     * shows restaurants, coffee shops and deals, deals first.
     */
    @Test
    public void squaresFillFromNearbySearches() throws Exception {
        // commit writes the three visibility switches synchronously before the clock is advanced
        // and the lists are requested.
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("POIVisibility.ShowDeals", true)
                .putBoolean("POIVisibility." + POIIconType.POIIconType_RESTAURANT, true)
                .putBoolean("POIVisibility." + POIIconType.POIIconType_COFFEE_SHOP, true).commit();
        // The sandbox's clock starts near 0; a device's has run past the squares' search interval.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        // A concurrent map, because the listeners write it while the loop below reads it, with
        // sleeps in between.
        final Map<LocalDataPointManager.ListType, List<String>> names = new ConcurrentHashMap<>();
        LocalDataPointManager squares = mApp.getLocalDataPointManager();
        for (final LocalDataPointManager.ListType type : Arrays.asList(LocalDataPointManager.ListType.YELP,
                LocalDataPointManager.ListType.GAS_PRICES)) {
            // Each list starts out empty, so the loop below can call isEmpty without a null check.
            names.put(type, new ArrayList<String>());
            // One listener per list type; the final loop variable gives each anonymous listener
            // its own type.
            squares.addListener(new LocalDataPointManager.LocalDataPointListener() {
                @Override
                public void onChanged(LocalDataPointManager.LocalDataPointList newData) {
                    // Each change replaces the whole list of names, kept in the order the manager
                    // delivers them.
                    List<String> list = new ArrayList<>();
                    for (LocalDataPointManager.LocalDataPoint point : newData) {
                        list.add(((SearchDataPoint) point).getName());
                    }
                    names.put(type, list);
                }

                @Override
                public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList newData) {
                }
            }, type);
        }
        // Polls up to 100 times, advancing the clock one second and sleeping 100 ms each round,
        // until both lists have names; if time runs out, the asserts below fail on empty lists.
        for (int i = 0; i < 100 && (names.get(LocalDataPointManager.ListType.YELP).isEmpty()
                || names.get(LocalDataPointManager.ListType.GAS_PRICES).isEmpty()); i++) {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            Thread.sleep(100);
        }
        // Gas stations are checked in full order, cheapest first; Yelp is checked only for its
        // first entry and for one coffee shop.
        assertEquals(Arrays.asList("Mission Gas & Go", "Bayline Gas", "Pacific Fuel"), names.get(LocalDataPointManager.ListType.GAS_PRICES));
        assertEquals("Luigi's Trattoria", names.get(LocalDataPointManager.ListType.YELP).get(0));
        assertTrue(names.get(LocalDataPointManager.ListType.YELP).contains("Blue Fog Coffee"));
    }

    /** The list that the listener got on completion, once the main thread has delivered it. */
    private static SearchResultList completed(SearchResultList[] done) throws InterruptedException {
        // Blocks until the main thread has delivered a completed list, then clears the slot, so
        // the next step's wait cannot return the previous step's result.
        AppStart.idleUntil(() -> done[0] != null);
        SearchResultList list = done[0];
        done[0] = null;
        return list;
    }

    /** Starts SearchActivity as the map screen does (MainActivity's search button). */
    private Activity openSearch() throws Exception {
        // A plain activity serves as the caller that starts the destination flow.
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        // The flow gets an intent for SearchActivity, an intent for PlaceInfoActivity and
        // PlaceInfoActivity's canonical class name.
        FlowHandler.startDestinationFlow(caller, new Intent(mApp, SearchActivity.class), new Intent(mApp, PlaceInfoActivity.class),
                PlaceInfoActivity.class.getCanonicalName());
        mManager.settle();
        return mManager.top();
    }

    /** Opens SearchActivity, types the keyword and presses Search. */
    private Activity search(String keyword) throws Exception {
        Activity search = openSearch();
        ((EditText) search.findViewById(R.id.searchText)).setText(keyword);
        // Taps the Search button in the start search bar; the results screen is then on top.
        AppStart.tap(mManager, AppStart.find(search.findViewById(R.id.startSearchBar),
                AppStart.withText(search.getString(R.string.ID_SEARCH_START_BUTTON))));
        return mManager.top();
    }

    /**
     * Reads the text of the TextView with this id under root, failing if the id is absent or names
     * a view that is not a TextView.
     */
    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Copies a file, or a directory tree recursively, creating directories as it goes and
     * replacing files that already exist.
     */
    private static void copy(File from, File to) throws Exception {
        if (from.isDirectory()) {
            to.mkdirs();
            for (File file : from.listFiles()) {
                copy(file, new File(to, file.getName()));
            }
        } else {
            Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
