package com.melvera.SmartGPS.Activity;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

import java.util.LinkedList;
import java.util.List;

/**
 * Base class for the application activities deriving from an Activity.
 */
public class BaseActivity extends FragmentActivity {

    /**
     * Savers must be added before BaseActivity.onCreate runs, for example from a field initializer
     * or before calling super.onCreate in a subclass. Otherwise they miss the onCreate call with
     * the saved state.
     */
    protected List<ObjectSaver> mObjectSavers = new LinkedList<>();

    private boolean viewCyclerRunning = false;

    /**
     * Essential initialization tasks shared by all application activities.
     *
     * @param activity Instance of activity to be set.
     * @param savedInstanceState Saved state from onCreate(), or null.
     */
    public static void onCreateActivity(Activity activity, Bundle savedInstanceState) {

        // Map the hardware buttons for volume control to STREAM_MUSIC.
        activity.setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        if (savedInstanceState != null) {
            Logger.v("Lifecycle", getClass().getSimpleName() + " onCreate with saved instance");
        } else {
            Logger.v("Lifecycle", getClass().getSimpleName() + " onCreate");
        }

        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // The activity is registered with ViewCycler whenever the extra is present, even when its
        // value is false. Without the extra the flag stays false.
        if (intent.hasExtra("com.melvera.SmartGPS.Util.ViewCycler")) {
            viewCyclerRunning = intent.getExtras().getBoolean("com.melvera.SmartGPS.Util.ViewCycler");
            ViewCycler.setActivity(this);
        } else {
            viewCyclerRunning = false;
        }

        // Carry out essential initialization tasks for the activity.
        onCreateActivity(this, savedInstanceState);

        // Savers added after this loop never receive onCreate but still receive the later
        // lifecycle calls.
        for (ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onCreate(savedInstanceState);
        }
    }

    @Override
    protected void onResume() {
        Logger.v("Lifecycle", getClass().getSimpleName() + " onResume");
        super.onResume();

        MainApplication app = (MainApplication) getApplication();
        // Runs after super.onResume and is paired with appActivityPaused in onPause, so the
        // registry sees one resume for each pause.
        app.getActivityRegistry().appActivityResumed();

        for (ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onResume();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        Logger.v("Lifecycle", getClass().getSimpleName() + " onSaveInstanceState");
        super.onSaveInstanceState(outState);
        for (ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onPause() {
        Logger.v("Lifecycle", getClass().getSimpleName() + " onPause");
        MainApplication app = (MainApplication) getApplication();
        // Runs before super.onPause, mirroring the order in onResume.
        app.getActivityRegistry().appActivityPaused();

        super.onPause();
    }

    @Override
    protected void onDestroy() {
        Logger.v("Lifecycle", getClass().getSimpleName() + " onDestroy");

        // Savers get the activity before super.onDestroy tears it down.
        for (ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onDestroy(this);
        }
        super.onDestroy();
    }

    protected MainApplication getMainApp() {
        return (MainApplication) getApplication();
    }

    /**
     * Convenience method.
     *
     * @param variableName               Used as suffix of the object saver's key.
     * @param objectSaverClient          The client interface to the object saver.
     * @param <T>                        The class of the object to be saved.
     */
    protected <T extends ReferenceCountable> void addObjectSaver(
            String variableName,
            ObjectSaver.Client<T> objectSaverClient)
    {
        // The key is "ObjectSaver_" + variableName, so two savers added with the same name share a
        // key.
        mObjectSavers.add(
                new ObjectSaver<T>(getMainApp().getReferenceCountableDrop(),
                        "ObjectSaver_" + variableName, objectSaverClient));
    }

    public boolean isViewCyclerRunning() {
        return viewCyclerRunning;
    }
}
