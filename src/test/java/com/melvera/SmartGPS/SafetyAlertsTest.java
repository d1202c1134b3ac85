package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.standin.ShadowEngine;
import com.quanotra.standin.ShadowSafetyAlertsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import launch.ActivityManagerStandIn;

/**
 * Safety alerts (job 20): NavigatorService sets up the providers and the update network mode; the
 * alerts the user chose reach the alerts square and, audibly, the engine's audio queue, unless
 * the licence lacks them (SkuSpecific), which is always so here. Traffic (job 19): NavigatorService
 * starts IPTrafficUpdater, as the engine parameters allow; the events it fetches for the position
 * reach the same square.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyAlertsTest {
    /** The texts of the alerts square's cards on the map screen. */
    private static List<String> alertSquare(Activity main) {
        Rolodex rolodex = main.findViewById(R.id.rolodex_traffic);
        ListAdapter cards = rolodex.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < cards.getCount(); i++) {
            texts.add(((TextView) cards.getView(i, null, rolodex).findViewById(R.id.square_bottom_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void unlicensedTheRedLightCameraAheadStaysOff() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        String updates = app.getString(R.string.PREF_KEY_SAFETY_ALERT_UPDATES);
        prefs.edit().putBoolean(app.getString(R.string.ID_PREFERENCE_CONTENT_ALERTS_PREFIX) + "TYPE_RED_LIGHT", true)
                .putBoolean(app.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS), true)
                .putString(updates, app.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY)).commit();
        AppStart.lastGpsFix(37.7880, -122.3800); // 420 m from the red light camera on Harrison Street
        ActivityManagerStandIn manager = AppStart.start();
        try {
            ShadowSafetyAlertsManager alerts = ShadowSafetyAlertsManager.of(
                    EngineManager.getEngineManager().getEngine().getSafetyAlertsManager());
            // Alert updates on Wi-Fi only, and the device is on mobile data.
            assertEquals(NetworkUsageMode.NETWORK_USAGE_MODE_NONE, alerts.getNetworkUsageMode());
            prefs.edit().putString(updates, app.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL)).commit();
            assertEquals(NetworkUsageMode.NETWORK_USAGE_MODE_LOW, alerts.getNetworkUsageMode());

            Activity main = manager.top();
            AppStart.settleUntil(manager, () -> !alertSquare(main).isEmpty());
            assertEquals(Collections.singletonList("Bay Bridge"), alertSquare(main));
            assertTrue(alerts.getQueuedAudioAlerts().isEmpty());

            // As the navigation screen does for a licence that includes safety alerts.
            app.enableSafetyAlerts(true);
            AppStart.settleUntil(manager, () -> alertSquare(main).contains("Red light camera"));
            assertEquals(Collections.singletonList("Red light camera"), alertSquare(main).subList(0, 1));
            assertEquals(Collections.singleton(1L), alerts.getQueuedAudioAlerts());
        } finally {
            AppStart.stop(manager);
        }
    }

    @Test
    public void aSchoolZoneAndItsPointAheadAreAnnouncedOnce() throws Exception {
        // The stand-in's map, plus a school zone 100 m away and that zone's point 130 m away.
        File map = File.createTempFile("map-description", ".properties");
        map.deleteOnExit();
        Files.write(map.toPath(), (new String(Files.readAllBytes(new File(System.getProperty("basedir", "."),
                "stubs/engine/map-description.properties").toPath()), StandardCharsets.UTF_8)
                + "alert.3=SCHOOL_ZONE;37.7880;-122.3789;Harrison Street\n"
                + "alert.4=SCHOOL_ZONE_POINT;37.7880;-122.3785;Harrison Street\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("smartgps.engine.map", map.getPath());
        ShadowEngine.reset(); // the map description is read again
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean(app.getString(R.string.ID_PREFERENCE_CONTENT_ALERTS_PREFIX) + "TYPE_SCHOOL_ZONE", true)
                .putBoolean(app.getString(R.string.PREF_KEY_AUDIBLE_SAFETY_ALERTS), true).commit();
        AppStart.lastGpsFix(37.7880, -122.3800);
        ActivityManagerStandIn manager = AppStart.start();
        try {
            ShadowSafetyAlertsManager alerts = ShadowSafetyAlertsManager.of(
                    EngineManager.getEngineManager().getEngine().getSafetyAlertsManager());
            app.enableSafetyAlerts(true);
            AppStart.settleUntil(manager, () -> !alerts.getQueuedAudioAlerts().isEmpty());
            // "School zone ahead" once, for the nearer alert, not again for the same zone's point.
            assertEquals(Collections.singleton(3L), alerts.getQueuedAudioAlerts());
        } finally {
            AppStart.stop(manager);
            System.clearProperty("smartgps.engine.map");
            ShadowEngine.reset();
        }
    }
}
