/*
 * Shows a one-button alert dialog from any Context by starting a history-less activity. The
 * activity ends as soon as the dialog is confirmed or cancelled. The message and optional title
 * resource ids travel as intent extras. A zero id means that part is left out. Resume and pause
 * are reported to the application's activity registry, so this screen counts as an app activity
 * while it is visible.
 */
package com.melvera.SmartGPS.Util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.melvera.SmartGPS.MainApplication;

public class DialogActivity extends Activity implements DialogInterface.OnClickListener, DialogInterface.OnCancelListener {
    private static final String EXTRA_BASE = "com.melvera.SmartGPS.Util";
    private static final String EXTRA_MESSAGE_ID = EXTRA_BASE + ".messageId";
    private static final String EXTRA_TITLE_ID = EXTRA_BASE + ".titleId";

    private AlertDialog mDialog;

    /**
     * FLAG_ACTIVITY_NO_HISTORY keeps the activity off the back stack once the user leaves it.
     */
    public static void show(Context context, int messageId) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        context.startActivity(intent);
    }

    public static void show(Context context, int titleId, int messageId) {
        Intent intent = new Intent(context, DialogActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        intent.putExtra(EXTRA_MESSAGE_ID, messageId);
        intent.putExtra(EXTRA_TITLE_ID, titleId);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle extras = getIntent().getExtras();
        // getInt returns 0 for a missing key, so a dialog started without a title gets 0 here and
        // no title is set.
        int titleId = extras.getInt(EXTRA_TITLE_ID);
        int messageId = extras.getInt(EXTRA_MESSAGE_ID);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        if (titleId != 0) {
            builder.setTitle(titleId);
        }
        if (messageId != 0) {
            builder.setMessage(messageId);
        }

        // Both the OK button and a cancel go to finish, so the activity never outlives its dialog.
        builder.setPositiveButton(android.R.string.ok, this);
        builder.setOnCancelListener(this);
        mDialog = builder.create();
        mDialog.show();
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        finish();
    }


    @Override
    public void onCancel(DialogInterface dialog) {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MainApplication application = (MainApplication) getApplication();
        application.getActivityRegistry().appActivityResumed();
    }

    /**
     * The registry is told about the pause before super.onPause, mirroring onResume, which reports
     * after super.
     */
    @Override
    protected void onPause() {
        MainApplication application = (MainApplication) getApplication();
        application.getActivityRegistry().appActivityPaused();
        super.onPause();
    }


    @Override
    protected void onDestroy() {
        // Dismisses the dialog before the activity is destroyed, so its window is not left
        // attached after the activity has gone.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }
}
