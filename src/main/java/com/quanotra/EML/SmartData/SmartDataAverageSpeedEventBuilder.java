/*
 * Native-backed builder for an event with three attributes: an average speed and a distance
 * covered, both doubles, and a RoadTypes constant. Each setter passes its argument straight to
 * native code and nothing is kept in Java. recordEvent is its own native call on the same handle.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataAverageSpeedEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataAverageSpeedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataAverageSpeedEventBuilder x);
    public native void release();
    public native void retain();
    private native void checkRelease();
    protected void finalize()
    {
        // checkRelease runs while mNativeID still holds the ID; zeroing it afterwards leaves this
        // wrapper with none.
        checkRelease();
        mNativeID = 0;
    }
    public native void logRefCount();

    private native void nativeConstructor(Engine engine);
    public SmartDataAverageSpeedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderAverageSpeed(double builderAverageSpeed);

    public native void setBuilderAverageSpeedDistanceCovered(double builderAverageSpeedDistanceCovered);

    public native void setBuilderAverageSpeedRoadType(SmartDataAttributeTypes.RoadTypes builderAverageSpeedRoadType);

    public native void recordEvent();

}
