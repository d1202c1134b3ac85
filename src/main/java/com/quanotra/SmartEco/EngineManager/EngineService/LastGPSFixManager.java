/*
 * Contract for storing and reading back a single GPS fix's latitude and longitude.
 */
package com.quanotra.SmartEco.EngineManager.EngineService;

public interface LastGPSFixManager {
    public void setCoordinates(double latitude, double longitude);
    public double getLatitude();
    public double getLongitude();
}
