package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.DynamicGuidance;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.TW6AManager;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.EML.NetworkAdministrator.NetworkAdministrator;
import com.quanotra.EML.RedBoxManager.RedBoxManager;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexHybridFactoryParams;
import com.quanotra.EML.Searching.QuareRexOnlineFactoryParams;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.OffboardSearchFactory;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchFactoryParams;
import com.quanotra.EML.Weather.WeatherMapProvider;

import java.util.List;

/**
 * The Engine serves as an overall container for the map data, associated engine and map related services.
 */
public class Engine
{

   /** Indicates the region(s) that the Engine supports. */
   public enum Region
   {
      /**
       * Value for no supported region.
       */
      REGION_NONE,
      /** North America - USA, Canada, etc. */
      REGION_NORTH_AMERICA,
      /** Mexico. */
      REGION_MEXICO,
      /** Europe. */
      REGION_EUROPE,
      /** New Zealand. */
      REGION_NEW_ZEALAND,
      /** Australia. */
      REGION_AUSTRALIA,
   };

   /** Languages supported. */
   public enum Language
   {
      /** Dansk. */
      LANGUAGE_DANISH,
      /** Nederlands. */
      LANGUAGE_DUTCH,
      /** English, USA. */
      LANGUAGE_ENGLISH_NA,
      /** English, UK. */
      LANGUAGE_ENGLISH_UK,
      /** English, Australia. */
      LANGUAGE_ENGLISH_AU,
      /** English, India. */
      LANGUAGE_ENGLISH_IN,
      /** English, South Africa. */
      LANGUAGE_ENGLISH_ZA,
      /** Suomi. */
      LANGUAGE_FINNISH,
      /** Francais. */
      LANGUAGE_FRENCH,
      /** Deutsch. */
      LANGUAGE_GERMAN,
      /** Italiano. */
      LANGUAGE_ITALIAN,
      /** Nihongo. */
      LANGUAGE_JAPANESE,
      /** Simplified Chinese. */
      LANGUAGE_MANDARIN_CN,
      /** Traditional Chinese. */
      LANGUAGE_MANDARIN_TW,
      /** Traditional Chinese, Hong Kong. */
      LANGUAGE_CANTONESE_HK,
      /** Norsk. */
      LANGUAGE_NORWEGIAN,
      /** Portugues. */
      LANGUAGE_PORTUGUESE,
      /** Espanol. */
      LANGUAGE_SPANISH,
      /** Svenska. */
      LANGUAGE_SWEDISH,
      /** Ruskaya. */
      LANGUAGE_RUSSIAN,
   }

   /** Vendors for map data supported. */
   public enum Vendor
   {
      VENDOR_UNKNOWN,
      VENDOR_TELE_ATLAS,
      VENDOR_NAVTEQ,
   }

   /** Measurements systems of distance supported. */
   public enum Units
   {
      UNITS_INVALID,
      UNITS_METRIC,
      UNITS_IMPERIAL,
      UNITS_IMPERIAL_FRACTIONAL
   }

   /** Indicates an Engine operation error. */
   public enum Error
   {
      ERROR_NONE,
      ERROR_MAP_SECURITY,
      ERROR_MAP_LOAD,
      ERROR_UNKNOWN,
      ERROR_USERINTERRUPTED
   }

   /** @hide */
   private static final boolean USE_CGROUPS = true;
   /** @hide */
   private static final int HIGH_TASK_PRIORITY = 0;
   /** @hide */
   private static final int NORMAL_TASK_PRIORITY = 10;
   /** @hide */
   private static final int LOW_TASK_PRIORITY = 14;
   /** @hide */
   private static final int THREAD_PRIORITY_VERY_BACKGROUND = 14;
   /** @hide */
   private static final int THREAD_PRIORITY_SEMI_BACKGROUND = 5;
   
   /**
    * Null unless the engine was built through createJupiterEngine and creation succeeded.
    */
   public String getBasePath()
   {
      return mBasePath;
   }

   public RouteDirector createRouteDirector(List<Location> waypoints, RouteUserPreferencesVector routeUserPreferences,
            short primaryRouteIndex, IRouteDirectorListener routeDirectorListener)
   {
      // A null listener is passed on as a null adapter rather than rejected.
      return createRouteDirector(waypoints, routeUserPreferences, primaryRouteIndex,
               routeDirectorListener != null ? routeDirectorListener.getNativeAdapter() : null);
   }

   public static native void checkJNIThreadInit();

   /**
    * Applies to the calling thread only. The value goes to native code as given.
    */
   public static void setIntPriorityAndPolicy(int priority)
   {
      setIntPriorityAndPolicyForTID(android.os.Process.myTid(), priority);
   }

   public static void setIntPriorityAndPolicyForTID(int tid, int priority)
   {
      nativeSetPriorityAndPolicy(tid, priority);
   }

   private static native void nativeSetPriorityAndPolicy(int tid, int priority);

   /**
    * Sets the priority and policy of the calling thread.
    */
   public static void setPriorityAndPolicy(ITaskExecutor.Priority priority)
   {
      setPriorityAndPolicyForTID(android.os.Process.myTid(), priority);
   }

   /**
    * Maps LOW to 14, NORMAL to 10 and HIGH to 0. Any other value leaves the thread unchanged, and
    * a null priority throws NullPointerException.
    */
   public static void setPriorityAndPolicyForTID(int tid, ITaskExecutor.Priority priority)
   {
      switch (priority)
      {
         case PRIORITY_LOW:
            setIntPriorityAndPolicyForTID(tid, LOW_TASK_PRIORITY);
            break;
         case PRIORITY_NORMAL:
            setIntPriorityAndPolicyForTID(tid, NORMAL_TASK_PRIORITY);
            break;
         case PRIORITY_HIGH:
            setIntPriorityAndPolicyForTID(tid, HIGH_TASK_PRIORITY);
            break;
      }
   }

   public native boolean areEngineTasksRunning();

   public native void configureQuareRexHybrid(QuareRexHybridFactoryParams quareRexHybridFactoryParams);

   public native void configureQuareRexOnline(QuareRexOnlineFactoryParams quareRexOnlineFactoryParams);

   public native void configureOffboard(OffboardFactoryConfig config);

   public native void configureSearchFactory(SearchFactoryParams searchFactoryParams);

   public native StaticViewport createJunctionViewViewport(int width, int height, int rotation, Theme theme,
            float anchorHeight, JunctionViewInfo viewInfo);

   public native MapViewport createMapViewport(int width, int height, int rotation, Theme theme, float scale,
            boolean perspective);

   public native void destroy();

   public native ActiveGuidanceManager getActiveGuidanceManager();

   /**
    * Gets the vendor of the base map.
    */
   public native Vendor getBaseMapVendor();

   /** Get the vendor ID string of the base map. */
   public native String getBaseMapVendorId();

   public native String getBaseMapVersion();

   public native CacheLoggingManager getCacheLoggingManager();

   public native QuareRexSearchFactory getQuareRexSearchFactory();

   /** Gets the vendor of the detail map. */
   public native Vendor getDetailMapVendor();

   /** Get the vendor ID string of the detail map. */
   public native String getDetailMapVendorId();

   public native String getDetailMapVersion();

   public native DistanceRounder getDistanceRounder();

   public native DynamicGuidance getDynamicGuidance();

   /**
    * Get the version string of the engine.
    */
   public native String getEngineVersion();

   public native Error getError();

   /** Gets a comma separated list of geographic areas. */
   public native String getGeographicAreas();

   public native GuidanceVoiceManager getGuidanceVoiceManager();

   public native String getISOCountryCode(GeographicCoord coord);

   public native LocationDataReceiver getLocationDataReceiver();

   public native LocationProvider getLocationProvider();

   public native LocationResolver getLocationResolver();

   /**
    * Get the build identifier information of the engine source.
    */
   public native String getMVC();

   /**
    * Calculates minutes before sunrise for the given coordinate.
    */
   public native double getMinutesBeforeSunrise(GeographicCoord coord);

   /**
    * Calculates minutes before sunset for the given coordinate.
    */
   public native double getMinutesBeforeSunset(GeographicCoord coord);

   public native NetworkAdministrator getNetworkAdministrator();

   public native OffboardSearchFactory getOffboardSearchFactory();

   public native RedBoxManager getRedBoxManager();

   /**
    * Gets the Engine's supported region.
    */
   public native Region getRegion();

   public native SafetyAlertsManager getSafetyAlertsManager();

   public native SearchFactory getSearchFactory();

   public native EventRecorder getSmartDataEventRecorder();

   public native TW6AManager getTW6AManager();

   public native TimeZoneProvider getTimeZoneProvider();

   public native TrafficManager getTrafficManager();

   /**
    * Get the engines configured measurements units.
    */
   public native Units getUnits();

   /**
    * Get the engines selected voice language.
    */
   public native Language getVoiceLanguage();

   public native WeatherMapProvider getWeatherMapProvider();

   public native void initEventRecorder(int interval, String offboardEventServer, QuareRexConfig quareRexConfig);

   /**
    * True when it is daylight at the given coordinate, otherwise false.
    */
   public native boolean isDaylight(GeographicCoord coord);

   /**
    * True when in offboard mode, otherwise false.
    */
   public native boolean isOffboard();

   public native void requestFreezeEngineTasks();

   /** Assigns first fix data. */
   public native void setTimeOfFirstFix(String date, String time, long timestamp);

   /** Units the engine is to use. */
   public native void setUnits(Units units);

   /** Sets the engines selected voice language. */
   public native void setVoiceLanguage(Language language, int voiceGender);

   public native void unfreezeEngineTasks();

   /**
    * Updates the time offset at the current location for the time zone the Engine manages.
    */
   public native void updateLocalTimeOffset();

   /** @hide */
   protected Engine(int nativeID)
   {
      // Only built from an existing native ID.
      mNativeID = nativeID;
   }

   /**
    * Native IDs are registered once at class load, before any native method runs.
    */
   static
   {
      initIDs();
   }

   private static native void initIDs();

   private native RouteDirector createRouteDirector(List<Location> waypoints,
            RouteUserPreferencesVector routeUserPreferences, short primaryRouteIndex,
            IRouteDirectorListener.NativeAdapter routeDirectorListener);

   /**
    * Private native factory. The public createJupiterEngine turns the Java interfaces into their
    * native adapters before calling it.
    */
   private static native Engine createNativeJupiterEngine(String baseMapPath, String unitID, String customerID,
            String debugFlags, ITaskExecutor.NativeAdapter taskExecutor, IAppLocaliser.NativeAdapter appLocaliser,
            String grammarPath, POITypeMapping mapping);

   /** Create an Engine with POI category mapping specified. */
   public static Engine createJupiterEngine(String baseMapPath, String unitID,
            String customerID, String debugFlags, ITaskExecutor taskExecutor, IAppLocaliser appLocaliser,
            String grammarPath, POITypeMapping mapping)
   {
      // The suffix is always appended to the caller's flags, so "a" becomes "a,dbgMGNLocSize=25".
      // A null debugFlags becomes "null,dbgMGNLocSize=25".
      Engine retVal = createNativeJupiterEngine(baseMapPath, unitID, customerID, debugFlags + ",dbgMGNLocSize=25",
               taskExecutor == null ? null : taskExecutor.getNativeAdapter(),
               appLocaliser == null ? null : appLocaliser.getNativeAdapter(), grammarPath, mapping);

      // A null result means creation failed. The base path is recorded, and the version shown for
      // 10 seconds, only on success.
      if (retVal != null)
      {
         retVal.mBasePath = baseMapPath;

         ScreenDebug.addMessage(10.0f, 0xFF00FF00, "Using Engine: " + retVal.getEngineVersion());
      }
      return retVal;
   }

   /**
    * Never changes after construction.
    */
   private final int mNativeID;
   private String mBasePath;
}
