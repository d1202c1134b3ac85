package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MyPlaces.MyPlacesActivity;
import com.melvera.SmartGPS.PlaceInfo.GoActivity;
import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Registration.RegistrationDialog;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.Subscriptions.ProductListActivity;
import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Persistence.PersistedActiveRoute;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;

import launch.ActivityManagerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;

/**
 * The route screens from the start, driven as the user drives them (jobs 12-18): a google.navigation
 * link opens the place, Create route plans it on GoActivity, Go checks registration and licence, the
 * test drive shows the turn list, and the navigation screen guides until the simulation arrives; the
 * destination stays in My Places' recents, and the active route is kept across a restart.
 */
@RunWith(RobolectricTestRunner.class)
public class RouteScreensTest
{
    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();
    private ActivityManagerStandIn mManager;

    @After
    public void stop()
    {
        if (mManager != null)
        {
            AppStart.stop(mManager);
        }
    }

    /** The map after the start, with a GPS fix at City Hall, then Oakland's link → PlaceInfo → Create route. */
    private GoActivity planToOakland() throws Exception
    {
        mManager = AppStart.start();
        while (mManager.dialog() != null)
        {
            // "GPS is off", then the register prompt: Cancel, Later.
            AppStart.press(mManager, DialogInterface.BUTTON_NEGATIVE);
        }
        AppStart.gpsFix(37.7793, -122.4193);
        mManager.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:ll=37.8053,-122.2725&title=Oakland")));
        assertTrue(mManager.top() instanceof PlaceInfoActivity);
        click(AppStart.find(mManager.top().getWindow().getDecorView(),
                AppStart.withText(mApp.getString(R.string.ID_ROUTINGSPLITMAP_CREATE_ROUTE_BUTTON))));
        return (GoActivity) mManager.top();
    }

    /** Go, as a registered user whose account the licensing server does not license: Continue. */
    private void testDrive(GoActivity go)
    {
        click(go.findViewById(R.id.routingGoButton));
        shown(go, GoActivity.NavigationActivationDialog.class);
        AppStart.press(mManager, DialogInterface.BUTTON_NEGATIVE);
    }

    private static void register(Context context)
    {
        StoreInstance.createRegistrationConfig(context).setRegistrationDetails("ann@example.com", "device", "user");
    }

    /** Lets time pass on the sandbox clock, a second at a time, for the screens' and guidance's timers. */
    private void pass(int seconds)
    {
        for (int i = 0; i < seconds; i++)
        {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            mManager.settle();
        }
    }

    /** Clicks, and gives the screen a second to answer. */
    private void click(View view)
    {
        assertTrue(view.performClick());
        pass(1);
    }

    /** The control bar's action at the left (0), centre (1) or right (2). */
    private static View action(Activity activity, int bar, int side)
    {
        return ((ViewGroup) ((ViewGroup) activity.findViewById(bar)).getChildAt(side)).getChildAt(0);
    }

    private static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void shown(FragmentActivity activity, Class<? extends Fragment> dialog)
    {
        assertTrue(mManager.dialog() != null);
        boolean found = false;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
        {
            found |= dialog.isInstance(fragment);
        }
        assertTrue(dialog.getSimpleName(), found);
    }

    @Test
    public void createRouteShowsTheRoutesTimeAndDistanceAndGoAsksAnUnregisteredUserToRegister() throws Exception
    {
        GoActivity go = planToOakland();

        assertEquals("Oakland", text(go, R.id.goPlaceName));
        assertEquals("8.2 mi", text(go, R.id.goEtaBarDistance));
        assertTrue(text(go, R.id.goEtaBarTime), text(go, R.id.goEtaBarTime).matches("\\d{1,2}:\\d\\d( [ap]m)?"));

        click(go.findViewById(R.id.routingGoButton));
        shown(go, RegistrationDialog.class);

        // "Use account": a sign-in that succeeds stores the account and finishes with RESULT_OK,
        // and Go goes on to the licence check, which asks the unlicensed user to buy navigation.
        ((AlertDialog) mManager.dialog()).getListView().performItemClick(null, 0, 0);
        mManager.settle();
        Activity account = mManager.top();
        assertTrue(account instanceof UseAccountActivity);
        register(mApp);
        account.setResult(Activity.RESULT_OK);
        account.finish();
        mManager.settle();
        assertTrue(mManager.top() == go);
        shown(go, GoActivity.NavigationActivationDialog.class);
    }

    @Test
    public void theTestDriveShowsTheRemainingLegsOnTheTurnListUntilTheRouteIsCancelled() throws Exception
    {
        register(mApp);
        GoActivity go = planToOakland();
        click(go.findViewById(R.id.routingGoButton));
        AppStart.press(mManager, DialogInterface.BUTTON_POSITIVE); // Buy
        assertTrue(mManager.top() instanceof ProductListActivity);
        mManager.back();
        testDrive(go);

        // Unlicensed, the turn list is the screen of the active route.
        Activity turns = mManager.top();
        assertTrue(turns instanceof TurnListActivity);
        pass(2);
        assertEquals("Oakland", text(turns, R.id.turnListItemText));
        assertEquals("8.2 mi", text(turns, R.id.turnListItemDistanceDigits) + text(turns, R.id.turnListItemDistanceUnits));
        ListView list = turns.findViewById(R.id.turnListTurnList);
        list.performItemClick(list.getChildAt(0), 0, 0);
        MapFragment map = (MapFragment) ((FragmentActivity) turns).getSupportFragmentManager().findFragmentById(R.id.turnListMapFragment);
        assertEquals(CameraMode.EXPLORE, map.getMapController().getCamera().getMode());

        click(action(turns, R.id.topControlBar, 2));
        shown((FragmentActivity) turns, NavigationActivity.CancelRouteDialog.class);
        AppStart.press(mManager, DialogInterface.BUTTON_POSITIVE);
        pass(5);
        assertTrue(mManager.top() instanceof MainActivity);

        // The route's destination stays in My Places' recents.
        SavedPlacesJobsTest.openMyPlaces(mManager);
        SavedPlacesJobsTest.tap(mManager, mManager.top(), R.string.ID_MYPLACES_TAB_RECENT);
        assertEquals(Arrays.asList("Oakland"), SavedPlacesJobsTest.listed(mManager, MyPlacesActivity.MyPlacesRecentsFragment.class));
    }

    private static boolean activeRouteStored()
    {
        PersistedActiveRoute route = EngineManager.getEngineManager().getDataStore().getStoredActiveRoute();
        if (route != null && route.mDestinations != null)
        {
            route.mDestinations.release();
        }
        return route != null;
    }

    @Test
    public void theActiveRouteIsKeptAcrossARestart() throws Exception
    {
        register(mApp);
        testDrive(planToOakland());
        AppStart.settleUntil(mManager, RouteScreensTest::activeRouteStored);

        mManager = AppStart.restart(mManager);
        AppStart.settleUntil(mManager, () -> mManager.top() instanceof TurnListActivity);
        assertEquals("Oakland", EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getActive()
                .getDestinations(true).get(0).getName());
    }

    @Test
    public void theNavigationScreenGuidesUntilTheSimulationArrivesAtThePlace() throws Exception
    {
        register(mApp);
        testDrive(planToOakland());
        // The screen that a licence makes the route's screen, opened for the test drive's route.
        Activity navigation = mManager.startActivity(new Intent(mApp, NavigationActivity.class));
        pass(2);
        assertEquals("Oakland", text(navigation, R.id.view_guidancebar_text));
        assertEquals("8.2 mi", text(navigation, R.id.view_guidancebar_distance));

        click(action(navigation, R.id.handleControlBar, 0));
        assertEquals(mApp.getString(R.string.ID_NAVIGATION_ROUTE_PAUSED), text(navigation, R.id.view_guidancebar_text));
        click(action(navigation, R.id.handleControlBar, 0));
        assertEquals("Oakland", text(navigation, R.id.view_guidancebar_text));

        click(action(navigation, R.id.handleControlBar, 1));
        ListView tripInfo = navigation.findViewById(R.id.menuList);
        tripInfo.performItemClick(null, NavigationInfo.DISTANCE_REMAINING.ordinal(), 0);
        assertEquals("DISTANCE_REMAINING", PreferenceManager.getDefaultSharedPreferences(mApp)
                .getString(mApp.getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE), null));
        assertTrue(((TextView) action(navigation, R.id.handleControlBar, 1)).getText().toString().startsWith("8.2"));

        mApp.sendBroadcast(new Intent(SimulationControlsManager.ACTION_SHOW_VIEW));
        mManager.settle();
        click(navigation.findViewById(R.id.startToggleButton));
        click(navigation.findViewById(R.id.replaySpeedFactorButton));
        click(navigation.findViewById(R.id.replaySpeedFactorButton));
        assertEquals("4x", text(navigation, R.id.replaySpeedFactorButton));
        for (int i = 0; i < 5 && mManager.top() == navigation; i++)
        {
            // 13 km at 90 km/h takes 9 minutes, at four times the speed 2 minutes and a quarter.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            mManager.settle();
        }

        Activity arrival = mManager.top();
        assertTrue(arrival instanceof PlaceInfoActivity);
        assertEquals("Oakland", text(arrival, R.id.placeInfoAddress));
        assertEquals("0 ft away", text(arrival, R.id.placeInfoDistance));
        assertEquals(MainApplication.ActivityRegistry.AppStatus.RESUMED, mApp.getActivityRegistry().getStatus());
    }
}
