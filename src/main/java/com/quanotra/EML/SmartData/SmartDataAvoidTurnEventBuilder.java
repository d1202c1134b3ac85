/*
 * Native-backed builder for an avoid-turn event with a turn type and a location as strings plus a
 * cancelled flag. The three setters and recordEvent are all native calls on the one object.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataAvoidTurnEventBuilder implements ReferenceCountable
{
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    /**
     * Being private, this constructor is reachable only from inside the class or from native code;
     * it sets the ID without calling nativeConstructor.
     */
    private SmartDataAvoidTurnEventBuilder(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataAvoidTurnEventBuilder x);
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
    public SmartDataAvoidTurnEventBuilder(Engine engine)
    {
        nativeConstructor(engine);
    }

    // public data methods
    public native void setBuilderAvoidTurnType(String builderAvoidTurnType);

    public native void setBuilderAvoidTurnLocation(String builderAvoidTurnLocation);

    public native void setBuilderAvoidTurnCancelled(boolean builderAvoidTurnCancelled);

    public native void recordEvent();

}
