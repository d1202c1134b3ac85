/*
 * Native-backed builder for a dashboard event whose one attribute, the visible squares, is passed
 * as a single String. The setter and recordEvent are native calls, and Java keeps only mNativeID.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataDashboardEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    /**
     * Private ID constructor, usable only from this class or native code; it skips
     * nativeConstructor.
     */
    private SmartDataDashboardEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataDashboardEventBuilder x);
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
    public SmartDataDashboardEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderSquaresVisible(String builderSquaresVisible);

    public native void recordEvent();

}
