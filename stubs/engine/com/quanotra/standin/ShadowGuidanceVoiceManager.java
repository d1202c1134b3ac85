/*
 * Stand-in for the native engine (libEML): GuidanceVoiceManager and GuidanceJavaVoice. The voices
 * are the map description's rows voice.N (name; guidance language without LANGUAGE_; TTS yes or
 * no); activateVoice makes a listed one the active voice.
 */
package com.quanotra.standin;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GuidanceJavaVoice;
import com.quanotra.EML.GuidanceVoiceManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.util.ArrayList;
import java.util.List;

@Implements(GuidanceVoiceManager.class)
public class ShadowGuidanceVoiceManager
{
    @Implements(GuidanceJavaVoice.class)
    public static class ShadowVoice
    {
        private String[] mRow;

        @Implementation
        protected String getName()
        {
            return mRow[0];
        }

        @Implementation
        protected Engine.Language getLanguage()
        {
            return Engine.Language.valueOf("LANGUAGE_" + mRow[1]);
        }

        @Implementation
        protected boolean getSupportsTTS()
        {
            return mRow[2].equals("yes");
        }
    }

    private String mActiveVoice;

    public static ShadowGuidanceVoiceManager of(GuidanceVoiceManager manager)
    {
        return (ShadowGuidanceVoiceManager) Shadow.extract(manager);
    }

    /** The name of the active voice, or null. */
    public synchronized String getActiveVoice()
    {
        return mActiveVoice;
    }

    @Implementation
    protected List<GuidanceJavaVoice> getVoices()
    {
        List<GuidanceJavaVoice> voices = new ArrayList<GuidanceJavaVoice>();
        for (String[] row : ShadowEngine.mapRows("voice"))
        {
            GuidanceJavaVoice voice = ShadowEngine.create(GuidanceJavaVoice.class);
            ((ShadowVoice) Shadow.extract(voice)).mRow = row;
            voices.add(voice);
        }
        return voices;
    }

    @Implementation
    protected synchronized boolean activateVoice(GuidanceJavaVoice voice)
    {
        for (String[] row : ShadowEngine.mapRows("voice"))
        {
            if (row[0].equals(voice.getName()))
            {
                mActiveVoice = voice.getName();
                return true;
            }
        }
        return false;
    }
}
