/*
 * Exposes guidance speech, chime and display settings through a Java object whose only state is
 * the mNativeID handle. Every public method is native, so the behaviour lies outside Java.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.EML.Audio;
import com.quanotra.EML.ChimeGuidanceSound;

public final class DynamicGuidance {

    private int mNativeID;

    static {
        initIDs();
    }

    /**
     * The class has no public constructor. This private one only stores the given handle.
     */
    private DynamicGuidance(int nativeID) {
        mNativeID = nativeID;
    }

    private static native void initIDs();

    public native boolean isSameAs(DynamicGuidance other);

    public native boolean queueSampleChime(ChimeGuidanceSound chimeGuidanceSound);

    /**
     * The overloads that take an Audio.AlertAudioListener also pass a finish callback along with
     * the chime or file name. Native code returns the boolean result.
     */
    public native boolean queueSampleChime(ChimeGuidanceSound chimeGuidanceSound, Audio.AlertAudioListener finishCallback);

    public native boolean queueSampleChime(String fileName);

    public native boolean queueSampleChime(String fileName, Audio.AlertAudioListener finishCallback);

    public native void setGuidanceSpeechEnabled(boolean enable);

    public native void setMangenFileName(String fileName, boolean landmarks);

    public native void setMute(boolean mute);

    public native void setOnlyReachedInstructionGuidance(boolean onlyReachedInstructionGuidance);

    public native void setShowArchiveJunctionViews(boolean show);

    public native void setSpeakLandmark(boolean speakLandmark);

    public native void setSpeakRoadName(boolean speakRoadName);

    public enum RepeatInstructionResult {
        REPEAT_INSTRUCTION_FAILED,
        REPEAT_INSTRUCTION_BLOCKED,
        REPEAT_INSTRUCTION_QUEUED
    }

}
