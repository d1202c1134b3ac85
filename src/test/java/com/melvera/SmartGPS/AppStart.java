package com.melvera.SmartGPS;

import android.app.Application;
import android.content.Intent;

import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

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
}
