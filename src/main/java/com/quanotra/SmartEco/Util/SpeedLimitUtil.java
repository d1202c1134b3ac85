/*
 * Supplies the current speed limit by asking an optional chained lookup first. When that lookup is
 * absent or returns null, it asks the location provider directly.
 */
package com.quanotra.SmartEco.Util;

import com.quanotra.EML.LocationProvider;
import com.quanotra.mutable.MutableEnum;

public class SpeedLimitUtil implements SpeedLimitLookup {

    private SpeedLimitLookup mChainedLookup;
    private final LocationProvider mLocationProvider;

    public SpeedLimitUtil(SpeedLimitLookup chainedLookup, LocationProvider locationProvider) {
        mChainedLookup = chainedLookup;
        mLocationProvider = locationProvider;
    }

    public synchronized void setChainedLookup(SpeedLimitLookup chainedLookup) {
        mChainedLookup = chainedLookup;
    }

    public SpeedLimit getSpeedLimit() {
        SpeedLimit limit = null;
        // The lock keeps setChainedLookup from swapping the chained lookup mid-call. The provider
        // query below runs outside the lock.
        synchronized (this) {
            if (mChainedLookup != null) {
                limit = mChainedLookup.getSpeedLimit();
            }
        }
        if (limit == null) {
            MutableEnum unit = new MutableEnum();
            short value = mLocationProvider.lookupSpeedLimit(unit);
            // A provider value of 0 or 255 gives null instead of a limit.
            if (value != 0 && value != (short)255) {
                limit = new SpeedLimit(value, (LocationProvider.SpeedUnit)unit.mValue);
            }
        }
        return limit;
    }
}
