/*
 * Native-backed controller for the current position. It offers raw, interpolated and map-matched
 * fixes, road facts such as speed limits and cross streets, and a route simulation with progress,
 * speed factor and instruction stepping. Most location readers come in pairs: a plain form and one
 * that takes a MutableEnum out parameter to receive validity. All state lives in native code
 * behind a handle given to the private constructor, and initIDs runs once when the class loads.
 */
package com.quanotra.EML;

import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Navigation.ITunnelSimListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.VehicleProfile;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.mutable.MutableEnum;

public final class LocationProvider {
    private int mNativeID;
    
    private LocationProvider(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * MapMatchingMode chooses between vehicle and pedestrian matching. It is written by
     * setMapMatchingMode and read back by getMapMatchingMode.
     */
    public enum MapMatchingMode {
        MAPMATCHINGMODE_VEHICLE,
        MAPMATCHINGMODE_PEDESTRIAN
    }
    public enum SpeedUnit {
        SPEED_UNIT_KM_PER_HOUR,
        SPEED_UNIT_MILES_PER_HOUR
    }

    public enum Validity {
        INVALID_LOCATION,
        LAST_KNOWN_LOCATION, // The position is valid, but not current
        CURRENT_LOCATION // The position is currently valid
    }

    public native void stopSimulation();
    public native boolean startSimulation();
    public native boolean startSimulation(boolean allowChangeinRoute);
    public native void toggleSimulation(boolean restart);
    public native void skipToNextSimulationInstruction();
    public native void cancelManualLocation();
    /**
     * A manual position can be given either as a raw GPSLocation or as a resolved Location.
     * cancelManualLocation and isManualPositionSet work with both forms.
     */
    public native void setManualLocation(GPSLocation location);
    public native void setManualLocation(Location location);
    public native void setLocationJumpExpected();
    public native void setMapMatchingMode(MapMatchingMode matchingMode);
    public native long getNextSimulationInstruction();
    /**
     * Simulation position can be moved either by instruction index, as a long, or by progress, as
     * a float. Each has its own getter and setter.
     */
    public native void setNextSimulationInstruction(long simulationInstruction);
    public native float getSimulationProgress();
    public native void setSimulationProgress(float progress);
    public native boolean isSimulating();
    public native boolean isManualPositionSet();
    public native float getSimulationSpeedFactor();
    public native void setSimulationSpeedFactor(float speedFactor);
    public native float getMeanSpeed(long durationMS);
    /**
     * The speed limit comes back as a short. The MutableEnum argument is an out parameter that
     * receives a validity flag with it.
     */
    public native short lookupSpeedLimit(MutableEnum validityFlag);
    /**
     * The truck variant needs a VehicleProfile instead of a validity out parameter.
     */
    public native short lookupTruckSpeedLimit(VehicleProfile vehicleProfile);
    public native CrossStreetInfo getPrevCrossStreetInfo();
    public native CrossStreetInfo getNextCrossStreetInfo();
    public native boolean restartSimulation();
    public native boolean restartSimulation(boolean allowChangeInRoute);
    public native void allowSimulatedRouteToChangeTo(RouteDirector routeDirector);
    public native SmartDataAttributeTypes.RoadTypes getRoadType();
    public native boolean isOnMotorway();

    public native GPSLocation getLocation();
    public native GPSLocation getLocation(MutableEnum validity);
    public native MovingPos getMostRecentPos();
    public native MovingPos getMostRecentPos(MutableEnum validity);
    public native GPSLocation getInterpolatedLocation();
    public native GPSLocation getInterpolatedLocation(MutableEnum validity);
    public native GPSLocation getInterpolatedOrRawLocation();
    public native GPSLocation getInterpolatedOrRawLocation(MutableEnum validity);
    public native MovingPos getInterpolatedOrRawPos();
    public native MovingPos getInterpolatedOrRawPos(MutableEnum validity);
    public native MovingPos getInterpolatedPos();
    public native MovingPos getInterpolatedPos(MutableEnum validity);
    public native GPSLocation getMapMatchedOrRawLocation();
    public native GPSLocation getMapMatchedOrRawLocation(MutableEnum validity);
    public native MovingPos getMapMatchedOrRawPos();
    public native MovingPos getMapMatchedOrRawPos(MutableEnum validity);
    public native float getSpeedMS();
    public native MapMatchingMode getMapMatchingMode();
    public native boolean isSameAs(LocationProvider source);

    /**
     * Unwraps the listener to its NativeAdapter and registers that adapter natively. A null lsnr
     * therefore throws NullPointerException here, before any native code runs.
     */
    public void setTunnelSimListener(ITunnelSimListener lsnr) {
        setTunnelSimListener(lsnr.getNativeAdapter());


    }
    private native void setTunnelSimListener(ITunnelSimListener.NativeAdapter listener);
    private static native void initIDs();

    static {
        initIDs();
    }

}
