/*
 * Forwards results delivered to this ResultReceiver to a plain Receiver callback, and defines the
 * result codes and Bundle keys that make up the messages. Because it is built with a Handler,
 * ResultReceiver runs onReceiveResult on that Handler's thread, so the callback arrives there
 * rather than on the sender's thread.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

public class DownloadResultReceiver extends ResultReceiver
{

    /**
     * Codes 1 to 8 are distinct, so a receiver can switch on resultCode to tell single-file,
     * total, verify, lifecycle and post-processing messages apart.
     */
    public static final int RESULT_CODE_CURRENT_FILE_UPDATES = 1; // single file updates during its download
    public static final int RESULT_CODE_TOTAL_PROGRESS_UPDATES = 2;
    public static final int RESULT_CODE_VERIFY_PROGRESS_UPDATES = 3;
    public static final int RESULT_CODE_DOWNLOAD_FINISHED = 4;
    public static final int RESULT_CODE_DOWNLOAD_STOPPED = 5;
    public static final int RESULT_CODE_DOWNLOAD_FAILED = 6;
    public static final int RESULT_CODE_DOWNLOAD_STARTED = 7;
    public static final int RESULT_CODE_POST_PROCESSING = 8;

    /**
     * Each key is the fully qualified class name plus the field name, which keeps these extras
     * namespaced within a shared Bundle.
     */
    public static final String KEY_FINISHED_TEXTID = "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_FINISHED_TEXTID";
    public static final String KEY_TOTAL_PROGRESS = "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_PROGRESS";
    public static final String KEY_TOTAL_FILE_COUNT = "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_TOTAL_FILE_COUNT";
    public static final String KEY_CURRENT_FILE_PROGRESS = "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_PROGRESS";
    public static final String KEY_CURRENT_FILE_SIZE = "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_FILE_SIZE";
    public static final String KEY_CURRENT_ACTION_DESC = "com.melvera.SmartGPS.ResourceDownload.DownloadResultReceiver.KEY_CURRENT_ACTION_DESC";

    public interface Receiver
    {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    private final Receiver mReceiver;

    public DownloadResultReceiver(Handler handler, Receiver receiver)
    {
        super(handler);
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(final int resultCode, final Bundle resultData)
    {
        // A null Receiver is accepted, in which case results are dropped silently.
        if (mReceiver != null)
        {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
