/*
 * Names where a location came from; listeners receive its ordinal, so reordering constants changes
 * the number they see.
 */
package com.quanotra.SmartEco.Location;

public enum LocationSourceType {
    NULL,
    MANUAL,
    GPS,
    LOG
}
