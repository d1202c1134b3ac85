package com.quanotra.EML.Navigation;

/**
 * Hosts enumerations for guidance type information.
 */
public class Guidance {

    /**
     * The class exists only to hold this enum. It has no state of its own.
     */
    public enum AudibleManeuverAlertType {
        /**
         * No audible alert is given.
         */
        MANEUVER_ALERT_NONE,
        /**
         * The alert will contain a general form message.
         */
        MANEUVER_ALERT_GENERAL,
        /**
         * The alert will contain a summary form message.
         */
        MANEUVER_ALERT_SUMMARY

    }

}
