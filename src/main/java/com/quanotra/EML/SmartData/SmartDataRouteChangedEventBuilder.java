/*
 * Native-backed builder for a route-changed event with three attributes: a reroute flag, a
 * RoutePresets constant and destinations as a String. Each is forwarded to native code by its own
 * setter, and recordEvent is a further native call.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataRouteChangedEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataRouteChangedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataRouteChangedEventBuilder x);
    public native void release();
    public native void retain();
    private native void checkRelease();
    protected void finalize()
    {
        checkRelease();
        // Clearing the ID after checkRelease leaves the finalized wrapper with mNativeID 0.
        mNativeID = 0;
    }
    public native void logRefCount();

    private native void nativeConstructor(Engine engine);
    public SmartDataRouteChangedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderIsReroute(boolean builderIsReroute);

    public native void setBuilderRoutePreset(SmartDataAttributeTypes.RoutePresets builderRoutePreset);

    public native void setBuilderRouteDestinations(String builderRouteDestinations);

    public native void recordEvent();

}
