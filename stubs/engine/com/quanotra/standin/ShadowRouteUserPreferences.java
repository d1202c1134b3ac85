/*
 * Stand-in for the native engine (libEML): RouteUserPreferences. New preferences drive a car on
 * roads, fastest, allowing every road type, with no landmark POIs; walking and cycling presets are
 * pedestrian mode.
 */
package com.quanotra.standin;

import com.quanotra.EML.Navigation.RouteUserPreferences;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.util.ArrayList;
import java.util.Arrays;

@Implements(RouteUserPreferences.class)
public class ShadowRouteUserPreferences
{
    @RealObject private RouteUserPreferences mPrefs;

    @Implementation
    protected void nativeConstructor()
    {
        mPrefs.mPreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
        mPrefs.mAccessType = RouteUserPreferences.AccessType.ACCESS_TYPE_AUTO;
        mPrefs.mRoadTypePrefs = new RouteUserPreferences.PrefType[RouteUserPreferences.RoadType.ROAD_TYPE_COUNT.ordinal()];
        Arrays.fill(mPrefs.mRoadTypePrefs, RouteUserPreferences.PrefType.PREF_TYPE_ALLOW);
        mPrefs.mLandmarkPOIs = new ArrayList<Integer>();
    }

    @Implementation
    protected boolean isInPedestrianMode()
    {
        return mPrefs.mPreset == RouteUserPreferences.Preset.PRESET_PEDESTRIAN
                || mPrefs.mPreset == RouteUserPreferences.Preset.PRESET_BIKE;
    }
}
