package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.ContentProviderFactory;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.GeoReminder.LocationProviderReminderService;
import com.quanotra.SmartEco.GeoReminder.Reminder;
import com.quanotra.SmartEco.GeoReminder.ReminderUtils;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;

import launch.ActivityManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Saved places from the start (jobs 11, 12, 17, 25): PlaceInfo's Save fills My Places' wish list,
 * which delete and clear all empty; a route's destination is listed in recents; the active route
 * is kept across a restart; a location reminder in the DataStore is installed and notifies on
 * entering.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlacesJobsTest {
    private static final GeographicCoord OAKLAND = new GeographicCoord(37.8053, -122.2725);

    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();

    @Before
    public void newProcess() {
        // The sandbox clock starts again for each test; the time of the last start must too.
        ReflectionHelpers.setStaticField(FlowHandler.class, "mStartTime", 0L);
    }

    /** Waits, a second at a time, until the condition holds. */
    private static void settleUntil(ActivityManagerStandIn manager, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 10);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            manager.settle();
        }
    }

    /** A tap, a moment after the one before (FlowHandler ignores a second start within 0.5 s). */
    private static void tap(ActivityManagerStandIn manager, View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        manager.settle();
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(ActivityManagerStandIn manager, Activity activity, int text) {
        tap(manager, find(activity.getWindow().getDecorView(), activity.getString(text)));
    }

    private static ImageButton imageButton(Activity activity, int controlBar, int index) {
        List<View> found = new ArrayList<View>();
        collectImageButtons(activity.findViewById(controlBar), found);
        return (ImageButton) found.get(index);
    }

    private static void collectImageButtons(View view, List<View> found) {
        if (view instanceof ImageButton) {
            found.add(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectImageButtons(((ViewGroup) view).getChildAt(i), found);
        }
    }

    /** The position of the list item that shows the text, or -1. */
    private static int position(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            if (find(adapter.getView(i, null, list), text) != null) {
                return i;
            }
        }
        return -1;
    }

    /** Picks the list item that shows the text, as the user does. */
    private static void pick(ActivityManagerStandIn manager, ListView list, String text) {
        int i = position(list, text);
        assertTrue("no item " + text, i >= 0);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        manager.settle();
    }

    private static void pressDialogButton(ActivityManagerStandIn manager, int button) {
        ((AlertDialog) manager.dialog()).getButton(button).performClick();
        manager.settle();
    }

    private static ListView listOf(ActivityManagerStandIn manager, Class<? extends Fragment> tab) {
        for (Fragment fragment : ((FragmentActivity) manager.top()).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                return (ListView) fragment.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The places that a My Places tab lists, by their titles, once its search has come back. */
    private static List<String> listed(ActivityManagerStandIn manager, Class<? extends Fragment> tab) {
        manager.settle();
        ListView list = listOf(manager, tab);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** My Places, from the map's control bar (its first image button; Settings is the second). */
    private static void openMyPlaces(ActivityManagerStandIn manager) {
        tap(manager, imageButton(manager.top(), R.id.handle, 0));
        assertTrue(manager.top() instanceof MyPlacesActivity);
    }

    /** The app started by another app's link to Oakland, which MainActivity hands to PlaceInfo. */
    private ActivityManagerStandIn openOaklandPlaceInfo() throws Exception {
        ActivityManagerStandIn manager = AppStart.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:ll=" + OAKLAND.getLatitude() + "," + OAKLAND.getLongitude() + "&title=Oakland"))
                .setPackage(mApp.getPackageName()));
        settleUntil(manager, () -> manager.top() instanceof PlaceInfoActivity);
        return manager;
    }

    @Test
    public void placeSavedFromPlaceInfoIsInTheWishListWhenMyPlacesIsReopened() throws Exception {
        ActivityManagerStandIn manager = openOaklandPlaceInfo();
        Activity placeInfo = manager.top();
        tap(manager, imageButton(placeInfo, R.id.bottomControlBar, 0)); // the menu
        pick(manager, (ListView) placeInfo.findViewById(R.id.menuList), mApp.getString(R.string.ID_PLACEINFO_SAVE_BUTTON));
        manager.back();

        openMyPlaces(manager);
        assertEquals(Arrays.asList("Oakland"), listed(manager, MyPlacesActivity.MyPlacesWishListFragment.class));
        manager.back();
        openMyPlaces(manager);
        assertEquals(Arrays.asList("Oakland"), listed(manager, MyPlacesActivity.MyPlacesWishListFragment.class));
        AppStart.stop(manager);
    }

    @Test
    public void deleteAndClearAllEmptyTheWishList() throws Exception {
        ActivityManagerStandIn manager = AppStart.start();
        Engine engine = EngineManager.getEngineManager().getEngine();
        for (String name : new String[] {"Oakland", "Alameda", "Berkeley"}) {
            // What PlaceInfo's Save does.
            Location place = engine.getLocationResolver().createNetworkLocation(OAKLAND, name);
            mApp.savePlace("Temporary", place, SearchResultType.SEARCH_RESULT_POI, "", null);
        }
        openMyPlaces(manager);
        assertEquals(3, listed(manager, MyPlacesActivity.MyPlacesWishListFragment.class).size());

        pick(manager, listOf(manager, MyPlacesActivity.MyPlacesWishListFragment.class), "Alameda");
        pick(manager, ((AlertDialog) manager.dialog()).getListView(), mApp.getString(R.string.ID_MYPLACES_DELETE_PLACE_CONTEXT));
        pressDialogButton(manager, DialogInterface.BUTTON_POSITIVE);
        List<String> left = listed(manager, MyPlacesActivity.MyPlacesWishListFragment.class);
        Collections.sort(left);
        assertEquals(Arrays.asList("Berkeley", "Oakland"), left);

        tap(manager, manager.top(), R.string.ID_MYPLACES_CLEARALL_TEXT);
        pressDialogButton(manager, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), listed(manager, MyPlacesActivity.MyPlacesWishListFragment.class));
        AppStart.stop(manager);
    }

    /**
     * From Oakland's PlaceInfo: Create route, Go, and Continue (a test drive: the app stays
     * unlicensed), as a registered user.
     */
    private ActivityManagerStandIn goToOakland() throws Exception {
        // As after signing in on a licensing server that accepted (the stand-in refuses everyone).
        StoreInstance.createRegistrationConfig(mApp).setRegistrationDetails("user", "device", "");
        ActivityManagerStandIn manager = openOaklandPlaceInfo();
        tap(manager, manager.top(), R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON);
        View go = manager.top().findViewById(R.id.routingGoButton);
        settleUntil(manager, go::isEnabled);
        tap(manager, go);
        pressDialogButton(manager, DialogInterface.BUTTON_NEGATIVE);
        // The turn list, down to the destination.
        settleUntil(manager, () -> manager.top() instanceof TurnListActivity
                && position((ListView) manager.top().findViewById(R.id.turnListTurnList), "Oakland") >= 0);
        return manager;
    }

    @Test
    public void aRoutesDestinationIsInRecents() throws Exception {
        ActivityManagerStandIn manager = goToOakland();
        tap(manager, imageButton(manager.top(), R.id.topControlBar, 0)); // cancel the route
        pressDialogButton(manager, DialogInterface.BUTTON_POSITIVE);
        settleUntil(manager, () -> manager.top() instanceof MainActivity);

        openMyPlaces(manager);
        tap(manager, manager.top(), R.string.ID_MYPLACES_TAB_RECENT);
        assertEquals(Arrays.asList("Oakland"), listed(manager, MyPlacesActivity.MyPlacesRecentsFragment.class));
        AppStart.stop(manager);
    }

    private static boolean activeRouteStored() {
        PersistedActiveRoute route = EngineManager.getEngineManager().getDataStore().getStoredActiveRoute();
        if (route != null && route.mDestinations != null) {
            route.mDestinations.release();
        }
        return route != null;
    }

    @Test
    public void theActiveRouteIsKeptAcrossARestart() throws Exception {
        ActivityManagerStandIn before = goToOakland();
        settleUntil(before, SavedPlacesJobsTest::activeRouteStored);

        ActivityManagerStandIn manager = AppStart.restart(before);
        settleUntil(manager, () -> manager.top() instanceof TurnListActivity);
        assertEquals("Oakland", EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getActive()
                .getDestinations(true).get(0).getName());
        AppStart.stop(manager);
    }

    @Test
    public void aStoredReminderIsInstalledAndNotifiesOnEntering() throws Exception {
        ActivityManagerStandIn manager = AppStart.start();
        Engine engine = EngineManager.getEngineManager().getEngine();
        DataStore store = EngineManager.getEngineManager().getDataStore();
        Reminder reminder = new Reminder("Oakland", "Post the letter", OAKLAND.getLatitude(), OAKLAND.getLongitude(), 200,
                Reminder.ReminderType.ENTRY);
        DataStore.Transaction transaction = store.beginTransaction();
        try {
            store.storeLocationReminder(transaction, reminder, engine.getLocationResolver().createNetworkLocation(OAKLAND, "Oakland"))
                    .release();
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
        // The provider that a GeoReminder content template gives, listing reminders once they trigger.
        CommonConfig config = new CommonConfig();
        config.put(ContentProviderFactory.PROVIDER_TYPE, new ArrayList<String>(Arrays.asList(ContentProviderFactory.PROVIDER_GEOREMINDER)));
        config.put("ShowInstalledReminders", new ArrayList<String>(Arrays.asList("false")));
        LocalDataPointManager.Provider reminders = new ContentProviderFactory(engine, null, null, null, null, null, null,
                null, null, null, false, false, mApp, store).create(config);
        manager.settle();
        LocationProviderReminderService service = manager.service(LocationProviderReminderService.class);
        assertNotNull(service);
        assertEquals(Arrays.asList(reminder), service.getInstalledReminders());
        LocalDataPointManager.LocalDataPointList points = new LocalDataPointManager.LocalDataPointList();
        reminders.updateList(points);
        assertEquals(0, points.size());

        engine.getLocationProvider().setManualLocation(engine.getLocationResolver().createNetworkLocation(
                new GeographicCoord(37.8060, -122.2730), null));
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the service looks every 3 s
        manager.settle();
        reminders.updateList(points);
        assertEquals(1, points.size());
        assertEquals(reminder, ReminderUtils.toReminder((SearchDataPoint) points.getNonRetained(0)));
        AppStart.stop(manager);
    }
}
