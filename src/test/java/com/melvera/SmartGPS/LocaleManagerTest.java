package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;

import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Locale;

/**
 * Locale (job 36): on a device set to a language the app does not support, the app runs in English
 * with the default country; a supported language, once the device switches to it, is used without
 * its region.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "de-rDE")
public class LocaleManagerTest {
    @Test
    public void forcesASupportedLanguage() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        assertEquals(new Locale("en", "US"), Locale.getDefault());
        assertEquals(new Locale("en", "US"), app.getResources().getConfiguration().locale);

        Configuration french = new Configuration(app.getResources().getConfiguration());
        french.locale = Locale.CANADA_FRENCH;
        app.onConfigurationChanged(french);
        assertEquals(new Locale("fr"), Locale.getDefault());
        assertEquals(new Locale("fr"), app.getResources().getConfiguration().locale);
    }
}
