package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.mutable.MutableFloat;

import java.util.List;

/**
 * Unlike the other wrappers, this class is not final and has no finalize. The native viewport
 * stays alive until destroy is called.
 */
public class MapViewport {
    /**
     * Instances of this class may be created only from native code
     * @param nativeID Internal identifier for a native viewport
     */
    protected MapViewport(int nativeID){
        // The id is final, so one Java object always refers to the same native viewport.
        mNativeID = nativeID;
    }

    /**
     * Enums that define what image is displayed on the map.
     */
    public enum WeatherOverlay {
        /**
         * Passed to setWeatherOverlay. NONE turns the overlay off.
         */
        WeatherOverlay_NONE,            ///< Nothing displayed
        WeatherOverlay_TEMPERATURE,     ///< Temperatures
        WeatherOverlay_PRECIPITATION,   ///< Precipitation
        WeatherOverlay_SEVERE           ///< Severe weather
    }

    /**
     * Enums that define where the location indicator is displayed.
     */
    public enum LocationIndicatorSource {
        /**
         * Source and type are separate arguments of updateLocationIndicator. Either can be NONE to
         * hide the indicator.
         */
        LocationIndicatorSource_NONE,         ///< Don't display a location indicator
        LocationIndicatorSource_FREE,         ///< Display a location indicator, 'free-roaming' mode
        LocationIndicatorSource_NAVIGATION,   ///< Display a location indicator, navigation mode
        LocationIndicatorSource_SIMULATION    ///< Display a location indicator in simulation mode
    }

    /**
     * Enums that define which location indicator is displayed.
     */
    public enum LocationIndicatorType {
        /**
         * Chooses the indicator shape. The source enum above chooses the mode.
         */
        LocationIndicatorType_NONE,         ///< Don't display a location indicator
        LocationIndicatorType_PEDESTRIAN,   ///< Display a pedestrian location indicator
        LocationIndicatorType_VEHICLE       ///< Display a vehicle location indicator
    }

    /**
     * Updates current view with next frame.
     * @param updateFactor Scaling factor used to update viewport.
     */
    public native void update(float updateFactor);

    /**
     * Resizes map view when existing-sized view is changed to another
     * resolution.
     * @param width New desired width of the viewport
     * @param height New desired height of the viewport
     */
    public native void resize(int width, int height);
    /**
     * Renders map view.
     */
    public native void render();

    /**
     * Get the anchor (i.e. the point where the map is pinned to the screen) position within the viewport.
     * @param outX will hold anchor position in screen coordinates (horizontal displacement).
     * @param outY will hold anchor position in screen coordinates (vertical displacement).
     */
    public native void getAnchorPosition(MutableFloat outX, MutableFloat outY);

    /**
     * Set the anchor (i.e. the point where the map is pinned to the screen) position within the viewport.
     * @param x horizontal displacement in screen coordinates.
     * @param y vertical displacement in screen coordinates.
     * @param shouldAnimate set if the transition between the old and the new anchor position should be animated
     */
    public native void setAnchorPosition(float x,  float y, boolean shouldAnimate);

    /** Freezes location smoothing.
     * @return Returns true if there is a currently valid location available for freezing smoothing, false otherwise.
     */
    public native boolean freezeLocationSmoothing();

    /**
     * Sets the map to be drawn in 3D mode.
     * @param enable Set to true to enable 3D mode
     * @return Returns false if current context does not allow a 3D map view
     */
    public native boolean set3DMode(boolean enable);
    /**
     * @return Returns true if the map is in 3D mode.
     */
    public native boolean get3DMode();

    /**
     * Update the location indicator on the map.
     * @param iconType The type of the location indicator (pedestrian or vehicle).
     * @param indicatorSource The source of the location indicator (navigation or simulation).
     * @param worldCoord New position of the indicator.
     * @param angleDegrees New angle (in degrees) of the indicator.
     */
    public native void updateLocationIndicator(LocationIndicatorType iconType, LocationIndicatorSource indicatorSource, GeographicCoord worldCoord, float angleDegrees);

    /**
     * @return Returns visible world rectangle in world coordinates.
     */
    public native GeographicRect getVisibleWorldRect();

    /**
     * Sets which map part should be visible and how.
     * @param newVisibleRect Visible rectangle in map world coordinates.
     * @param durationInSec Duration time parameter (in seconds) of the transition animation.
     * @param shouldAnimate Flag that determines if the transition should be animated.
     */
    public native void setVisibleWorldRect(GeographicRect newVisibleRect, float durationInSec, boolean shouldAnimate);

    /**
     * Sets new image theme.
     */
    public native void setTheme(Theme aNewTheme);

    /**
     * Manipulates current heading.
     * @param deltaHeading How much the heading is changed.
     * @return True if heading has changed false otherwise.
     */
    public native boolean manipulateHeading(float deltaHeading);

    /**
     * Sets a current heading.
     * @param heading Map heading to be set.
     * @return True if heading has changed false otherwise.
     */
    public native boolean setHeading(float heading);

    /**
     * Manipulates map scale.
     * @param mapScaleDelta Map scale that is added to the previous map scale.
     * @return True if map has zoomed to next level false if nothing happened.
     */
    public native boolean manipulateMapScale(float mapScaleDelta);
    /**
     * Manipulates map scale around an anchor point, can be used for pinching gesture.
     * @param mapScaleDelta Map scale that is added to previous map scale.
     * @param pinchX Screen coordinate of a horizontal anchor point while scaling (pinching).
     * @param pinchY Screen coordinate of a vertical anchor point while scaling (pinching).
     * @return True if map has zoomed to next level false if nothing happened.
     */
    public native boolean manipulateMapScale(float mapScaleDelta, float pinchX,  float pinchY);
    /**
     * Manipulates current position.
     * @param deltaX How much the horizontal position is changed, in screen coordinates.
     * @param deltaY How much the vertical position is changed, in screen coordinates.
     * @return True if map moved to next position false if nothing happened.
     */
    public native boolean manipulateDrag(float deltaX, float deltaY);

    /**
     * Sets new map scale.
     * @param mapSize Map scale.
     * @return True if map scale has changed false otherwise.
     */
    public native boolean setMapSize(float mapSize);
    /**
     * Counterpart of setMapSize.
     */
    public native float getMapSize();

    /**
     * Sets new map position.
     * @param worldPosition World coordinates of the position that will be put in the center of the view.
     * @param useMapMatching If true, position will be map matched.
     * @return True if position changed or false otherwise.
     */
    public native boolean setPosition(GeographicCoord worldPosition, boolean useMapMatching);
    /**
     * Returns the coordinate at the centre of the view, as placed by setPosition.
     */
    public native GeographicCoord getPosition();
    /**
     * Counterpart of setHeading and manipulateHeading.
     */
    public native float getHeading();

    /**
     * Starts interactive drag.
     * Drag can be performed using manipulateDrag(float deltaX, float deltaY).
     * @param startDragX Defines an initial point of drag (horizontal position on screen coordinates).
     * @param startDragY Defines an initial point of drag (vertical position on screen coordinates).
     */
    public native void startDragManipulation(float startDragX,  float startDragY);

    /**
     * Ends interactive drag.
     */
    public native void finishDragManipulation();

    /**
     * Gets nearby POIs for a given category.
     * @param nearbyCategoryID classify nearby POI category
     * @param searchRadiusInMeters Search radius in meters, which limits the search space.
     * @return List of the nearby POIs.
     */
    public native SearchResultList getNearbyPOIList(int nearbyCategoryID, int searchRadiusInMeters);
    

    /**
     * Returns an int handle for the added route. removeRoute takes that handle, not the id passed
     * in. The flags control text, active styling and fading.
     */
    public native int addRoute(RouteResult route,
                               ActiveGuidanceManager agm,
                               boolean drawText,
                               int id,
                               boolean showActive,
                               boolean fadeOut);
    /**
     * handle must be a value returned by addRoute.
     */
    public native void removeRoute(int handle);
    public native void setDestinations(List<Location> destinations);

    /**
     * Returns an int handle, like the addSpecialIcon overloads.
     */
    public native int addReminderIcon(GeographicCoord position, int id);
    /**
     * The overload is chosen at compile time by iconType's declared type. An int argument selects
     * the raw-number form below.
     */
    public native int addSpecialIcon(GeographicCoord position, SafetyAlert.Type iconType, int id);
    public native int addSpecialIcon(GeographicCoord position, LocationIconType iconType, int id);
    public native int addSpecialIcon(GeographicCoord position, POIIconType iconType, int id);
    /**
     * Takes a raw icon number instead of one of the typed enums.
     */
    public native int addSpecialIcon(GeographicCoord position, int iconType, int id);
    public native int addSpecialIcon(GeographicCoord position, TrafficEvent.EventType iconType, int id);
    /**
     * handle must be a value returned by an addSpecialIcon call.
     */
    public native void removeSpecialIcon(int handle);

    /**
     * Enable/Disable drawing of safety alerts.
     * @param isShow Set to true to show safety alerts, false to hide them
     */
    public native void setShowSafetyAlerts(boolean isShow);
    /**
     * Enable/Disable specific category drawing of POI's.
     * @param type category of POI's to (show or hide)
     * @param isShow Set to true to show POI's, false to hide them
     */
    public native void setPOIIconVisibility(POIIconType type, boolean isShow);
    /**
     * Enable/Disable drawing of traffic incident icons.
     * @param isShow Set to true to show traffic icons, false to hide them
     */
    public native void setShowTrafficIcons(boolean isShow);
    /**
     * Enable/Disable drawing of traffic line data.
     * @param isShow Set to true to show traffic line data, false to hide them
     */
    public native void setShowTrafficLineData(boolean isShow);

    /**
     * Sets a weather overlay to be drawn.
     * @param aWeatherOverlay Overlay to draw
     */
    public native void setWeatherOverlay(WeatherOverlay aWeatherOverlay);

    /**
     * Convert a coordinate in world space to screen coordinates.
     *
     * @param worldCoord The point in world space to project.
     * @param outScreenX Set to the projected X value.
     * @param outScreenY Set to the projected Y value.
     */
    public native void convertWorldToScreen(GeographicCoord worldCoord,
                                            MutableFloat outScreenX,
                                            MutableFloat outScreenY);

    /**
     * Convert a point at the given screen coordinates to the corresponding
     * world coordinate.
     *
     * @see #convertWorldToScreen for details of the coordinates.
     * @param screenX An X coordinate in screen space.
     * @param screenY A Y coordinate in screen space.
     * @return GeographicCoord representing the provided screen coords
     */
    public native GeographicCoord convertScreenToWorld(float screenX,
                                                       float screenY);


    // implementation-specific
    private final int mNativeID;

    /**
     * Frees the native viewport. Nothing else in this class does, so every viewport needs exactly
     * this call.
     */
    public native void destroy();

    /**
     * Runs once when the class loads, before any other native method of this class.
     */
    private static native void initIDs();

	static {
		initIDs();
	}
}
