/*
 * Native-backed builder for a route-arrival event with six attributes: destinations and route
 * start as strings, speed and heading as doubles, a parking flag and a RoutePresets constant. Each
 * setter is a native call that keeps nothing in Java, and recordEvent is a separate native call on
 * the same handle.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataRouteArrivalEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataRouteArrivalEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataRouteArrivalEventBuilder x);
    public native void release();
    public native void retain();
    private native void checkRelease();
    protected void finalize()
    {
        checkRelease();
        mNativeID = 0;
    }
    public native void logRefCount();

    private native void nativeConstructor(Engine engine);
    public SmartDataRouteArrivalEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderArrivalDestinations(String builderArrivalDestinations);

    public native void setBuilderArrivalIsParking(boolean builderArrivalIsParking);

    public native void setBuilderArrivalSpeed(double builderArrivalSpeed);

    public native void setBuilderArrivalRouteStart(String builderArrivalRouteStart);

    public native void setBuilderArrivalHeading(double builderArrivalHeading);

    /**
     * Takes the same RoutePresets enum as the back-on-track and route-changed builders.
     */
    public native void setBuilderArrivalRoutePreset(SmartDataAttributeTypes.RoutePresets builderArrivalRoutePreset);

    public native void recordEvent();

}
