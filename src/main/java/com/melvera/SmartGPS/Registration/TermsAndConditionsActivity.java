/*
 * Shows the registration terms in a web view and reports the user's choice through the activity
 * result. Agree finishes with RESULT_OK, while Disagree and the back arrow finish with
 * RESULT_CANCELED. CreateAccountActivity counts only RESULT_OK as agreement and creates the
 * account right away.
 */
package com.melvera.SmartGPS.Registration;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.WebViewHelper;
import com.melvera.SmartGPS.Widget.ControlBar;

/**
 * Activity for terms and conditions
 */
public class TermsAndConditionsActivity extends BaseActivity {
    private static final String TAG = "TermsAndConditionsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terms_and_conditions);

        // Web view
        WebViewHelper webHelper;
        // The helper gets the ids of the web view and its spinner. The content comes from a string
        // resource that is passed to loadContent.
        webHelper = new WebViewHelper(this, R.id.termsAndConditionsWebView, R.id.termsAndConditionsWebViewSpinner);
        webHelper.loadContent(getString(R.string.ID_HTML_APP_REGISTRATION));

        // Top control bar
        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_TERMS_CONDITIONS_HEADER));
        topControlBar.addAction(R.drawable.adp_global_back_bton, ControlBar.Alignment.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // Close uses the listener from FlowHandler and calls no setResult here, so the result it
        // reports depends on that listener.
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));

        // Bottom control bar
        ControlBar bottomControlBar = (ControlBar) findViewById(R.id.bottomControlBar);
        // Disagree behaves exactly like the back arrow: both finish with RESULT_CANCELED.
        bottomControlBar.addAction(getString(R.string.ID_TERMS_CONDITIONS_BUTTON_DISAGREE), ControlBar.Alignment.LEFT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_CANCELED);
                finish();
            }
        });

        // This is the only path that returns RESULT_OK, which makes CreateAccountActivity submit
        // the account.
        bottomControlBar.addAction(getString(R.string.ID_TERMS_CONDITIONS_BUTTON_AGREE), ControlBar.Alignment.RIGHT, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(Activity.RESULT_OK);
                finish();
            }
        });
    }
}
