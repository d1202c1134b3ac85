package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.melvera.SmartGPS.Settings.EULAActivity;
import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.standin.ShadowLocationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.DataInputStream;
import java.io.InputStream;
import java.time.Duration;
import java.util.Arrays;

import launch.ActivityManagerStandIn;

/**
 * Shared routes over the Bluetooth link (jobs 22, 23): a paired phone shares a route through the
 * app's SilentBTProxyService; BTProxyServiceDatagramController and DistributedRouteManagerDelegate
 * hand it to the distributed route manager, DistributedRouteListener offers it, and
 * DistributedRouteActivity's dialogs act on it.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedRouteTest {
    private static final String SHARED_ROUTE = "com.quanotra.SmartGPS.MapsafeObjects";

    /** The other phone, whose datagrams it sends over the link. */
    private final SharingDevice mPhone = new SharingDevice();
    private ActivityManagerStandIn mManager;
    private BluetoothSocket mLink;

    /** The phone's latest datagram goes over the link; the app waits the dialog's half second. */
    private void phoneSends() throws Exception {
        AppStart.sendFromPhone(mLink, SHARED_ROUTE, mPhone.mSent.remove(mPhone.mSent.size() - 1));
        mManager.settle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        mManager.settle();
    }

    @Test
    public void aRouteSharedOverBluetoothIsAcceptedWalkedOnAndDeleted() throws Exception {
        BluetoothAdapter.getDefaultAdapter().enable();
        mManager = AppStart.start();
        try {
            mLink = AppStart.connectPhone(mManager);
            ActiveGuidanceManager guidance = EngineManager.getEngineManager().getEngine().getActiveGuidanceManager();
            LocationResolver places = EngineManager.getEngineManager().getEngine().getLocationResolver();
            mPhone.mManager.startNewRoute(DistributedRouteUtils.createPersistentSharedRouteFromLocations(Arrays.asList(
                    places.createNetworkLocation(new GeographicCoord(37.8230, -122.3700), "Treasure Island"),
                    places.createNetworkLocation(new GeographicCoord(37.8053, -122.2725), "Oakland")),
                    RouteUserPreferences.Preset.PRESET_CAR_FASTEST));
            phoneSends();
            AppStart.press(mManager, DialogInterface.BUTTON_POSITIVE); // Accept
            assertEquals(TurnListActivity.class, mManager.top().getClass()); // guidance, without a licence
            assertEquals("Oakland", guidance.getActive().getDestinations(true).get(1).getName());

            // The licence agreement, opened on the route and closed: the route's screen shows again.
            mManager.startActivity(new Intent(mManager.top(), EULAActivity.class));
            AppStart.tap(mManager, AppStart.find(mManager.top().getWindow().getDecorView(),
                    AppStart.withText(mManager.top().getString(R.string.ID_COMMON_CLOSE_BUTTON))));
            assertEquals(TurnListActivity.class, mManager.top().getClass());

            // The simulation drives the car half a minute along the route, from the navigation screen.
            mManager.startActivity(new Intent(mManager.top(), NavigationActivity.class));
            mManager.top().sendBroadcast(new Intent(SimulationControlsManager.ACTION_SHOW_VIEW));
            mManager.settle();
            AppStart.tap(mManager, mManager.top().findViewById(R.id.startToggleButton));
            ShadowSystemClock.advanceBy(Duration.ofSeconds(30));
            mManager.settle();

            mPhone.mManager.arrive(); // the phone's user has reached Treasure Island
            phoneSends();
            GeographicCoord car = ShadowLocationProvider.positionOf(EngineManager.getEngineManager().getEngine());
            AppStart.press(mManager, DialogInterface.BUTTON_NEGATIVE); // Walk
            // The walk starts where the car is.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            mManager.settle();
            GeographicCoord walker = ShadowLocationProvider.positionOf(EngineManager.getEngineManager().getEngine());
            assertEquals(car.getLatitude(), walker.getLatitude(), 0.0002);
            assertEquals(car.getLongitude(), walker.getLongitude(), 0.0002);
            RouteDirector route = guidance.getActive();
            assertEquals(RouteUserPreferences.Preset.PRESET_PEDESTRIAN,
                    route.getPrefs(Routing.CalcType.CALC_TYPE_REGISTERED).get(0).mPreset);
            // Guidance goes on to the stop that the phone has not reached, once the navigation screen has the new route.
            TextView nextTurn = mManager.top().findViewById(R.id.view_guidancebar_text);
            AppStart.settleUntil(mManager, () -> nextTurn.getText().toString().equals("Oakland"));

            mManager.back(); // Cancel
            AppStart.press(mManager, DialogInterface.BUTTON_POSITIVE); // Delete shared route
            assertEquals(null, guidance.getActive());
            // The phone hears that the shared route is complete.
            InputStream link = shadowOf(mLink).getOutputStreamSink();
            for (int i = 0; i < 10 && link.available() == 0; i++) {
                mManager.settle();
            }
            assertTrue(link.available() > 0);
            DataInputStream frame = new DataInputStream(link);
            assertEquals(SHARED_ROUTE, frame.readUTF());
            byte[] datagram = new byte[frame.readInt()];
            frame.readFully(datagram);
            mPhone.mManager.distributedRouteDatagramReceived(datagram);
            assertEquals(2, mPhone.mUpdated.getCompletedWaypoints());
        } finally {
            AppStart.stop(mManager);
        }
    }
}
