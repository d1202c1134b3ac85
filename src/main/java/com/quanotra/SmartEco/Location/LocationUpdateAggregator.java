/*
 * Keeps the latest location from each provider, stamped with the wall-clock time it arrived, and
 * picks one from a preference-ordered provider list. Selection walks the list and returns the
 * first provider whose entry is under a minute old, deleting stale entries it passes.
 * getNewBestLocation adds a used flag so the same fix is returned only once, until that provider
 * reports again through addLocation.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;

import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationUpdateAggregator {
    private static final String LOG_TAG = "LocationUpdateAggregator";
    private static final boolean LOG_LOCATIONS = false;

    private static class LocationInfo {
        public final Location mLocation;
        public long mLocationReceptionTime;
        public boolean mUsed;

        public LocationInfo(Location location, long locationReceptionTime) {
            mLocation = location;
            mLocationReceptionTime = locationReceptionTime;
        }
    }

    /**
     * Keyed by provider name, so a new fix replaces the old one and starts with mUsed false.
     */
    private final Map<String, LocationInfo> mLatestLocations = new HashMap<String, LocationInfo>();

    public void addLocation(Location location) {
        mLatestLocations.put(
                location.getProvider(),
                new LocationInfo(location, System.currentTimeMillis()));
    }

    public void removeProvider(String providerName) {
        mLatestLocations.remove(providerName);
    }

    public Location getBestLocation(List<String> providerList) {
        LocationInfo locationInfo = getBestLocationInfo(providerList);
        return (locationInfo == null ? null : locationInfo.mLocation);
    }

    public Location getNewBestLocation(List<String> providerList) {
        LocationInfo locationInfo = getBestLocationInfo(providerList);

        // Don't return the location if it has already been returned.
        Location location = null;
        // Null when no fresh entry exists, and also when the best entry was already returned.
        if ((locationInfo != null) && !locationInfo.mUsed) {
            locationInfo.mUsed = true;
            location = locationInfo.mLocation;
        }
        return location;
    }

    private LocationInfo getBestLocationInfo(List<String> providerList) {

        // Locations received more than a minute ago are discarded.
        long oldestAcceptableLocationTime = System.currentTimeMillis() - 60000;

        // Providers are checked in the given order of preference.
        for (String providerName : providerList) {
            LocationInfo locationInfo = mLatestLocations.get(providerName);
            if (locationInfo == null) {
                continue;
            }
            // Example: a fix stamped 1000 is still accepted at time 61000, but rejected at 61001.
            if (locationInfo.mLocationReceptionTime >= oldestAcceptableLocationTime) {
                return locationInfo;
            }
            Logger.d(LOG_TAG, "Rejecting too-old location: " + locationInfo.mLocation +
                    " received in " + locationInfo.mLocationReceptionTime + " ms");
            // A stale entry is dropped and the loop moves on to the next provider in the list.
            mLatestLocations.remove(providerName);
        }

        // Reached for an empty list or when no listed provider has a fresh location.
        return null;
    }
}
