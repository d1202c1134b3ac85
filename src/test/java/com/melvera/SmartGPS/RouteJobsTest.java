/*
 * Exercises the engine's routing and guidance the way the app's screens drive them. Before each
 * test an engine is started and the car is placed at City Hall; a test then either plans routes
 * through RouteCalcHandler with a stub calculation view, or activates guidance directly on
 * ActiveGuidanceManager and reads the outcome through the app's own controllers, adapters and data
 * point providers. The engine, its guidance manager and the default shared preferences are the
 * state the tests share, and route preferences are always read from those preferences. Expected
 * distances, times and names come from the engine's map data around these points.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.PlaceInfo.PlaceInfoActivity;
import com.melvera.SmartGPS.Settings.SafetyAlertsSetupManager;
import com.melvera.SmartGPS.Squares.TurnList.GuidanceInstructionSquareAdapter;
import com.melvera.SmartGPS.Widget.GuidanceBar;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.DistributedRoute.DistributedRouteState;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.ActiveGuidanceUpdateThread;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertDataPointProvider;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;
import com.quanotra.SmartEco.LocalDataPoint.TrafficDataPointProvider;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.RouteCalcHandler.RouteOptType;

import launch.ActivityManagerStandIn;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Arrays;
import java.util.EnumSet;

/** The route jobs (plan, guidance, arrival, turn list, simulation, traffic, alerts, shared route). */
@RunWith(RobolectricTestRunner.class)
public class RouteJobsTest
{
    /**
     * The usual start, via point and destination of the routes below.
     */
    private static final GeographicCoord CITY_HALL = new GeographicCoord(37.7793, -122.4193);
    private static final GeographicCoord TREASURE_ISLAND = new GeographicCoord(37.8230, -122.3700);
    private static final GeographicCoord OAKLAND = new GeographicCoord(37.8053, -122.2725);

    private final Context mContext = RuntimeEnvironment.getApplication();
    private final SharedPreferences mSettings = PreferenceManager.getDefaultSharedPreferences(mContext);
    private Engine mEngine;
    /**
     * Taken from the engine set in startEngine, so it must be read only after mEngine is assigned.
     */
    private ActiveGuidanceManager mGuidance;

    @Before
    public void startEngine() throws Exception
    {
        mEngine = AppStart.engine(mContext);
        mGuidance = mEngine.getActiveGuidanceManager();
        // Every route starts from this manual position; withoutAPositionTheRouteFails cancels it
        // to get a bad start error.
        moveTo(CITY_HALL);
    }

    private Location place(GeographicCoord position, String name)
    {
        // The name, which may be null, is what guidance bars, turn list squares and place info
        // show, so tests that check a name pass one.
        return mEngine.getLocationResolver().createNetworkLocation(position, name);
    }

    private void moveTo(GeographicCoord position)
    {
        mEngine.getLocationProvider().setManualLocation(place(position, null));
    }

    /** Guidance along a route from here to the places, as the app activates a shared or restored route. */
    private void guideTo(Location... places)
    {
        // The app's route preferences from the shared settings, wrapped in a one-element vector
        // for createRouteDirector.
        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        prefs.add(GuidanceUtility.getRouteUserPreferences(mSettings, mContext));
        mGuidance.setActive(mEngine.createRouteDirector(Arrays.asList(places), prefs, (short) 0, null));
        // One update right after activation lets guidance state, manoeuvres and detours reflect
        // the new route before a test reads them.
        mGuidance.update();
    }

    private static String text(View view, int id)
    {
        // The id must name a TextView inside the view, or the cast or the null lookup fails.
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The route calculation view that RoutingSplitMapActivity is, reduced to what the handler asks. */
    private class CalcView implements RouteCalcHandler.IRouteCalcView
    {
        /**
         * The same set serves as rect, visible and calculated presets, so a test chooses with one
         * set which presets are calculated.
         */
        final EnumSet<RouteOptType> mPresets;
        /**
         * Built with mostly null collaborators, only so the handler has a map controller to ask
         * for.
         */
        final MapController mMap = new MapController(mContext, null, null, mEngine, "day", 1, null, false, null, null,
                false, "", null);

        CalcView(EnumSet<RouteOptType> presets) { mPresets = presets; }
        public void updateBackgroundPreset() { }
        public void updateCurrentPreset() { }
        public void notifyRouteCalcRectChange(GeographicRect rect) { }
        public MapController getMapController() { return mMap; }
        /**
         * Warnings and errors travel as intents whose action is the enum name and are read back
         * with valueOf, so a test sees, for example, CALC_WARNING_OFF_ROAD_FINAL_DEST as
         * getPendingMessageIntent's action.
         */
        public Intent getCalcWarningIntent(Activity activity, Routing.CalcWarning warning) { return new Intent(warning.name()); }
        public Routing.CalcWarning getCalcWarningFromIntent(Intent data) { return Routing.CalcWarning.valueOf(data.getAction()); }
        public Intent getCalcErrorIntent(Activity activity, Routing.CalcError error) { return new Intent(error.name()); }
        /**
         * Posts to the main looper rather than running at once, so handler callbacks run only
         * while the test idles it.
         */
        public void runOnUiThread(Runnable runnable) { new Handler(Looper.getMainLooper()).post(runnable); }
        public EnumSet<RouteOptType> getRectPresets() { return mPresets; }
        public EnumSet<RouteOptType> getVisiblePresets() { return mPresets; }
        public EnumSet<RouteOptType> getCalculatedPresets() { return mPresets; }
        public RouteUserPreferences getDefaultRoutePreferences(SharedPreferences settings) { return GuidanceUtility.getRouteUserPreferences(settings, mContext); }
        /**
         * No cache download progress is reported in these tests.
         */
        public RouteCalcHandler.IRouteCacheDownloadProgressUpdater getCacheDownloadProgressUpdater() { return null; }
    }

    /** Plans routes to the destination for the presets, as GoActivity does, until the current one is complete. */
    private RouteCalcHandler plan(EnumSet<RouteOptType> presets, GeographicCoord destination) throws InterruptedException
    {
        // Fastest is the current preset here, so getCurrentDistance and getCurrentETA later give
        // Fastest's values.
        final RouteCalcHandler handler = new RouteCalcHandler(RouteOptType.Fastest, false, RouteOptType.all());
        handler.setEngineAndView(mEngine, new CalcView(presets));
        SmartList<Location> destinations = new SmartList<Location>();
        // The destination is named Oakland whatever the coordinate, even for the point far off the
        // map.
        destinations.add(place(destination, "Oakland"));
        // A false result means no calculation started, so the test fails here rather than in the
        // wait below.
        assertTrue(handler.startRoutes(destinations, mSettings));
        // Only the current preset is waited for; the other presets may still be calculating.
        AppStart.idleUntil(handler::isCurrentComplete);
        return handler;
    }

    @Test
    public void planningARouteCalculatesEachPresetAtItsOwnSpeed() throws Exception
    {
        final RouteCalcHandler handler = plan(EnumSet.of(RouteOptType.Fastest, RouteOptType.Shortest), OAKLAND);
        // Shortest may not have an ETA yet when plan returns, so the test waits again until it
        // does.
        AppStart.idleUntil(() -> handler.getETAForType(RouteOptType.Shortest) > 0);

        // Both presets give the same 13220 m; 13220 m in 529 s is 25 m/s, 90 km/h, and in 680 s
        // about 19.4 m/s, 70 km/h, so only the speed tells them apart.
        assertEquals(13220, handler.getCurrentDistance(), 20);
        assertEquals(handler.getCurrentDistance(), handler.getDistanceForType(RouteOptType.Shortest));
        assertEquals(529, handler.getCurrentETA(), 1); // 90 km/h
        assertEquals(680, handler.getETAForType(RouteOptType.Shortest), 1); // 70 km/h
        // A routable destination leaves no warning or error pending.
        assertEquals(null, handler.getPendingMessageIntent(null));
    }

    @Test
    public void aDestinationOffTheMapIsWarnedOfOnce() throws Exception
    {
        // A point far from the map data, to which no road leads.
        RouteCalcHandler handler = plan(EnumSet.of(RouteOptType.Fastest), new GeographicCoord(30.0, -130.0));

        assertEquals("CALC_WARNING_OFF_ROAD_FINAL_DEST", handler.getPendingMessageIntent(null).getAction());
        // The pending message is consumed by the first read, so the second read gives null.
        assertEquals(null, handler.getPendingMessageIntent(null));
    }

    @Test
    public void withoutAPositionTheRouteFails() throws Exception
    {
        // Removes the position set in startEngine, leaving the route with no start.
        mEngine.getLocationProvider().cancelManualLocation();
        RouteCalcHandler handler = plan(EnumSet.of(RouteOptType.Fastest), OAKLAND);

        assertTrue(handler.doesCurrentHaveError());
        assertEquals("CALC_ERROR_BAD_START_LOCATION", handler.getPendingMessageIntent(null).getAction());
    }

    @Test
    public void theGuidanceBarShowsTheFirstManoeuvreAndItsDistance()
    {
        guideTo(place(OAKLAND, "Oakland"));
        // The controller is not kept; idling the main looper runs any work it has posted before
        // the bar's texts are read.
        GuidanceBar bar = new GuidanceBar(mContext, null);
        new GuidanceController(mContext, bar);
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Oakland", text(bar, R.id.view_guidancebar_text));
        // Past 10 km the distance is shown in whole kilometres.
        assertEquals("13 km", text(bar, R.id.view_guidancebar_distance));
    }

    @Test
    public void reachingTheDestinationShowsItsPlaceInfo() throws Exception
    {
        MainApplication app = (MainApplication) mContext;
        // The start's part: the engine parameters, and the app's Bluetooth link service bound as Android would.
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(app));
        new ActivityManagerStandIn(null);
        app.initDistributedRouteManager();
        guideTo(place(OAKLAND, "Oakland"));
        Activity navigation = Robolectric.buildActivity(Activity.class).setup().get();
        // The arrival controller watches guidance for this activity; the wait below on isFinishing
        // is how the test sees it react.
        new ArrivalScreenController(navigation).startUpdate();
        // The thread calls guidance updates in the background, so the test does not call update
        // itself; it is asked to exit in finally even when the wait fails.
        ActiveGuidanceUpdateThread updates = new ActiveGuidanceUpdateThread(mContext);
        updates.start();
        try
        {
            // About 14 m from Oakland's coordinate (0.0001° of latitude is about 11 m, of
            // longitude about 9 m here), close enough to arrive.
            moveTo(new GeographicCoord(37.8054, -122.2726));
            // Moves the sandbox clock on so the update thread's timed work sees time pass.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            AppStart.idleUntil(navigation::isFinishing);
        }
        finally
        {
            updates.askToExit();
        }

        Intent placeInfo = shadowOf(navigation).getNextStartedActivity();
        assertEquals(PlaceInfoActivity.class.getName(), placeInfo.getComponent().getClassName());
        // The intent carries a long key into the app's reference-countable drop, not the location;
        // -1 is the value when the extra is missing.
        long destination = placeInfo.getLongExtra(PlaceInfoActivity.class.getCanonicalName(), -1);
        assertEquals("Oakland", ((Location) app.getReferenceCountableDrop().retrieve(destination)).getName());
        // Arrival clears the active route.
        assertEquals(null, mGuidance.getActive());
    }

    @Test
    public void theTurnListListsTheRemainingLegs()
    {
        // Constructed before the adapter inflates squares; the instance itself is not kept.
        new ResourceProvider(null, mContext);
        guideTo(place(TREASURE_ISLAND, "Treasure Island"), place(OAKLAND, "Oakland"));
        GuidanceInstructionSquareAdapter turns = new GuidanceInstructionSquareAdapter(mGuidance, mContext);
        turns.update();

        // One square per remaining leg: City Hall to Treasure Island, then on to Oakland.
        assertEquals(2, turns.getCount());
        View via = turns.getView(0, null, new FrameLayout(mContext));
        assertEquals("Treasure Island", text(via, R.id.square_bottom_text));
        // Each leg's own distance, shown with one decimal since both are under 10.
        assertEquals("6.5", text(via, R.id.turnlist_square_distance_value));
        assertEquals("8.8", text(turns.getView(1, null, new FrameLayout(mContext)), R.id.turnlist_square_distance_value));
    }

    @Test
    public void theSimulationDrivesTheRouteToItsEnd()
    {
        guideTo(place(TREASURE_ISLAND, "Treasure Island"), place(OAKLAND, "Oakland"));
        ViewGroup controls = (ViewGroup) LayoutInflater.from(mContext).inflate(R.layout.view_simulation_controls, null);
        // The manager wires the control buttons when constructed; it is not kept.
        new SimulationControlsManager(controls, mEngine);

        // Starting the simulation and skipping to the next instruction brings the car to the via
        // point, which the next update reports.
        controls.findViewById(R.id.startToggleButton).performClick();
        controls.findViewById(R.id.nextInstructionButton).performClick();
        mGuidance.update();
        assertEquals(ActiveGuidanceManager.State.STATE_VIA_POINT_REACHED, mGuidance.getState());

        // Guidance stays at the via point until resumed; only then does the second leg continue,
        // timed on the sandbox clock.
        mGuidance.resume();
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6)); // 9 km at 90 km/h
        mGuidance.update();
        assertEquals(ActiveGuidanceManager.State.STATE_DESTINATION_REACHED, mGuidance.getState());
    }

    @Test
    public void trafficOnTheRouteIsListedWithItsDistance()
    {
        guideTo(place(OAKLAND, "Oakland"));
        mEngine.getTrafficManager().update(CITY_HALL); // as IPTrafficUpdater does
        LocalDataPointManager.LocalDataPointList list = new LocalDataPointManager.LocalDataPointList();
        // A fresh list is filled directly by the provider, which reads traffic on the active
        // route.
        new TrafficDataPointProvider(mEngine, null).updateList(list);

        assertEquals(1, list.size());
        AlertDataPoint accident = (AlertDataPoint) list.getNonRetained(0);
        assertEquals("Bay Bridge", accident.getAffectedRoad());
        // Distance along the route to the accident, within 100 m.
        assertEquals(6600, accident.getEventDistance(), 100);
        assertEquals(300, accident.getDelayTime());
    }

    /** Job 19: the public calls on traffic detours, which the guidance bar shows. */
    @Test
    public void aDetourAroundTrafficAheadIsOfferedThenRefusedOrTaken()
    {
        // Set before the traffic update and the route, so the first guidance update can already
        // offer the detour.
        mGuidance.setTrafficSettings(false, true);
        mEngine.getTrafficManager().update(CITY_HALL); // as IPTrafficUpdater does
        guideTo(place(OAKLAND, "Oakland"));
        GuidanceBar bar = new GuidanceBar(mContext, null);
        new GuidanceController(mContext, bar);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Traffic detour", text(bar, R.id.view_guidancebar_text));

        // Refused, the same accident brings no second detour.
        assertTrue(mGuidance.rejectTrafficDetour());
        mGuidance.update();
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, mGuidance.getState());
        assertEquals(null, mGuidance.getTrafficDetour());

        // Taken on the route set again, guidance follows the detour, clear of the accident.
        guideTo(place(OAKLAND, "Oakland"));
        // Kept before accepting, to compare with the route that guidance registers afterwards.
        RouteResult detour = mGuidance.getTrafficDetour();
        assertTrue(mGuidance.acceptTrafficDetour());
        mGuidance.update();
        assertEquals(ActiveGuidanceManager.State.STATE_NORMAL, mGuidance.getState());
        assertTrue(detour.isSameAs(mGuidance.getActive().getRegistered()));
        // A second accept fails because no detour is pending any more.
        assertFalse(mGuidance.acceptTrafficDetour());
        LocalDataPointManager.LocalDataPointList traffic = new LocalDataPointManager.LocalDataPointList();
        // On the detour, the provider finds no traffic event on the route.
        new TrafficDataPointProvider(mEngine, null).updateList(traffic);
        assertEquals(0, traffic.size());
    }

    @Test
    public void safetyAlertsAheadOnTheRouteAreFound()
    {
        // Constructed for its setup of the engine's safety alerts; the instance is not kept.
        new SafetyAlertsSetupManager(mContext, mEngine);
        guideTo(place(OAKLAND, "Oakland"));
        LocalDataPointManager.LocalDataPointList list = new LocalDataPointManager.LocalDataPointList();
        // The filter enables every alert type, so no alert on the route is dropped.
        new SafetyAlertDataPointProvider(mEngine, null, true, new SafetyAlertTypeFilter()
        {
            public void setEnabled(boolean enabled) { }
            public boolean isEnabled() { return true; }
            public boolean isAlertEnabled(SafetyAlert.Type type) { return true; }
        }).updateList(list);

        assertEquals(1, list.size());
        AlertDataPoint redLight = (AlertDataPoint) list.getNonRetained(0);
        assertEquals(SafetyAlert.Type.TYPE_RED_LIGHT, redLight.getSafetyAlert().mType);
        // Distance along the route to the red light camera, within 100 m.
        assertEquals(3970, redLight.getEventDistance(), 100);
    }

    @Test
    public void aSharedRouteReachesTheOtherDeviceWhichFollowsIt()
    {
        // No link between the devices: the sender's first sent datagram is handed to the receiver
        // directly.
        SharingDevice sender = new SharingDevice(), receiver = new SharingDevice();
        sender.mManager.startNewRoute(DistributedRouteUtils.createPersistentSharedRouteFromLocations(
                Arrays.asList(place(OAKLAND, "Oakland")), RouteUserPreferences.Preset.PRESET_CAR_SHORTEST));
        receiver.mManager.distributedRouteDatagramReceived(sender.mSent.get(0));
        // The received route is activated with the local route preferences, as the app does for a
        // shared route.
        DistributedRouteUtils.setActiveSharedRoute(mEngine, receiver.mManager,
                GuidanceUtility.getRouteUserPreferences(mSettings, mContext), receiver.mNewRoute);

        // The receiver becomes active and guidance uses the sender's shortest car preset, not the
        // local preference, with Oakland as destination.
        assertEquals(DistributedRouteState.DISTRIBUTED_ROUTE_STATE_ACTIVE, receiver.mState);
        assertEquals(RouteUserPreferences.Preset.PRESET_CAR_SHORTEST, mGuidance.getActive().getPrefs(
                Routing.CalcType.CALC_TYPE_REGISTERED).get(0).mPreset);
        assertEquals("Oakland", mGuidance.getActive().getDestinations(true).get(0).getName());
    }
}
