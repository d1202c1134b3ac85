/*
 * Stand-in for the native engine (libEML): Engine. The engine is created for any existing base
 * folder (none: null, which EngineManager reports as ERROR_UNKNOWN); system property
 * smartgps.engine.error=<Engine.Error name> makes getError report that error instead. It keeps the
 * units, the POI type mapping, whether the online or hybrid search is configured, and one location
 * provider, receiver, resolver, time-zone provider, voice manager, event recorder and active
 * guidance manager; other configuration is accepted and dropped. Map versions, vendor ids, MVC,
 * engine version and the geographic areas (boxes with ISO country code, speed limit and time zone)
 * come from map-description.properties beside this file (system property smartgps.engine.map names
 * another file). Sunrise and sunset follow the standard sunrise equation for the given position
 * and the app's current time. The stand-in's data files are found by dataFile (the system
 * property's file, else stubs/engine/<file> under basedir) and read as UTF-8 (reader).
 * Routes (ShadowRouteDirector), traffic (ShadowTrafficManager) and alerts
 * (ShadowSafetyAlertsManager) are made in the block at the end; the map description's rows also
 * hold the traffic events, safety alerts and voices. Its start and start errors go to the app's
 * log consoles (ShadowDebugLogging).
 */
package com.quanotra.standin;

import android.util.Log;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.EventRecorder;
import com.quanotra.EML.GuidanceVoiceManager;
import com.quanotra.EML.IAppLocaliser;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationDataReceiver;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.IRouteDirectorListener;
import com.quanotra.EML.Navigation.JunctionViewInfo;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.EML.StaticViewport;
import com.quanotra.EML.Theme;
import com.quanotra.EML.TimeZoneProvider;
import com.quanotra.EML.Searching.OffboardFactoryConfig;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexHybridFactoryParams;
import com.quanotra.EML.Searching.QuareRexOnlineFactoryParams;
import com.quanotra.EML.Searching.SearchFactoryParams;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import standin.billing.StoreBilling;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;

@Implements(Engine.class)
public class ShadowEngine
{
    /** One geographic area of the map description. */
    public static final class Area
    {
        public String mName, mIsoCode, mTimeZone;
        public double mSouth, mWest, mNorth, mEast;
        public short mSpeedLimit;
        public boolean mMph;

        boolean contains(GeographicCoord c)
        {
            return c != null && c.getLatitude() >= mSouth && c.getLatitude() <= mNorth
                    && c.getLongitude() >= mWest && c.getLongitude() <= mEast;
        }
    }

    private static int smNextID = 1;
    private static Properties smMap;
    private static List<Area> smAreas;

    @RealObject private Engine mEngine;
    private Engine.Units mUnits = Engine.Units.UNITS_METRIC;
    private Engine.Error mError = Engine.Error.ERROR_NONE;
    private POITypeMapping mPOITypeMapping;
    private QuareRexHybridFactoryParams mQuareRexHybridParams;
    private QuareRexOnlineFactoryParams mQuareRexOnlineParams;
    private LocationProvider mLocationProvider;
    private LocationDataReceiver mLocationDataReceiver;
    private LocationResolver mLocationResolver;
    private TimeZoneProvider mTimeZoneProvider;
    private GuidanceVoiceManager mGuidanceVoiceManager;
    private EventRecorder mEventRecorder;
    private ActiveGuidanceManager mActiveGuidanceManager;

    @Resetter
    public static void reset()
    {
        smNextID = 1;
        smMap = null;
        smAreas = null;
    }

    /** A fresh non-zero id for objects that the native side would create. */
    public static synchronized int nextID()
    {
        return smNextID++;
    }

    /** Makes an object through its private (int id) constructor, as native code does. */
    public static <T> T create(Class<T> type)
    {
        return ReflectionHelpers.callConstructor(type, ClassParameter.from(int.class, nextID()));
    }

    public static ShadowEngine of(Engine engine)
    {
        return engine == null ? null : (ShadowEngine) Shadow.extract(engine);
    }

    /** The units that formatters use for this engine; metric without an engine. */
    public static Engine.Units unitsOf(Engine engine)
    {
        Engine.Units units = engine == null ? null : of(engine).mUnits;
        return units == null || units == Engine.Units.UNITS_INVALID ? Engine.Units.UNITS_METRIC : units;
    }

    @Implementation
    protected static Engine createNativeJupiterEngine(String baseMapPath, String unitID, String customerID,
            String debugFlags, ITaskExecutor.NativeAdapter taskExecutor, IAppLocaliser.NativeAdapter appLocaliser,
            String grammarPath, POITypeMapping mapping)
    {
        if (baseMapPath == null || !new File(baseMapPath).isDirectory())
        {
            ShadowDebugLogging.log(Log.ERROR, "No base map folder " + baseMapPath);
            return null;
        }
        Engine engine = create(Engine.class);
        ShadowEngine shadow = of(engine);
        String error = System.getProperty("smartgps.engine.error");
        if (error != null && !error.isEmpty())
        {
            shadow.mError = Engine.Error.valueOf(error);
            ShadowDebugLogging.log(Log.ERROR, "Engine start failed: " + error);
        }
        else
        {
            ShadowDebugLogging.log(Log.INFO, "Engine started on " + baseMapPath + " for unit " + unitID);
        }
        shadow.mPOITypeMapping = mapping;
        return engine;
    }

    @Implementation
    protected Engine.Error getError()
    {
        return mError;
    }

    @Implementation
    protected void setUnits(Engine.Units units)
    {
        mUnits = units;
    }

    @Implementation
    protected Engine.Units getUnits()
    {
        return mUnits;
    }

    @Implementation
    protected void configureSearchFactory(SearchFactoryParams params)
    {
    }

    @Implementation
    protected void configureOffboard(OffboardFactoryConfig config)
    {
    }

    @Implementation
    protected void configureQuareRexHybrid(QuareRexHybridFactoryParams params)
    {
        mQuareRexHybridParams = params;
    }

    @Implementation
    protected void configureQuareRexOnline(QuareRexOnlineFactoryParams params)
    {
        mQuareRexOnlineParams = params;
    }

    @Implementation
    protected void initEventRecorder(int interval, String offboardEventServer, QuareRexConfig quareRexConfig)
    {
    }

    @Implementation
    protected synchronized EventRecorder getSmartDataEventRecorder()
    {
        if (mEventRecorder == null)
        {
            mEventRecorder = create(EventRecorder.class);
        }
        return mEventRecorder;
    }

    @Implementation
    protected MapViewport createMapViewport(int width, int height, int rotation, Theme theme, float scale,
            boolean perspective)
    {
        // The app passes (rendererType, width, height, ...) where the binding names (width, height, rotation, ...).
        MapViewport viewport = create(MapViewport.class);
        ShadowMapViewport.of(viewport).init(mEngine, height, rotation, theme, perspective);
        return viewport;
    }

    @Implementation
    protected StaticViewport createJunctionViewViewport(int width, int height, int rotation, Theme theme,
            float anchorHeight, JunctionViewInfo viewInfo)
    {
        return create(StaticViewport.class);
    }

    @Implementation
    protected synchronized LocationProvider getLocationProvider()
    {
        if (mLocationProvider == null)
        {
            mLocationProvider = create(LocationProvider.class);
            ShadowLocationProvider.of(mLocationProvider).mEngine = mEngine;
        }
        return mLocationProvider;
    }

    @Implementation
    protected synchronized LocationDataReceiver getLocationDataReceiver()
    {
        if (mLocationDataReceiver == null)
        {
            mLocationDataReceiver = create(LocationDataReceiver.class);
            ShadowLocationDataReceiver.of(mLocationDataReceiver).mEngine = mEngine;
        }
        return mLocationDataReceiver;
    }

    @Implementation
    protected synchronized LocationResolver getLocationResolver()
    {
        if (mLocationResolver == null)
        {
            mLocationResolver = create(LocationResolver.class);
        }
        return mLocationResolver;
    }

    @Implementation
    protected synchronized TimeZoneProvider getTimeZoneProvider()
    {
        if (mTimeZoneProvider == null)
        {
            mTimeZoneProvider = create(TimeZoneProvider.class);
        }
        return mTimeZoneProvider;
    }

    @Implementation
    protected synchronized GuidanceVoiceManager getGuidanceVoiceManager()
    {
        if (mGuidanceVoiceManager == null)
        {
            mGuidanceVoiceManager = create(GuidanceVoiceManager.class);
        }
        return mGuidanceVoiceManager;
    }

    /** Only the object: the start needs it (EngineManager.initDataStore); guidance gives it state. */
    @Implementation
    protected synchronized ActiveGuidanceManager getActiveGuidanceManager()
    {
        if (mActiveGuidanceManager == null)
        {
            mActiveGuidanceManager = create(ActiveGuidanceManager.class);
            ShadowActiveGuidanceManager.of(mActiveGuidanceManager).mEngine = mEngine;
        }
        return mActiveGuidanceManager;
    }

    @Implementation
    protected String getISOCountryCode(GeographicCoord coord)
    {
        Area area = areaAt(coord);
        return area == null ? null : area.mIsoCode;
    }

    @Implementation
    protected boolean isDaylight(GeographicCoord coord)
    {
        double now = julianNow();
        for (double[] day : sunDays(coord, now))
        {
            if (day[0] <= now && now < day[1])
            {
                return true;
            }
        }
        return false;
    }

    @Implementation
    protected double getMinutesBeforeSunrise(GeographicCoord coord)
    {
        return minutesBefore(coord, 0);
    }

    @Implementation
    protected double getMinutesBeforeSunset(GeographicCoord coord)
    {
        return minutesBefore(coord, 1);
    }

    @Implementation
    protected String getBaseMapVersion()
    {
        return map().getProperty("baseMapVersion");
    }

    @Implementation
    protected String getBaseMapVendorId()
    {
        return map().getProperty("baseMapVendorId");
    }

    @Implementation
    protected String getDetailMapVersion()
    {
        return map().getProperty("detailMapVersion");
    }

    @Implementation
    protected String getDetailMapVendorId()
    {
        return map().getProperty("detailMapVendorId");
    }

    @Implementation
    protected String getMVC()
    {
        return map().getProperty("mvc");
    }

    @Implementation
    protected String getEngineVersion()
    {
        return map().getProperty("engineVersion");
    }

    @Implementation
    protected String getGeographicAreas()
    {
        LinkedHashSet<String> names = new LinkedHashSet<String>();
        for (Area area : areas())
        {
            names.add(area.mName);
        }
        return String.join(", ", names);
    }

    @Implementation
    protected void destroy()
    {
    }

    public POITypeMapping getPOITypeMapping()
    {
        return mPOITypeMapping;
    }

    /** The first area of the map description that holds the position, or null. */
    public static Area areaAt(GeographicCoord coord)
    {
        for (Area area : areas())
        {
            if (area.contains(coord))
            {
                return area;
            }
        }
        return null;
    }

    /** A value of the map description, or null. */
    public static String mapProperty(String key)
    {
        return map().getProperty(key);
    }

    /** The stand-in data file that the system property names, else stubs/engine/<file> under basedir. */
    static String dataFile(String property, String file)
    {
        return System.getProperty(property, new File(System.getProperty("basedir", "."), "stubs/engine/" + file).getPath());
    }

    /** The file's text, UTF-8. */
    static Reader reader(String path) throws IOException
    {
        return new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8);
    }

    private static synchronized Properties map()
    {
        if (smMap == null)
        {
            String path = dataFile("smartgps.engine.map", "map-description.properties");
            Properties map = new Properties();
            try (Reader in = reader(path))
            {
                map.load(in);
            }
            catch (Exception e)
            {
                throw new IllegalStateException("stand-in map description not readable: " + path, e);
            }
            smMap = map;
        }
        return smMap;
    }

    /** The map description's rows name.1, name.2, ... split at ';' and trimmed. */
    public static List<String[]> mapRows(String name)
    {
        return StoreBilling.rows(map(), name);
    }

    private static synchronized List<Area> areas()
    {
        if (smAreas == null)
        {
            List<Area> areas = new ArrayList<Area>();
            for (String[] f : mapRows("area"))
            {
                // name;ISO code;south;west;north;east;speed limit;KMH|MPH;time zone
                Area area = new Area();
                area.mName = f[0];
                area.mIsoCode = f[1];
                area.mSouth = Double.parseDouble(f[2]);
                area.mWest = Double.parseDouble(f[3]);
                area.mNorth = Double.parseDouble(f[4]);
                area.mEast = Double.parseDouble(f[5]);
                area.mSpeedLimit = Short.parseShort(f[6]);
                area.mMph = f[7].equals("MPH");
                area.mTimeZone = f[8];
                areas.add(area);
            }
            smAreas = areas;
        }
        return smAreas;
    }

    private static double julianNow()
    {
        return System.currentTimeMillis() / 86400000.0 + 2440587.5;
    }

    /** Minutes to the next sunrise (event 0) or sunset (event 1); a day when none comes soon. */
    private static double minutesBefore(GeographicCoord coord, int event)
    {
        double now = julianNow();
        double best = Double.MAX_VALUE;
        for (double[] day : sunDays(coord, now))
        {
            if (day[2] == 0 && day[event] > now)
            {
                best = Math.min(best, (day[event] - now) * 1440.0);
            }
        }
        return best == Double.MAX_VALUE ? 1440.0 : best;
    }

    /**
     * Sunrise and sunset (Julian dates) of the solar days around the given date, by the sunrise
     * equation (mean anomaly, equation of the centre, ecliptic longitude, declination, hour angle
     * with -0.833 degrees for refraction and the sun's disc): {rise, set, 1 if polar day}. Polar day
     * gives a day-long span without events, polar night nothing.
     */
    private static List<double[]> sunDays(GeographicCoord coord, double julian)
    {
        double lat = Math.toRadians(coord.getLatitude());
        double lon = coord.getLongitude();
        List<double[]> days = new ArrayList<double[]>();
        long n0 = Math.round(julian - 2451545.0 + 0.0008);
        for (long n = n0 - 1; n <= n0 + 1; n++)
        {
            double meanTime = n - lon / 360.0;
            double m = Math.toRadians((357.5291 + 0.98560028 * meanTime) % 360.0);
            double c = 1.9148 * Math.sin(m) + 0.0200 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
            double lambda = Math.toRadians((Math.toDegrees(m) + c + 180.0 + 102.9372) % 360.0);
            double transit = 2451545.0 + meanTime + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
            double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.4397));
            double cosDecl = Math.cos(Math.asin(sinDecl));
            double cosHour = (Math.sin(Math.toRadians(-0.833)) - Math.sin(lat) * sinDecl) / (Math.cos(lat) * cosDecl);
            if (cosHour < -1.0)
            {
                days.add(new double[] { transit - 0.5, transit + 0.5, 1 });
            }
            else if (cosHour <= 1.0)
            {
                double half = Math.toDegrees(Math.acos(cosHour)) / 360.0;
                days.add(new double[] { transit - half, transit + half, 0 });
            }
        }
        return days;
    }

    // Storage, store, analytics, Bluetooth link: the map tile cache's status log.
    private com.quanotra.EML.CacheLoggingManager mCacheLoggingManager;

    @Implementation
    protected synchronized com.quanotra.EML.CacheLoggingManager getCacheLoggingManager()
    {
        if (mCacheLoggingManager == null)
        {
            mCacheLoggingManager = create(com.quanotra.EML.CacheLoggingManager.class);
        }
        return mCacheLoggingManager;
    }

    // Routes, traffic, alerts.
    private TrafficManager mTrafficManager;
    private SafetyAlertsManager mSafetyAlertsManager;

    @Implementation
    protected RouteDirector createRouteDirector(List<Location> waypoints, RouteUserPreferencesVector prefs,
            short primaryRouteIndex, IRouteDirectorListener.NativeAdapter listener)
    {
        return ShadowRouteDirector.create(mEngine, waypoints, prefs, primaryRouteIndex, listener);
    }

    @Implementation
    protected synchronized TrafficManager getTrafficManager()
    {
        if (mTrafficManager == null)
        {
            mTrafficManager = create(TrafficManager.class);
            ShadowTrafficManager.of(mTrafficManager).mEngine = mEngine;
        }
        return mTrafficManager;
    }

    @Implementation
    protected synchronized SafetyAlertsManager getSafetyAlertsManager()
    {
        if (mSafetyAlertsManager == null)
        {
            mSafetyAlertsManager = create(SafetyAlertsManager.class);
            ShadowSafetyAlertsManager.of(mSafetyAlertsManager).mEngine = mEngine;
        }
        return mSafetyAlertsManager;
    }

    // Search: the engine's search factories.
    private com.quanotra.EML.Searching.SearchFactory mSearchFactory;
    private com.quanotra.EML.Searching.QuareRexSearchFactory mQuareRexSearchFactory;

    @Implementation
    protected synchronized com.quanotra.EML.Searching.SearchFactory getSearchFactory()
    {
        if (mSearchFactory == null)
        {
            mSearchFactory = ShadowSearchFactory.create(mEngine);
        }
        return mSearchFactory;
    }

    /** The online search, once it is configured (configureQuareRexOnline or configureQuareRexHybrid); null before. */
    @Implementation
    protected synchronized com.quanotra.EML.Searching.QuareRexSearchFactory getQuareRexSearchFactory()
    {
        if (mQuareRexSearchFactory == null && (mQuareRexOnlineParams != null || mQuareRexHybridParams != null))
        {
            mQuareRexSearchFactory = ShadowQuareRexSearchFactory.create(mEngine);
        }
        return mQuareRexSearchFactory;
    }
}
