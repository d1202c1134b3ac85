/*
 * Shows the EULA screen: inflates its layout, loads an HTML string resource into the web view
 * through a helper that also gets the progress bar id, and puts a right-aligned close action on
 * the top control bar.
 */
package com.melvera.SmartGPS.Settings;

import android.os.Bundle;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.WebViewHelper;
import com.melvera.SmartGPS.Widget.ControlBar;

/**
 * Implementation of EULA activity.
 */
public class EULAActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_general_eula);

        // sets up EULA content to show in web view
        final WebViewHelper webHelper = new WebViewHelper(this, R.id.eulaWebView, R.id.eulaProgressBar);
        // The string goes straight to loadContent, with no parseContent step and no
        // enableJavaScript call.
        webHelper.loadContent(getString(R.string.ID_HTML_EULA));

        // sets up top control bar
        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_EULA_HEADER));
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }
}
