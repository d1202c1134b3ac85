/*
 * Gives Java a handle to a native event builder with one attribute, a NetworkTypes value. The
 * Engine-taking constructor leaves creation to native code, setBuilderNetworkType forwards its
 * constant, and recordEvent is a separate native call. The Java object stores nothing but the int
 * mNativeID.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataActiveNetworkChangedEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    /**
     * Runs once from the static initializer, before any instance exists.
     */
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataActiveNetworkChangedEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataActiveNetworkChangedEventBuilder x);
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
    public SmartDataActiveNetworkChangedEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderNetworkType(SmartDataAttributeTypes.NetworkTypes builderNetworkType);

    public native void recordEvent();

}
