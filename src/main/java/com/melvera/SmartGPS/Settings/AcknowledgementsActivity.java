/*
 * Shows the acknowledgements screen: inflates its layout, gives a helper the web view and progress
 * bar ids, loads an HTML string resource through that helper, and puts a right-aligned close
 * action on the top control bar.
 */
package com.melvera.SmartGPS.Settings;

import android.os.Bundle;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.WebViewHelper;
import com.melvera.SmartGPS.Widget.ControlBar;

/**
 * Implementation of Acknowledgements activity.
 */
public class AcknowledgementsActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings_general_acknowledgements);

        WebViewHelper webHelper = new WebViewHelper(this, R.id.acknowledgementsWebView, R.id.acknowledgementsProgressBar);

        // JavaScript is enabled before any content is loaded.
        webHelper.enableJavaScript(true);

        // sets up acknowledgements content to show in web view
        final String content = webHelper.parseContent(R.string.ID_HTML_ACKNOWLEDGEMENTS);
        // The resource string is passed through parseContent first, and only its result is loaded.
        webHelper.loadContent(content);

        // sets up top control bar
        ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_ACKNOWLEDGEMENTS_HEADER));
        topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT, FlowHandler.getCloseButtonListener(this));
    }
}
