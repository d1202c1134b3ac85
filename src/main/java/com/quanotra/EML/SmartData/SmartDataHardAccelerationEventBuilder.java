/*
 * Native-backed builder for a hard-acceleration event with two double attributes, the acceleration
 * and its period. Both setters and recordEvent are native calls, so none of the values live in
 * Java fields.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataHardAccelerationEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataHardAccelerationEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataHardAccelerationEventBuilder x);
    public native void release();
    public native void retain();
    private native void checkRelease();
    protected void finalize()
    {
        // The garbage collector calls finalize at most once per object; checkRelease runs first,
        // while mNativeID still has its value.
        checkRelease();
        mNativeID = 0;
    }
    public native void logRefCount();

    private native void nativeConstructor(Engine engine);
    public SmartDataHardAccelerationEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderAcceleration(double builderAcceleration);

    public native void setBuilderAcceleration_period(double builderAcceleration_period);

    public native void recordEvent();

}
