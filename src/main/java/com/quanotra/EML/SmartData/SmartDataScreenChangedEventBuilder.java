/*
 * Holds an int handle to a native screen-changed event builder. Callers give a screen name to
 * setBuilderScreenName and then call recordEvent, and every operation, reference counting
 * included, is native.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataScreenChangedEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Executed once when the class is loaded, before any object or native method of this class
        // is used.
        initIDs();
    }

    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataScreenChangedEventBuilder instance
    private SmartDataScreenChangedEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // Runs against the still-valid handle, which the next line then sets to 0.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataScreenChangedEventBuilder(Engine e) {
        // The Java body only forwards the Engine to native code and does not assign mNativeID
        // itself.
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the ScreenChanged attributes
     */

    public native void setBuilderScreenName(String screenName);

    /**
     * Record event via SmartDataScreenChangedEvent SmartLink Server
     */
    public native void recordEvent();

    /**
     * ReferenceCountable interface methods
     */
    public native void logRefCount();

    @Override
    public native void retain();

    @Override
    public native void release();

    private native void checkRelease();

    public native boolean isSameAs(SmartDataScreenChangedEventBuilder screenChangedEvtBuilder);
}
