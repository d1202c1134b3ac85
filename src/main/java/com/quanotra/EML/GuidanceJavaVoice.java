/*
 * Native voice descriptor held by an integer id, with read-only getters for name, language code,
 * gender, language, phone map file, flags, road-name speech rate and TTS support, all answered by
 * native code. It is reference counted, and finalize calls checkRelease before clearing the id.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public final class GuidanceJavaVoice implements ReferenceCountable {

    private int mNativeID;

    private GuidanceJavaVoice(int nID) {
        mNativeID = nID;
    }

    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    public native boolean isSameAs(GuidanceJavaVoice b);


    public native String getName();
    public native String getIETFCode();
    public native Audio.TVoiceGender getGender();
    public native Engine.Language getLanguage();
    public native String getPhoneMapFileName();
    public native long getFlags();
    public native int getRoadNameSpeechRate();
    public native boolean getSupportsTTS();

    @Override
    public native void logRefCount();

    @Override
    public native void retain();

    @Override
    public native void release();

    static {
        initIDs();
    }

}
