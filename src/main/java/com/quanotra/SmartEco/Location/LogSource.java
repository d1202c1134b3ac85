/*
 * Feeds log playback: processMessage fills a Location and returns a delay.
 */
package com.quanotra.SmartEco.Location;

import android.location.Location;

public interface LogSource {
    int processMessage(Location currentLocation);

    void destroy();
}
