/*
 * Stand-in for the native engine (libEML): LocationDataReceiver. Each GPS sample that the location
 * feed pushes becomes the engine's current position (ShadowLocationProvider).
 */
package com.quanotra.standin;

import com.quanotra.Common.GPSData;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationDataReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(LocationDataReceiver.class)
public class ShadowLocationDataReceiver
{
    Engine mEngine;

    public static ShadowLocationDataReceiver of(LocationDataReceiver receiver)
    {
        return (ShadowLocationDataReceiver) Shadow.extract(receiver);
    }

    @Implementation
    protected void setNewGPSData(GPSData data, boolean state)
    {
        ShadowLocationProvider.of(mEngine.getLocationProvider()).onFix(data);
    }
}
