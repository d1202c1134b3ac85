package com.melvera.SmartGPS.Registration;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.melvera.SmartGPS.R;

/**
 * Dialog with options for registration
 */
public class RegistrationDialog extends DialogFragment {
    /**
     * Bundle tag for request code to start activity for result
     */
    private static final String BUNDLE_REQUEST_CODE = "requestCode";

    /**
     * The request code is kept in the arguments so it survives recreation of the dialog.
     */
    public static RegistrationDialog newInstance(int requestCode) {
        RegistrationDialog dialog = new RegistrationDialog();
        Bundle arguments = new Bundle();
        arguments.putInt(BUNDLE_REQUEST_CODE, requestCode);
        dialog.setArguments(arguments);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.ID_REGISTRATION_MENU_TITLE);
        builder.setItems(getResources().getStringArray(R.array.ID_REGISTRATION_MENU_ITEMS), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 opens the existing-account screen, and every other index creates an
                // account. The order of ID_REGISTRATION_MENU_ITEMS must match this. The fragment
                // host activity starts the activity, so the result is routed to the host activity.
                if (which == 0) {
                    getActivity().startActivityForResult(new Intent(getActivity(), UseAccountActivity.class), getArguments().getInt(BUNDLE_REQUEST_CODE));
                } else {
                    getActivity().startActivityForResult(new Intent(getActivity(), CreateAccountActivity.class), getArguments().getInt(BUNDLE_REQUEST_CODE));
                }
            }
        });
        return builder.create();
    }
}
