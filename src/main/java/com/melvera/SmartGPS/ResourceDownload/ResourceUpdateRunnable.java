/*
 * Checks in the background whether a resource bundle, or else a map bundle, has an update. If one
 * does, it opens BundleDownloadActivity for a result, with the chosen provider parceled into the
 * Intent. Resources are checked first, and maps only when none is found and
 * DOWNLOAD_MAPS_SEPARATELY is true. The listener hears onNoUpdatesRequired or, on IOException,
 * onUpdateCheckFailed. No callback fires when the download activity is started, when the activity
 * is gone or when external storage is unavailable. run makes network requests, which Android
 * disallows on the main thread.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.app.Activity;
import android.content.Intent;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;

public final class ResourceUpdateRunnable implements Runnable {
    private static final String LOG_TAG = "ResourceUpdateRunnable";

    /**
     * Held weakly so a pending check does not keep a finished activity alive; it can be cleared at
     * any time, so it is checked again before launching.
     */
    private final WeakReference<Activity> mActivity;
    private final boolean mCheckForMaps;
    private final int mRequestCodeForStartActivity;
    private final OnCompletedListener mCompletedListener;

    public ResourceUpdateRunnable(final Activity activity, final int requestCodeForStartActivity, final OnCompletedListener completedListener) {
        Assert.assertNotNull(activity);
        Assert.assertNotNull(completedListener);

        // Read once here, while a live activity is guaranteed by the assert above.
        mCheckForMaps = activity.getResources().getBoolean(R.bool.DOWNLOAD_MAPS_SEPARATELY);
        mActivity = new WeakReference<>(activity);
        mRequestCodeForStartActivity = requestCodeForStartActivity;
        mCompletedListener = completedListener;
    }

    @Override
    public void run() {
        final Activity activity = mActivity.get();
        if (activity != null) {
            File path;
            // Null when external storage is unavailable; both providers need this path, so the
            // check ends with no listener call.
            path = activity.getExternalFilesDir(null);
            if (null != path) {
                BundleProvider resBP = new ResourceBundleProvider(activity, path);
                BundleProvider mapBP = new MapBundleProvider(activity, path);

                try {
                    BundleProvider updatedBundle = null;

                    // First check resource bundle
                    boolean resourceUpdateAvailable = resBP.checkForUpdates();
                    if (resourceUpdateAvailable) {
                        updatedBundle = resBP;
                    } else {
                        // If there are no resource updates and we check for map updates, check that
                        if (mCheckForMaps) {
                            boolean mapUpdateAvailable = mapBP.checkForUpdates();
                            if (mapUpdateAvailable) {
                                updatedBundle = mapBP;
                            }
                        }
                    }

                    if (updatedBundle != null) {
                        Logger.d(LOG_TAG, "New version detected or connection failed");

                        //Get the activity if available and start the bundle download activity
                        final Activity selActivity = mActivity.get();

                        if (selActivity != null) {
                            Intent intent = new Intent(selActivity, BundleDownloadActivity.class);
                            // The provider goes in as a Parcelable, so the chosen bundle list must
                            // already be filled in for the download activity to receive it.
                            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER", updatedBundle);
                            intent.putExtra("BundleDownloadActivity.INTENT_EXTRA_TITLE_ID", R.string.ID_BUNDLE_RESOURCES_NEW_VERSION_AVAILABLE_TITLE);
                            selActivity.startActivityForResult(intent, mRequestCodeForStartActivity);
                        } else {
                            Logger.w(LOG_TAG, "Referenced activity has gone, do nothing");
                        }

                    } else {
                        mCompletedListener.onNoUpdatesRequired();
                    }
                } catch (IOException e) {
                    Logger.e(LOG_TAG, "Failed checking for resource updates", e);
                    // Thrown by either checkForUpdates call, for example when the bundle list
                    // cannot be fetched or parsed.
                    mCompletedListener.onUpdateCheckFailed();
                }
            } else {
                Logger.e(LOG_TAG, "Cannot use external files directory, do nothing");
            }
        } else {
            Logger.w(LOG_TAG, "Referenced activity has gone, do nothing");
        }
    }

    /**
     * Interface that defines the completion callback type
     */
    public interface OnCompletedListener {
        /**
         *
         * Triggered when the update check has completed without errors, but when
         * no bundle download activity was launched.
         *
         * Reasons include an application version that is too old
         */
        void onNoUpdatesRequired();

        /**
         *
         * Triggered when the update check has failed or the network was unavailable
         */
        void onUpdateCheckFailed();
    }
}
