package com.melvera.SmartGPS;

import android.content.SharedPreferences;

import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;

/**
 * Business logic about visibility of POI icons on the map
 */
public final class PoiMapVisibilityProvider extends PoiVisibilityProvider {
    /**
     * Constructs this POI map visibility provider
     * @param settings Shared preferences backing this map visibility provider
     * @param poiTypeManager Manager used to determine POI icon types
     */
    public PoiMapVisibilityProvider(SharedPreferences settings, POITypeManager poiTypeManager) {
        super(settings, poiTypeManager);
        
    }

    @Override
    public boolean isDataPointVisible(SearchDataPoint dataPoint) {
        // This flag is a master switch. When it is off, no POI is shown, whatever the per-type or
        // deals settings say. When it is on, a POI shows if its type is visible, or if deals are
        // shown and the point has a deal or a special.
        final boolean showBubblesOnMap = mSettings.getBoolean("POIVisibility.ShowBubblesOnMap", false);
        boolean visible;
        if (showBubblesOnMap) {
            final boolean visibleBasedOnParentClass = super.isDataPointVisible(dataPoint);
            final boolean isYelpSpecial = dataPoint.hasDeal();
            final boolean isFourSquareSpecial = dataPoint.hasSpecial();
            final boolean dealsVisible = areDealsVisible();
            visible = visibleBasedOnParentClass ||
                (dealsVisible && (isYelpSpecial || isFourSquareSpecial));
        } else {
            visible = false;
        }
        return visible;
    }
}
