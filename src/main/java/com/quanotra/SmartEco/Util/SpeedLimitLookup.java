package com.quanotra.SmartEco.Util;

import com.quanotra.EML.LocationProvider;

/**
 * Interface for a class that provides a speed limit
 */

public interface SpeedLimitLookup {

    /**
     * A value and unit pair.
     */
    public static class SpeedLimit {
        public short mValue;
        public LocationProvider.SpeedUnit mUnit;

        public SpeedLimit(short value, LocationProvider.SpeedUnit unit) {
            mValue = value;
            mUnit = unit;
        }

        @Override
        public String toString() {
            // mUnit must not be null. With a value of 50 this gives "50 " followed by the unit's
            // string.
            return mValue + " " + mUnit.toString();
        }
    }

    /**
     * Gets the current speed limit. If no speed limit data is available null is returned.
     *
     * @return Speed limit info: value and unit.
     */

    public SpeedLimit getSpeedLimit();
}
