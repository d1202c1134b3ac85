/*
 * Shows a startup error screen. The message text comes from a string resource id passed as
 * INTENT_EXTRA_TITLE, the top bar shows the app name, and an OK action on the bottom bar closes
 * the screen.
 */
package com.melvera.SmartGPS;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.Widget.ControlBar;

public final class ErrorNotificationActivity extends BaseActivity
{
   public static final String INTENT_EXTRA_TITLE = "RouteCalcNotificationActivity.title";
   public static final String INTENT_EXTRA_INSTRUCTION = "RouteCalcNotificationActivity.instruction";
   private TextView mMessageText;

   @Override
   public void onCreate(final Bundle savedInstanceState)
   {
      super.onCreate(savedInstanceState);

      setContentView(R.layout.activity_error);

      mMessageText = (TextView) findViewById(R.id.textView);

      final Intent intent = getIntent();

      if (intent.hasExtra(INTENT_EXTRA_TITLE))
      {
         // The extra is read as a string resource id; the default of 0 is never used because
         // hasExtra is checked first.
         mMessageText.setText(intent.getIntExtra(INTENT_EXTRA_TITLE, 0));
      }

      final ControlBar cbar = (ControlBar) findViewById(R.id.topControlBar);
      cbar.setTitle(getString(R.string.ID_APP_NAME));

      final ControlBar controlBar = (ControlBar) findViewById(R.id.bottomControlBar);
      // The OK action only finishes this activity and sets no result.
      controlBar.addAction(R.drawable.adp_global_ok_bton, ControlBar.Alignment.RIGHT, new View.OnClickListener()
         {
            @Override
            public void onClick(final View v)
            {
               finish();
            }
         });
   }
}
