package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.standin.ShadowSafetyAlertsManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;
import java.util.Collections;

import launch.ActivityManagerStandIn;

/**
 * Safety alerts (job 20): NavigatorService sets up the providers and the update network mode; the
 * alerts the user chose reach the alerts square and, audibly, the engine's audio queue, unless
 * the licence lacks them (SkuSpecific), which is always so here.
 */
@RunWith(RobolectricTestRunner.class)
public class SafetyAlertsTest {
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
            for (int i = 0; i < 20 && TrafficTest.alertSquare(main).isEmpty(); i++) {
                manager.settle();
            }
            assertEquals(Collections.singletonList("Bay Bridge"), TrafficTest.alertSquare(main));
            assertTrue(alerts.getQueuedAudioAlerts().isEmpty());

            // As the navigation screen does for a licence that includes safety alerts.
            app.enableSafetyAlerts(true);
            for (int i = 0; i < 20 && !TrafficTest.alertSquare(main).contains("Red light camera"); i++) {
                ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
                manager.settle();
            }
            assertEquals(Collections.singletonList("Red light camera"), TrafficTest.alertSquare(main).subList(0, 1));
            assertEquals(Collections.singleton(1L), alerts.getQueuedAudioAlerts());
        } finally {
            AppStart.stop(manager);
        }
    }
}
