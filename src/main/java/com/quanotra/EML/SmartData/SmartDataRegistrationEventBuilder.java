/*
 * Native-backed builder for a registration event with one boolean attribute, set by
 * setBuilderIsRegistered. Like the other builders, it is created with an Engine and keeps only
 * mNativeID in Java.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataRegistrationEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataRegistrationEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataRegistrationEventBuilder x);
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
    public SmartDataRegistrationEventBuilder(Engine engine)
    {
        // Creation is entirely native; the Java constructor assigns no field itself.
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderIsRegistered(boolean builderIsRegistered);

    public native void recordEvent();

}
