package com.melvera.SmartGPS;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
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

    /** The last GPS fix that the app kept from an earlier run; the engine starts from it. */
    static void lastGpsFix(double latitude, double longitude) {
        Application app = RuntimeEnvironment.getApplication();
        new SmartPhoneLastGPSFixManager(app, app.getSharedPreferences(SmartPhoneLastGPSFixManager.SETTING_SMARTPHONE_GPS,
                Context.MODE_PRIVATE)).setCoordinates(latitude, longitude);
    }

    /**
     * A paired phone connects to the app's Bluetooth link: the RFCOMM server socket of
     * SilentBTProxyService's socket factory, on Robolectric's Bluetooth adapter.
     */
    static BluetoothSocket connectPhone(ActivityManagerStandIn manager) {
        Object factory = ReflectionHelpers.getField(manager.service(SilentBTProxyService.class),
                "mFactoryInstalledOnProxyServer");
        BluetoothServerSocket server = ReflectionHelpers.getField(factory, "mServerSocket");
        BluetoothSocket link = shadowOf(server).deviceConnected(
                BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55"));
        manager.settle();
        return link;
    }

    /** The phone sends a datagram over the link, framed as the SmartConnect stand-in reads it. */
    static void sendFromPhone(BluetoothSocket link, String type, byte[] payload) throws IOException {
        DataOutputStream out = new DataOutputStream(shadowOf(link).getInputStreamFeeder());
        out.writeUTF(type);
        out.writeInt(payload.length);
        out.write(payload);
        out.flush();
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
