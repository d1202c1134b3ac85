/*
 * Puts two empty voice packages, en-us and en-gb, in the ttsdata folder and fixes the last GPS
 * position in Auckland. It then starts the app and reads, through the shadow of the engine's
 * guidance voice manager, that the en-gb voice is the active one. The app is stopped in finally,
 * even when the assertion fails.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.standin.ShadowGuidanceVoiceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import launch.ActivityManagerStandIn;

/**
 * Voice guidance language (job 21): NavigatorService's country provider tells VoiceSelection the
 * country of the position, which activates an installed voice for it.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest {
    @Test
    public void inAucklandTheBritishVoiceGuides() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        File voices = new File(app.getExternalFilesDir(null), "ttsdata");
        voices.mkdirs();
        new File(voices, "voice_tts_en-us_Anna.pkg").createNewFile();
        new File(voices, "voice_tts_en-gb_Tom.pkg").createNewFile();
        // Set before the start so the country lookup at start-up already has this position.
        AppStart.lastGpsFix(-36.8485, 174.7633);
        ActivityManagerStandIn manager = AppStart.start();
        try {
            assertEquals("Tom", ShadowGuidanceVoiceManager.of(
                    EngineManager.getEngineManager().getEngine().getGuidanceVoiceManager()).getActiveVoice());
        } finally {
            AppStart.stop(manager);
        }
    }
}
