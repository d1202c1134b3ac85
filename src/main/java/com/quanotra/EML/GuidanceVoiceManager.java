/*
 * Gives access to guidance voices through native calls: listing and refreshing GuidanceJavaVoice
 * objects, activating one, setting chime sounds and playing samples. Only playVoiceSample has Java
 * logic.
 */
package com.quanotra.EML;

import java.util.List;

public final class GuidanceVoiceManager {

    private int mNativeID;

    private GuidanceVoiceManager(int nID) {
        mNativeID = nID;
    }

    private static native void initIDs();

    public native List<GuidanceJavaVoice> getVoices();

    public native boolean isSameAs(GuidanceVoiceManager b);


    public native void refreshVoices();

    public native boolean activateVoice(GuidanceJavaVoice voice);

    public native boolean setChimeSounds(ChimeGuidanceSound chimeSounds);
    public native boolean chimeSoundsAvailable(ChimeGuidanceSound chimeSounds);

    private native boolean playVoiceSample(String pVoiceName, String voiceSample, String sampleText, IVoiceSampleListener.NativeAdapter pCB);

    public boolean playVoiceSample(String pVoiceName, String voiceSample, String sampleText, IVoiceSampleListener pCB) {
        // A null pCB throws NullPointerException here, before any native call; because pAdapter is
        // a NativeAdapter, the next call picks the private native overload rather than recursing.
        IVoiceSampleListener.NativeAdapter pAdapter = pCB.getNativeAdapter();
        return playVoiceSample(pVoiceName, voiceSample, sampleText, pAdapter);
    }

    static {
        initIDs();
    }

}
