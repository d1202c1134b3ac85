/*
 * Int-handle wrapper around a native send-to event builder. Callers set the sender, the receiver
 * and a success flag, then call recordEvent, and every one of these calls and the
 * reference-counting methods is native.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataSendToEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Runs once at class load, so initIDs precedes any instance or other native call.
        initIDs();
    }

    /**
     * Handle of the native builder, written in Java only by the private constructor and reset to 0
     * in finalize.
     */
    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataSendToEventBuilder instance
    private SmartDataSendToEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // Called before the reset so the native side still gets the live handle.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataSendToEventBuilder(Engine e) {
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the Send To attributes
     */

    public native void setBuilderSendToSender(String sendBy);
    public native void setBuilderSendToReceiver(String sendTo);
    public native void setBuilderSendToSuccessful(boolean isSuccessful);

    /**
     * Record event via SmartDataSendToEvent SmartLink Server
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

    public native boolean isSameAs(SmartDataSendToEventBuilder sendToEvtBuilder);
}
