/*
 * Native-backed builder for a find-parking event with one String attribute, the destination.
 * Creation goes through nativeConstructor with an Engine, and recordEvent is a separate native
 * call.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataFindParkingEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    /**
     * Invoked once from the static initializer when the class loads, before any constructor runs.
     */
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataFindParkingEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataFindParkingEventBuilder x);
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
    public SmartDataFindParkingEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderFindParkingDestination(String builderFindParkingDestination);

    public native void recordEvent();

}
