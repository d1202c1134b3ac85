package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Receives the camera mode that was just entered.
 */
public interface CameraModeChangeListener
{
   /**
    * Notification that the camera mode has changed.
    *
    * @param newMode
    */
   void onCameraModeChange( CameraMode newMode );
}
