/*
 * Shows the completion screen at the end of a cycling run; onClickOK closes it when invoked as a
 * click handler.
 */
package com.melvera.SmartGPS.Util;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import com.melvera.SmartGPS.R;

public class ViewCyclerFinishedActivity extends Activity {
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_viewcycler_finished);
    }

    public void onClickOK(View v) {
        finish();
    }
}
