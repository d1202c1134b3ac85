package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Search.SearchActivity;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.standin.ShadowEventRecorder;
import com.quanotra.standin.ShadowMapViewport;
import com.quanotra.standin.ShadowTheme;

import launch.ActivityManagerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The map screen after the start (jobs 1, 6), its launch prompts (job 8), exit (job 5) and the
 * google.navigation link (job 4).
 */
@RunWith(RobolectricTestRunner.class)
public class MapScreenTest {
    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();
    private ActivityManagerStandIn mManager;

    @After
    public void stopApp() {
        if (mManager != null) {
            AppStart.stop(mManager);
        }
    }

    /** The register prompt seen on an earlier run, the GPS prompt declined: the map with no prompt. */
    private MainActivity startWithoutPrompts() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit()
                .putBoolean(mApp.getString(R.string.PREF_KEY_REGISTRATION_PROMPT_SHOWN), true).commit();
        mManager = AppStart.start();
        press(R.string.ID_NAVIGATION_ENABLE_GPS_TITLE, DialogInterface.BUTTON_NEGATIVE);
        assertNull(mManager.dialog());
        return (MainActivity) mManager.top();
    }

    /** Clicks the view a while after the last click and checks the screen it opens, then goes back to the map. */
    private void assertOpens(View view, Class<?> screen) {
        AppStart.tap(mManager, view);
        assertEquals(screen, mManager.top().getClass());
        mManager.back();
        assertEquals(MainActivity.class, mManager.top().getClass());
    }

    /** Presses the button of the dialog that shows, which has the title. */
    private void press(int title, int button) {
        assertEquals(mApp.getString(title), shadowOf((AlertDialog) mManager.dialog()).getTitle().toString());
        AppStart.press(mManager, button);
    }

    @Test
    public void theMapScreenShowsTheMapWithItsActions() throws Exception {
        MainActivity main = startWithoutPrompts();

        assertNotNull(main.getMapFragment().getView());
        assertEquals(mApp.getEngine(), ShadowMapViewport.of(viewport(main)).getEngine());
        View controlBar = main.findViewById(R.id.handle);
        View searchBox = AppStart.find(controlBar, v -> v instanceof TextView && ((TextView) v).getHint() != null);
        assertEquals(mApp.getString(R.string.ID_SEARCH_START_BUTTON), ((TextView) searchBox).getHint().toString());
        assertOpens(searchBox, SearchActivity.class);
        assertOpens(AppStart.find(controlBar, AppStart.icon(R.drawable.adp_controlbar_myplaces_bton)), MyPlacesActivity.class);
        assertOpens(AppStart.find(controlBar, AppStart.icon(R.drawable.adp_controlbar_settings_bton)), SettingsActivity.class);
        View speedLimit = main.findViewById(R.id.speedLimitIndicationWidget);
        assertTrue(speedLimit.isShown());
        // The map's speed limit where the car is, in the app's default place (San Francisco: 55 mph).
        assertEquals("55", ((TextView) speedLimit.findViewById(R.id.speedLimitText)).getText().toString());
    }

    @Test
    public void backOnTheMapAsksToCloseAndClosingStopsTheNavigatorService() throws Exception {
        startWithoutPrompts();

        mManager.back();
        press(R.string.ID_NAVIGATION_EXIT_TITLE, DialogInterface.BUTTON_POSITIVE);
        assertNull(mManager.top());
        assertNull(mManager.service(NavigatorService.class));
        assertNull(mApp.getEngine());
    }

    @Test
    public void theFinishActionStopsTheNavigatorService() throws Exception {
        startWithoutPrompts();

        mManager.startActivity(new Intent(MainActivity.ACTION_FINISH).setClass(mApp, MainActivity.class));
        assertNull(mManager.top());
        assertNull(mManager.service(NavigatorService.class));
        assertNull(mApp.getEngine());
    }

    @Test
    public void theLaunchPromptsAskForGpsThenOnceForRegistration() throws Exception {
        mManager = AppStart.start();

        press(R.string.ID_NAVIGATION_ENABLE_GPS_TITLE, DialogInterface.BUTTON_NEGATIVE);
        press(R.string.ID_NAVIGATION_REGISTER_TITLE, DialogInterface.BUTTON_POSITIVE);
        assertEquals(SettingsActivity.class, mManager.top().getClass());
        assertEquals(mApp.getString(R.string.ID_SETTINGS_REGISTRATION), mManager.top().getTitle().toString());

        mManager.back();
        AppStart.exit(mManager);
        mManager.startLauncher();
        press(R.string.ID_NAVIGATION_ENABLE_GPS_TITLE, DialogInterface.BUTTON_NEGATIVE);
        assertNull(mManager.dialog());
    }

    @Test
    public void aGoogleNavigationLinkOpensThePlaceInfoOfItsPoint() throws Exception {
        mManager = AppStart.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:ll=37.7793,-122.4193&title=City+Hall")));

        assertEquals(PlaceInfoActivity.class, mManager.top().getClass());
        assertEquals("City Hall", ((TextView) mManager.top().findViewById(R.id.placeInfoAddress)).getText().toString());
        // City Hall is 0.3 mi from the car, in the app's default place.
        assertEquals("0.3 mi away", ((TextView) mManager.top().findViewById(R.id.placeInfoDistance)).getText().toString());
        // A point with no photo or check-in page shows neither.
        assertNull(((ImageView) mManager.top().findViewById(R.id.placeInfoPhoto)).getDrawable());
        AppStart.tap(mManager, AppStart.find(mManager.top().findViewById(R.id.bottomControlBar), ImageButton.class::isInstance));
        assertNull(AppStart.find(mManager.top().getWindow().getDecorView(), AppStart.withText(mApp.getString(R.string.ID_PLACEINFO_CHECK_IN_BUTTON))));

        // Back on the map, a link with no point says so, and the map screen stays.
        mManager.back();
        press(R.string.ID_NAVIGATION_ENABLE_GPS_TITLE, DialogInterface.BUTTON_NEGATIVE);
        press(R.string.ID_NAVIGATION_REGISTER_TITLE, DialogInterface.BUTTON_NEGATIVE);
        // Recreated (a rotation), the map screen has handled its link already and stays.
        mManager.top().recreate();
        mManager.settle();
        assertEquals(MainActivity.class, mManager.top().getClass());
        MainActivity main = (MainActivity) mManager.top();
        mManager.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:title=Nowhere")));
        assertEquals(mApp.getString(R.string.ID_PLACEINFO_LOCATION_NOT_DETERMINED_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());
        assertSame(main, mManager.top());
        assertTrue(main.isResumed());
    }

    private static MapViewport viewport(MainActivity main) {
        Object state = ReflectionHelpers.getField(main.getMapFragment().getMapController(), "mState");
        return ReflectionHelpers.callInstanceMethod(state, "getViewport");
    }

    /** Lets the clock run on, then a second more for the map frames that follow (one per 100 ms). */
    private void frames(Duration later) {
        ShadowSystemClock.advanceBy(later);
        mManager.settle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        mManager.settle();
    }

    @Test
    public void theMapTurnsToNightFollowsTheCarAndShowsTheChosenPoiTypes() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("POIVisibility.POIIconType_ATM", true).commit();
        MainActivity main = startWithoutPrompts();
        MapViewport viewport = viewport(main);
        ShadowMapViewport map = ShadowMapViewport.of(viewport);
        assertTrue(map.isPOIIconVisible(POIIconType.POIIconType_ATM));
        assertFalse(map.isPOIIconVisible(POIIconType.POIIconType_AIRPORT));
        assertTrue(((ShadowTheme) Shadow.extract(map.getTheme())).getFileName().endsWith("_day.txt"));

        // The sun sets an hour after the sandbox clock's start, where the car is.
        frames(Duration.ofMinutes(61));
        assertTrue(((ShadowTheme) Shadow.extract(map.getTheme())).getFileName().endsWith("_night.txt"));

        // Dragging the map explores it, the point under the finger staying under it: 170 px up and 120 px
        // left on the 320 px wide view of 1000 m move the centre 531 m south and 375 m east.
        View mapView = main.getMapFragment().getViewportView();
        View centreMe = main.findViewById(R.id.centerMeBtn);
        GeographicCoord before = viewport.getPosition();
        long now = SystemClock.uptimeMillis();
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 300, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 80, 130, 0));
        mapView.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, 80, 130, 0));
        frames(Duration.ofMillis(100));
        assertEquals(320, mapView.getWidth());
        assertEquals(531, (before.getLatitude() - viewport.getPosition().getLatitude()) * 111320, 10);
        assertEquals(375, (viewport.getPosition().getLongitude() - before.getLongitude()) * 111320
                * Math.cos(Math.toRadians(before.getLatitude())), 10);
        MapController controller = main.getMapFragment().getMapController();
        assertEquals(View.VISIBLE, centreMe.getVisibility());

        centreMe.performClick();
        frames(Duration.ofMillis(100));
        assertEquals(View.INVISIBLE, centreMe.getVisibility());
        assertEquals(controller.getVehiclePosition().getLatitude(), viewport.getPosition().getLatitude(), 1e-9);

        // Spreading two fingers and a double tap zoom in; pinching them and a two-finger tap zoom out.
        float size = viewport.getMapSize();
        twoFingers(mapView, 300);
        assertTrue(viewport.getMapSize() < size);
        size = viewport.getMapSize();
        twoFingers(mapView, 50);
        assertTrue(viewport.getMapSize() > size);
        size = viewport.getMapSize();
        twoFingers(mapView, 100);
        assertTrue(viewport.getMapSize() > size);
        size = viewport.getMapSize();
        now = SystemClock.uptimeMillis();
        for (int tap = 0; tap < 2; tap++) {
            touch(mapView, now + 150 * tap, MotionEvent.ACTION_DOWN, 200, 300);
            touch(mapView, now + 150 * tap + 50, MotionEvent.ACTION_UP, 200, 300);
        }
        frames(Duration.ofMillis(100));
        assertTrue(viewport.getMapSize() < size);
    }

    /** Two fingers land on the map 100 px apart, move until they are the distance apart, and lift. */
    private void twoFingers(View map, float apart) {
        long now = SystemClock.uptimeMillis();
        int second = 1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        touch(map, now, MotionEvent.ACTION_DOWN, 200, 300);
        touch(map, now, MotionEvent.ACTION_POINTER_DOWN | second, 200, 300, 300, 300);
        touch(map, now + 50, MotionEvent.ACTION_MOVE, 250 - apart / 2, 300, 250 + apart / 2, 300);
        touch(map, now + 100, MotionEvent.ACTION_POINTER_UP | second, 250 - apart / 2, 300, 250 + apart / 2, 300);
        touch(map, now + 100, MotionEvent.ACTION_UP, 250 - apart / 2, 300);
        frames(Duration.ofMillis(100));
    }

    /** A touch event with a finger at each x, y pair. */
    private static void touch(View view, long time, int action, float... xy) {
        MotionEvent.PointerProperties[] fingers = new MotionEvent.PointerProperties[xy.length / 2];
        MotionEvent.PointerCoords[] at = new MotionEvent.PointerCoords[xy.length / 2];
        for (int i = 0; i < fingers.length; i++) {
            fingers[i] = new MotionEvent.PointerProperties();
            fingers[i].id = i;
            at[i] = new MotionEvent.PointerCoords();
            at[i].x = xy[2 * i];
            at[i].y = xy[2 * i + 1];
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, fingers.length, fingers, at, 0, 0, 1, 1, 0, 0, 0, 0));
    }

    private static String name(Rolodex rolodex, int position) {
        return ((SearchDataPoint) rolodex.getAdapter().getItem(position)).getName();
    }

    /**
     * Job 7: a nearby restaurant of the map data reaches the Yelp card, with its distance, and the
     * map as an icon; the cards flip every 8 s. The gas card lists the gas prices near the car, and
     * a tap on it is recorded.
     */
    @Test
    public void theSquaresShowNearbyPlacesOnCardsAndTheMapAndFlip() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(mApp).edit().putBoolean("POIVisibility.ShowBubblesOnMap", true)
                .putBoolean("POIVisibility." + POIIconType.POIIconType_RESTAURANT, true).commit();
        MainActivity main = startWithoutPrompts();
        Rolodex yelp = main.findViewById(R.id.rolodex_yelp);
        // The sandbox's clock starts near 0; a device's has run past the squares' search interval.
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        AppStart.idleUntil(() -> yelp.getAdapter().getCount() >= 2);
        int shown = yelp.getLastVisiblePosition();
        assertEquals("Luigi's Trattoria", name(yelp, 0));
        assertEquals(name(yelp, shown), ((TextView) yelp.getCurrentView().findViewById(R.id.square_bottom_text)).getText().toString());
        assertFalse(((TextView) yelp.getCurrentView().findViewById(R.id.distance_value)).getText().toString().isEmpty());
        List<String> icons = new ArrayList<String>();
        for (MapIcon icon : main.getMapFragment().getMapController().getAddedIcons()) {
            if (icon.getObject() instanceof SearchDataPoint) {
                icons.add(((SearchDataPoint) icon.getObject()).getName());
            }
        }
        assertTrue(icons.toString(), icons.contains("Luigi's Trattoria"));

        ShadowSystemClock.advanceBy(Duration.ofSeconds(8));
        shadowOf(main.getMainLooper()).idle();
        assertEquals((shown + 1) % yelp.getAdapter().getCount(), yelp.getLastVisiblePosition());
        assertEquals(name(yelp, yelp.getLastVisiblePosition()),
                ((TextView) yelp.getCurrentView().findViewById(R.id.square_bottom_text)).getText().toString());

        // The gas card: the "Gas prices" stations of the map data, by price, with the distances from the car.
        Rolodex gas = main.findViewById(R.id.rolodex_gas);
        assertEquals(Arrays.asList("Mission Gas & Go $4.49 0ft", "Bayline Gas $4.59 1.7mi", "Pacific Fuel $4.79 1.4mi"),
                gasCardsAt(gas, "Mission Gas & Go", 37.75000, -122.41810));
        assertEquals(Arrays.asList("Mission Gas & Go $4.49 1.7mi", "Bayline Gas $4.59 0ft", "Pacific Fuel $4.79 0.5mi"),
                gasCardsAt(gas, "Bayline Gas", 37.77492, -122.41386));
        long now = SystemClock.uptimeMillis();
        gas.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        gas.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 10, 10, 0));
        mManager.settle();
        List<ShadowEventRecorder.Event> events = ShadowEventRecorder.of(mApp.getEngine().getSmartDataEventRecorder()).getEvents();
        assertEquals("Gas prices", events.get(events.size() - 1).mAttributes.get("providerId"));
        assertEquals(MainActivity.class, mManager.top().getClass());
    }

    /** The gas cards after a GPS fix at a station, once the squares have searched again and its card is 0 ft away. */
    private List<String> gasCardsAt(Rolodex gas, String station, double latitude, double longitude) {
        AppStart.gpsFix(latitude, longitude);
        ShadowSystemClock.advanceBy(Duration.ofMinutes(2));
        AppStart.settleUntil(mManager, () -> gasCards(gas).stream().anyMatch(card -> card.matches(station + " .* 0ft")));
        return gasCards(gas);
    }

    /** The gas cards, "<name> <price> <distance>". */
    private static List<String> gasCards(Rolodex gas) {
        List<String> cards = new ArrayList<String>();
        for (int i = 0; i < gas.getAdapter().getCount(); i++) {
            View card = gas.getAdapter().getView(i, null, gas);
            cards.add(((TextView) card.findViewById(R.id.square_bottom_text)).getText() + " "
                    + ((TextView) card.findViewById(R.id.gas_square_price)).getText() + " "
                    + ((TextView) card.findViewById(R.id.distance_value)).getText()
                    + ((TextView) card.findViewById(R.id.distance_units)).getText());
        }
        return cards;
    }
}
