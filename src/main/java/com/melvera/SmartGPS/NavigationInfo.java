package com.melvera.SmartGPS;

import android.content.Context;

import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.AppUtils.Strings.HeightFormatter;
import com.quanotra.AppUtils.Strings.SpeedFormatter;
import com.quanotra.AppUtils.Strings.TimeFormatter;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.SmartEco.Util.HeadingFormat;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.SmartEco.Util.UnitFormat;
import com.quanotra.mutable.MutableLong;

/**
 * NavigationInfo provides formatted navigation info, such as ETA, TTG, etc.
 */
enum NavigationInfo {
    /**
     * The constant is a single shared instance, so this field is shared by every caller and is
     * overwritten on each call.
     */
    HEADING(R.drawable.adp_navigation_directionwhite_icon,
            R.drawable.adp_navigation_directionblack_icon) {
        private float lastMeasuredHeading = 0.0f;

        @Override
        public String formatInfo(Context context, Engine engine, boolean forNavigationTray) {
            LocationProvider locationProvider = engine.getLocationProvider();
            MovingPos position = locationProvider.getMostRecentPos();

            lastMeasuredHeading = position.mHeadingDegrees;
            return context.getString(HeadingFormat.stringIDForHeading(lastMeasuredHeading));
        }
    },

    ETA(R.drawable.adp_navigation_etawhite_icon,
        R.drawable.adp_navigation_etablack_icon) {
        @Override
        public String formatInfo(Context context, Engine engine, boolean forNavigationTray) {
            MutableLong time = new MutableLong();

            // Only the time is wanted. The helper creates its own holder for the distance.
            getTimeAndDistance(engine, time, null);

            // In the navigation tray the unit goes on its own line; elsewhere it follows the value
            // after a space.
            final String separator = forNavigationTray ? separatorNewline : separatorSpace;

            // Append the am/pm marker, if there is one
            String retEtaString = TimeFormat.stringForETAValue(context, time.mValue);
            // toLowerCase() uses the default locale. The marker is empty when the time format has
            // none, and then only the time is returned.
            String amPmString = TimeFormat.stringForAmPm(context, time.mValue).toLowerCase();
            if (!amPmString.isEmpty()) {
                retEtaString += separator + amPmString;
            }

            return retEtaString;
        }
    },

    TIME_REMAINING(R.drawable.adp_navigation_timeremainingwhite_icon,
                   R.drawable.adp_navigation_timeremainingblack_icon) {
        @Override
        public String formatInfo(Context context, Engine engine, boolean forNavigationTray) {
            MutableLong time = new MutableLong();

            getTimeAndDistance(engine, time, null);

            final String separator = forNavigationTray ? separatorNewline : separatorSpace;
            String retTTGString = TimeFormat.stringForTTG(time.mValue);

            String retTTGUnits = TimeFormat.stringForTimeUnit(time.mValue,
                                                              TimeFormatter.TimeUnit.eMinutes);
            // A null or empty unit returns the bare value, with no trailing separator.
            if (retTTGUnits != null && !retTTGUnits.isEmpty()) {
                retTTGString += separator + retTTGUnits;
            }

            return retTTGString;
        }
    },

    DISTANCE_REMAINING(R.drawable.adp_navigation_distanceremainingwhite_icon,
                       R.drawable.adp_navigation_distanceremainingblack_icon) {
        @Override
        public String formatInfo(Context context, Engine engine, boolean forNavigationTray) {
            MutableLong distance = new MutableLong();

            final String separator = forNavigationTray ? separatorNewline : separatorSpace;

            // Only the distance is wanted. The time argument is null, and the helper swaps in its
            // own holder.
            getTimeAndDistance(engine, null, distance);
            String retDistString = UnitFormat.stringForDistanceValue(distance.mValue);

            String distUnitString = UnitFormat.stringForDistanceUnit(distance.mValue);
            // An empty unit gives the value alone, with no dangling separator.
            if (!distUnitString.isEmpty()) {
                retDistString += separator + distUnitString;
            }

            return retDistString;
        }
    },

    SPEED(R.drawable.adp_navigation_speedwhite_icon,
          R.drawable.adp_navigation_speedblack_icon) {
        @Override
        public String formatInfo(Context context, Engine engine, boolean forNavigationTray) {
            LocationProvider locationProvider = engine.getLocationProvider();
            MovingPos position = locationProvider.getMostRecentPos();

            final String separator = forNavigationTray ? separatorNewline : separatorSpace;
            // The speed is passed in metres per second, as held in the most recent position.
            SpeedFormatter formatter = new SpeedFormatter(engine,
                    position.mSpeedMs, false, SpeedFormatter.SpeedUnit.eMetersPerSecond);

            // The formatter is released only after both texts are read. The finally block also
            // releases it if either getter throws.
            try {
                return formatter.getValueText() + separator + formatter.getUnitText();
            } finally {
                formatter.release();
            }
        }
    },

    ALTITUDE(R.drawable.adp_navigation_elevationwhite_icon,
             R.drawable.adp_navigation_elevationblack_icon) {
        @Override
        public String formatInfo(Context context, Engine engine, boolean forNavigationTray) {
            LocationProvider locationProvider = engine.getLocationProvider();
            MovingPos position = locationProvider.getMostRecentPos();

            final String separator = forNavigationTray ? separatorNewline : separatorSpace;
            // The altitude is passed in metres, with the default distance unit.
            HeightFormatter formatter = new HeightFormatter(engine, position.mAltitudeMetres,
                    DistanceFormatter.DistanceUnit.eDefault);

            try {
                return formatter.getValueText() + separator + formatter.getUnitText();
            } finally {
                formatter.release();
            }
        }
    };

    static final String TAG = "NavigationInfo";
    /** Separator placing the unit on its own line */
    static final String separatorNewline = "\n";
    /** Separator placing the unit on the same line */
    static final String separatorSpace = " ";

    /** Resource id for the white icon */
    final int mWhiteIcon;
    /** Resource id for the black icon */
    final int mBlackIcon;

    /**
     * Constructs an instance of the NavigationInfo enum type.
     * @param whiteIcon  Resource id for the white icon
     * @param blackIcon  Resource id for the black icon
     */
    private NavigationInfo(int whiteIcon, int blackIcon) {
        mWhiteIcon = whiteIcon;
        mBlackIcon = blackIcon;
    }

    /**
     * Get the NavigationInfo white icon resource
     * @return The icon resource
     */
    public int getWhiteIcon() {
        return mWhiteIcon;
    }
    
    public int getBlackIcon() {
        return mBlackIcon;
    }

    /**
     * Formats the corresponding navigation info based on enum value
     * @param context  Android context (to format locale, etc...)
     * @param engine EML engine
     * @param forNavigationTray Whether the value and its unit go on separate lines
     * @return A formatted string
     */
    public abstract String formatInfo(Context context, Engine engine, boolean forNavigationTray);


    // Private helper methods
    //

    /**
     * Helper used to get time and/or distance to end of display route
     * @param engine EML engine
     * @param time  On return, holds the time to end of displayed route (0 if not available)
     * @param distance  On return, holds the distance to end of displayed route (0 if not available)
     */
    private static void getTimeAndDistance(Engine engine, MutableLong time, MutableLong distance) {
        // The guidance info is released in the finally block, even if a lookup throws.
        final ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();

        try {
            final ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();

            // With no guidance manager, the caller's holders are left untouched. They read 0 only
            // if they were 0 when created.
            if (activeGuidanceManager != null) {
                activeGuidanceManager.getGuidanceInfo(guidanceInfo);

                // A null holder is replaced by a local one, so the engine call always gets two
                // targets. Results written to that local holder are discarded.
                if (time == null) time = new MutableLong();
                if (distance == null) distance = new MutableLong();

                // Both values are reset first, so anything the engine does not fill in reads as 0.
                time.mValue = 0;
                distance.mValue = 0;
                guidanceInfo.getTimeAndDistanceToEnd(time, distance);
            }
        } finally {
            guidanceInfo.release();
        }
    }

    /**
     * Gets the NavigationInfo enum value based on its name, ignoring case.
     * @param ordinalName    Name of the enum value to get
     * @param defaultValue     Default enum value to return, if ordinalName matches no value
     * @return The enum value corresponding to ordinalName, defaultValue if not found
     */
    public static NavigationInfo get(String ordinalName, NavigationInfo defaultValue) {
        // Matching is by constant name, ignoring case, e.g. "eta" matches ETA. A null name matches
        // nothing and returns defaultValue, which may itself be null.
        for (NavigationInfo v : NavigationInfo.values())
            if (v.toString().equalsIgnoreCase(ordinalName)) return v;

        Logger.d(TAG, "Ordinal " + ordinalName + " not found in NavigationInfo.get()."
                   + " Returning default value of " + defaultValue);
        return defaultValue;
    }
}
