package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

/**
 * Camera control for the map view. Viewport changes may be applied after the call returns, while
 * mode and flag changes take effect before it returns. A beginTransaction/endTransaction pair
 * holds the mode steady across several calls, including getMode.
 */
public interface CameraController
{
   /**
    * @brief Begins a transaction during which the current camera mode cannot
    *        change.
    *
    * The camera mode state stays locked until endTransaction is called.
    */
   public void beginTransaction();

   /**
    * @brief Ends a transaction during which the current camera mode cannot
    *        change.
    *
    * @see beginTransaction
    */
   public void endTransaction();

   /**
    * Returns the current camera mode.
    */
   public CameraMode getMode();

   /**
    * Sets the mode to Follow.
    */
   public void follow();

   /**
    * Sets the mode to Explore,
    * without an explore timeout listener.
    */
   public void explore();

   /**
    * Shows the given rectangle and sets the mode to Show.
    */
   public void showRectangle( GeographicRect rect );

   /**
    * Sets the mode to Show by constructing a small rect containing the specified point.
    * @param position
    */
   public void showPoint(  GeographicCoord position );
   

   /**
    * @brief Zooms in or out by the given factor.
    */
   public void zoom( float zoomFactor );

   /**
    * Zooms by the given factor about the given screen point.
    */
   public void zoom( float scrollToScreenPointX, float scrollToScreenPointY, float zoomFactor );

   /**
    * Sets whether or not to use the vehicle heading when rotating the map
    * while following the vehicle.
    */
   public void setUseVehicleHeadingInFollowMode( boolean useVehicleHeadingInFollowMode );

   /**
    * Turns 3D mode on or off.
    */
   public void set3DMode( boolean is3D );

   /**
    * @brief Sets whether the mode should auto-zoom.
    */
   public void setAutoZoomEnabled( boolean enabled );
   
   /**
    * Moves the map to the specified position.
    * 
    */
   public void setPosition( GeographicCoord position, final boolean snapToDesired );   

   
}
