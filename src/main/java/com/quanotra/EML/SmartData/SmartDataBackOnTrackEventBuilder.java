/*
 * Native-backed builder for a back-on-track event with five attributes: heading and speed as
 * doubles, route start and destinations as strings, and a RoutePresets constant. Each setter is a
 * native call that keeps no copy in Java, and recordEvent is a separate native call.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataBackOnTrackEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataBackOnTrackEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataBackOnTrackEventBuilder x);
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
    /**
     * mNativeID is not assigned in Java here; it keeps its default 0 unless nativeConstructor
     * writes it.
     */
    public SmartDataBackOnTrackEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderBotHeading(double builderBotHeading);

    public native void setBuilderBotRouteStart(String builderBotRouteStart);

    public native void setBuilderBotSpeed(double builderBotSpeed);

    public native void setBuilderBotDestinations(String builderBotDestinations);

    public native void setBuilderBotRoutePreset(SmartDataAttributeTypes.RoutePresets builderBotRoutePreset);

    public native void recordEvent();

}
