/*
 * Drives the app's saved-places screens end to end under Robolectric: each test starts the app
 * through AppStart and keeps the returned manager in mManager so the @After hook can stop it, then
 * checks what the screens list rather than what storage holds. Small static helpers find views by
 * text or by class, pick list items the way a click does, and read a My Places tab's titles; tap,
 * listed and openMyPlaces are package-visible, and RouteScreensTest reuses them. The reminder test
 * instead writes to the DataStore inside a transaction, then checks the installed reminder and the
 * provider's list before and after a manual location change.
 */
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
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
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

import launch.ActivityManagerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Saved places from the start (jobs 11, 12, 25): PlaceInfo's Save fills My Places' wish list,
 * which delete and clear all empty; a location reminder in the DataStore is installed and notifies
 * on entering.
 */
@RunWith(RobolectricTestRunner.class)
public class SavedPlacesJobsTest {
    /**
     * Oakland's coordinates, used for the link's ll parameter and for every location and the
     * reminder that the other tests create.
     */
    private static final GeographicCoord OAKLAND = new GeographicCoord(37.8053, -122.2725);

    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();
    private ActivityManagerStandIn mManager;

    @After
    public void stop() {
        if (mManager != null) {
            AppStart.stop(mManager);
        }
    }

    /** Taps the view of the screen that shows the text. */
    static void tap(ActivityManagerStandIn manager, Activity activity, int text) {
        // The label is looked up through the activity's own resources, so the argument is a string
        // resource id, not the text itself.
        AppStart.tap(manager, AppStart.find(activity.getWindow().getDecorView(), AppStart.withText(activity.getString(text))));
    }

    /** The first image button of the control bar. */
    private static View imageButton(Activity activity, int controlBar) {
        // openMyPlaces relies on My Places being the first ImageButton under the map's handle bar,
        // and PlaceInfo's menu being the first under its bottom bar.
        return AppStart.find(activity.findViewById(controlBar), ImageButton.class::isInstance);
    }

    /** The position of the list item that shows the text, or -1. */
    private static int position(ListView list, String text) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            // Each item's view is built fresh from the adapter with no convertView, so an item
            // counts even when it is scrolled off screen.
            if (AppStart.find(adapter.getView(i, null, list), AppStart.withText(text)) != null) {
                return i;
            }
        }
        // -1 means no item shows the text; pick turns that into a failed assertion that names the
        // text.
        return -1;
    }

    /** Picks the list item that shows the text, as the user does. */
    private static void pick(ActivityManagerStandIn manager, ListView list, String text) {
        int i = position(list, text);
        assertTrue("no item " + text, i >= 0);
        // Passes the freshly built view, the position and the adapter's id, as a real click would,
        // then settles so the dialog or screen it opens is in place before the caller goes on.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, list.getAdapter().getItemId(i));
        manager.settle();
    }

    private static ListView listOf(ActivityManagerStandIn manager, Class<? extends Fragment> tab) {
        // Only the top activity's support fragments are searched, so My Places must be on top; the
        // first fragment of the given class is used.
        for (Fragment fragment : ((FragmentActivity) manager.top()).getSupportFragmentManager().getFragments()) {
            if (tab.isInstance(fragment)) {
                // Each tab's list is the standard android.R.id.list inside the fragment's view.
                return (ListView) fragment.getView().findViewById(android.R.id.list);
            }
        }
        throw new AssertionError("no tab " + tab);
    }

    /** The places that a My Places tab lists, by their titles, once its search has come back. */
    static List<String> listed(ActivityManagerStandIn manager, Class<? extends Fragment> tab) {
        // Settling first lets the tab's search come back; without it the list may still be empty.
        manager.settle();
        ListView list = listOf(manager, tab);
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Titles are read from each item's R.id.title in adapter order, so a caller that
            // doesn't care about order sorts them, as the delete test does.
            titles.add(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.title)).getText().toString());
        }
        return titles;
    }

    /** My Places, from the map's control bar (its first image button; Settings is the second). */
    static void openMyPlaces(ActivityManagerStandIn manager) {
        AppStart.tap(manager, imageButton(manager.top(), R.id.handle));
        assertTrue(manager.top() instanceof MyPlacesActivity);
    }

    @Test
    public void placeSavedFromPlaceInfoIsInTheWishListWhenMyPlacesIsReopened() throws Exception {
        // The app started by another app's link to Oakland, which MainActivity hands to PlaceInfo.
        mManager = AppStart.start(new Intent(Intent.ACTION_VIEW,
                Uri.parse("google.navigation:ll=" + OAKLAND.getLatitude() + "," + OAKLAND.getLongitude() + "&title=Oakland"))
                .setPackage(mApp.getPackageName()));
        // The link reaches PlaceInfo only after MainActivity passes it on, so the test settles
        // until PlaceInfo is on top instead of asserting right after the start.
        AppStart.settleUntil(mManager, () -> mManager.top() instanceof PlaceInfoActivity);
        Activity placeInfo = mManager.top();
        // The bottom bar's first image button opens the menu whose list holds Save.
        AppStart.tap(mManager, imageButton(placeInfo, R.id.bottomControlBar)); // the menu
        pick(mManager, (ListView) placeInfo.findViewById(R.id.menuList), mApp.getString(R.string.ID_PLACEINFO_SAVE_BUTTON));
        // Back returns to the map, so openMyPlaces finds the map's handle bar on top.
        mManager.back();

        openMyPlaces(mManager);
        assertEquals(Arrays.asList("Oakland"), listed(mManager, MyPlacesActivity.MyPlacesWishListFragment.class));
        // Leaving and reopening My Places checks that a fresh screen still lists the saved place.
        mManager.back();
        openMyPlaces(mManager);
        assertEquals(Arrays.asList("Oakland"), listed(mManager, MyPlacesActivity.MyPlacesWishListFragment.class));
    }

    @Test
    public void deleteAndClearAllEmptyTheWishList() throws Exception {
        mManager = AppStart.start();
        Engine engine = EngineManager.getEngineManager().getEngine();
        // All three places share Oakland's coordinates; only the names differ, and the names are
        // what the list shows.
        for (String name : new String[] {"Oakland", "Alameda", "Berkeley"}) {
            // What PlaceInfo's Save does.
            Location place = engine.getLocationResolver().createNetworkLocation(OAKLAND, name);
            mApp.savePlace("Temporary", place, SearchResultType.SEARCH_RESULT_POI, "", null);
        }
        openMyPlaces(mManager);
        assertEquals(3, listed(mManager, MyPlacesActivity.MyPlacesWishListFragment.class).size());

        // Picking an item opens a dialog whose list holds Delete; the positive button then
        // confirms it.
        pick(mManager, listOf(mManager, MyPlacesActivity.MyPlacesWishListFragment.class), "Alameda");
        pick(mManager, ((AlertDialog) mManager.dialog()).getListView(), mApp.getString(R.string.ID_MYPLACES_DELETE_PLACE_CONTEXT));
        AppStart.press(mManager, DialogInterface.BUTTON_POSITIVE);
        List<String> left = listed(mManager, MyPlacesActivity.MyPlacesWishListFragment.class);
        // Sorted because the order left after the delete is not what this test checks.
        Collections.sort(left);
        assertEquals(Arrays.asList("Berkeley", "Oakland"), left);

        // Clear all is found by its label on My Places itself and confirmed with the positive
        // button, as the delete was.
        tap(mManager, mManager.top(), R.string.ID_MYPLACES_CLEARALL_TEXT);
        AppStart.press(mManager, DialogInterface.BUTTON_POSITIVE);
        assertEquals(Collections.emptyList(), listed(mManager, MyPlacesActivity.MyPlacesWishListFragment.class));
    }

    @Test
    public void aStoredReminderIsInstalledAndNotifiesOnEntering() throws Exception {
        mManager = AppStart.start();
        Engine engine = EngineManager.getEngineManager().getEngine();
        DataStore store = EngineManager.getEngineManager().getDataStore();
        // An ENTRY reminder around Oakland with radius 200.
        Reminder reminder = new Reminder("Oakland", "Post the letter", OAKLAND.getLatitude(), OAKLAND.getLongitude(), 200,
                Reminder.ReminderType.ENTRY);
        // accept commits the store, and endTransaction in finally closes the transaction either
        // way; the object that storeLocationReminder returns is released at once because the test
        // does not use it.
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
        // CommonConfig values are string lists, so the provider type and the flag are each wrapped
        // in an ArrayList.
        config.put(ContentProviderFactory.PROVIDER_TYPE, new ArrayList<String>(Arrays.asList(ContentProviderFactory.PROVIDER_GEOREMINDER)));
        // With "false", installed reminders that have not triggered are left out, which the empty
        // list below shows.
        config.put("ShowInstalledReminders", new ArrayList<String>(Arrays.asList("false")));
        LocalDataPointManager.Provider reminders = new ContentProviderFactory(engine, null, null, null, null, null, null,
                null, null, null, false, false, mApp, store).create(config);
        // Settling lets the reminder service start and install what the DataStore holds.
        mManager.settle();
        LocationProviderReminderService service = mManager.service(LocationProviderReminderService.class);
        assertNotNull(service);
        assertEquals(Arrays.asList(reminder), service.getInstalledReminders());
        LocalDataPointManager.LocalDataPointList points = new LocalDataPointManager.LocalDataPointList();
        reminders.updateList(points);
        assertEquals(0, points.size());

        // The manual location is about 90 m from the reminder's centre: 0.0007° of latitude is
        // about 78 m and 0.0005° of longitude at this latitude about 44 m.
        engine.getLocationProvider().setManualLocation(engine.getLocationResolver().createNetworkLocation(
                new GeographicCoord(37.8060, -122.2730), null));
        // Settling after the clock moves lets the service's next check run and the entry trigger,
        // so the provider then lists one point.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(3)); // the service looks every 3 s
        mManager.settle();
        reminders.updateList(points);
        assertEquals(1, points.size());
        assertEquals(reminder, ReminderUtils.toReminder((SearchDataPoint) points.getNonRetained(0)));
    }
}
