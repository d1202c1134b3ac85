package com.quanotra.SmartEco.Location;

import android.location.Location;

/**
 * The service keeps one source started at a time and stops it before starting its replacement.
 */
interface LocationSource {

    interface Listener {

        void onNewLocation(LocationSourceType locationSourceType, Location location);

        void onNewNMEA(long timestampMillis, String nmeaString);
    }

    /**
     * Starts the source running.  Any location or NMEA information will be sent to the given
     * listener.
     */
    void start(Listener listener, boolean startPaused);

    /**
     * Stops delivering locations and NMEA messages until resume is called.
     */
    void pause();

    /**
     * Restarts location delivering activities after an earlier call to pause.
     */
    void resume();

    /**
     * Stops delivering locations and NMEA messages to the current listener.
     */
    void stop();
}
