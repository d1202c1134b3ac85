/*
 * Native-backed builder for a preference-changed event with two String attributes, a preference id
 * and its value, each passed to native code by its own setter. recordEvent is a further native
 * call, and Java holds only mNativeID.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataPreferenceChangedEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    /**
     * Sets the ID directly and skips nativeConstructor; being private, it is reached only from
     * this class or native code.
     */
    private SmartDataPreferenceChangedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataPreferenceChangedEventBuilder x);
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
    public SmartDataPreferenceChangedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderPreferenceId(String builderPreferenceId);

    public native void setBuilderPreferenceValue(String builderPreferenceValue);

    public native void recordEvent();

}
