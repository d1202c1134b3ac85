/*
 * Native-backed builder for a language-changed event with one String attribute. The Engine
 * constructor, setBuilderLanguage and recordEvent all hand their work to native code, leaving only
 * mNativeID in Java.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataLanguageChangedEventBuilder implements ReferenceCountable
{
    /**
     * Zero until native code or the private int constructor sets it, and zeroed again by finalize.
     */
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataLanguageChangedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataLanguageChangedEventBuilder x);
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
    public SmartDataLanguageChangedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderLanguage(String builderLanguage);

    public native void recordEvent();

}
