/*
 * Native-backed builder for a locale-changed event with one String attribute, set through
 * setBuilderLocale. The setter and recordEvent are native calls on the object made by the Engine
 * constructor.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataLocaleChangedEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    /**
     * Runs once at class load from the static block, so it precedes every native call an instance
     * can make.
     */
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataLocaleChangedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataLocaleChangedEventBuilder x);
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
    public SmartDataLocaleChangedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderLocale(String builderLocale);

    public native void recordEvent();

}
