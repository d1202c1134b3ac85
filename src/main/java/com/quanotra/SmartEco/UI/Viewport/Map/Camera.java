/*
 * Turns camera requests into two kinds of effect on the shared MapViewInternalState: viewport
 * changes and camera-mode changes. Viewport changes are queued with postViewportOperation as small
 * operation objects that later run against a MapViewport, so they take effect after the method
 * returns. Mode and setting changes are made directly on the CameraModeState, each while holding
 * its lock. Zoom requests also read the mode under that lock and can move the camera from SHOW to
 * EXPLORE.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.MapViewport;
import com.quanotra.SmartEco.Util.Assert;

final class Camera implements CameraController
{

   public Camera( MapViewInternalState state, ExploreTimerListener exploreTimerListener )
   {
      // The state must not be null, because every method reaches through it.
      mState = state;      
      mExploreTimerListener = exploreTimerListener;
   }

   /**
    * The lock taken here is the CameraModeState's ReentrantLock, so the same thread can still call
    * the other methods of this class while holding it. endTransaction must be called on that same
    * thread.
    */
   @Override
   public void beginTransaction()
   {
      mState.getCameraModeState().lock();
   }

   @Override
   public void endTransaction()
   {
      mState.getCameraModeState().unlock();
   }

   @Override
   public CameraMode getMode()
   {
      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         return cameraModeState.getMode();
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void follow()
   {
      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         cameraModeState.follow();
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void explore()
   {
      // Passing no listener means no explore timeout is armed, so EXPLORE lasts until another mode
      // is set.
      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         cameraModeState.explore( null );
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void showRectangle( GeographicRect rect )
   {
	   // The rectangle is copied because the queued operation runs later, and the caller could
	   // change its rect before then.
	   final GeographicRect rectCopy = rect.clone();
	   // Each side is widened to at least 100 metres, so a single point still gives a visible
	   // area. An invalid rect is left unchanged.
	   GeographicUtils.enlargeSmallRectangle( rectCopy, 100.0 );
	   mState.postViewportOperation(
	         new MapViewInternalState.ViewportOperation()
	         {
	            @Override
	            public void run( MapViewport viewport )
	            {
	               viewport.setVisibleWorldRect( rectCopy, 1.6f, true );
	            }
	         }
	      );

      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         // The mode becomes SHOW as soon as the operation is queued, before the viewport has
         // moved.
         cameraModeState.show();
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void showPoint( GeographicCoord position )
   {
	   // The new rect starts with no content; after expanding it holds only the point, and
	   // showRectangle then enlarges it to about 100 metres square. A null position does nothing
	   // past the assert.
	   GeographicRect boundingRect = new GeographicRect();
	   Assert.assertNotNull(position);
	   if(position != null){
	      boundingRect.expandToIncludeCoord( position);
	      showRectangle(boundingRect);
	   }
   }

   @Override
   public void zoom( final float factor )
   {
      mState.postViewportOperation(
         new MapViewInternalState.ViewportOperation()
         {
            @Override
            public void run( MapViewport viewport )
            {
               viewport.manipulateMapScale( factor );
            }
         }
      );

      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         // Only a zoom in SHOW changes the mode. In FOLLOW the mode stays, and in EXPLORE the
         // timer is not restarted here.
         if( cameraModeState.getMode() == CameraMode.SHOW )
         {
            // When the user zooms and the camera is in "SHOW" mode, we
            // switch to explore for 15 seconds to give the user
            // a chance to explore.
            cameraModeState.explore( mExploreTimerListener );            
         }
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void zoom( final float screenX, final float screenY, final float factor )
   {
      mState.postViewportOperation(
         new MapViewInternalState.ViewportOperation()
         {
            @Override
            public void run( MapViewport viewport )
            {
               viewport.manipulateMapScale( factor, screenX, screenY );
            }
         }
      );

      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         // Same rule as the single-factor zoom: a SHOW camera moves to EXPLORE with the 15000 ms
         // timeout armed for mExploreTimerListener.
         if( cameraModeState.getMode() == CameraMode.SHOW )
         {
        	   cameraModeState.explore( mExploreTimerListener );
         }
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void setUseVehicleHeadingInFollowMode( boolean useVehicleHeadingInFollowMode )
   {
      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         cameraModeState.setUseVehicleHeadingInFollowMode( useVehicleHeadingInFollowMode );
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void set3DMode( boolean is3D )
   {
      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         cameraModeState.set3DMode( is3D );
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void setAutoZoomEnabled( boolean enabled )
   {
      CameraModeState cameraModeState = mState.getCameraModeState();
      cameraModeState.lock();
      try
      {
         cameraModeState.setAutoZoomEnabled( enabled );
      }
      finally
      {
         cameraModeState.unlock();
      }
   }

   @Override
   public void setPosition( GeographicCoord position, final boolean snapToDesired )
   {
      final GeographicCoord geoPosition = position.clone();
      // Clearing the queue first stops earlier moves or zooms that are still pending from running
      // after this one and overriding it. The camera mode is not changed.
      mState.clearViewportOperations();
      mState.postViewportOperation(
         new MapViewInternalState.ViewportOperation()
         {
            @Override
            public void run( MapViewport viewport )
            {
               viewport.setPosition( geoPosition, snapToDesired );
            }
         }
      );
   }
   
   private final MapViewInternalState mState;   
   /**
    * This listener is handed to explore on every zoom from SHOW, so it receives each explore
    * timeout.
    */
   private final ExploreTimerListener mExploreTimerListener;
   
}
