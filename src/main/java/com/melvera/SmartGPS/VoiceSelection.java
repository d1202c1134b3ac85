/*
 * Picks a guidance language and activates an installed TTS voice for it, either when called
 * directly or when a CountryProvider reports a country change. setGuidanceCountry chooses the
 * language from a resource default, the device locale for French or Spanish when those are
 * supported, or a New Zealand override. It then stores the language name under
 * VOICE_PREFERENCE_KEY and hands the language to setGuidanceLanguage. That method activates the
 * first engine voice with the language, TTS support and installed data. Installed voice names are
 * read from external storage once and cached.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.GuidanceJavaVoice;
import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Code to handle locating and setting up of country specific voice for guidance.
 */
public class VoiceSelection implements CountryProvider.CountryChangedListener {
    private static final String TAG = "VoiceSelection";
    private final Engine mEngine;
    /**
     * Voice names found on disk. The set is filled on the first getAvailableVoices call and never
     * rebuilt, so voice data installed later is not seen by this instance.
     */
    private Set<String> mAvailableVoices;
    private final Context mContext;

    /**
     * Preference key under which the selected guidance language is stored.
     */
    final static public String VOICE_PREFERENCE_KEY = "VoiceSelection.VOICE_PREFERENCE_KEY";

    public VoiceSelection(Engine engine, Context context) {
        Assert.assertNotNull(engine);
        Assert.assertNotNull(context);
        mEngine = engine;
        mContext = context;
    }

    @Override
    public void onCountryChanged(String isoCountryCode,
            CountryProvider sender) {
        setGuidanceCountry(isoCountryCode);
    }

    /**
     * Sets the guidance voice given the associated country ISO code
     * @param ISOcountryCode the ISO code of the current country, may be null.
     */
    public void setGuidanceCountry(String ISOcountryCode)
    {
        // The resource string must equal an Engine.Language constant name. An unknown name makes
        // valueOf throw IllegalArgumentException and a null name makes it throw
        // NullPointerException; both fall back to LANGUAGE_ENGLISH_NA.
        Engine.Language defaultLanguage;

        try {
            defaultLanguage = Engine.Language.valueOf(mContext.getString(R.string.ID_DEFAULT_GUIDANCE_VOICE));
        } catch (IllegalArgumentException | NullPointerException e) {
            defaultLanguage = Engine.Language.LANGUAGE_ENGLISH_NA;
        }
        // Check default device language and country if we can find a matching guidance voice
        Locale lc = Locale.getDefault();
        // Only the language part of the locale is matched. For example, fr_CA gives "fr", which
        // maps to LANGUAGE_FRENCH.
        Map<String, Engine.Language> map = new HashMap<String, Engine.Language>();
        map.put("fr", Engine.Language.LANGUAGE_FRENCH);
        map.put("es", Engine.Language.LANGUAGE_SPANISH);

        String lang = lc.getLanguage();
        boolean deviceLanguageUsed = false;
        if (map.containsKey(lang))
        {
            // Check in the supported guidance voices the language is available 
            Set<String> supportedVoices = new HashSet<>();
            for (String v : mContext.getResources().getStringArray(R.array.ID_SUPPORTED_VOICES)) {
                supportedVoices.add(v);
            }
            // The supported-voices array is compared against the enum constant name, so an entry
            // must read exactly LANGUAGE_FRENCH or LANGUAGE_SPANISH.
            if (supportedVoices.contains(map.get(lang).name()))
            {
                defaultLanguage = map.get(lang);
                deviceLanguageUsed = true;
            }
        }
        // The New Zealand override applies only when no device language was chosen. For example, a
        // country code of NZL with an en_US locale gives UK English, while an fr_FR locale keeps
        // French.
        if (!deviceLanguageUsed && (ISOcountryCode != null && ISOcountryCode.equalsIgnoreCase("NZL") || lc.toString().equals("en_NZ"))) {
            defaultLanguage = Engine.Language.LANGUAGE_ENGLISH_UK;
        }

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The language is stored synchronously before activation is tried, so it is saved even if
        // no matching voice gets activated.
        settings.edit().putString(VOICE_PREFERENCE_KEY, defaultLanguage.name()).commit();
        setGuidanceLanguage(defaultLanguage);
    }

    private void setGuidanceLanguage(Engine.Language language) {
        Set<String> availableGuidanceVoices = getAvailableVoices();
        // Each voice returned by the manager must be released. The finally block releases all of
        // them, including those never examined after the break.
        List<GuidanceJavaVoice> guidanceVoices = mEngine.getGuidanceVoiceManager().getVoices();

        try {
            for (GuidanceJavaVoice guidanceVoice : guidanceVoices) {
                // The language must be the same and TTS being supported.
                if (language == guidanceVoice.getLanguage() && guidanceVoice.getSupportsTTS()) {
                    // The voice data must also be installed.
                    if (availableGuidanceVoices.contains(guidanceVoice.getName())) {
                        // Only the first voice that matches is tried. The loop breaks whether or
                        // not activation succeeds, so no other voice is attempted.
                        mEngine.setVoiceLanguage(guidanceVoice.getLanguage(), (int) guidanceVoice.getFlags());
                        if (mEngine.getGuidanceVoiceManager().activateVoice(guidanceVoice)) {
                            Logger.d(TAG, "Activated voice " + guidanceVoice.getName());
                        } else {
                            Logger.w(TAG, "Failed to activate voice " + guidanceVoice.getName());
                        }
                        break;
                    }
                }
            }

        } finally {
            for (GuidanceJavaVoice guidanceVoice : guidanceVoices) {
                guidanceVoice.release();
            }
        }
    }

    private Set<String> getAvailableVoices() {
        if (mAvailableVoices == null) {
            // Alphabetically sort the available voices.
            // Note that we need to take the lower cases because different countries have
            // different conventions in capitalization.
            mAvailableVoices = new TreeSet<String>(String.CASE_INSENSITIVE_ORDER);
            File externalFileDir = mContext.getExternalFilesDir(null);
            if (externalFileDir != null) {
                File ttsData = new File(externalFileDir, "ttsdata");
                if (ttsData.isDirectory()) {
                    File[] fileList = ttsData.listFiles();
                    // Matches names made of "voice_tts_", two characters, a hyphen, two characters
                    // and an underscore, then captures the rest before ".pkg"; for example,
                    // voice_tts_xx-yy_Name.pkg yields "Name".
                    Pattern underscorePattern = Pattern.compile("voice_tts_..-.._(.+)\\.pkg");
                    for (File file : fileList) {
                        Matcher matcher = underscorePattern.matcher(file.getName());
                        if (matcher.matches()) {
                            String voiceName = matcher.group(1);
                            mAvailableVoices.add(voiceName);
                            Logger.d(TAG, "Adding " + voiceName + " to list of available voices.");
                        }
                    }
                }
            }
        }
        return mAvailableVoices;
    }
}
