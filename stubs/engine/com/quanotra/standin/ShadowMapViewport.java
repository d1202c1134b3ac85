/*
 * Stand-in for the native engine (libEML): MapViewport. Renders nothing; keeps the camera (centre
 * position shown at the anchor point, heading in radians as the app passes it, map size = metres
 * across the viewport's width, 3D flag), the theme and POI icon visibility; added icons and routes
 * only get handles, and weather overlay, destinations and removals are ignored.
 * Screen and world coordinates convert through a flat projection around the centre, north up
 * turned by the heading; drags move the grabbed point with the finger, zooms multiply the map size.
 */
package com.quanotra.standin;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationIconType;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.Theme;
import com.quanotra.mutable.MutableFloat;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.EnumSet;
import java.util.List;

@Implements(MapViewport.class)
public class ShadowMapViewport
{
    private static final double METRES_PER_DEGREE = 111320.0;

    private Engine mEngine;
    private int mWidth, mHeight;
    private float mAnchorX, mAnchorY;
    private GeographicCoord mPosition = new GeographicCoord(0.0, 0.0);
    private float mHeading;
    private float mMapSize = 1000.0f;
    private boolean m3D;
    private Theme mTheme;
    private final EnumSet<POIIconType> mVisiblePOIIcons = EnumSet.noneOf(POIIconType.class);
    private float mDragX, mDragY;
    private GeographicCoord mDragWorld;
    private int mNextHandle = 1;

    public static ShadowMapViewport of(MapViewport viewport)
    {
        return (ShadowMapViewport) Shadow.extract(viewport);
    }

    void init(Engine engine, int width, int height, Theme theme, boolean perspective)
    {
        mEngine = engine;
        mTheme = theme;
        m3D = perspective;
        resize(width, height);
    }

    @Implementation
    protected synchronized void resize(int width, int height)
    {
        mWidth = width;
        mHeight = height;
        mAnchorX = width / 2.0f;
        mAnchorY = height / 2.0f;
    }

    @Implementation
    protected synchronized void setAnchorPosition(float x, float y, boolean shouldAnimate)
    {
        mAnchorX = x;
        mAnchorY = y;
    }

    @Implementation
    protected synchronized boolean set3DMode(boolean enable)
    {
        m3D = enable;
        return true;
    }

    @Implementation
    protected synchronized boolean get3DMode()
    {
        return m3D;
    }

    @Implementation
    protected synchronized void setTheme(Theme theme)
    {
        mTheme = theme;
    }

    @Implementation
    protected synchronized boolean setPosition(GeographicCoord worldPosition, boolean useMapMatching)
    {
        boolean changed = !worldPosition.equals(mPosition);
        mPosition = worldPosition.clone();
        return changed;
    }

    @Implementation
    protected synchronized GeographicCoord getPosition()
    {
        return mPosition.clone();
    }

    @Implementation
    protected synchronized boolean setHeading(float heading)
    {
        float newHeading = (float) (((heading % (2 * Math.PI)) + 2 * Math.PI) % (2 * Math.PI));
        boolean changed = newHeading != mHeading;
        mHeading = newHeading;
        return changed;
    }

    @Implementation
    protected synchronized float getHeading()
    {
        return mHeading;
    }

    @Implementation
    protected boolean manipulateHeading(float deltaHeading)
    {
        return setHeading(getHeading() + deltaHeading);
    }

    @Implementation
    protected synchronized boolean setMapSize(float mapSize)
    {
        boolean changed = mapSize > 0 && mapSize != mMapSize;
        if (changed)
        {
            mMapSize = mapSize;
        }
        return changed;
    }

    @Implementation
    protected synchronized float getMapSize()
    {
        return mMapSize;
    }

    @Implementation
    protected boolean manipulateMapScale(float mapScaleDelta)
    {
        return manipulateMapScale(mapScaleDelta, mAnchorX, mAnchorY);
    }

    /** Scales the map size by the factor (below 1 zooms in), keeping the point under the pinch where it is. */
    @Implementation
    protected synchronized boolean manipulateMapScale(float mapScaleDelta, float pinchX, float pinchY)
    {
        if (mapScaleDelta <= 0 || mapScaleDelta == 1.0f)
        {
            return false;
        }
        GeographicCoord pinched = convertScreenToWorld(pinchX, pinchY);
        mMapSize *= mapScaleDelta;
        moveSoThat(pinched, pinchX, pinchY);
        return true;
    }

    @Implementation
    protected synchronized void startDragManipulation(float startDragX, float startDragY)
    {
        mDragX = startDragX;
        mDragY = startDragY;
        mDragWorld = convertScreenToWorld(startDragX, startDragY);
    }

    @Implementation
    protected synchronized boolean manipulateDrag(float deltaX, float deltaY)
    {
        if (mDragWorld == null || (deltaX == 0 && deltaY == 0))
        {
            return false;
        }
        mDragX += deltaX;
        mDragY += deltaY;
        moveSoThat(mDragWorld, mDragX, mDragY);
        return true;
    }

    @Implementation
    protected synchronized void finishDragManipulation()
    {
        mDragWorld = null;
    }

    @Implementation
    protected synchronized GeographicRect getVisibleWorldRect()
    {
        GeographicRect rect = new GeographicRect();
        for (float[] corner : new float[][] { { 0, 0 }, { mWidth, 0 }, { 0, mHeight }, { mWidth, mHeight } })
        {
            rect.expandToIncludeCoord(convertScreenToWorld(corner[0], corner[1]));
        }
        return rect;
    }

    /** Centres the rectangle and sizes the map so that the whole rectangle shows. */
    @Implementation
    protected synchronized void setVisibleWorldRect(GeographicRect newVisibleRect, float durationInSec, boolean shouldAnimate)
    {
        GeographicCoord centre = newVisibleRect.getCentre();
        double widthM = (newVisibleRect.getLongMax() - newVisibleRect.getLongMin()) * METRES_PER_DEGREE
                * Math.cos(Math.toRadians(centre.getLatitude()));
        double heightM = (newVisibleRect.getLatMax() - newVisibleRect.getLatMin()) * METRES_PER_DEGREE;
        double aspect = mHeight > 0 ? (double) mWidth / mHeight : 1.0;
        mPosition = centre;
        mMapSize = (float) Math.max(1.0, Math.max(widthM, heightM * aspect));
        moveSoThat(centre, mWidth / 2.0f, mHeight / 2.0f);
    }

    @Implementation
    protected synchronized void convertWorldToScreen(GeographicCoord worldCoord, MutableFloat outScreenX, MutableFloat outScreenY)
    {
        double east = (worldCoord.getLongitude() - mPosition.getLongitude()) * METRES_PER_DEGREE
                * Math.cos(Math.toRadians(mPosition.getLatitude()));
        double north = (worldCoord.getLatitude() - mPosition.getLatitude()) * METRES_PER_DEGREE;
        double h = mHeading;
        double dx = east * Math.cos(h) - north * Math.sin(h);
        double dy = east * Math.sin(h) + north * Math.cos(h);
        outScreenX.mValue = (float) (mAnchorX + dx / metresPerPixel());
        outScreenY.mValue = (float) (mAnchorY - dy / metresPerPixel());
    }

    @Implementation
    protected synchronized GeographicCoord convertScreenToWorld(float screenX, float screenY)
    {
        double dx = (screenX - mAnchorX) * metresPerPixel();
        double dy = (mAnchorY - screenY) * metresPerPixel();
        double h = mHeading;
        double east = dx * Math.cos(h) + dy * Math.sin(h);
        double north = -dx * Math.sin(h) + dy * Math.cos(h);
        double lat = mPosition.getLatitude() + north / METRES_PER_DEGREE;
        double lon = mPosition.getLongitude() + east / (METRES_PER_DEGREE * Math.cos(Math.toRadians(mPosition.getLatitude())));
        return new GeographicCoord(lat, lon);
    }

    @Implementation
    protected void setWeatherOverlay(MapViewport.WeatherOverlay overlay)
    {
    }

    /** POIIconType_UNKNOWN stands for every type. */
    @Implementation
    protected synchronized void setPOIIconVisibility(POIIconType type, boolean isShow)
    {
        EnumSet<POIIconType> types = type == POIIconType.POIIconType_UNKNOWN ? EnumSet.allOf(POIIconType.class) : EnumSet.of(type);
        if (isShow)
        {
            mVisiblePOIIcons.addAll(types);
        }
        else
        {
            mVisiblePOIIcons.removeAll(types);
        }
    }

    @Implementation
    protected int addReminderIcon(GeographicCoord position, int id)
    {
        return nextHandle();
    }

    @Implementation
    protected int addSpecialIcon(GeographicCoord position, SafetyAlert.Type iconType, int id)
    {
        return nextHandle();
    }

    @Implementation
    protected int addSpecialIcon(GeographicCoord position, LocationIconType iconType, int id)
    {
        return nextHandle();
    }

    @Implementation
    protected int addSpecialIcon(GeographicCoord position, POIIconType iconType, int id)
    {
        return nextHandle();
    }

    @Implementation
    protected int addSpecialIcon(GeographicCoord position, int iconType, int id)
    {
        return nextHandle();
    }

    @Implementation
    protected int addSpecialIcon(GeographicCoord position, TrafficEvent.EventType iconType, int id)
    {
        return nextHandle();
    }

    @Implementation
    protected void removeSpecialIcon(int handle)
    {
    }

    @Implementation
    protected int addRoute(RouteResult route, ActiveGuidanceManager agm, boolean drawText, int id,
            boolean showActive, boolean fadeOut)
    {
        return nextHandle();
    }

    @Implementation
    protected void removeRoute(int handle)
    {
    }

    @Implementation
    protected void setDestinations(List<Location> destinations)
    {
    }

    @Implementation
    protected void destroy()
    {
    }

    // What the stand-in keeps, for tests and the other parts of the stand-in.
    public Engine getEngine() { return mEngine; }
    public synchronized Theme getTheme() { return mTheme; }

    public synchronized boolean isPOIIconVisible(POIIconType type)
    {
        return mVisiblePOIIcons.contains(type);
    }

    private synchronized int nextHandle()
    {
        return mNextHandle++;
    }

    private double metresPerPixel()
    {
        return mMapSize / Math.max(1, mWidth);
    }

    /** Moves the centre so that the world point shows at the screen point. */
    private void moveSoThat(GeographicCoord world, float screenX, float screenY)
    {
        GeographicCoord now = convertScreenToWorld(screenX, screenY);
        mPosition = new GeographicCoord(mPosition.getLatitude() + world.getLatitude() - now.getLatitude(),
                mPosition.getLongitude() + world.getLongitude() - now.getLongitude());
    }
}
