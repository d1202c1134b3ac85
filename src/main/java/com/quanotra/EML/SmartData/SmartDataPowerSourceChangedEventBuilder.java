/*
 * Native-backed builder for a power-source-changed event whose single attribute is a PowerSources
 * constant: AC, USB, battery or other. The setter and recordEvent forward to native code.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataPowerSourceChangedEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataPowerSourceChangedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataPowerSourceChangedEventBuilder x);
    public native void release();
    public native void retain();
    private native void checkRelease();
    protected void finalize()
    {
        // checkRelease is called before the ID is cleared, so it runs with mNativeID intact.
        checkRelease();
        mNativeID = 0;
    }
    public native void logRefCount();

    private native void nativeConstructor(Engine engine);
    public SmartDataPowerSourceChangedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderPowerSource(SmartDataAttributeTypes.PowerSources builderPowerSource);

    public native void recordEvent();

}
