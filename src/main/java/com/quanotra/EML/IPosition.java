/*
 * Read-only view of a geographic point: its coordinate, altitude, validity, distance to another
 * position and a native handle.
 */
package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;

public interface IPosition {
    public GeographicCoord getPosition();
    public long distanceTo(IPosition Other);
    public float getAltitude();
    public boolean isValid();

    public int getNativeID_IPosition(); // implementation-specific (do not use)
}
