package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;

import com.quanotra.Common.MovingPos;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import launch.ActivityManagerStandIn;

/**
 * Location feed (job 35): after the start, a GPS fix goes through LocationProviderService and
 * WrappedLocationManager to the engine's position, and is kept as the last fix.
 */
@RunWith(RobolectricTestRunner.class)
public class LocationFeedTest {
    @Test
    public void gpsFixReachesTheEngine() throws Exception {
        ActivityManagerStandIn manager = AppStart.start();
        try {
            // Half a minute after the start: the last fix is kept at most once per 30 s of the
            // sandbox clock, which starts near 0.
            ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
            AppStart.gpsFix(48.8584, 2.2945);
            manager.settle();

            MovingPos position = EngineManager.getEngineManager().getEngine().getLocationProvider().getMostRecentPos();
            assertEquals(48.8584, position.mGeographicCoord.getLatitude(), 1e-6);
            assertEquals(2.2945, position.mGeographicCoord.getLongitude(), 1e-6);
            assertEquals(48.8584, MainEngineServiceParams.getInstance().createLastGPSFixManager().getLatitude(), 1e-6);
        } finally {
            AppStart.stop(manager);
        }
    }
}

