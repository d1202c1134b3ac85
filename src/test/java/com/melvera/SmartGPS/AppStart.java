package com.melvera.SmartGPS;

import android.app.Application;
import android.content.Intent;

import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
     * The app's exit and a new start, as when the user leaves the app and starts it again: the
     * exit flag set and every activity finished (so the engine is released and NavigatorService
     * stopped, as CloseApplicationDialog's exit does), then a start in a fresh process state.
     */
    static ActivityManagerStandIn restart(ActivityManagerStandIn manager) throws Exception {
        ((MainApplication) RuntimeEnvironment.getApplication()).setExitingFlag(true);
        for (Object entry : (List<?>) ReflectionHelpers.getField(manager, "mStack")) {
            ((ActivityController<?>) ReflectionHelpers.getField(entry, "controller")).get().finish();
        }
        manager.settle();
        return start();
    }

    /** As start, with the app started by the intent (a link that another app opens) instead of the launcher. */
    static ActivityManagerStandIn start(Intent intent) throws Exception {
        newProcess();
        Launch.startServers();
        ActivityManagerStandIn manager = new ActivityManagerStandIn(null);
        manager.startActivity(intent);
        return manager;
    }
}
