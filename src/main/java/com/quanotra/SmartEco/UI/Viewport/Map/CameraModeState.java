package com.quanotra.SmartEco.UI.Viewport.Map;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.locks.ReentrantLock;

/**
 * Camera mode plus the heading, 3D and auto-zoom flags. Callers must hold the lock while calling
 * the mutators, and change notifications are delivered with that lock held.
 */
final class CameraModeState
{

   /**
    * Constructs the object.
    */
   public CameraModeState( ChangeListener changeListener, ReentrantLock stateLock )
   {
      mChangeListener = changeListener;
      mLock = stateLock;
      // The timer is a default-constructed Handler, so it binds to the Looper of the constructing
      // thread. That thread must have a Looper, and timeouts are delivered there.
      mExploreTimer = new ExploreTimer( stateLock );
   }

   /**
    * Tears down the object. Makes sure that the explore timer is stopped.
    */
   public void destroy()
   {
      // A timeout can only be pending in explore, which is why the timer is stopped only then.
      if( mMode == CameraMode.EXPLORE )
      {
         stopExploreTimer();
      }
   }

   /**
    * Locks the object.
    *
    * This method is used so that several operations on the camera state can be performed as a single transaction.
    */
   public void lock()
   {
      mLock.lock();
   }

   /**
    * Unlocks the object.
    *
    * This method is used so that several operations on the camera state can be performed as a single transaction.
    */
   public void unlock()
   {
      mLock.unlock();
   }

   /**
    * Returns the mode the camera is currently in.
    */
   public CameraMode getMode()
   {
      return mMode;
   }

   /**
    * Sets the mode to follow.
    */
   public void follow()
   {
      setMode( CameraMode.FOLLOW );
   }

   /**
    * Sets the mode to explore.
    *
    * @param exploreTimerListener An object that implements ExploreTimerListener.
    * This is used to listen for the explore timeout callback.
    */
   public void explore( ExploreTimerListener exploreTimerListener )
   {
      // The listener must be set before the reset, or no timeout is scheduled. Calling this while
      // already in explore restarts the 15-second countdown, because setMode then does nothing. A
      // null listener cancels any pending timeout.
      mExploreTimerListener = exploreTimerListener;
      setMode( CameraMode.EXPLORE );
      resetExploreTimer();
   }

   /**
    * Sets the mode to show.
    */
   public void show()
   {
      setMode( CameraMode.SHOW );   
   }

   private void setMode( CameraMode mode )
   {
      if( mode != mMode )
      {
         // On leaving explore the listener is cleared first, so the reset only removes the pending
         // timeout and schedules none.
         switch( mMode )
         {
            case EXPLORE:
               mExploreTimerListener = null;
               resetExploreTimer();
               break;

            default:
               break;
         }

         mMode = mode;
         // Fires only on a real change, while the caller still holds the lock.
         mChangeListener.onCameraModeChange( mode );
      }

   }

   /**
    * Reinitializes the explore timer to a new timeout.
    *
    * Please note that this method can only be called from the state lock.
    */
   public void resetExploreTimer()
   {
      assert( mMode == CameraMode.EXPLORE );
      // Message code 0 is the only one used. Removing it first keeps at most one timeout pending.
      mExploreTimer.removeMessages( 0 );
      if( mExploreTimerListener != null )
      {
         mExploreTimer.sendEmptyMessageDelayed( 0, EXPLORE_TIMEOUT );
      }
   }

   /**
    * Stops the explore timer.
    *
    * Please note that this method can only be called from the state lock.
    */
   public void stopExploreTimer()
   {
      assert( mMode == CameraMode.EXPLORE );
      mExploreTimer.removeMessages( 0 );
   }

   /**
    * @brief Gets whether follow mode uses the vehicle heading.
    */
   public boolean getUseVehicleHeadingInFollowMode()
   {
      return mUseVehicleHeadingInFollowMode;
   }

   /**
    * @brief Sets whether follow mode uses the vehicle heading.
    */
   public void setUseVehicleHeadingInFollowMode( boolean useVehicleHeadingInFollowMode )
   {
      // Listeners hear only real changes.
      if( useVehicleHeadingInFollowMode != mUseVehicleHeadingInFollowMode )
      {
         mUseVehicleHeadingInFollowMode = useVehicleHeadingInFollowMode;
         mChangeListener.onUseVehicleHeadingInFollowModeChange( useVehicleHeadingInFollowMode );
      }
   }

   /**
    * @brief Gets whether 3D mode is on.
    */
   public boolean get3DMode()
   {
      return m3DMode;
   }

   /**
    * Turns 3D mode on or off.
    */
   public void set3DMode( boolean is3D )
   {
      if( is3D != m3DMode )
      {
         m3DMode = is3D;
         mChangeListener.on3DModeChange( is3D );
      }
   }

   /**
    * @brief Sets whether the current mode should auto-zoom.
    */
   public void setAutoZoomEnabled( boolean enabled )
   {
      // Unlike the other flags, auto-zoom changes send no notification.
      mAutoZoomEnabled = enabled;
   }

   /**
    * @brief Returns whether the current mode should auto-zoom.
    */
   public boolean getAutoZoomEnabled()
   {
      return mAutoZoomEnabled;
   }

   public interface ChangeListener
   {
      /**
    * Notification that the camera mode has changed.
    *
    * @param newMode
    */
      void onCameraModeChange( CameraMode newMode );

      /**
    * Notification that the value of the "use vehicle heading in follow mode"
    * property has changed.
    */
      void onUseVehicleHeadingInFollowModeChange( boolean useVehicleHeadingInFollowMode );

      /**
    * Notification that the value of the "3D mode" property has changed.
    */
      void on3DModeChange( boolean is3D );
   }

   private final ReentrantLock mLock;
   private CameraMode mMode = CameraMode.FOLLOW;
   private boolean mUseVehicleHeadingInFollowMode;
   private boolean m3DMode;
   private boolean mAutoZoomEnabled = true;
   private final ChangeListener mChangeListener;
   private final ExploreTimer mExploreTimer;
   private ExploreTimerListener mExploreTimerListener;

   // 15 seconds default.
   private static final int EXPLORE_TIMEOUT = 15000;

   /**
    * Private Handler used to notify the explore timer listener when the explore timeout elapses.
    */
   private final class ExploreTimer extends Handler
   {

      /**
       * Handler messages arrive on the constructing thread, so the mode is read under the state
       * lock.
       */
      ExploreTimer( ReentrantLock stateLock )
      {
         mStateLock = stateLock;
      }

      @Override
      public void handleMessage( Message msg )
      {
         ExploreTimerListener timerListener;
         try
         {
            mStateLock.lock();

            assert( mMode == CameraMode.EXPLORE );

            // The listener is taken and cleared under the lock, so each scheduled timeout notifies
            // at most once. A mode change that clears it first suppresses the callback.
            timerListener = mExploreTimerListener;
            mExploreTimerListener = null;
         }
         finally
         {
            mStateLock.unlock();
         }

         // Notified outside of the lock.
         if( timerListener != null )
         {
            // Called with no lock held, so the listener can switch the mode or take its own locks.
            timerListener.onExploreTimer();
         }
      }

      private final ReentrantLock mStateLock;
   }

}
