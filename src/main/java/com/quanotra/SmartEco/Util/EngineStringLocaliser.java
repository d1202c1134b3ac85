/*
 * Maps the engine's localised-string identifiers to Android string resources, and builds displayed
 * and spoken navigation text such as bearings, distances and speed limits. Two Resources objects
 * are kept: the app's own for on-screen text, and a second one for voice text whose locale follows
 * a language name stored in SharedPreferences. The voice locale is set in the constructor from the
 * stored value, and again through setLanguage and updateResources whenever that preference
 * changes. Both Resources objects share one AssetManager, so each switch to the voice
 * configuration is followed by re-applying the default configuration, which keeps on-screen
 * lookups in the app's locale. Distance text comes from a DistanceFormatter built per call from
 * the engine held by EngineManager.
 */
package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.EML.Engine;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.R;

import java.util.Locale;

/**
 * Serves the engine's IAppLocaliser callbacks and also listens to SharedPreferences, so one
 * instance keeps the voice locale in step with the stored language setting for as long as it stays
 * registered.
 */
public class EngineStringLocaliser implements IAppLocaliser,SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Tag passed to Logger for the warnings about unknown language names and unmapped languages.
     */
    private static final String LOG_TAG = "EngineStringLocaliser";

    /**
     * Preference key whose value must be the exact name of an Engine.Language constant. Only
     * changes to this key trigger a locale update.
     */
    private final String mLangaugePreferenceName;
    /**
     * May be null. When it is, no separate voice Resources is created and no preference listener
     * is registered.
     */
    private final SharedPreferences mPrefs;
    /**
     * The application's Resources, used for on-screen strings, bearing text and country names. Its
     * configuration is re-applied after every voice lookup and every locale change.
     */
    private final Resources mDefaultResources;
    /**
     * Resources used for spoken strings and speed-limit phrases. With preferences it is a separate
     * object carrying its own locale; without them it is the very same object as
     * mDefaultResources.
     */
    private final Resources mVoiceResources;
    /**
     * Created once, together with the localiser, and given this instance; getNativeAdapter hands
     * back this same object every time.
     */
    private final NativeAdapter mNativeAdapter = new NativeAdapter(this);

    /**
     * applicationContext supplies the Resources, and prefs with langaugePreferenceName select the
     * voice language. The order of setup matters: create the voice resources, restore the default
     * configuration, apply the stored language, and only then register the listener.
     */
    public EngineStringLocaliser(Context applicationContext,SharedPreferences prefs,String langaugePreferenceName){
        mDefaultResources = applicationContext.getResources();
        mPrefs = prefs;
        mLangaugePreferenceName = langaugePreferenceName;

        // Without preferences there is no language to read, so voice text simply uses the app's
        // resources and locale.
        if(mPrefs != null){
            // The Configuration is copied so that later edits to the voice locale never touch the
            // default Resources' configuration object. The assets and display metrics are shared
            // with the default Resources.
            mVoiceResources = new Resources(mDefaultResources.getAssets(),mDefaultResources.getDisplayMetrics(),new Configuration(mDefaultResources.getConfiguration())){
                @Override
                public int getIdentifier(String name, String defType, String defPackage){
                    // The shared AssetManager holds whichever configuration was applied last.
                    // Pushing this object's own configuration first makes the lookup resolve in
                    // the voice locale.
                    this.updateConfiguration(this.getConfiguration(),this.getDisplayMetrics());
                    int identifier = super.getIdentifier(name,defType,defPackage);
                    // Puts the app's configuration back on the shared assets straight after the
                    // lookup, so that the next on-screen lookup is not answered in the voice
                    // locale.
                    mDefaultResources.updateConfiguration(mDefaultResources.getConfiguration(),mDefaultResources.getDisplayMetrics());
                    return identifier;
                }

                @Override
                public String getString(int id) throws Resources.NotFoundException{
                    // Uses the same switch, lookup and restore steps as getIdentifier. Every voice
                    // string read through getString(int) passes through here, including those from
                    // getString(Resources, LocalisedStringID) and getLocalisedVoiceSpeedLimit.
                    this.updateConfiguration(this.getConfiguration(),this.getDisplayMetrics());
                    String s = super.getString(id);
                    mDefaultResources.updateConfiguration(mDefaultResources.getConfiguration(),mDefaultResources.getDisplayMetrics());
                    return s;
                }
            };

            // re-apply the default configuration after creating the voice resources, as they share the same assets
            mDefaultResources.updateConfiguration(mDefaultResources.getConfiguration(),mDefaultResources.getDisplayMetrics());

            // A missing preference gives null, which setLanguage(String) ignores. The voice
            // resources then keep the app's configuration until a language is stored.
            String langName = mPrefs.getString(mLangaugePreferenceName,null);
            setLanguage(langName);
            // Registered after the first setLanguage, so the initial locale is applied directly
            // rather than through a callback. SharedPreferences keeps only weak references to
            // listeners, so this instance must be strongly held elsewhere for updates to keep
            // arriving.
            prefs.registerOnSharedPreferenceChangeListener(this);
        }else{
            // Voice lookups go straight to the app resources, with no configuration switch around
            // each lookup.
            mVoiceResources = mDefaultResources;
        }
    }

    /**
     * Called for each changed key in the preferences file, but it only reacts to the language key.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,String key){
        // key can be null when the preferences are cleared, so it is checked before equals. Any
        // other key is ignored.
        if((key != null)&&(key.equals(mLangaugePreferenceName))){
            // Reads the new value from the SharedPreferences passed in. If the key was removed the
            // result is null, and the current voice locale is kept.
            String langName = sharedPreferences.getString(mLangaugePreferenceName,null);
            setLanguage(langName);
        }
    }

    /**
     * Takes the exact name of an Engine.Language constant, for example "LANGUAGE_FRENCH". A null
     * name is ignored without any logging.
     */
    public void setLanguage(String jupiterLanguageName){
        if(jupiterLanguageName != null){
            try{
                // valueOf is case-sensitive and must match the whole name, so "language_french" or
                // an empty string throws IllegalArgumentException. That exception is logged and
                // leaves the locale unchanged.
                Engine.Language language = Engine.Language.valueOf(jupiterLanguageName);
                setLanguage(language);
            }catch(IllegalArgumentException e){
                Logger.w(LOG_TAG,"Unrecognised language name: " + jupiterLanguageName);
            }
        }
    }

    /**
     * Maps an engine language to a fixed language-and-country Locale and applies it to the voice
     * resources. More than one language may share a locale.
     */
    public void setLanguage(Engine.Language language){
        Locale locale = null;

        // Mainland Mandarin and Cantonese both resolve to zh-CN, so they read the same voice
        // strings. Locale upper-cases the country, so "cn" becomes CN.
        if((language == Engine.Language.LANGUAGE_MANDARIN_CN)||(language == Engine.Language.LANGUAGE_CANTONESE_HK)){
            locale = new Locale("zh","cn");
        }else if(language == Engine.Language.LANGUAGE_MANDARIN_TW){
            locale = new Locale("zh","tw");
        }else if(language == Engine.Language.LANGUAGE_FRENCH){
            // French and Spanish map to regional variants, fr-CA and es-MX. Android resource
            // matching prefers folders for those regions and falls back to the bare language when
            // none exist.
            locale = new Locale("fr","ca");
        }else if(language == Engine.Language.LANGUAGE_SPANISH){
            locale = new Locale("es","mx");
        }else if(language == Engine.Language.LANGUAGE_ENGLISH_AU){
            locale = new Locale("en","au");
        }else if(language == Engine.Language.LANGUAGE_ENGLISH_UK){
            locale = new Locale("en","gb");
        }else if(language == Engine.Language.LANGUAGE_ENGLISH_NA){
            locale = new Locale("en","us");
        }else{
            // Any other language only logs a warning. The locale stays null, and the current voice
            // configuration is left as it is.
            Logger.w(LOG_TAG,"Could not find locale for language " + language.name());
        }

        if(locale != null){
            updateResources(locale);
        }
    }

    /**
     * Applies the locale to the voice resources and then restores the default configuration on the
     * shared assets. When no preferences were given, mVoiceResources is mDefaultResources, so the
     * app's on-screen locale changes as well.
     */
    private final void updateResources(Locale locale){
        // A copy is edited rather than the object returned by getConfiguration, so the change
        // takes effect only through updateConfiguration.
        Configuration config = new Configuration(mVoiceResources.getConfiguration());
        config.locale = locale;
        // Pushes the new locale into the voice Resources and, through it, into the shared
        // AssetManager.
        mVoiceResources.updateConfiguration(config,mVoiceResources.getDisplayMetrics());
        // Must follow the voice update. Without it the shared assets would keep the voice locale,
        // and on-screen strings would come back in the voice language.
        mDefaultResources.updateConfiguration(mDefaultResources.getConfiguration(),mDefaultResources.getDisplayMetrics());
    }

    /**
     * Reads the text for stringID from whichever Resources is passed, so the caller decides the
     * locale: mDefaultResources for on-screen text, mVoiceResources for speech. The raw resource
     * text is returned with no formatting applied. Some identifiers share one resource; for
     * example, all four speed-trap variants give the same text.
     */
    public String getString(Resources resources,IAppLocaliser.LocalisedStringID stringID){
        // Stays null unless one of the cases below matches.
        String localisedString = null;

        // Each case reads exactly one resource and breaks. Labels stacked together fall through to
        // a shared resource.
        switch(stringID)
        {
            case STRING_ID_TURN_AROUND:
                localisedString = resources.getString(R.string.ID_GUIDANCE_TURN_AROUND);
                break;
            case STRING_ID_RAMP:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ON_RAMP);
                break;
            case STRING_ID_UNNAMED_ROAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_UNNAMED_ROAD);
                break;
            case STRING_ID_EXIT_NB:
                localisedString = resources.getString(R.string.ID_GUIDANCE_EXIT_NO);
                break;
            case STRING_ID_EXIT:
                localisedString = resources.getString(R.string.ID_GUIDANCE_EXIT);
                break;
            case STRING_ID_ENTER:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ENTER);
                break;
            case STRING_ID_NORTH:
                localisedString = resources.getString(R.string.ID_GUIDANCE_NORTH);
                break;
            case STRING_ID_NORTH_EAST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_NORTH_EAST);
                break;
            case STRING_ID_EAST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_EAST);
                break;
            case STRING_ID_SOUTH_EAST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_SOUTH_EAST);
                break;
            case STRING_ID_SOUTH:
                localisedString = resources.getString(R.string.ID_GUIDANCE_SOUTH);
                break;
            case STRING_ID_SOUTH_WEST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_SOUTH_WEST);
                break;
            case STRING_ID_WEST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_WEST);
                break;
            case STRING_ID_NORTH_WEST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_NORTH_WEST);
                break;
            case STRING_ID_START:
                localisedString = resources.getString(R.string.ID_GUIDANCE_START);
                break;
            case STRING_ID_TOLL_ROAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_TOLL);
                break;
            case STRING_ID_PROCEED_TO:
                localisedString = resources.getString(R.string.ID_GUIDANCE_PROCEED_TO);
                break;
            case STRING_ID_NEAR_TO_STREET_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_GUIDANCE_NEAR_TO_STREET_ABBR);
                break;
            case STRING_ID_NEAR_TO_ADDRESS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_GUIDANCE_NEAR_TO_ADDRESS_ABBR);
                break;
            case STRING_ID_LEAVE_MAJOR_ROAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_LEAVE_ROAD);
                break;
            case STRING_ID_HIGHLIGHTED_ROUTE:
                localisedString = resources.getString(R.string.ID_GUIDANCE_HIGHLIGHTED_ROUTE);
                break;
            case STRING_ID_ROUNDABOUT:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ROUNDABOUT);
                break;
            case STRING_ID_BOAT_FERRY:
                localisedString = resources.getString(R.string.ID_GUIDANCE_FERRY);
                break;
            // The FREEWAY identifier reads the resource named for highway.
            case STRING_ID_FREEWAY:
                localisedString = resources.getString(R.string.ID_GUIDANCE_HIGHWAY);
                break;
            case STRING_ID_CIRCLE:
                localisedString = resources.getString(R.string.ID_GUIDANCE_CIRCLE);
                break;
            case STRING_ID_WRONGWAY:
                localisedString = resources.getString(R.string.ID_GUIDANCE_WRONG_WAY);
                break;
            case STRING_ID_DEADEND:
                localisedString = resources.getString(R.string.ID_GUIDANCE_DEAD_END);
                break;
            case STRING_ID_ACCESS:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ACCESS);
                break;
            case STRING_ID_GUIDANCE_NEXT_DEST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_GUIDING_YOU_TO_YOUR_NEXT_DESTINATION);
                break;
            case STRING_ID_GUIDANCE_TRAFFIC_IMPROVED:
                localisedString = resources.getString(R.string.ID_GUIDANCE_TRAFFIC_CONDITIONS_HAVE_IMPROVED);
                break;
            case STRING_ID_GUIDANCE_TRAFFIC_DETERIORATED:
                localisedString = resources.getString(R.string.ID_GUIDANCE_TRAFFIC_CONDITIONS_HAVE_WORSENED);
                break;
            case STRING_ID_GUIDANCE_TRAFFIC_CHANGED:
                localisedString = resources.getString(R.string.ID_GUIDANCE_TRAFFIC_CONDITIONS_HAVE_CHANGED);
                break;
            case STRING_ID_GUIDANCE_ROAD_CLOSURE_AHEAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ROAD_CLOSURE_AHEAD);
                break;
            case STRING_ID_GUIDANCE_ACCIDENT_AHEAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ACCIDENT_AHEAD);
                break;
            case STRING_ID_GUIDANCE_LANE_RESTRICTION_AHEAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_LANE_RESTRICTION_AHEAD);
                break;
            case STRING_ID_GUIDANCE_ROAD_WORK_AHEAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_ROAD_WORK_AHEAD);
                break;
            case STRING_ID_GUIDANCE_WEATHER_AHEAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_WEATHER_AHEAD);
                break;
            case STRING_ID_GUIDANCE_CONGESTION_AHEAD:
                localisedString = resources.getString(R.string.ID_GUIDANCE_CONGESTION_AHEAD);
                break;
            case STRING_ID_GUIDANCE_ROUTE_CHANGED:
                localisedString = resources.getString(R.string.ID_GUIDANCE_YOUR_ROUTE_HAS_BEEN_CHANGED);
                break;
            case STRING_ID_GUIDANCE_BETTER_ROUTE_FOUND:
                localisedString = resources.getString(R.string.ID_GUIDANCE_BETTER_ROUTE_HAS_BEEN_FOUND);
                break;
            case STRING_ID_GUIDANCE_OFFROAD_DEST_IN_DISTANCE:
                localisedString = resources.getString(R.string.ID_GUIDANCE_YOUR_DESTINATION_IS_OFFROAD_S_S_S);
                break;
            // The volume-test identifier reads the have-a-nice-trip text rather than a resource of
            // its own.
            case STRING_ID_VOLUME_TEST:
                localisedString = resources.getString(R.string.ID_GUIDANCE_HAVE_NICE_TRIP);
                break;
            case STRING_ID_SPEED_LIMIT_CHANGED:
                localisedString = resources.getString(R.string.ID_TTS_SPEED_LIMIT_WARNING);
                break;
            case STRING_ID_ALERT_RED_LIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_RED_LIGHT);
                break;
            case STRING_ID_ALERT_RED_LIGHT_AND_SPEED:
                localisedString = resources.getString(R.string.ID_ALERT_RED_LIGHT_AND_SPEED);
                break;
            case STRING_ID_ALERT_SPEED_FIXED:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_FIXED);
                break;
            case STRING_ID_ALERT_SPEED_MOBILE:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_MOBILE);
                break;
            case STRING_ID_ALERT_SPEED_KNOWN_MOBILE:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_KNOWN_MOBILE);
                break;
            case STRING_ID_ALERT_SPEED_LIVE_POLICE:
                localisedString = resources.getString(R.string.ID_ALERT_LIVE_POICE);
                break;
            case STRING_ID_ALERT_SPEED_KNOWN_ENFORCEMENT:
                localisedString = resources.getString(R.string.ID_ALERT_KNOWN_ENFORCEMENT);
                break;
            // Cop car, cop motorcycle, school-zone trap and construction trap all fall through to
            // the one generic speed-trap string.
            case STRING_ID_ALERT_SPEED_COP_CAR:
            case STRING_ID_ALERT_SPEED_COP_MOTORCYCLE:
            case STRING_ID_ALERT_SPEED_TRAP_SCHOOL_ZONE:
            case STRING_ID_ALERT_SPEED_TRAP_CONSTRUCTION:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_TRAP);
                break;
            case STRING_ID_ALERT_SPEED_AVERAGE:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_AVERAGE);
                break;
            case STRING_ID_ALERT_SPEED_CHECK:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_CHECK);
                break;
            case STRING_ID_ALERT_RAILROAD_CROSSING:
                localisedString = resources.getString(R.string.ID_ALERT_RAILROAD_CROSSING);
                break;
            case STRING_ID_ALERT_ACCIDENT_BLACKSPOT:
                localisedString = resources.getString(R.string.ID_ALERT_ACCIDENT_BLACKSPOT);
                break;
            case STRING_ID_ALERT_DANGEROUS_CURVE:
                localisedString = resources.getString(R.string.ID_ALERT_DANGEROUS_CURVE);
                break;
            // The zone and point variants of the school-zone alert share one string.
            case STRING_ID_ALERT_SCHOOL_ZONE:
            case STRING_ID_ALERT_SCHOOL_ZONE_POINT:
                localisedString = resources.getString(R.string.ID_ALERT_SCHOOL_ZONE);
                break;
            case STRING_ID_ALERT_SPEED_BUMP:
                localisedString = resources.getString(R.string.ID_ALERT_SPEED_BUMP);
                break;
            case STRING_ID_ALERT_ACCIDENT:
                localisedString = resources.getString(R.string.ID_ALERT_ACCIDENT);
                break;
            case STRING_ID_ALERT_BUSH_FIRE:
                localisedString = resources.getString(R.string.ID_ALERT_BUSH_FIRE);
                break;
            case STRING_ID_ALERT_FLOODED_ROAD:
                localisedString = resources.getString(R.string.ID_ALERT_FLOODED_ROAD);
                break;
            case STRING_ID_ALERT_ICE_HAZARD:
                localisedString = resources.getString(R.string.ID_ALERT_ICE_HAZARD);
                break;
            case STRING_ID_ALERT_TOLL_BOOTH:
                localisedString = resources.getString(R.string.ID_ALERT_TOLL_BOOTH);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_RIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_RIGHT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_LEFT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_LEFT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_CENTRE:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_CENTRE);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_ROAD_NARROWS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_ROAD_NARROWS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_LEFT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_LEFT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_RIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_RIGHT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_UPWARDS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_UPWARDS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_STOP_SIGN:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_STOP_SIGN);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_LATERAL_WIND:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_LATERAL_WIND);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_WARNING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_GENERAL_WARNING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_RISK_OF_GROUNDING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_RISK_OF_GROUNDING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_CURVE:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_GENERAL_CURVE);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_HILL:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_GENERAL_HILL);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_ANIMAL_CROSSING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_ANIMAL_CROSSING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_ICY_CONDITIONS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_ICY_CONDITIONS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_SLIPPERY_ROAD:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_SLIPPERY_ROAD);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_FALLING_ROCKS:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_FALLING_ROCKS);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_SCHOOL_ZONE:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_SCHOOL_ZONE);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_TRAMWAY_CROSSING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_TRAMWAY_CROSSING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_CONGESTION_HAZARD:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_CONGESTION_HAZARD);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_ACCIDENT_HAZARD:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_ACCIDENT_HAZARD);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_PEDESTRIAN_CROSSING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_PEDESTRIAN_CROSSING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_YIELD:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_YIELD);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_NO_ENGINE_BRAKE:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_NO_ENGINE_BRAKE);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_NO_IDLING:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_NO_IDLING);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_TRUCK_ROLLOVER:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_TRUCK_ROLLOVER);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_LOW_GEAR:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_LOW_GEAR);
                break;
            case STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_LOW_GEAR:
                localisedString = resources.getString(R.string.ID_ALERT_TRAFFIC_SIGN_END_OF_LOW_GEAR);
                break;
            case STRING_ID_ALERT_TRUCK_TOLL_BOOTH:
                localisedString = resources.getString(R.string.ID_ALERT_TRUCK_TOLL_BOOTH);
                break;
            case STRING_ID_ALERT_TRUCK_WEIGH_STATION:
                localisedString = resources.getString(R.string.ID_ALERT_TRUCK_WEIGH_STATION);
                break;
            case STRING_ID_ALERT_WEATHER_FLOOD:
                localisedString = resources.getString(R.string.ID_ALERT_WEATHER_FLOOD);
                break;
            case STRING_ID_ALERT_WEATHER_TROPICAL:
                localisedString = resources.getString(R.string.ID_ALERT_WEATHER_TROPICAL);
                break;
            case STRING_ID_ALERT_WEATHER_WINTER:
                localisedString = resources.getString(R.string.ID_ALERT_WEATHER_WINTER);
                break;
            case STRING_ID_ALERT_WEATHER_HIGH_WIND:
                localisedString = resources.getString(R.string.ID_ALERT_WEATHER_HIGH_WIND);
                break;
            case STRING_ID_ALERT_WEATHER_MARINE:
                localisedString = resources.getString(R.string.ID_ALERT_WEATHER_MARINE);
                break;

            // The SQUARE alert group mirrors much of the alert list above, but reads its own
            // separate resources.
            case STRING_ID_ALERT_SQUARE_RED_LIGHT:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_RED_LIGHT);
                break;
            case STRING_ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_FIXED:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_FIXED);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_MOBILE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_MOBILE);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_LIVE_POLICE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_LIVE_POLICE);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_KNOWN_ENFORCEMENT:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_KNOWN_ENFORCEMENT);
                break;
            // As in the plain alert group, the four trap variants share one SQUARE speed-trap
            // string.
            case STRING_ID_ALERT_SQUARE_SPEED_COP_CAR:
            case STRING_ID_ALERT_SQUARE_SPEED_COP_MOTORCYCLE:
            case STRING_ID_ALERT_SQUARE_SPEED_TRAP_SCHOOL_ZONE:
            case STRING_ID_ALERT_SQUARE_SPEED_TRAP_CONSTRUCTION:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_TRAP);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_AVERAGE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_AVERAGE);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_CHECK:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_CHECK);
                break;
            case STRING_ID_ALERT_SQUARE_RAILROAD_CROSSING:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_RAILROAD_CROSSING);
                break;
            case STRING_ID_ALERT_SQUARE_ACCIDENT_BLACKSPOT:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_ACCIDENT_BLACKSPOT);
                break;
            case STRING_ID_ALERT_SQUARE_DANGEROUS_CURVE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_DANGEROUS_CURVE);
                break;
            // The zone and point variants share the SQUARE school-zone string.
            case STRING_ID_ALERT_SQUARE_SCHOOL_ZONE:
            case STRING_ID_ALERT_SQUARE_SCHOOL_ZONE_POINT:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SCHOOL_ZONE);
                break;
            case STRING_ID_ALERT_SQUARE_SPEED_BUMP:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_SPEED_BUMP);
                break;
            case STRING_ID_ALERT_SQUARE_CHILDREN_PLAYING:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_CHILDREN_PLAYING);
                break;
            case STRING_ID_ALERT_SQUARE_ROAD_HAZARD:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_ROAD_HAZARD);
                break;
            case STRING_ID_ALERT_SQUARE_EV_CHARGING:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_EV_CHARGING);
                break;
            case STRING_ID_ALERT_SQUARE_ACCIDENT:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_ACCIDENT);
                break;
            case STRING_ID_ALERT_SQUARE_TRAFFIC_JAM:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_TRAFFIC_JAM);
                break;
            case STRING_ID_ALERT_SQUARE_CONSTRUCTION_ZONE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_CONSTRUCTION_ZONE);
                break;
            case STRING_ID_ALERT_SQUARE_BUSH_FIRE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_BUSH_FIRE);
                break;
            case STRING_ID_ALERT_SQUARE_FLOODED_ROAD:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_FLOODED_ROAD);
                break;
            case STRING_ID_ALERT_SQUARE_ICE_HAZARD:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_ICE_HAZARD);
                break;
            case STRING_ID_ALERT_SQUARE_NARROW_BRIDGE:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_NARROW_BRIDGE);
                break;
            case STRING_ID_ALERT_SQUARE_ROAD_CLOSED:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_ROAD_CLOSED);
                break;
            case STRING_ID_ALERT_SQUARE_ROAD_KILL:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_ROAD_KILL);
                break;
            case STRING_ID_ALERT_SQUARE_TOLL_BOOTH:
                localisedString = resources.getString(R.string.ID_ALERT_SQUARE_TOLL_BOOTH);
                break;
            // The amber alert has a single resource and no SQUARE counterpart in this switch.
            case STRING_ID_ALERT_AMBER_ALERT:
                localisedString = resources.getString(R.string.ID_ALERT_AMBER_ALERT);
                break;

            // Road-side words for left, ahead and right.
            case STRING_ID_ROAD_LEFT:
                localisedString = resources.getString(R.string.ID_ROAD_LEFT);
                break;
            case STRING_ID_ROAD_AHEAD:
                localisedString = resources.getString(R.string.ID_ROAD_AHEAD);
                break;
            case STRING_ID_ROAD_RIGHT:
                localisedString = resources.getString(R.string.ID_ROAD_RIGHT);
                break;

            // Only the four cardinal abbreviations have identifiers here.
            // getLocalisedBearingString also reads the diagonal ones directly by resource id.
            case STRING_ID_NORTH_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_HEADINGABBR_N);
                break;
            case STRING_ID_SOUTH_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_HEADINGABBR_S);
                break;
            case STRING_ID_EAST_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_HEADINGABBR_E);
                break;
            case STRING_ID_WEST_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_HEADINGABBR_W);
                break;
            // Full unit names come first, and the abbreviated forms follow from the *_ABBREVIATED
            // cases on.
            case STRING_ID_UNIT_TIME_SECONDS:
                localisedString = resources.getString(R.string.ID_UNITS_SECONDS);
                break;
            case STRING_ID_UNIT_TIME_MINUTES:
                localisedString = resources.getString(R.string.ID_UNITS_MINUTES);
                break;
            case STRING_ID_UNIT_TIME_HOURS:
                localisedString = resources.getString(R.string.ID_UNITS_HOURS);
                break;
            case STRING_ID_UNIT_DISTANCE_METERS:
                localisedString = resources.getString(R.string.ID_UNITS_METRES);
                break;
            case STRING_ID_UNIT_DISTANCE_KILOMETERS:
                localisedString = resources.getString(R.string.ID_UNITS_KILOMETERS);
                break;
            case STRING_ID_UNIT_DISTANCE_FEET:
                localisedString = resources.getString(R.string.ID_UNITS_FEET);
                break;
            case STRING_ID_UNIT_DISTANCE_YARDS:
                localisedString = resources.getString(R.string.ID_UNITS_YARDS);
                break;
            case STRING_ID_UNIT_DISTANCE_MILES:
                localisedString = resources.getString(R.string.ID_UNITS_MILES);
                break;
            case STRING_ID_UNIT_SPEED_METERS_PER_SECOND:
                localisedString = resources.getString(R.string.ID_UNITS_METRES_PER_SECOND);
                break;
            case STRING_ID_UNIT_SPEED_KILOMETERS_PER_HOUR:
                localisedString = resources.getString(R.string.ID_UNITS_KILOMETERS_PER_HOUR);
                break;
            case STRING_ID_UNIT_SPEED_MILES_PER_HOUR:
                localisedString = resources.getString(R.string.ID_UNITS_MILES_PER_HOUR);
                break;
            case STRING_ID_UNIT_TIME_SECONDS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_S);
                break;
            case STRING_ID_UNIT_TIME_MINUTES_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_MIN);
                break;
            case STRING_ID_UNIT_TIME_HOURS_MINS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_HMM);
                break;
            case STRING_ID_UNIT_TIME_HOURS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_HR);
                break;
            case STRING_ID_UNIT_DISTANCE_METERS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_M);
                break;
            case STRING_ID_UNIT_DISTANCE_KILOMETERS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_KM);
                break;
            case STRING_ID_UNIT_DISTANCE_FEET_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_FT);
                break;
            case STRING_ID_UNIT_DISTANCE_YARDS_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_YD);
                break;
            case STRING_ID_UNIT_DISTANCE_MILES_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_MI);
                break;
            case STRING_ID_UNIT_SPEED_METERS_PER_SECOND_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_MS);
                break;
            case STRING_ID_UNIT_SPEED_KILOMETERS_PER_HOUR_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_KMH);
                break;
            case STRING_ID_UNIT_SPEED_MILES_PER_HOUR_ABBREVIATED:
                localisedString = resources.getString(R.string.ID_UNITS_MPH);
                break;
            // Any identifier not listed above falls through to here and gives null.
            default:
                break;
        }

        return localisedString;
    }

    /**
     * On-screen text, resolved in the app's own locale.
     */
    @Override
    public String getLocalisedString(LocalisedStringID stringID){
        String result = getString(mDefaultResources,stringID);
        return result;
    }

    /**
     * Spoken text, resolved in the locale chosen by the language preference through the switching
     * voice Resources.
     */
    @Override
    public String getLocalisedVoiceString(LocalisedStringID stringID){
        String result = getString(mVoiceResources,stringID);
        return result;
    }


    /**
     * Builds on-screen text from a distance, a unit, an abbreviated compass point and a street
     * name. heading is in degrees and may lie outside 0 to 360. All text comes from the default
     * resources, not the voice locale.
     */
    @Override
    public String getLocalisedBearingString(float heading, float distanceMeters,String name){

        // The engine is fetched on every call and handed to DistanceFormatter, which decides the
        // value and the unit for distanceMeters.
        Engine engine = EngineManager.getEngineManager().getEngine();

        // 360 is full circle.
        // 45 degrees is 1/8th of a circle and corresponds to up to 8 cases in the switch.
        // Round to the nearest 45 degrees by adding 22.5 and using integer division,
        // then wrap modulo 8 into the 0-7 range.

        int directionResourceId;
        // Worked cases: 100 gives floor(122.5/45)=2, east. 350 gives floor(372.5/45)=8, which
        // wraps to 0, north. -30 gives floor(-7.5/45)=-1, and (-1 % 8 + 8) % 8 = 7, north-west.
        // Exactly 22.5 lands on 1, north-east. The double modulo is needed because Java's % keeps
        // the sign of a negative dividend. A NaN heading casts to 0 and reads as north.
        int direction = ((((int)Math.floor((heading + 22.5) / 45.0)) % 8 + 8) % 8);

        // A new formatter is made for each call, so no formatter state is shared between calls. On
        // the normal path it is released before the method returns.
        DistanceFormatter text = new DistanceFormatter(engine,distanceMeters);
        // Formatted for display rather than speech; the voice methods below pass true instead.
        text.setForVoices(false);
        String distance = text.getValueText();
        // Both parts are read before release() is called further down.
        String unit = text.getUnitText(true);

        switch (direction) {
            case 0:
                directionResourceId = R.string.ID_HEADINGABBR_N;
                break;
            case 1:
                directionResourceId = R.string.ID_HEADINGABBR_NE;
                break;
            case 2:
                directionResourceId = R.string.ID_HEADINGABBR_E;
                break;
            case 3:
                directionResourceId = R.string.ID_HEADINGABBR_SE;
                break;
            case 4:
                directionResourceId = R.string.ID_HEADINGABBR_S;
                break;
            case 5:
                directionResourceId = R.string.ID_HEADINGABBR_SW;
                break;
            case 6:
                directionResourceId = R.string.ID_HEADINGABBR_W;
                break;
            // The computed direction is always 0 to 7, so default never runs. It is grouped with 7
            // only so that directionResourceId is definitely assigned before use.
            default:
            case 7:
                directionResourceId = R.string.ID_HEADINGABBR_NW;
                break;
        }

        // Read from the default Resources, so the compass abbreviation follows the app locale.
        String directionText = mDefaultResources.getString(directionResourceId);

        // Frees the formatter once its value and unit text have been taken.
        text.release();

        // String.format fills this text with distance, unit, direction and name in that order, so
        // every translation must accept these four string arguments.
        String format = mDefaultResources.getString(R.string.ID_GUIDANCE_BEARING_FROM_STREET);

        return String.format(format,distance,unit,directionText,name);
    }

    /**
     * Splits a spoken distance into separate value and unit fields of DistanceAndUnits, formatted
     * for voice.
     */
    @Override
    public DistanceAndUnits getLocalisedVoiceDistanceAndUnits(float distanceMeters){
        Engine engine = EngineManager.getEngineManager().getEngine();
        DistanceFormatter text = new DistanceFormatter(engine,distanceMeters);
        // The finally block makes release() run after the return value is built, and also if a
        // getter throws.
        try{
            text.setForVoices(true);
            String xPart = text.getValueText();
            String yPart = text.getUnitText(false);

            return new DistanceAndUnits(xPart,yPart);
        }finally{
            text.release();
        }
    }

    /**
     * Joins the spoken value and unit into one string; for example, value "300" and unit "metres"
     * give "300 metres". An empty unit adds nothing, not even the space.
     */
    @Override
    public String getLocalisedVoiceDistance(float distanceMeters){
        // Uses the same per-call engine and formatter steps as getLocalisedVoiceDistanceAndUnits.
        Engine engine = EngineManager.getEngineManager().getEngine();
        DistanceFormatter text = new DistanceFormatter(engine,distanceMeters);
        try{
            text.setForVoices(true);

            StringBuilder sb = new StringBuilder();
            String xPart = text.getValueText();
            // Only non-empty parts are appended. The separating space belongs to the unit, not to
            // the value.
            if(!xPart.isEmpty()){
                sb.append(xPart);
            }

            String yPart = text.getUnitText(false);
            if(!yPart.isEmpty()){
                sb.append(" ");
                sb.append(yPart);
            }

            return sb.toString();
        }finally{
            text.release();
        }
    }

    /**
     * Speaks a speed limit, using the voice locale for both the format and the unit word.
     * units_metric chooses the kilometres-per-hour wording over miles per hour.
     */
    @Override
    public String getLocalisedVoiceSpeedLimit(byte speedLimit,boolean units_metric){
        // ID_TTS_SPEED_LIMIT_FORMAT is filled with the number and the unit word, in that order.
        String f = mVoiceResources.getString(R.string.ID_TTS_SPEED_LIMIT_FORMAT);

        String units;
        if(units_metric){
            units = mVoiceResources.getString(R.string.ID_UNITS_KILOMETERS_PER_HOUR);
        }else{
            units = mVoiceResources.getString(R.string.ID_UNITS_MILES_PER_HOUR);
        }

        // byte is signed, so masking with 0xFF brings it into 0 to 255. For example, a stored byte
        // of -126 (bits 0x82) is spoken as 130 rather than -126. The int result is boxed for the
        // format.
        return String.format(f,speedLimit & 0xFF,units);
    }

    /**
     * Returns the localised country name for an ISO code, resolved through the default Resources
     * and so in the app's locale.
     */
    @Override
    public String getLocalisedCountryForISOCode(String code){
        // Builds a fully qualified "package:type/name" resource name, so getIdentifier needs no
        // type or package arguments. For example, code "FR" looks up ID_COUNTRY_NAME_FR in the
        // com.quanotra.SmartGPS package. The code is used as given, so its case must match the
        // resource name.
        String stringName = String.format("com.quanotra.SmartGPS:string/ID_COUNTRY_NAME_%s",code);
        // getIdentifier returns 0 when no such resource exists. getString(0) then throws
        // Resources.NotFoundException, which passes on to the caller. A null code is formatted as
        // the text "null".
        int stringId = mDefaultResources.getIdentifier(stringName,null,null);
        return mDefaultResources.getString(stringId);
    }

    /**
     * Returns the adapter created along with this localiser, the same instance on every call.
     */
    @Override
    public NativeAdapter getNativeAdapter(){
        return mNativeAdapter;
    }


}
