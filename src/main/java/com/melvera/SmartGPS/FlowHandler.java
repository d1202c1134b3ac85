package com.melvera.SmartGPS;

import android.app.Activity;
import android.content.Intent;
import android.os.Parcelable;
import android.os.SystemClock;
import android.view.View;

import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

public class FlowHandler
{
   /**
    * Minimum gap in milliseconds between activity starts. It is shared by every caller because the
    * timestamp is static.
    */
   private static final long ACTIVITY_START_DELAY = 500;
   /**
    * Uptime in milliseconds of the last permitted start. It starts at 0, so the first call passes
    * once uptime exceeds 500 ms.
    */
   private static long mStartTime;

   @SuppressWarnings("javadoc")
   private static final String EXTRA_DESTINATION_SCREEN = "BaseSearchActivity.DestIntent";
   @SuppressWarnings("javadoc")
   private static final String EXTRA_DESTINATION_SCREEN_EXTRA_KEY = "BaseSearchActivity.DestIntent.ExtraKey";

   /**
    * Starts an activity for result with an extended callback.
    *
    * @param activity {@link Activity} initiating activity.
    * @param initialIntent {@link Intent} that will be started.
    * @param destinationIntent {@link Intent} will be started as soon as
    *           {@link #startDestinationActivity(Activity, Location, int)} is called.
    * @param extraKey {@link String} key that will be used to provide additional arguments to
    *           startDestinationActivity call.
    * @param requestCode int value for onActivityResult call.
    *
    */
   public static void startDestinationFlow(final Activity activity,
                                           final Intent initialIntent,
                                           final Intent destinationIntent,
                                           final String extraKey,
                                           final int requestCode)
   {
      // Mutates initialIntent, adding the destination intent and its extra key before launch.
      startActivityForResultOnClick(activity,
                                    initialIntent.putExtra(EXTRA_DESTINATION_SCREEN, destinationIntent)
                                                 .putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY, extraKey),
                                    requestCode);
   }

   /**
    * Starts an activity in such a manner that {@link #startDestinationActivity(Activity, Location, int)}
    * may receive the result. Such a manner is determined by passing additional
    * extras to safely pass the destination results through a chain of activity calls.
    * <p>
    * It starts with startActivity, so it should be used when the ReferenceCountableDrop is enough
    * and no result is needed on the destination.
    *
    * @param activity {@link Activity} initiating activity.
    * @param initialIntent {@link Intent} that will be started.
    * @param destinationIntent {@link Intent} will be started as soon as
    *           {@link #startDestinationActivity(Activity, Location, int)} is called.
    * @param extraKey {@link String} key that will be used to provide additional arguments to
    *           startDestinationActivity call.
    */
   public static void startDestinationFlow(final Activity activity,
                                           final Intent initialIntent,
                                           final Intent destinationIntent,
                                           final String extraKey)
   {
      startActivityOnClick(activity,
                           initialIntent
                              .putExtra(EXTRA_DESTINATION_SCREEN, destinationIntent)
                              .putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY, extraKey));
   }

   /**
    * This method must be used in conjunction with {@link #startDestinationFlow(Activity, Intent, Intent, String, int)}
    * or {@link #startDestinationFlow(Activity, Intent, Intent, String)}}.
    * <p>
    * Starts an activity identified as the destination of the destination flow initiated by either
    * {@link #startDestinationFlow(Activity, Intent, Intent, String, int)} or
    * {@link #startDestinationFlow(Activity, Intent, Intent, String)}.
    * <p>
    * Having the destination intent and a ReferenceCountableDrop depository as indexed by
    * {@link MainApplication#getReferenceCountableDrop()} this method starts an activity for result, while setting
    * the results accordingly.
    * <p>
    * It should always be called with the resultCode of {@link Activity#RESULT_OK} to display the results
    * on the destination screen.
    * 
    * @param activity {@link Activity} representing the activity which will be continuing the destination flow
    * @param loc {@link Location} that will be passed to the destination flow.
    * @param resultCode int value for onActivityResult call.
    */
   public static void startDestinationActivity(final Activity activity, final Location loc, final int resultCode)
   {
      // Only the ID of the stored location travels through intents; the Location itself stays in
      // the drop.
      final long id = ((MainApplication) activity.getApplication()).getReferenceCountableDrop().store(loc);
      final Intent initialIntent = activity.getIntent();
      // With no destination intent this activity ends the chain and hands the ID back to its
      // caller as a result.
      if (initialIntent.getParcelableExtra(EXTRA_DESTINATION_SCREEN) == null)
      {
         // Try to put it in the extra bundle of the starting intent
         if (initialIntent.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY) != null)
         {
            // The ID goes under the key the caller passed to startDestinationFlow.
            final Intent extraIntent = new Intent().putExtra(initialIntent.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY), id);
            activity.setResult(Activity.RESULT_OK, extraIntent);
         }
         else
         {
            activity.setResult(Activity.RESULT_OK);
         }
         activity.finish();
      }
      else
      {
         // Set data from starting intent into end intent, start destination screen
         final Intent endIntent = initialIntent.getParcelableExtra(EXTRA_DESTINATION_SCREEN);
         // The destination receives the ID under the same key. resultCode is used as the request
         // code for the launch.
         endIntent.putExtra(initialIntent.getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY), id);
         // Like every launch here, this may be skipped if another started within 500 ms.
         startActivityForResultOnClick(activity, endIntent, resultCode);
      }
   }

   /**
    * This method must be used in conjunction with {@link #startDestinationFlow(Activity, Intent, Intent, String, int)}
    * or {@link #startDestinationFlow(Activity, Intent, Intent, String)}}.
    * <p>
    * Starts next activity for result, while copying the results and data accordingly.
    * <p>
    * It should always be called with the resultCode of {@link Activity#RESULT_OK} to display the results
    * on the destination screen.
    * 
    * @param activity {@link Activity} representing the activity which will be continuing the destination flow
    * @param intent {@link Intent} that will be used as next activity used for starting
    * @param resultCode int value for onActivityResult call.
    */
   public static void startNextActivity(final Activity activity, final Intent intent, final int resultCode)
   {
      // Set data from starting intent into next intent, start next screen
      intent.putExtra(EXTRA_DESTINATION_SCREEN,
                      (Parcelable) activity.getIntent().getParcelableExtra(EXTRA_DESTINATION_SCREEN));
      // Both extras are forwarded so the next screen can continue the flow; either may be null if
      // absent.
      intent.putExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY,
                      activity.getIntent().getStringExtra(EXTRA_DESTINATION_SCREEN_EXTRA_KEY));
      startActivityForResultOnClick(activity, intent, resultCode);
   }

   /**
    * Checks whether enough time has passed since the last activity start, to prevent multiple
    * activities launched by the same click action.
    *
    * @return true if the activity start is permitted.
    */
   public static boolean canStartActivity()
   {
      boolean result = false;
      // Strictly greater. For example, after a start at 10,000 ms a call at 10,400 is refused and
      // one at 10,501 allowed. Refused calls do not move the timestamp.
      if (mStartTime + ACTIVITY_START_DELAY < SystemClock.uptimeMillis())
      {
         mStartTime = SystemClock.uptimeMillis();
         result = true;
      }
      return result;
   }

   /**
    * Starts an activity with a little bit of delay to prevent multiple activities launched
    * by the same click action.
    *
    * @param activity the {@link Activity} initiating the activity
    * @param intent the {@link Intent} used for launching the activity
    */
   public static void startActivityOnClick(final Activity activity, final Intent intent)
   {
      if (FlowHandler.canStartActivity())
      {
         // Too-soon requests are dropped silently, with no retry.
         activity.startActivity(intent);
      }
   }

   /**
    * Starts an activity for result with a little bit of delay to prevent multiple activities launched
    * by the same click action.
    *
    * @param activity the {@link Activity} initiating the activity
    * @param intent the {@link Intent} used for launching the activity
    * @param requestCode int value for onActivityResult call.
    */
   public static void startActivityForResultOnClick(final Activity activity,
                                                    final Intent intent,
                                                    final int requestCode)
   {
      if (FlowHandler.canStartActivity())
      {
         activity.startActivityForResult(intent, requestCode);
      }
   }

   /**
    * Opens the default activity according to the activity launched when the app starts.
    *
    * @param activity {@link Activity} should not be the one launched by default.
    * @return true if the default activity launched; otherwise false.
    */
   public static boolean openDefaultActivity(final Activity activity)
   {
      final MainApplication app = (MainApplication) activity.getApplication();
      Class<?> defaultActivity = MainActivity.class;

      final Engine engine = app.getEngine();

      // if guidance is active, go to turn by turn screen.
      if (engine != null && engine.getActiveGuidanceManager().getState() != ActiveGuidanceManager.State.STATE_INACTIVE)
      {
         // With active guidance the default is navigation when licensed, otherwise the turn list.
         if (app.getStoreInstance().isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST))
         {
            defaultActivity = NavigationActivity.class;
         }
         else
         {
            defaultActivity = TurnListActivity.class;
         }
      }

      // Nothing is started if the caller is already the default activity.
      if (activity.getClass() != defaultActivity)
      {
         final Intent intent = new Intent(activity, defaultActivity);

         // Clear the activities above the default activity.
         intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

         activity.startActivity(intent);
      }

      // True only when an activity was started above.
      return activity.getClass() != defaultActivity;
   }

   /**
    * Get the default close button onClickListener
    *
    * @param activity {@link Activity} that handles close button
    * @return the default close button on clickListener
    */
   public static View.OnClickListener getCloseButtonListener(final Activity activity)
   {
      final View.OnClickListener listener = new View.OnClickListener()
      {
         @Override
         public void onClick(final View v)
         {
            // Cancelled is set before finishing, so the caller sees a cancelled result.
            activity.setResult(Activity.RESULT_CANCELED);
            activity.finish();

            // Bring the default activity back to the top of the back stack.
            FlowHandler.openDefaultActivity(activity);
         }
      };

      return listener;
   }
}
