/*
 * Signs a user in to an existing account. The form is checked first, then the spinner is shown and
 * sign-in is disabled, and an AuthenticateCallback that records whether the store was registered
 * goes to authenticateUser. The callback sits in an object holder that is registered with
 * addObjectSaver. onResume attaches this activity as the callback's listener and onPause detaches
 * it, so the answer arrives in onAuthenticated only while the screen is in front. Success on a
 * device that was not registered finishes with RESULT_OK, success on a registered one opens
 * RestartWarningDialog, and a failure shows the mapped error and stays open.
 */
package com.melvera.SmartGPS.Registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Patterns;
import android.view.View;
import android.widget.EditText;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.ModalProgressView;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.SimpleDialog;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.UI.ObjectHolder;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Signs in with an existing account: the e-mail address and password go to authenticateUser, and
 * the pending callback is kept in an object holder, as in CreateAccountActivity. Finishes with
 * RESULT_OK when the device was not registered before.
 */
public class UseAccountActivity extends BaseActivity implements BaseStoreInstance.AuthenticateHandler {
    /**
     * Log tag
     */
    private static final String TAG = "UseAccountActivity";

    /**
     * Modal spinner shown while a request is pending; its text is set once in onCreate.
     */
    private ModalProgressView mProgressView;

    /**
     * Checked against Patterns.EMAIL_ADDRESS before any request is made.
     */
    private EditText mEmailEditText;
    private EditText mPasswordEditText;

    /**
     * Holder of the pending authentication callback
     */
    private ObjectHolder<AuthenticateCallback> mCallbackHolder;

    /**
     * Unique id of the sign-in action button in the bottom control bar
     */
    private int mSignInActionId;

    /**
     * Taken from MainApplication; both the registration check and the sign-in request go through
     * it.
     */
    private StoreInstance mStoreInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Determined before onResume and onPause use it, as in CreateAccountActivity.
        addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<AuthenticateCallback>>() {
            @Override
            public ObjectHolder<AuthenticateCallback> provideFallbackObject() {
                // An empty holder when nothing was saved, so the checks in onResume and onPause
                // find no pending request.
                return new ObjectHolder<>();
            }

            @Override
            public void onObjectDetermined(ObjectHolder<AuthenticateCallback> object) {
                mCallbackHolder = object;
            }
        });

        super.onCreate(savedInstanceState);

        mStoreInstance = ((MainApplication) getApplication()).getStoreInstance();

        setContentView(R.layout.activity_use_account);

        mProgressView = new ModalProgressView(this);
        mProgressView.setText(R.string.ID_USE_ACCOUNT_SPINNING_WHEEL_TITLE);

        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        // Resets the password field to the default typeface, so it matches the e-mail field.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);

        // Top control bar
        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_USE_ACCOUNT_HEADER));
        topControlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back leaves without signing in; Close on the right uses the shared FlowHandler
                // listener.
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

        // Bottom control bar
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // The returned id is kept so that showProgress can enable and disable this one action.
        mSignInActionId = bottomControlBar.addAction(getString(R.string.ID_USE_ACCOUNT_BUTTON_SIGN_IN), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndSignIn();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A pending request: show the spinner again and reattach, which delivers a result that
        // arrived while paused.
        if (mCallbackHolder.getNonRetained() != null) {
            showProgress(true);
            mCallbackHolder.getNonRetained().setListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mCallbackHolder.getNonRetained() != null) {
            // Detached while paused, so no result reaches an activity that is not in front.
            mCallbackHolder.getNonRetained().setListener(null);
        }
    }

    /**
     * Sign-in is disabled while the spinner shows, so one form sends one request.
     */
    private void showProgress(boolean visible) {
        mProgressView.setVisibility(visible);

        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // Enabled exactly when the spinner is hidden.
        bottomControlBar.enableAction(mSignInActionId, !visible);
    }

    private void checkAndSignIn() {
        final String email = mEmailEditText.getText().toString();
        // An empty or malformed address, such as "a@b" without a domain dot, shows a warning and
        // moves focus to the field without sending anything.
        if (email.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            showWarningDialog(R.string.ID_REGISTER_WARNING_EMAIL_NEEDED);
            mEmailEditText.requestFocus();
            return;
        }

        // The password is only checked for being non-empty; length and strength come back from the
        // server as PasswordTooShort or PasswordTooWeak.
        if (mPasswordEditText.getText().toString().isEmpty()) {
            showWarningDialog(R.string.ID_REGISTER_WARNING_PASSWORD_NEEDED);
            mPasswordEditText.requestFocus();
            return;
        }

        showProgress(true);

        // isRegistered is captured before the request, so the outcome can tell whether the device
        // was registered already.
        mCallbackHolder.set(new AuthenticateCallback(this, mStoreInstance.isRegistered()));
        // The callback now in the holder is the one passed, so onResume and onPause reach the same
        // object that authenticateUser answers.
        mStoreInstance.authenticateUser(email, mPasswordEditText.getText().toString(), mCallbackHolder.getNonRetained());
    }

    private void showWarningDialog(int message) {
        SimpleDialog dialog = SimpleDialog.newInstance(R.string.ID_CREATE_ACCOUNT_DIALOG_WARNING_TITLE, message);
        dialog.show(getSupportFragmentManager(), null);
    }

    @Override
    public void onAuthenticated(LicensingClientErrorCodes result) {
        // Read before the holder is cleared on the next lines, because set(null) drops the
        // callback that carries it.
        final boolean wasRegistered = mCallbackHolder.getNonRetained().wasRegistered();

        showProgress(false);
        // With the holder empty, a later onResume neither shows the spinner again nor reattaches.
        mCallbackHolder.set(null);

        if (result == LicensingClientErrorCodes.Success) {
            if (!wasRegistered) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                new RestartWarningDialog().show(getSupportFragmentManager(), null);
            }
        } else {
            Logger.w(TAG, "Sign in FAILURE: " + result.toString());
            showWarningDialog(getErrorString(result));
        }
    }

    /**
     * The message for an error code of the licensing server.
     */
    public static int getErrorString(LicensingClientErrorCodes errorCode) {
        // Success and any code not listed fall to the default and give the general-failure
        // message; onAuthenticated calls this only for non-Success results.
        switch (errorCode) {
            case PurchaseNotFound:
                return R.string.ID_REGISTER_ERROR_PURCHASE_NOT_FOUND;
            case LoginRequired:
                return R.string.ID_REGISTER_ERROR_LOGIN_REQUIRED;
            case LoginFailed:
                return R.string.ID_REGISTER_ERROR_LOGIN_FAILED;
            case PasswordTooWeak:
                return R.string.ID_REGISTER_ERROR_PASSWORD_TOO_WEAK;
            case PasswordTooShort:
                return R.string.ID_REGISTER_ERROR_PASSWORD_TOO_SHORT;
            case UserAlreadyExists:
                return R.string.ID_REGISTER_ERROR_USER_ALREADY_EXISTS;
            case NetworkError:
                return R.string.ID_REGISTER_ERROR_NETWORK;
            case ServerNonResponsive:
                return R.string.ID_REGISTER_ERROR_SERVER_NON_RESPONSIVE;
            case GeneralFailure:
            default:
                return R.string.ID_REGISTER_ERROR_GENERAL_FAILURE;
        }
    }

    /**
     * Shown when an already registered device signs in or creates an account: the store drops the
     * previous account's data at the next start. OK finishes the host activity with RESULT_OK.
     */
    public static class RestartWarningDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ID_USE_ACCOUNT_RESTART_TITLE);
            builder.setMessage(R.string.ID_USE_ACCOUNT_RESTART_MESSAGE);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button finishes the host activity; dismissing the dialog
                    // any other way leaves the sign-in screen open.
                    getActivity().setResult(Activity.RESULT_OK);
                    getActivity().finish();
                }
            });
            return builder.create();
        }
    }
}
