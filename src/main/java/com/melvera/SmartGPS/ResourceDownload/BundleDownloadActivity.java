/*
 * Downloads a bundle and shows its progress in a text line, a bar and a notification. The
 * BundleProvider comes in the intent, and a BundleDownloader runs the download on it. The
 * downloader's listener reports started, per-file, total, verify, finished and failed events, and
 * each becomes a resultCode and a Bundle sent through a DownloadResultReceiver. onReceiveResult
 * then updates the views and notifications and finishes the activity when the download ends. When
 * the provider needs post-processing after the download, its post-processor runs before the
 * finished result is sent. A failure leaves the screen open with the reason, and Cancel or back
 * then closes it.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.melvera.SmartGPS.NotificationBarIds;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.ResourceDownload.BundleProvider.FailedType;
import com.melvera.SmartGPS.ResourceDownload.BundleProvider.MessageType;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.io.FileNotFoundException;

/**
 * Downloads the bundle of the BundleProvider it is started with, shows the progress on screen and in
 * the notification bar, and answers RESULT_OK once the bundle is in place, RESULT_CANCELED otherwise.
 */
public final class BundleDownloadActivity extends Activity implements DownloadResultReceiver.Receiver {
    private static final String LOG_TAG = "BundleDownloadActivity";

    /**
     * Extras read in onCreate; the title extra falls back to ID_STARTUP_RESOURCE_MISSING_TITLE
     * when absent.
     */
    private static final String INTENT_EXTRA_BUNDLE_PROVIDER = "BundleDownloadActivity.INTENT_EXTRA_BUNDLE_PROVIDER";
    private static final String INTENT_EXTRA_TITLE_ID = "BundleDownloadActivity.INTENT_EXTRA_TITLE_ID";

    private BundleProvider mBundleProvider;
    /**
     * Null when the ViewCycler path is taken or the downloader could not be made; cancel then
     * finishes at once.
     */
    private BundleDownloader mBundleDownloader;
    private DownloadResultReceiver mResultReceiver;
    private NotificationManager mNotificationManager;
    /**
     * Used for both the window title and every notification title.
     */
    private int mTitleId;
    private TextView mStatusText;
    private ProgressBar mProgressBar;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Intent intent = getIntent();
        mTitleId = intent.getIntExtra(INTENT_EXTRA_TITLE_ID, R.string.ID_STARTUP_RESOURCE_MISSING_TITLE);
        setTitle(mTitleId);
        createViews();

        // ViewCycler passes a DownloadType instead of a provider: show the screen, download nothing
        if (intent.getBooleanExtra(ViewCycler.VIEW_CYCLER_KEY, false)) {
            // Returns before the receiver, provider and downloader exist, so on this path only the
            // views are set up.
            ViewCycler.setActivity(this);
            return;
        }

        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Built on the main thread; results from the download and from the post-processor both
        // pass through it.
        mResultReceiver = new DownloadResultReceiver(new Handler(), this);

        // The context does not travel in the parcel
        mBundleProvider = intent.getParcelableExtra(INTENT_EXTRA_BUNDLE_PROVIDER);
        // Must be set before the downloader and getMessageIDForType use the provider.
        mBundleProvider.setContext(getApplicationContext());

        try {
            mBundleDownloader = new BundleDownloader(mBundleProvider, mProgressUpdateListener,
                    NetworkConnectivity.AllowedNetworks.ANY_NETWORK,
                    (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE));
            mBundleDownloader.execute();
        } catch (FileNotFoundException e) {
            Logger.e(LOG_TAG, "Cannot use the download directory", e);
            // Sent through the receiver like any other failure, so the screen shows the reason and
            // stays open; mBundleDownloader stays null, so Cancel or back then finishes right
            // away.
            sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FAILED, DownloadResultReceiver.KEY_FINISHED_TEXTID,
                    mBundleProvider.getMessageIDForType(FailedType.UNKNOWN));
        }
    }

    private void createViews() {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        mStatusText = new TextView(this);
        layout.addView(mStatusText);

        // Horizontal style so it can show a determinate per-file fraction as well as an
        // indeterminate state.
        mProgressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        layout.addView(mProgressBar);

        Button cancelButton = new Button(this);
        cancelButton.setText(R.string.ID_COMMON_CANCEL_BUTTON);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        layout.addView(cancelButton);

        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        cancel();
    }

    /**
     * A running download is stopped first and the activity finishes when it reports back; otherwise it
     * finishes at once.
     */
    private void cancel() {
        // A task that has finished or is already cancelled counts as not running, so pressing
        // Cancel a second time finishes at once instead of cancelling again.
        if (mBundleDownloader != null && mBundleDownloader.getStatus() != AsyncTask.Status.FINISHED
                && !mBundleDownloader.isCancelled()) {
            // false lets the task finish its current step instead of interrupting its thread; it
            // then reports through onFinished(true).
            mBundleDownloader.cancel(false);
        } else {
            setResult(RESULT_CANCELED);
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        if (mBundleDownloader != null) {
            // Stops a download that is still running when the activity goes away without Cancel;
            // on a task that has already finished the call has no effect.
            mBundleDownloader.cancel(false);
        }
        super.onDestroy();
    }

    /**
     * Puts a single int under the given key and sends it with the result code; most events need
     * only one message id.
     */
    private void sendResult(int resultCode, String key, int value) {
        Bundle data = new Bundle();
        data.putInt(key, value);
        mResultReceiver.send(resultCode, data);
    }

    /**
     * Runs on the UI thread; hands every report on through the DownloadResultReceiver.
     */
    private final BundleDownloader.ProgressUpdateListener mProgressUpdateListener = new BundleDownloader.ProgressUpdateListener() {
        @Override
        public void onStarted() {
            sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_STARTED, DownloadResultReceiver.KEY_CURRENT_ACTION_DESC,
                    mBundleProvider.getMessageIDForType(MessageType.STARTED));
        }

        @Override
        public void onDownloadProgressUpdated(int current, int total) {
            Bundle data = new Bundle();
            // The same keys as the verify event, so onReceiveResult handles both with one case.
            data.putInt(DownloadResultReceiver.KEY_TOTAL_PROGRESS, current);
            data.putInt(DownloadResultReceiver.KEY_TOTAL_FILE_COUNT, total);
            data.putInt(DownloadResultReceiver.KEY_CURRENT_ACTION_DESC, mBundleProvider.getMessageIDForType(MessageType.DOWNLOADING));
            mResultReceiver.send(DownloadResultReceiver.RESULT_CODE_TOTAL_PROGRESS_UPDATES, data);
        }

        @Override
        public void onCurrentFileProgressUpdated(int current, int total) {
            Bundle data = new Bundle();
            // Feeds the progress bar; the counts in the status line come from the total events.
            data.putInt(DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS, current);
            data.putInt(DownloadResultReceiver.KEY_CURRENT_FILE_SIZE, total);
            mResultReceiver.send(DownloadResultReceiver.RESULT_CODE_CURRENT_FILE_UPDATES, data);
        }

        @Override
        public void onVerifyProgressUpdated(int current, int total) {
            Bundle data = new Bundle();
            data.putInt(DownloadResultReceiver.KEY_TOTAL_PROGRESS, current);
            data.putInt(DownloadResultReceiver.KEY_TOTAL_FILE_COUNT, total);
            data.putInt(DownloadResultReceiver.KEY_CURRENT_ACTION_DESC, mBundleProvider.getMessageIDForType(MessageType.VERIFYING));
            mResultReceiver.send(DownloadResultReceiver.RESULT_CODE_VERIFY_PROGRESS_UPDATES, data);
        }

        @Override
        public void onFinished(boolean cancelled) {
            if (cancelled) {
                // A stopped download gives the STOPPED message, and onReceiveResult then finishes
                // with RESULT_CANCELED.
                sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_STOPPED, DownloadResultReceiver.KEY_FINISHED_TEXTID,
                        mBundleProvider.getMessageIDForType(MessageType.STOPPED));
            } else if (!mBundleProvider.requirePostProcess()) {
                sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FINISHED, DownloadResultReceiver.KEY_FINISHED_TEXTID,
                        mBundleProvider.getMessageIDForType(MessageType.FINISHED));
            } else {
                // A provider that asks for post-processing but gives no post-processor is reported
                // as an UNKNOWN failure.
                Runnable postProcessor = mBundleProvider.getPostProcessor();
                if (postProcessor == null) {
                    onFailed(FailedType.UNKNOWN);
                    return;
                }
                // The post processor reports from its own thread; the receiver brings it to the UI thread
                mBundleProvider.setPostProcessProgressListener(new BundleProvider.PostProcessProgressListener() {
                    @Override
                    public void onCompletion() {
                        sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FINISHED, DownloadResultReceiver.KEY_FINISHED_TEXTID,
                                mBundleProvider.getMessageIDForType(MessageType.FINISHED));
                    }

                    @Override
                    public void onFailure() {
                        sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FAILED, DownloadResultReceiver.KEY_FINISHED_TEXTID,
                                mBundleProvider.getMessageIDForType(MessageType.FAILED));
                    }
                });
                // Sent first so that the screen switches to the post-processor's description and
                // an indeterminate bar.
                sendResult(DownloadResultReceiver.RESULT_CODE_POST_PROCESSING, DownloadResultReceiver.KEY_CURRENT_ACTION_DESC,
                        mBundleProvider.getPostProcessorDescription());
                postProcessor.run();
            }
        }

        @Override
        public void onFailed(FailedType type) {
            // Also called for a missing post-processor; the text comes from the provider's message
            // for the given type.
            sendResult(DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FAILED, DownloadResultReceiver.KEY_FINISHED_TEXTID,
                    mBundleProvider.getMessageIDForType(type));
        }
    };

    @Override
    public void onReceiveResult(int resultCode, Bundle resultData) {
        switch (resultCode) {
            case DownloadResultReceiver.RESULT_CODE_DOWNLOAD_STARTED:
            case DownloadResultReceiver.RESULT_CODE_POST_PROCESSING:
                mStatusText.setText(resultData.getInt(DownloadResultReceiver.KEY_CURRENT_ACTION_DESC));
                // Indeterminate only while post-processing; at download start it stays determinate
                // for the per-file updates.
                mProgressBar.setIndeterminate(resultCode == DownloadResultReceiver.RESULT_CODE_POST_PROCESSING);
                showNotification(NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING, mStatusText.getText());
                break;

            case DownloadResultReceiver.RESULT_CODE_TOTAL_PROGRESS_UPDATES:
            case DownloadResultReceiver.RESULT_CODE_VERIFY_PROGRESS_UPDATES:
                // Shows the action text and the counts; for example, current 3 and total 10 give
                // the DOWNLOADING text followed by " 3/10".
                mStatusText.setText(getString(resultData.getInt(DownloadResultReceiver.KEY_CURRENT_ACTION_DESC)) + " "
                        + resultData.getInt(DownloadResultReceiver.KEY_TOTAL_PROGRESS) + "/"
                        + resultData.getInt(DownloadResultReceiver.KEY_TOTAL_FILE_COUNT));
                showNotification(NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING, mStatusText.getText());
                break;

            case DownloadResultReceiver.RESULT_CODE_CURRENT_FILE_UPDATES:
                // The maximum is set before the progress, so a value larger than the old maximum
                // is not clamped; 512 of 2048 fills a quarter of the bar.
                mProgressBar.setMax(resultData.getInt(DownloadResultReceiver.KEY_CURRENT_FILE_SIZE));
                mProgressBar.setProgress(resultData.getInt(DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS));
                break;

            case DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FINISHED:
                Logger.i(LOG_TAG, "Bundle in place");
                // The running notification is ongoing, so it is removed explicitly before the
                // finished one takes its place.
                mNotificationManager.cancel(NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING.ordinal());
                showNotification(NotificationBarIds.BUNDLE_DOWNLOAD_FINISHED, getString(resultData.getInt(DownloadResultReceiver.KEY_FINISHED_TEXTID)));
                setResult(RESULT_OK);
                finish();
                break;

            case DownloadResultReceiver.RESULT_CODE_DOWNLOAD_STOPPED:
                Logger.i(LOG_TAG, "Download stopped");
                mNotificationManager.cancel(NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING.ordinal());
                setResult(RESULT_CANCELED);
                finish();
                break;

            case DownloadResultReceiver.RESULT_CODE_DOWNLOAD_FAILED:
                // Stays on screen with the reason; Cancel or back then finishes
                Logger.w(LOG_TAG, "Download failed");
                // The bar is set back to determinate so it no longer spins while the error is
                // shown.
                mStatusText.setText(resultData.getInt(DownloadResultReceiver.KEY_FINISHED_TEXTID));
                mProgressBar.setIndeterminate(false);
                mNotificationManager.cancel(NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING.ordinal());
                showNotification(NotificationBarIds.BUNDLE_DOWNLOAD_FAILED, mStatusText.getText());
                break;
        }
    }

    private void showNotification(NotificationBarIds id, CharSequence text) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.adp_global_launcher_icon)
                .setContentTitle(getString(mTitleId))
                .setContentText(text)
                .setOngoing(id == NotificationBarIds.BUNDLE_DOWNLOAD_RUNNING)
                .setAutoCancel(true);
        // Each NotificationBarIds value uses its ordinal as the id, so running, finished and
        // failed are separate notifications, and showing the same value again replaces the earlier
        // one; only the running one is ongoing.
        mNotificationManager.notify(id.ordinal(), builder.build());
    }
}
