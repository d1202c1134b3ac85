package com.melvera.SmartGPS.Util;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.melvera.SmartGPS.R;

/**
 * A dialog showing a message, with an optional title, and an OK button that closes it.
 */
public class SimpleDialog extends DialogFragment {
    private static final String BUNDLE_TITLE = "title";
    private static final String BUNDLE_MESSAGE = "message";

    public static SimpleDialog newInstance(int messageRes) {
        return newInstance(0, messageRes);
    }

    /**
     * A titleRes of 0 shows no title. The ids are kept in the arguments so they survive
     * recreation of the dialog.
     */
    public static SimpleDialog newInstance(int titleRes, int messageRes) {
        SimpleDialog dialog = new SimpleDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(BUNDLE_TITLE, titleRes);
        arguments.putInt(BUNDLE_MESSAGE, messageRes);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final int title = getArguments().getInt(BUNDLE_TITLE);
        if (title != 0) {
            builder.setTitle(title);
        }
        builder.setMessage(getArguments().getInt(BUNDLE_MESSAGE));
        builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, null);
        return builder.create();
    }
}
