package com.melvera.SmartGPS;

import android.content.SharedPreferences;

import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Viewport.Map.POIIconVisibilityProvider;

import java.util.LinkedList;
import java.util.List;

/**
 * Business logic about visibility of POI icons
 */
public class PoiVisibilityProvider implements DataPointVisibilityProvider,
                                              POIIconVisibilityProvider,
                                              SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Parent POITypeManager class is a helper class identifying POI icon classes based on POI type IDs, it allows identifying
     * POIs based on their POI icon classes
     */
    private final POITypeManager mPOITypeManager;
    /**
     * Shared preferences used to store the visibility state of POIs
     */
    protected final SharedPreferences mSettings;
    /** Listeners to trigger when values change */
    private final List<DataPointVisibilityProvider.OnChangeListener> mChangeListeners = new LinkedList<>();

    /**
     * Constructs this POI visibility provider
     * @param settings Shared preferences backing this map visibility provider
     * @param poiTypeManager Manager used to determine POI icon types
     */
    public PoiVisibilityProvider(SharedPreferences settings, POITypeManager poiTypeManager) {
        mSettings = settings;
        mPOITypeManager = poiTypeManager;
        // SharedPreferences holds its listeners weakly, so this provider must be strongly
        // referenced elsewhere to keep receiving changes.
        settings.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Gets the POI icon type of a datapoint
     * @param dataPoint Data point to extract the iconType.POITypeIDs and determine the iconType based on that
     * @return The POI icon type of the provided data point
     */
    public POIIconType getPoiIconType(SearchDataPoint dataPoint) {
        return mPOITypeManager.getPOIIconType(dataPoint.getPOITypeIDs());
    }

    /**
     * Returns true if POI deals are visible
     */
    @Override
    public boolean areDealsVisible() {
        // The default is false, so deals are hidden until the preference is set.
        final boolean dealsVisible = mSettings.getBoolean("POIVisibility.ShowDeals", false);
        return dealsVisible;
    }

    /**
     * Perform a single query on the visibility of a POI icon
     * @param iconType POI icon type
     * @return The visibility of the POI icon
     */
    @Override
    public boolean get(POIIconType iconType) {
        // The key is "POIVisibility." plus the enum constant name. A type with no stored
        // preference is hidden.
        final boolean isVisible = mSettings.getBoolean("POIVisibility."+iconType.name(), false);
        return isVisible;
    }

    /**
     * Helper function which extracts the POI icon type of a POI to determine its visibility
     * @param dataPoint Data point to extract the iconType.POITypeIDs and determine the visibility based on that
     * @return The visibility state of the POI
     */
    @Override
    public boolean isDataPointVisible(SearchDataPoint dataPoint) {
        // This gives the same result as the List overload, resolving the icon type from the
        // point's POI type IDs.
        final POIIconType iconType = getPoiIconType(dataPoint);
        final boolean iconVisible = get(iconType);
        return iconVisible;
    }

    /**
     * Helper function which extracts the POI icon type of a POI to determine its visibility
     * @param poiTypeIds POI type IDs identify a POI based on type, this helper function determines the POI icon visibility based on its POI type IDs
     * @return The visibility state of the POI
     */
    @Override
    public boolean isDataPointVisible(List<Integer> poiTypeIds) {
        POIIconType iconType = mPOITypeManager.getPOIIconType(poiTypeIds);
        final boolean iconVisible = get(iconType);
        return iconVisible;
    }

    @Override
    public void addChangeListener(DataPointVisibilityProvider.OnChangeListener listener) {
        // Duplicates are allowed, and each copy is notified. remove() drops only the first match.
        mChangeListeners.add(listener);
    }
    @Override
    public void removeChangeListener(DataPointVisibilityProvider.OnChangeListener listener) {
        mChangeListeners.remove(listener);
    }

    /**
     * This method triggers the listeners of the POI visibility provider if a relevant change
     * occurs in the shared preferences.
     *
     * @param sharedPreferences The shared preferences which contain the visibility states of POIs.
     * @param key The key of the shared preference which was changed.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Any key with this prefix notifies every listener without comparing values, including the
        // deals and bubbles switches. Listeners must not add or remove listeners from the
        // callback, because the list is being iterated.
        if (key.startsWith("POIVisibility.")) {
            // Notify the listeners of the change in POI visibility state
            for (DataPointVisibilityProvider.OnChangeListener listener : mChangeListeners) {
                listener.onDataPointVisibilityChange();
            }
        }
    }
}
