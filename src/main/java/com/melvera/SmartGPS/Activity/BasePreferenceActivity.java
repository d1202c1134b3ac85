/*
 * Gives preference screens the same setup as BaseActivity: the volume keys control the music
 * stream, and each resume and pause is reported to the application's activity registry.
 */
package com.melvera.SmartGPS.Activity;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.melvera.SmartGPS.MainApplication;

/**
 * Base class for the application activities derived from a PreferenceActivity.
 */
public class BasePreferenceActivity extends PreferenceActivity {

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Carry out essential initialization tasks for the activity.
        BaseActivity.onCreateActivity(this, savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();

        MainApplication app = (MainApplication) getApplication();
        app.getActivityRegistry().appActivityResumed();
    }

    @Override
    protected void onPause() {
        // The pause is reported before super.onPause(), the same order BaseActivity uses, while
        // onResume reports only after super.onResume().
        MainApplication app = (MainApplication) getApplication();
        app.getActivityRegistry().appActivityPaused();

        super.onPause();
    }

}
