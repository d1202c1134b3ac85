/*
 * Native-backed builder for a breadcrumb event with five attributes: heading and speed as doubles,
 * an on-route flag, a RoadTypes constant and a speed limit. The values go to native code one
 * setter at a time, and recordEvent is a separate native call on the same object.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataBreadcrumbEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataBreadcrumbEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataBreadcrumbEventBuilder x);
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
    public SmartDataBreadcrumbEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderHeading(double builderHeading);

    public native void setBuilderOnRoute(boolean builderOnRoute);

    public native void setBuilderRoadType(SmartDataAttributeTypes.RoadTypes builderRoadType);

    public native void setBuilderSpeed(double builderSpeed);

    /**
     * Unlike setBuilderSpeed, which takes a double, the limit is passed as an int, so fractional
     * limits cannot be expressed.
     */
    public native void setBuilderSpeedLimit(int builderSpeedLimit);

    public native void recordEvent();

}
