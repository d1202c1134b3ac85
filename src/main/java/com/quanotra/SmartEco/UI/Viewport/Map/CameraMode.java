package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * The mode the camera is in.
 *
 */
public enum CameraMode
{
   /**
    * Follow the vehicle
    */
   FOLLOW,

   /**
    * Explore the map
    */
   EXPLORE,

   /**
    * Show a specific area on the map
    */
   SHOW
}
