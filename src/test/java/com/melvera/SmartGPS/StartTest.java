/*
 * Runs the app's start in Robolectric through AppStart and checks what comes of it: the first-run
 * bundle download followed by the engine load, the error screens when the engine or the product
 * store fails, a second download offered after a map load error, and the dialog shown without
 * external storage. Failures are chosen by system properties set before the start. Each start's
 * event lines collect in mEvents, so a test can check which activity finished with which result
 * and in what order. stopApp clears the properties and stops what AppStart started, so no test
 * inherits another's state.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;
import android.widget.TextView;

import com.melvera.SmartGPS.ResourceDownload.BundleDownloadActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.ResourceDownload.ResourceBundleProvider;
import com.melvera.SmartGPS.ResourceDownload.ResourceBundleVersionChecker;
import com.melvera.SmartGPS.Util.DialogActivity;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import launch.ActivityManagerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.server.ResourceServerStandIn;

/** The start (job 1) with the first run's download (job 2), and its errors (job 3): engine and store failures, no storage. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Event lines such as "START <class>", "START SERVICE <class>" and "FINISHED <class>:
     * RESULT_OK"; list order is the order the events happened.
     */
    private final List<String> mEvents = new ArrayList<String>();
    /**
     * Stays null in the no-storage test, which uses a local manager, so stopApp skips
     * AppStart.stop there.
     */
    private ActivityManagerStandIn mManager;

    @After
    public void stopApp() {
        // Cleared after every test so an injected failure never reaches the next test in the same
        // JVM.
        System.clearProperty("smartgps.engine.error");
        System.clearProperty("smartgps.store.products");
        if (mManager != null) {
            AppStart.stop(mManager);
        }
    }

    @Test
    public void theFirstStartDownloadsTheBundleAndHandsTheLoadedEngineToTheApp() throws Exception {
        mManager = AppStart.start(mEvents, null);

        // The resource bundle: listed, downloaded, checked, unzipped, its version saved, RESULT_OK.
        File files = mApp.getExternalFilesDir(null);
        // After a good download, the saved bundle version and the saved application version both
        // equal the installed version code.
        int version = BundleVersionChecker.getApplicationVersionCode(mApp);
        assertTrue(new File(files, "servers.xml").isFile());
        assertTrue(new File(files, "resources/bundle.xml").isFile());
        assertEquals(version, new ResourceBundleVersionChecker(mApp, new ResourceBundleProvider(mApp, files))
                .getSavedResourceBundleVersionCode());
        assertEquals(version, new BundleVersionChecker(mApp).getSavedApplicationVersionCode());
        // Order check: the download's OK result is recorded before NavigatorService is started.
        assertTrue(mEvents.indexOf("FINISHED " + BundleDownloadActivity.class.getName() + ": RESULT_OK")
                < mEvents.indexOf("START SERVICE " + NavigatorService.class.getName()));
        // The engine: loaded by NavigatorService, the store initialised, RESULT_OK, held by the app.
        assertTrue(mEvents.contains("FINISHED " + EngineLoadActivity.class.getName() + ": RESULT_OK"));
        assertNotNull(mApp.getEngine());
        // assertSame checks identity: the EngineManager singleton, the app and MainActivity must
        // hold one Engine object, not equal ones.
        assertSame(EngineManager.getEngineManager().getEngine(), mApp.getEngine());
        assertTrue(mApp.getStoreInstance().isInitialised());
        assertSame(mApp.getEngine(), ((MainActivity) mManager.top()).getEngine());
        assertNotNull(mManager.service(NavigatorService.class));
        // The engine's start line, through the app's CrashlyticsLogger, in Crashlytics' log.
        assertTrue(ShadowLog.getLogsForTag("EML").stream().anyMatch(line -> line.msg.startsWith("Engine started")));
    }

    @Test
    public void aMapLicenceErrorShowsTheLicenceError() throws Exception {
        // Set before AppStart.start so the injected error is in place when the engine loads.
        System.setProperty("smartgps.engine.error", "ERROR_MAP_SECURITY");
        mManager = AppStart.start(mEvents, null);

        assertStartError(R.string.ID_STARTUP_LICENSE_TITLE);
    }

    @Test
    public void aStoreThatCannotOpenShowsTheStartError() throws Exception {
        // Points the store's products file at a path the test never creates.
        System.setProperty("smartgps.store.products", "target/no-such-products.properties");
        mManager = AppStart.start(mEvents, null);

        assertStartError(R.string.ID_STARTUP_UNDEFINED_TITLE);
    }

    /**
     * Takes a string resource id, resolved through the app, and checks it against the error
     * screen's textView.
     */
    private void assertStartError(int title) {
        Activity top = mManager.top();
        assertEquals(ErrorNotificationActivity.class, top.getClass());
        assertEquals(mApp.getString(title), ((TextView) top.findViewById(R.id.textView)).getText().toString());
        assertTrue(mEvents.contains("FINISHED " + MainActivity.class.getName() + ": RESULT_CANCELED"));
    }

    @Test
    public void aMapLoadErrorOffersTheBundleDownloadAgain() throws Exception {
        System.setProperty("smartgps.engine.error", "ERROR_MAP_LOAD");
        // The network goes once the first download is done, so the second one waits on screen.
        mManager = AppStart.start(new ArrayList<String>() {
            @Override
            public boolean add(String event) {
                if (event.startsWith("START SERVICE " + NavigatorService.class.getName())) {
                    ResourceServerStandIn.stop();
                }
                return mEvents.add(event);
            }
        }, null);

        // Two START events: the first-run download and the one offered after the load error; the
        // second cannot finish, so it stays on top.
        assertEquals(2, Collections.frequency(mEvents, "START " + BundleDownloadActivity.class.getName()));
        Activity top = mManager.top();
        assertEquals(BundleDownloadActivity.class, top.getClass());
        assertEquals(mApp.getString(R.string.ID_STARTUP_RESOURCE_MISSING_TITLE), top.getTitle().toString());
    }

    @Test
    public void withoutStorageTheAppSaysSoAndCloses() throws Exception {
        AppStart.newProcess();
        // The storage state must be set before startLauncher, so the launch already sees storage
        // as unusable.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNKNOWN);
        ActivityManagerStandIn manager = new ActivityManagerStandIn(null);
        manager.startLauncher();

        assertEquals(DialogActivity.class, manager.top().getClass());
        AlertDialog dialog = (AlertDialog) manager.dialog();
        assertEquals(mApp.getString(R.string.ID_STARTUP_MISSING_STORAGE), shadowOf(dialog).getTitle().toString());
        assertEquals(mApp.getString(R.string.ID_STARTUP_MISSING_STORAGE_EXT), shadowOf(dialog).getMessage().toString());
        // The engine load never began, so the state is still NONE.
        assertEquals(MainApplication.EngineLoadState.NONE, mApp.getEngineLoadState());
    }
}
