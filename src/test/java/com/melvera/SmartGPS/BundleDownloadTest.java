package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melvera.SmartGPS.ResourceDownload.BundleDownloadActivity;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.ResourceDownload.ResourceBundleProvider;
import com.melvera.SmartGPS.ResourceDownload.ResourceBundleVersionChecker;

import launch.ActivityManagerStandIn;
import launch.Launch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import standin.server.ResourceServerStandIn;

/**
 * First run and updates (job 2): the resource bundle download's error paths and cancel, the start with
 * the bundle in place, and a new app version's check. The first run's download: StartTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BundleDownloadTest {
    /**
     * The event recorded when the download screen starts; a start without it made no download.
     */
    private static final String DOWNLOAD = "START " + BundleDownloadActivity.class.getName();

    /**
     * The partial download, the bundle files and servers.xml are all looked for under mFiles.
     */
    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();
    private final File mFiles = mApp.getExternalFilesDir(null);
    /**
     * Filled by the listener that AppStart.start(mEvents, ...) installs; a test that starts by
     * hand leaves it empty.
     */
    private final List<String> mEvents = new ArrayList<String>();
    private ActivityManagerStandIn mManager;

    /**
     * Skipped when a test failed before it made a manager.
     */
    @After
    public void stopApp() {
        if (mManager != null) {
            AppStart.stop(mManager);
        }
    }

    /**
     * The bundle version code that the app saved, read with a ResourceBundleVersionChecker over
     * mFiles.
     */
    private int savedBundleVersion() {
        return new ResourceBundleVersionChecker(mApp, new ResourceBundleProvider(mApp, mFiles)).getSavedResourceBundleVersionCode();
    }

    /** The download screen's status text (0) or Cancel button (2). */
    private View downloadScreen(int child) {
        // Fails first if another screen is on top, so a wrong start shows as a class mismatch and
        // not as a cast error.
        assertEquals(BundleDownloadActivity.class, mManager.top().getClass());
        ViewGroup content = (ViewGroup) mManager.top().findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(0)).getChildAt(child);
    }

    /**
     * After a failure the download screen stays up with the failed text, NavigatorService has not
     * started and no servers.xml is written.
     */
    private void assertDownloadFailedOnScreen() {
        assertEquals(mApp.getString(R.string.ID_SERVICE_NOTIFICATION_RESOURCEDOWNLOAD_FAILED_TEXT),
                ((TextView) downloadScreen(0)).getText().toString());
        assertNull(mManager.service(NavigatorService.class));
        assertFalse(new File(mFiles, "servers.xml").exists());
    }

    @Test
    public void aCorruptDownloadFailsItsCheckAndCancelClosesTheApp() throws Exception {
        // The start of an earlier download, spoilt: the download goes on from its end.
        File partial = new File(mFiles, "resources_new_/resources.zip");
        partial.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(partial)) {
            // 100 zero bytes are not a valid zip, so the finished file fails its check.
            out.write(new byte[100]);
        }
        mManager = AppStart.start(mEvents, null);

        assertDownloadFailedOnScreen();
        // The failed download leaves no partial file behind.
        assertFalse(partial.exists());

        // Cancel ends the download activity with RESULT_CANCELED, and with the stack then empty no
        // screen remains.
        downloadScreen(2).performClick();
        mManager.settle();
        assertTrue(mEvents.contains("FINISHED " + BundleDownloadActivity.class.getName() + ": RESULT_CANCELED"));
        assertNull(mManager.top());
    }

    @Test
    public void anUnreachableServerFailsOnTheDownloadScreen() throws Exception {
        // Started by hand and not through AppStart.start, so the resource server can be stopped
        // after Launch.startServers and before the launcher starts.
        AppStart.newProcess();
        Launch.startServers();
        ResourceServerStandIn.stop();
        mManager = new ActivityManagerStandIn(null);
        mManager.startLauncher();

        assertDownloadFailedOnScreen();
    }

    @Test
    public void cancellingTheDownloadClosesTheApp() throws Exception {
        // The download is still to start when the user cancels.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        // With the executor overridden above, AsyncTasks are dropped, so the download never runs
        // while its screen shows.
        mManager = AppStart.start(mEvents, null);

        downloadScreen(2).performClick();
        mManager.settle();
        assertTrue(mEvents.contains("FINISHED " + BundleDownloadActivity.class.getName() + ": RESULT_CANCELED"));
        assertNull(mManager.top());
        // Nothing from the download is written when it never started.
        assertFalse(new File(mFiles, "servers.xml").exists());
    }

    @Test
    public void withTheBundleInPlaceTheEngineStartsWithoutADownload() throws Exception {
        // The first start downloads and installs the bundle, and the exit stops NavigatorService,
        // as the next assertion confirms.
        mManager = AppStart.start(mEvents, null);
        AppStart.exit(mManager);
        assertNull(mManager.service(NavigatorService.class));
        mEvents.clear();
        // With the server gone, the second start can only succeed from the bundle that is already
        // in place.
        ResourceServerStandIn.stop();

        mManager.startLauncher();
        assertFalse(mEvents.contains(DOWNLOAD));
        // The engine load finishing with RESULT_OK shows that the start went past the bundle
        // check.
        assertTrue(mEvents.contains("FINISHED " + EngineLoadActivity.class.getName() + ": RESULT_OK"));
        assertNotNull(mApp.getEngine());
    }

    @Test
    public void aNewAppVersionDownloadsTheNewResourceBundle() throws Exception {
        mManager = AppStart.start(mEvents, null);
        AppStart.exit(mManager);
        mEvents.clear();
        // The app's update, and a resource bundle made for it on the server.
        int newVersion = BundleVersionChecker.getApplicationVersionCode(mApp) + 1;
        // Raising the installed package's versionCode by one makes the app look updated on its
        // next start.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName()).versionCode = newVersion;
        // The server's bundle is built for the new version; it and its directory are deleted after
        // the start, and the directory goes only if it is then empty.
        File bundle = ResourceServerStandIn.makeBundle(mApp, new File("target/standin-server/bundles"));
        try {
            mManager.startLauncher();
        } finally {
            bundle.delete();
            bundle.getParentFile().delete();
        }

        assertTrue(mEvents.contains(DOWNLOAD));
        // The notification of the finished download, looked up with the BUNDLE_DOWNLOAD_FINISHED
        // ordinal as its id.
        Notification done = shadowOf((NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(NotificationBarIds.BUNDLE_DOWNLOAD_FINISHED.ordinal());
        assertEquals(mApp.getString(R.string.ID_BUNDLE_RESOURCES_NEW_VERSION_AVAILABLE_TITLE),
                shadowOf(done).getContentTitle().toString());
        // The saved bundle version and the saved app version both now equal the raised code.
        assertEquals(newVersion, savedBundleVersion());
        assertEquals(newVersion, new BundleVersionChecker(mApp).getSavedApplicationVersionCode());
        assertNotNull(mApp.getEngine());
    }
}
