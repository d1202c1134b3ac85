package com.quanotra.SmartEco.Location;

/**
 * Makes the location sources of one type. LocationProviderService keeps the current creator so
 * that it can build a fresh source again, for example after a manual location is cancelled.
 */
interface ILocationSourceCreator {

    LocationSourceType getType();

    /**
     * Returns a new source that has not been started.
     */
    LocationSource create();
}
