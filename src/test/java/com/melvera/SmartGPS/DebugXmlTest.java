package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.quanotra.Common.MovingPos;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;

import launch.ActivityManagerStandIn;

/**
 * debug.xml in the app's external files folder (jobs 34, 35, 39): at the start DebugService
 * captures the log to a file there, the position is replayed from the GPS log it names, and the
 * map cache's status is recorded to the file it names.
 */
@RunWith(RobolectricTestRunner.class)
public class DebugXmlTest {
    @Test
    public void debugXmlTurnsOnCaptureReplayAndRecording() throws Exception {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        File folder = app.getExternalFilesDir(null);
        File gpsLog = new File(folder, "drive.nmea");
        Files.write(gpsLog.toPath(), "$GPRMC,120000,A,4851.504,N,00217.670,E,10.0,90.0,010124,,*00\n"
                .getBytes(StandardCharsets.US_ASCII));
        File cacheLog = new File(folder, "cache-status.log");
        Properties debug = new Properties();
        debug.setProperty("gpsReplayFile", gpsLog.getPath());
        debug.setProperty("cacheStatusRecordFile", cacheLog.getPath());
        OutputStream out = new FileOutputStream(new File(folder, "debug.xml"));
        debug.storeToXML(out, null);
        out.close();
        // The app's process starts with debug.xml in place.
        app.onCreate();

        ActivityManagerStandIn manager = AppStart.start();
        try {
            String[] captured = folder.list((dir, name) -> name.startsWith("debug-") && name.endsWith(".txt"));
            assertEquals(1, captured.length);
            MovingPos position = EngineManager.getEngineManager().getEngine().getLocationProvider().getMostRecentPos();
            assertEquals(48.8584, position.mGeographicCoord.getLatitude(), 1e-6);
            assertEquals(2.2945, position.mGeographicCoord.getLongitude(), 1e-6);
            assertTrue(cacheLog.isFile());
        } finally {
            AppStart.stop(manager);
        }
    }
}
