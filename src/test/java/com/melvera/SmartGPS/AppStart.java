package com.melvera.SmartGPS;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import launch.ActivityManagerStandIn;
import launch.Launch;

/**
 * The app's start for a test, as in a new process (the tests share one), and its end as the app's
 * exit does it: NavigatorService stopped, the engine shut down.
 */
final class AppStart {
    private AppStart() {
    }

    /** No engine parameters, resource provider or engine manager from an earlier test. */
    static void newProcess() {
        ReflectionHelpers.setStaticField(EngineServiceParameters.class, "smInstance", null);
        ReflectionHelpers.setStaticField(ResourceProvider.class, "mResourceProvider", null);
        EngineManager earlier = EngineManager.getEngineManager();
        EngineManager.clearEngineManager();
        earlier.notifyShutdown();
    }

    static ActivityManagerStandIn start() throws Exception {
        newProcess();
        Launch.startServers();
        ActivityManagerStandIn manager = new ActivityManagerStandIn(null);
        manager.startLauncher();
        return manager;
    }

    static void stop(ActivityManagerStandIn manager) {
        Application app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, NavigatorService.class));
        manager.settle();
    }

    /**
     * As start(), with what the activity manager does recorded in events ("START ...", "FINISHED
     * ...: RESULT_OK", ...), and the app started by the given intent, or by the launcher if null.
     */
    static ActivityManagerStandIn start(final List<String> events, Intent intent) throws Exception {
        newProcess();
        Launch.startServers();
        ActivityManagerStandIn manager = new ActivityManagerStandIn(new ActivityManagerStandIn.ScreenListener() {
            @Override
            public void onScreen(Activity activity, Dialog dialog) {
            }

            @Override
            public void onEvent(String event) {
                events.add(event);
            }
        });
        if (intent == null) {
            manager.startLauncher();
        } else {
            manager.startActivity(intent);
        }
        return manager;
    }

    /** The user's exit: the prompts that show dismissed, back on the map, OK to close the app. */
    static void exit(ActivityManagerStandIn manager) {
        while (manager.dialog() != null) {
            manager.dialog().cancel();
            manager.settle();
        }
        manager.back();
        ((AlertDialog) manager.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        manager.settle();
    }
}
