/*
 * Builds GPS-type location sources from the given LocationManager. Each create() call returns a
 * new LocationProviderLocationSource over the GPS and network providers.
 */
package com.quanotra.SmartEco.Location;

import android.location.LocationManager;

import java.util.ArrayList;
import java.util.List;

class GPSLocationSourceCreator implements ILocationSourceCreator
{
    private final LocationManager mLocationManager;

    public GPSLocationSourceCreator(final LocationManager locationManager)
    {
        mLocationManager = locationManager;
    }

    @Override
    public LocationSourceType getType()
    {
        return LocationSourceType.GPS;
    }

    @Override
    public LocationSource create()
    {
        // A fresh provider list is built on each call, with GPS added first and network second.
        List<String> providerNames = new ArrayList<String>();
        providerNames.add(LocationManager.GPS_PROVIDER);
        providerNames.add(LocationManager.NETWORK_PROVIDER);
        return new LocationProviderLocationSource(mLocationManager, providerNames);
    }
}
