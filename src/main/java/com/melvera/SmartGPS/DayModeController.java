package com.melvera.SmartGPS;

import android.content.Context;
import android.os.Handler;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineException;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.GPSLocationListener;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableEnum;

/**
 * The day mode controller notifies its client if the application should now be
 * in "day mode" or "night mode."  This controller detects changes in the
 * day-mode state (i.e., day mode vs night mode) by determining the current
 * position and asking the routing engine for sunrise and sunset times. The
 * controller is lightweight with respect to battery, CPU, and GPS usage &ndash;
 * it doesn't request GPS updates, doesn't calculate sunrise and sunset times,
 * and doesn't determine the position based on any method other than which it
 * gets from the engine.
 *
 * Assumes GPS and engine listeners are already running.  If not running, the
 * default state of the class will be in day mode.
 */
public class DayModeController
{
   private static final String TAG = DayModeController.class.getSimpleName();

   /**
    * The day mode controller triggers the callback asynchronously.  When the
    * controller detects a change in the day mode (from night mode to day
    * mode, or from day mode to night mode) it calls the method in this
    * listener.
    */
   public interface OnDayModeChangedListener
   {
      /**
       * Implement this callback function to get notified if the day mode
       * changes.
       *
       * @param dayMode - true if the system wants the app to be in day mode,
       *                  false if it wants the app to be in night mode.
       */
      void onDayModeChanged(boolean dayMode);
   }

   /**
    * Creates the day mode controller and starts it running.
    *
    * @param context
    *    Context passed by the caller; it is not used by the controller.
    * @param listener
    *    Listener which will get the callback when the day mode changes.
    *
    * @note Must be called from UI thread.
    * @note This class assumes that the GPS and engine listeners are already up and
    * running.
    */
   public DayModeController(final Context context, final OnDayModeChangedListener listener)
   {
      mListener = listener;
      // Field initializers run before this body, so the handler and runnable declared further down
      // already exist here. The first check fires only after the computed delay, not immediately.
      postDayModeChangeChecker();
   }

   /**
    * Returns true if the day-mode controller thinks we should be in day mode,
    * false otherwise.
    */
   public boolean isDayMode()
   {
      // Day mode is the answer whenever the engine or location listener cannot be obtained.
      boolean apiSaysItIsDayMode = true;
      if (initEngine())
      {
         GeographicCoord curPos = getPosition();
         apiSaysItIsDayMode = mCachedEngine.isDaylight(curPos);
      }

      return apiSaysItIsDayMode;
   }

   /**
    * The day-mode controller stops its timer when it receives this method.
    */
   public void onPause()
   {
      // Only the pending check is dropped; the last known mode is kept, so resuming notifies only
      // on an actual change.
      mHandler.removeCallbacks(mCheckForDayModeChange);
   }

   /**
    * The day-mode controller starts detecting day-mode changes again when it
    * receives this method.
    */
   public void onResume()
   {
      // Runs a check synchronously on the calling thread. It then reschedules, first removing any
      // pending check, so calling this without onPause does not double the timer.
      mCheckForDayModeChange.run();
   }

   /**
    * Initializes, if needed, the engine and the GPS listener in class members.
    * This enables the controller to gain independence from the engine creation
    * order.
    *
    * @returns true if init succeeded (or was already OK), false if it failed.
    */
   private boolean initEngine()
   {
      // Nothing is cached unless both the engine and the location listener are obtained. A failed
      // attempt leaves the engine null, so the next call retries.
      if (mCachedEngine == null)
      {
         try
         {
            EngineManager em = EngineManager.getEngineManager();
            if (em != null)
            {
               mCachedEngine = em.getEngine();
               if (mCachedEngine != null)
               {
                  mCachedLocationListener = em.getLocationListener();
                  if (null == mCachedLocationListener)
                  {
                     // Keeps the rule that a non-null engine implies a non-null location listener,
                     // which getPosition relies on for its fallback.
                     mCachedEngine = null;
                  }
               }
            }
         }
         catch (final EngineException ee)
         {
            mCachedEngine = null;
            mCachedLocationListener = null;
         }
      }

      return mCachedEngine != null;
   }

   /**
    * Gets the position, using the location provider if it's valid and the
    * SmartEco GPS listener if it isn't.
    */
   private GeographicCoord getPosition()
   {
      Assert.assertNotNull(mCachedEngine);
      LocationProvider locationProvider = mCachedEngine.getLocationProvider();
      MutableEnum validStateMutable = new MutableEnum();
      MovingPos curPos = locationProvider.getMostRecentPos(validStateMutable);
      GeographicCoord ret = null;
      // Any validity other than INVALID_LOCATION counts as usable.
      if (validStateMutable.mValue != LocationProvider.Validity.INVALID_LOCATION)
      {
         ret = curPos.mGeographicCoord;
         Logger.d(TAG, "Current position set from the engine");
      }
      else
      {
         ret = mCachedLocationListener.getMostRecentPosition();
         Logger.d(TAG, "The engine doesn't have a valid position, current position set from SmartEco's GPS listener");
      }

      return ret;
   }

   /**
    * Returns the number of minutes to the next transition (either sunrise or
    * sunset), or the default update interval of five minutes if the engine
    * is not available.
    */
   private double minutesToNextChange()
   {
      double minutesToChange = 0;

      if (initEngine())
      {
         GeographicCoord curPos = getPosition();
         double minutesBeforeSunrise = mCachedEngine.getMinutesBeforeSunrise(curPos);
         double minutesBeforeSunset = mCachedEngine.getMinutesBeforeSunset(curPos);

         // Takes the nearer transition. For example, sunrise in 600 minutes and sunset in 90 gives
         // 90.
         minutesToChange = minutesBeforeSunrise < minutesBeforeSunset ? minutesBeforeSunrise : minutesBeforeSunset;
      }
      else
      {
         // Retry in 5 minutes when the engine is unavailable.
         minutesToChange = DEFAULT_TIME_TO_UPDATE;
      }
      return minutesToChange;
   }

   /**
    * Posts mCheckForDayModeChange as a time-delayed callback to the handler.
    * When it runs, check for a change in day mode.
    */
   private void postDayModeChangeChecker()
   {
      mHandler.removeCallbacks(mCheckForDayModeChange);

      final double minutesBeforeNextChange = minutesToNextChange();
      double minutesBeforeNextCheck = minutesBeforeNextChange;

      // Clamps zero, negative or tiny values to one second (1/60 minute), so a check right at a
      // transition does not spin.
      if (minutesBeforeNextChange < MINIMUM_TIMEOUT)
      {
         Logger.d(TAG, "Timeout of " + minutesBeforeNextChange + "mins. too short, substituting default");
         minutesBeforeNextCheck = MINIMUM_TIMEOUT;
      }
      Logger.d(TAG, "delaying for " + minutesBeforeNextCheck + "mins.");
      // Minutes to milliseconds. For example, 90 minutes gives 5,400,000 ms and 1/60 minute gives
      // 1000 ms; the cast drops any fraction of a millisecond.
      mHandler.postDelayed(mCheckForDayModeChange, (long) (minutesBeforeNextCheck * 60 * 1000));
   }

   /**
    * A no-argument Handler binds to the constructing thread's Looper, which is why the constructor
    * must run on the UI thread.
    */
   private final Handler mHandler = new Handler();
   private boolean mDayModeHasNotBeenCheckedYet = true;
   private boolean mLastDayMode;
   private GPSLocationListener mCachedLocationListener;
   private Engine mCachedEngine;
   /**
    * Listener to notify interested parties about day mode changes.
    */
   private OnDayModeChangedListener mListener;
   /**
    * Sets and resets the timer that detects the transition from day mode to
    * night mode.  Run this once at the beginning to start the timer going.  It
    * then renews itself each time it runs.
    */
   private final Runnable mCheckForDayModeChange = new Runnable()
   {
      @Override
      public void run()
      {
         boolean newDayMode = isDayMode();
         // The first run always notifies the listener, even for day mode; later runs notify only
         // when the mode flips.
         if (mDayModeHasNotBeenCheckedYet || newDayMode != mLastDayMode)
         {
            if (null != mListener)
            {
               mListener.onDayModeChanged(newDayMode);
            }
            mDayModeHasNotBeenCheckedYet = false;
            mLastDayMode = newDayMode;
         }

         // The runnable renews itself every time it runs; only onPause stops the chain.
         postDayModeChangeChecker();
      }

   };

   /**
    * Check for new timeout values every five minutes.
    */
   private static final double DEFAULT_TIME_TO_UPDATE = 5;
   /**
    * The smallest valid time to wait between checks.
    */
   private static final double MINIMUM_TIMEOUT = 1.0 / 60;
}
