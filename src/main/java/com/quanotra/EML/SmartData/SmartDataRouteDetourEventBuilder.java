/*
 * Native-backed builder for a route-detour event with a detour distance as a double, a detour
 * route as a String and a cancelled flag. The setters and recordEvent pass everything to native
 * code, and only mNativeID lives in Java.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataRouteDetourEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    /**
     * Called once by the static initializer when the class loads, before any instance can be
     * built.
     */
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataRouteDetourEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataRouteDetourEventBuilder x);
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
    public SmartDataRouteDetourEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderDetourDistance(double builderDetourDistance);

    public native void setBuilderDetourRoute(String builderDetourRoute);

    public native void setBuilderDetourCancelled(boolean builderDetourCancelled);

    public native void recordEvent();

}
