/*
 * Java wrapper, holding an int handle, for a native voice-recognition event builder. Callers set a
 * success flag and the recognized command text, then call recordEvent, and all of these and the
 * reference-counting calls are native methods.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

public final class SmartDataVoiceRecognitionEventBuilder implements ReferenceCountable {

    private static native void initIDs();

    static {
        // Class loading calls initIDs exactly once, ahead of any instance or other native call.
        initIDs();
    }

    /**
     * Handle of the native object, assigned in Java only by the private constructor and cleared to
     * 0 by finalize.
     */
    private int mNativeID;

    //Do not create, use EML nativeConstructor() instead to get SmartDataVoiceRecognitionEventBuilder instance
    private SmartDataVoiceRecognitionEventBuilder(int nativeID) {
        this.mNativeID = nativeID;
    }

    protected void finalize() {
        // Runs while the handle is still set, because the next line zeroes it.
        checkRelease();
        mNativeID = 0;
    }

    public SmartDataVoiceRecognitionEventBuilder(Engine e) {
        nativeConstructor(e);
    }

    private native void nativeConstructor(Engine e);

    /**
     * Populate the Voice Recognition attributes
     */

    public native void setBuilderVoiceRecognitionSuccessful(boolean isSuccessful);
    public native void setBuilderVoiceRecognitionTokens(String vrCommand);

    /**
     * Record event via SmartDataVoiceRecognitionEvent SmartLink Server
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

    public native boolean isSameAs(SmartDataVoiceRecognitionEventBuilder voiceRecognitionEvtBuilder);
}
