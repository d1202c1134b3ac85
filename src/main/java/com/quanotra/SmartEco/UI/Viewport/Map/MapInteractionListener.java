package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Receives user touches on the map, in view coordinates.
 */
public interface MapInteractionListener
{
    /**
     * Callback that is called when the user clicks on the map.
     */
    void onPress(float x, float y);

    /**
     * Callback that is called when the user long-clicks on the map.
     */
    void onLongPress(float x, float y);

    /**
     * Callback to be invoked when an icon on the map is pressed.
     * @param icon
     */
    void onMapIconPress(MapIcon icon);

    /**
     * Called when the car icon is pressed.
     */
    void onCarIconPress();
}
