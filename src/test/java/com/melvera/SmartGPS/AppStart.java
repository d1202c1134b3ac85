package com.melvera.SmartGPS;

import static org.junit.Assert.assertTrue;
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
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.btproxy.androidserver.SilentBTProxyService;
import com.quanotra.EML.Engine;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.DataStore;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;

import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import launch.ActivityManagerStandIn;
import launch.Launch;

/**
 * The app's start for a test, as in a new process (the tests share one), and its end as the app's
 * exit does it: NavigatorService stopped, the engine shut down. Also the engine alone, for the
 * tests of what it serves, and the user's taps and waits on the screens.
 */
public final class AppStart {
    private AppStart() {
    }

    /**
     * No engine parameters, resource provider or engine manager from an earlier test, and no
     * earlier start, which FlowHandler measures its half second from (the clock restarts per test).
     */
    static void newProcess() {
        ReflectionHelpers.setStaticField(EngineServiceParameters.class, "smInstance", null);
        ReflectionHelpers.setStaticField(ResourceProvider.class, "mResourceProvider", null);
        ReflectionHelpers.setStaticField(FlowHandler.class, "mStartTime", 0L);
        EngineManager earlier = EngineManager.getEngineManager();
        EngineManager.clearEngineManager();
        earlier.notifyShutdown();
    }

    /** The engine alone, in a new process (no NavigatorService, no screen), for the tests of what it serves. */
    public static Engine engine(Context context) {
        return engine(context, null);
    }

    /** As engine(context), with the POI types whose names a search matches too. */
    static Engine engine(Context context, POITypeMapping poiTypes) {
        newProcess();
        EngineManager engineManager = EngineManager.getEngineManager();
        engineManager.startEngineInit(context.getFilesDir().getPath(), "unit", "customer", "", null, context, null,
                poiTypes);
        return engineManager.getEngine();
    }

    /** A DataStore on the engine's places, its Mapsafe database in the app's files. */
    public static DataStore dataStore(Context context, Engine engine) {
        QuareRexConfig config = new QuareRexConfig();
        config.mMapsafeDir = context.getFilesDir() + "/mapsafe";
        return new DataStore(context, new QuareRexResources(config, context), engine.getLocationResolver(),
                location -> location.getName());
    }

    /** The app started by the launcher, as the user starts it. */
    static ActivityManagerStandIn start() throws Exception {
        return start((ActivityManagerStandIn.ScreenListener) null, null);
    }

    /** As start, with the app started by the intent (a link that another app opens) instead of the launcher. */
    static ActivityManagerStandIn start(Intent intent) throws Exception {
        return start((ActivityManagerStandIn.ScreenListener) null, intent);
    }

    /**
     * As start(), with what the activity manager does recorded in events ("START ...", "FINISHED
     * ...: RESULT_OK", ...), and the app started by the given intent, or by the launcher if null.
     */
    static ActivityManagerStandIn start(final List<String> events, Intent intent) throws Exception {
        return start(new ActivityManagerStandIn.ScreenListener() {
            @Override
            public void onScreen(Activity activity, Dialog dialog) {
            }

            @Override
            public void onEvent(String event) {
                events.add(event);
            }
        }, intent);
    }

    private static ActivityManagerStandIn start(ActivityManagerStandIn.ScreenListener listener, Intent intent)
            throws Exception {
        newProcess();
        Launch.startServers();
        ActivityManagerStandIn manager = new ActivityManagerStandIn(listener);
        if (intent == null) {
            manager.startLauncher();
        } else {
            manager.startActivity(intent);
        }
        return manager;
    }

    static void stop(ActivityManagerStandIn manager) {
        Application app = RuntimeEnvironment.getApplication();
        app.stopService(new Intent(app, NavigatorService.class));
        manager.settle();
    }

    /** The user's exit: the prompts that show dismissed, back on the map, OK to close the app. */
    static void exit(ActivityManagerStandIn manager) {
        while (manager.dialog() != null) {
            manager.dialog().cancel();
            manager.settle();
        }
        manager.back();
        press(manager, DialogInterface.BUTTON_POSITIVE);
    }

    /** Presses the button of the dialog that shows, and lets the app answer. */
    static void press(ActivityManagerStandIn manager, int button) {
        assertTrue(((AlertDialog) manager.dialog()).getButton(button).performClick());
        manager.settle();
    }

    /** A tap, a moment after the one before (FlowHandler ignores a second start within 0.5 s). */
    static void tap(ActivityManagerStandIn manager, View view) {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
        view.performClick();
        manager.settle();
    }

    /** The first view in the tree, depth first, that is wanted. */
    static View find(View view, Predicate<View> wanted) {
        if (wanted.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), wanted);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** A text view that shows the text. */
    static Predicate<View> withText(String text) {
        return v -> v instanceof TextView && text.contentEquals(((TextView) v).getText());
    }

    /** An image view that shows the drawable. */
    static Predicate<View> icon(int drawable) {
        return v -> v instanceof ImageView && ((ImageView) v).getDrawable() != null
                && shadowOf(((ImageView) v).getDrawable()).getCreatedFromResId() == drawable;
    }

    /** Idles the main looper, while the app's threads work, until the condition holds. */
    public static void idleUntil(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 500);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    /** Waits, a second at a time, until the condition holds. */
    static void settleUntil(ActivityManagerStandIn manager, BooleanSupplier condition) {
        for (int i = 0; !condition.getAsBoolean(); i++) {
            assertTrue("timed out", i < 10);
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1));
            manager.settle();
        }
    }

    /** A fix of the device's GPS, now. */
    static void gpsFix(double latitude, double longitude) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(5);
        fix.setTime(System.currentTimeMillis());
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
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
}
