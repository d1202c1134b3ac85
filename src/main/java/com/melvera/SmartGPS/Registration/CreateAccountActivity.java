/*
 * Collects name, e-mail, password and country for a new account, validates them, and submits them
 * to the application's store instance once the user has agreed to the terms shown by
 * TermsAndConditionsActivity. The pending request's AuthenticateCallback is kept in an
 * ObjectHolder supplied through addObjectSaver rather than created directly. onResume attaches
 * this activity as its listener and onPause detaches it, so a result is only handled while the
 * activity is resumed. onAuthenticated then finishes with RESULT_OK, shows a restart dialog when
 * an account was already registered, or shows an error. Country selection goes through the nested
 * CountryMenuDialog, which writes the code and name back into the activity.
 */
package com.melvera.SmartGPS.Registration;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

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

import java.util.Locale;

public class CreateAccountActivity extends BaseActivity implements View.OnClickListener, BaseStoreInstance.AuthenticateHandler {
    /**
     * Log tag
     */
    private static final String TAG = "CreateAccountActivity";

    /**
     * Bundle tag for terms and conditions
     */
    private static final String AGREED_STATUS = "CreateAccountActivity.Agreed.Status";

    /**
     * Bundle tag for country code of current country
     */
    private static final String COUNTRY_CODE = "CreateAccountActivity.Coutry.Code";

    /**
     * Bundle tag for country name of current country
     */
    private static final String COUNTRY_NAME = "CreateAccountActivity.Coutry.Name";

    /**
     * Reference to the spinning wheel
     */
    private ModalProgressView mProgressView;

    /**
     * Cached input fields
     */
    private EditText mFirstNameEditText;
    private EditText mFamilyNameEditText;
    private EditText mEmailEditText;
    private EditText mPasswordEditText;
    private EditText mConfirmPasswordEditText;
    private TextView mCountryNameText;

    /**
     * Holder of the pending authentication callback
     */
    private ObjectHolder<AuthenticateCallback> mCallbackHolder;

    /**
     * Unique id of create action button in bottom control bar
     */
    private int mCreateAccountActionId;

    /**
     * Whether user has agreed the terms and conditions or not
     */
    private boolean mAgreed;

    /**
     * Selected country code and name
     */
    private String mCountryCode;
    private String mCountryName;

    /**
     * Application-wide store instance, fetched in onCreate and used both to read the registration
     * state and to submit the new user.
     */
    private StoreInstance mStoreInstance;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Registered before super.onCreate. onObjectDetermined assigns mCallbackHolder, and
        // provideFallbackObject supplies an empty holder as the fallback. onResume and onPause use
        // mCallbackHolder without a null check, so it must be assigned by then.
        addObjectSaver("mCallbackHolder", new ObjectSaver.Client<ObjectHolder<AuthenticateCallback>>() {
            @Override
            public ObjectHolder<AuthenticateCallback> provideFallbackObject() {
                return new ObjectHolder<>();
            }

            @Override
            public void onObjectDetermined(ObjectHolder<AuthenticateCallback> object) {
                mCallbackHolder = object;
            }
        });

        super.onCreate(savedInstanceState);

        // The cast assumes the application class is MainApplication.
        mStoreInstance = ((MainApplication) getApplication()).getStoreInstance();

        /** Restore value from bundle */
        mAgreed = savedInstanceState != null ? savedInstanceState.getBoolean(AGREED_STATUS) : false;
        // Without saved state, the country starts at the resource defaults. mAgreed starts false,
        // so the first valid submission goes through the terms screen.
        mCountryCode = savedInstanceState != null ? savedInstanceState.getString(COUNTRY_CODE) : getString(R.string.ID_LIST_DEFAULT_COUNTRY_CODE);
        mCountryName = savedInstanceState != null ? savedInstanceState.getString(COUNTRY_NAME) : getString(R.string.ID_LIST_DEFAULT_COUNTRY_NAME);

        /** Initialize views */
        setContentView(R.layout.activity_create_account);

        // Serial Number
        ((TextView) findViewById(R.id.serialNumberView)).setText(getDeviceID());

        // Spinning Wheel
        mProgressView = new ModalProgressView(this);
        mProgressView.setText(R.string.ID_CREATE_ACCOUNT_SPINNING_WHEEL_TITLE);

        // Country
        View countryView = findViewById(R.id.countryView);
        countryView.setOnClickListener(this);

        // EditText
        mFirstNameEditText = (EditText) findViewById(R.id.firstNameEditText);
        mFamilyNameEditText = (EditText) findViewById(R.id.familyNameEditText);
        mEmailEditText = (EditText) findViewById(R.id.emailEditText);
        mPasswordEditText = (EditText) findViewById(R.id.passwordEditText);
        // Both password fields are set explicitly to the default typeface, which overrides
        // whatever typeface the layout gives them.
        mPasswordEditText.setTypeface(Typeface.DEFAULT);
        mConfirmPasswordEditText = (EditText) findViewById(R.id.confirmPasswordEditText);
        mConfirmPasswordEditText.setTypeface(Typeface.DEFAULT);
        mCountryNameText = (EditText) findViewById(R.id.countryNameText);
        mCountryNameText.setText(mCountryName);

        // Reverts any typed change. Whenever the text differs from mCountryName (compared
        // case-insensitively), it is reset, so the field only shows a name picked in
        // CountryMenuDialog. The reset re-enters this watcher, but the text then matches and
        // nothing more happens.
        mCountryNameText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable arg0) {
            }

            @Override
            public void beforeTextChanged(CharSequence arg0, int arg1, int arg2, int arg3) {
            }

            @Override
            public void onTextChanged(CharSequence inputString, int arg1, int arg2, int arg3) {
                if (!inputString.toString().equalsIgnoreCase(mCountryName)) {
                    mCountryNameText.setText(mCountryName);
                }
            }
        });

        // Pressing Done on the keyboard submits the form. Returning false lets the default
        // editor-action handling continue.
        mCountryNameText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent arg2) {
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    checkAndCreate();
                }
                return false;
            }
        });

        // Focusing or tapping the country field opens the picker instead of letting the user type.
        mCountryNameText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    showCountryMenuDialog();
                }
            }
        });

        mCountryNameText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showCountryMenuDialog();
            }
        });


        // Top control bar
        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_CREATE_ACCOUNT_HEADER_CREATE));
        topControlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

        // Bottom control bar
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // The returned id lets showProgrees enable and disable this button later.
        mCreateAccountActionId = bottomControlBar.addAction(getString(R.string.ID_CREATE_ACCOUNT_BUTTON_CREATE), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkAndCreate();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A non-null callback means a request is still pending. The spinner is shown, and
        // attaching this activity at once delivers any result that already arrived.
        if (mCallbackHolder.getNonRetained() != null) {
            showProgrees(true);
            mCallbackHolder.getNonRetained().setListener(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Detaching keeps results away from a paused activity. AuthenticateCallback keeps the
        // result until onResume attaches the activity again.
        if (mCallbackHolder.getNonRetained() != null) {
            mCallbackHolder.getNonRetained().setListener(null);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        /** Save instance state to bundle */
        outState.putBoolean(AGREED_STATUS, mAgreed);
        outState.putString(COUNTRY_CODE, mCountryCode);
        outState.putString(COUNTRY_NAME, mCountryName);
        super.onSaveInstanceState(outState);
    }

    private String getDeviceID() {
        return ((MainApplication) getApplication()).getDeviceID();
    }

    /**
     * While visible, the create button is disabled, so a second request cannot be started from
     * that button.
     */
    private void showProgrees(boolean visible) {
        mProgressView.setVisibility(visible);

        // Enable or disable create action
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        bottomControlBar.enableAction(mCreateAccountActionId, !visible);
    }

    /**
     * Valid input goes straight to createProfile once the terms are agreed. Otherwise the terms
     * screen opens with request code 1, and onActivityResult continues the flow. mAgreed is saved
     * in the bundle, so after one agreement later submissions skip the terms screen.
     */
    private void checkAndCreate() {
        if (checkUserInput()) {
            if (mAgreed) {
                createProfile();
            } else {
                Intent term = new Intent(CreateAccountActivity.this, TermsAndConditionsActivity.class);
                startActivityForResult(term, 1);
            }
        }
    }

    /**
     * Checks the fields in screen order and stops at the first failure, which it warns about and
     * focuses. Example: with both names filled and the e-mail "abc", Patterns.EMAIL_ADDRESS does
     * not match, so the e-mail warning shows and the password fields are never checked.
     */
    private boolean checkUserInput() {
        String value;
        // First Name
        value = mFirstNameEditText.getText().toString();
        if (value.isEmpty()) {
            showWarningDialog(R.string.ID_CREATE_ACCOUNT_WARNING_FIRSTNAME_NEEDED, mFirstNameEditText);
            return false;
        }

        // Family Name
        value = mFamilyNameEditText.getText().toString();
        if (value.isEmpty()) {
            showWarningDialog(R.string.ID_CREATE_ACCOUNT_WARNING_FAMILYNAME_NEEDED, mFamilyNameEditText);
            return false;
        }

        // E-mail
        value = mEmailEditText.getText().toString();
        if (value.isEmpty() || !Patterns.EMAIL_ADDRESS.matcher(value).matches()) {
            showWarningDialog(R.string.ID_REGISTER_WARNING_EMAIL_NEEDED, mEmailEditText);
            return false;
        }

        // Password
        String firstPassword = mPasswordEditText.getText().toString();
        if (firstPassword.isEmpty()) {
            showWarningDialog(R.string.ID_REGISTER_WARNING_PASSWORD_NEEDED, mPasswordEditText);
            return false;
        }

        // Confirmed password
        value = mConfirmPasswordEditText.getText().toString();
        // An empty password was already rejected above. A mismatch such as "abc1" against "abc2"
        // gets this same warning.
        if (value.isEmpty() || !value.equals(firstPassword)) {
            showWarningDialog(R.string.ID_CREATE_ACCOUNT_WARNING_CONFIRM_PASSWORD, mConfirmPasswordEditText);
            return false;
        }

        return true;
    }

    /**
     * nextFocus may be null, as it is from onAuthenticated. In that case only the dialog is shown
     * and no field gets focus or the keyboard.
     */
    private void showWarningDialog(int message, EditText nextFocus) {
        SimpleDialog dialog = SimpleDialog.newInstance(R.string.ID_CREATE_ACCOUNT_DIALOG_WARNING_TITLE, message);
        dialog.show(getSupportFragmentManager(), null);

        // Set focus if requested
        if (nextFocus != null) {
            nextFocus.requestFocus();
            InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(nextFocus, InputMethodManager.SHOW_IMPLICIT);
        }
    }

    /**
     * The callback is stored before addUser, so onResume can find it while the request runs.
     * isRegistered is read now, so onAuthenticated knows whether an account was already registered
     * before this request.
     */
    private void createProfile() {
        showProgrees(true);

        mCallbackHolder.set(new AuthenticateCallback(this, mStoreInstance.isRegistered()));

        // The language comes from the default Locale, for example "en" for an English locale.
        mStoreInstance.addUser(mEmailEditText.getText().toString(), mPasswordEditText.getText().toString(), mFirstNameEditText.getText().toString(), mFamilyNameEditText.getText().toString(), mCountryCode, Locale.getDefault().getLanguage(), mCallbackHolder.getNonRetained());
    }

    /**
     * Reached through AuthenticateCallback on the main thread while the activity is resumed.
     * wasRegistered must be read before set(null) clears the callback. Success with no prior
     * registration returns RESULT_OK. Success with an existing registration shows the restart
     * dialog and keeps this screen open. Any other code is logged and shown as a warning.
     */
    @Override
    public void onAuthenticated(LicensingClientErrorCodes result) {
        boolean wasRegistered;

        wasRegistered = mCallbackHolder.getNonRetained().wasRegistered();

        showProgrees(false);
        mCallbackHolder.set(null);

        if (result == LicensingClientErrorCodes.Success) {
            if (!wasRegistered) {
                setResult(Activity.RESULT_OK);
                finish();
            } else {
                UseAccountActivity.RestartWarningDialog dialog = new UseAccountActivity.RestartWarningDialog();
                dialog.show(getSupportFragmentManager(), null);
            }
        } else {
            Logger.w(TAG, "Create Magellan ID FAILURE: " + result.toString());
            showWarningDialog(UseAccountActivity.getErrorString(result), null);
        }
    }

    /**
     * Package-private setters called by CountryMenuDialog with values taken from the same index.
     */
    void setCountryCode(String countryCode) {
        mCountryCode = countryCode;
    }

    /**
     * mCountryName must be assigned before setText. Otherwise the TextWatcher would see a mismatch
     * and put the old name back.
     */
    void setCountryName(String countryName) {
        mCountryName = countryName;
        mCountryNameText.setText(countryName);
    }

    private String getCountryName() {
        return mCountryName;
    }

    /**
     * Uses the short name and code arrays. They must be parallel, so that index i of one matches
     * index i of the other.
     */
    private void showCountryMenuDialog() {
        CountryMenuDialog dialog = CountryMenuDialog.newInstance(R.array.ID_LIST_COUNTRY_NAME_SHORT, R.array.ID_LIST_COUNTRY_CODE_SHORT);
        dialog.show(getSupportFragmentManager(), null);
    }

    /**
     * Dialog for country menu
     */
    public static class CountryMenuDialog extends DialogFragment {
        /**
         * Bundle tag for country list
         */
        private static final String BUNDLE_COUNTRY_LIST = "countryList";

        /**
         * Bundle tag for country code list
         */
        private static final String BUNDLE_COUNTRY_CODE_LIST = "countryCodeList";

        /**
         * Only resource ids go into the arguments, so the arrays are read from resources again
         * whenever the dialog is created.
         */
        public static CountryMenuDialog newInstance(int countryListId, int countryCodeListId) {
            CountryMenuDialog dialog = new CountryMenuDialog();
            Bundle arguments = new Bundle();
            arguments.putInt(BUNDLE_COUNTRY_LIST, countryListId);
            arguments.putInt(BUNDLE_COUNTRY_CODE_LIST, countryCodeListId);
            dialog.setArguments(arguments);
            return dialog;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final String[] countryList = getResources().getStringArray(getArguments().getInt(BUNDLE_COUNTRY_LIST));
            final String[] countryCodeList = getResources().getStringArray(getArguments().getInt(BUNDLE_COUNTRY_CODE_LIST));
            // The cast assumes the dialog is hosted by CreateAccountActivity.
            final CreateAccountActivity activity = (CreateAccountActivity) getActivity();

            // Preselects the entry whose name exactly equals the current name, case-sensitively.
            // The value stays -1, with no item checked, when the name is not in the list.
            int defaultCountryCodeInListIndex = -1;
            for (int i = 0; i < countryList.length; i++) {
                if (countryList[i].compareTo(activity.getCountryName()) == 0) {
                    defaultCountryCodeInListIndex = i;
                    break;
                }
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dismiss();
                }
            });
            builder.setTitle(R.string.ID_CREATE_ACCOUNT_COUNTRY_LIST_HEADER);
            builder.setSingleChoiceItems(countryList, defaultCountryCodeInListIndex, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Code and name come from the same index of the two parallel arrays. Picking
                    // index 3 sets code [3] and name [3].
                    activity.setCountryCode(countryCodeList[which]);
                    activity.setCountryName(countryList[which]);
                    dismiss();
                }
            });

            return builder.create();
        }
    }

    @Override
    public void onClick(View view) {
        // Only the country row is handled. Other views routed here do nothing.
        switch (view.getId()) {
            case R.id.countryView:
                showCountryMenuDialog();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK clears mAgreed, including Disagree and the back arrow.
        // requestCode is not checked.
        mAgreed = resultCode == Activity.RESULT_OK;
        if (mAgreed) {
            createProfile();
        }
    }
}
