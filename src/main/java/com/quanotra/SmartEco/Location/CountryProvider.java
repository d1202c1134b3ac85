package com.quanotra.SmartEco.Location;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableEnum;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This is a centralized location object for country codes. It listens for
 * country changes and notifies all listeners added through addListener().
 * 
 * Call onResume()/onPause() to start and stop the periodic updates.
 * 
 */
public class CountryProvider implements Runnable
{
    public interface CountryChangedListener
    {
        /**
         * Called when the country has changed. This function will also be
         * called just after a listener has been added in which case newCountry
         * will be the current country.
         * 
         * @param newCountry
         *            string (ISO 3166).
         * @param provider
         *            The country provider that reported the change.
         */
        void onCountryChanged(String newCountry, CountryProvider provider);
    }

    /**
     * The polling delay doubles from MIN_UPDATE_DELAY_MS and is capped here: 5000, 10000, …,
     * 2560000, then 3600000 ms.
     */
    private static final long MAX_UPDATE_DELAY_MS = 60 * 60 * 1000; // One hour.
    private static final long MIN_UPDATE_DELAY_MS = 5000;
    private static final String TAG = "CountryProvider";
    private static final String PREFERENCES_KEY_LAST_COUNTRY = "lastKnownCountry";
    
    private long mUpdateDelayMs = MIN_UPDATE_DELAY_MS;
    
    /**
     * A Handler created without a Looper posts to the thread that built this object, so run()
     * executes on that thread.
     */
    private final Handler mHandler = new Handler();
    private final Context mContext;
    private final List<CountryChangedListener> mListeners = new ArrayList<CountryChangedListener>();
    private final Engine mEngine;
    private final String mDefaultCountry;
    
    private String mCurrentCountry;
    /**
     * Cleared only when an engine is present. Without one, every newly added listener triggers
     * run() before receiving the current country.
     */
    private boolean mFirstRun;
    
    /**
     * Constructor.
     * 
     * @param context
     *            The application context.
     * @param engine
     *            The EML engine.
     * @param defaultLatitude
     *            The country at these coordinates will be used as the default
     *            country for this object's lifetime.
     * @param defaultLongitude
     *            (See above.)
     */
    public CountryProvider(Context context, Engine engine, double defaultLatitude, double defaultLongitude)
    {
        Assert.assertNotNull(context);
        Assert.assertNotNull(engine);
        mEngine = engine;
        mContext = context;
        mFirstRun = true;
        // Resolved once here and kept for the object's lifetime.
        mDefaultCountry = countryFromCoordinates(defaultLatitude, defaultLongitude);
    }

    /**
     * Constructor with an explicitly given default country.
     * 
     * @param context
     *            The application context.
     * @param engine
     *            The EML engine, may be null.
     * @param defaultCountry
     *            The default country for this object's lifetime.
     */
    public CountryProvider(Context context, Engine engine, String defaultCountry)
    {
        Assert.assertNotNull(context);
        mEngine = engine;
        mContext = context;
        mFirstRun = true;
        mDefaultCountry = defaultCountry;
    }
    
    private String getLastKnownCountry()
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        return prefs.getString(PREFERENCES_KEY_LAST_COUNTRY, null);
    }

    /**
     * Returns null when there is no engine or the engine's most recent position is invalid.
     */
    private String getCountryFromJupiter()
    {
        if (mEngine != null)
        {            
            final LocationProvider locationProvider = mEngine.getLocationProvider();
            MutableEnum valid = new MutableEnum();
            MovingPos loc = locationProvider.getMostRecentPos(valid);
            
            if (valid.mValue != LocationProvider.Validity.INVALID_LOCATION)
            {
                GeographicCoord coordinates = loc.mGeographicCoord;
                return mEngine.getISOCountryCode(coordinates);                
            }
        }
        return null;
    }

    /**
     * Uses the newest last-known fix among the enabled providers. Without an engine,
     * countryFromCoordinates yields null and so does this method.
     */
    private String getCountryFromLocationProvider()
    {
        LocationManager locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        long topTime = 0;
        String result = null;
        for (String provider : locationManager.getProviders(true))
        {
            Location location = locationManager.getLastKnownLocation(provider);
            if (location != null)
            {
                long time = location.getTime();
                // The topTime == 0 check lets the first fix found be accepted even if its time is
                // 0.
                if (topTime == 0 || time > topTime)
                {
                    topTime = time;
                    result = countryFromCoordinates(location.getLatitude(), location.getLongitude());
                }
            }
        }
        return result;
    }

    /**
     * The network country is preferred and the SIM country is the fallback. The two-letter code is
     * turned into the three-letter form, e.g. "de" becomes "DEU".
     */
    private String getCountryFromNetwork()
    {
        TelephonyManager telephonyManager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
        String isoCountry = telephonyManager.getNetworkCountryIso();
        if (isoCountry == null || isoCountry.isEmpty())
        {
            isoCountry = telephonyManager.getSimCountryIso();
        }
        isoCountry = (isoCountry == null || isoCountry.isEmpty()) ? null : new Locale("en", isoCountry).getISO3Country();
        return isoCountry;
    }

    /**
     * Public function that returns the current country.
     * 
     * @param useDefaultCountry
     *            Use the country that was passed to the constructor if no other
     *            can be found (true), or null (false).
     * @return The country as an ISO 3166 string or null if no country could be
     *         identified.
     */
    public String getCurrentCountry(boolean useDefaultCountry)
    {
        // Lookup order is engine position, system last-known location, telephony, stored country,
        // then the default. Any country found live is stored for later.
        String country = getCountryFromJupiter();
        if (country == null)
        {
            country = getCountryFromLocationProvider();
            if (country == null)
            {
                country = getCountryFromNetwork();
            }
        }
        if (country != null)
        {
            setLastKnownCountry(country);
        }
        else
        {
            country = getLastKnownCountry();
            if (country == null && useDefaultCountry)
            {
                country = mDefaultCountry;
            }
        }
        return country;
    }

    /**
     * @return The default country.
     */
    public String getDefaultCountry()
    {
        return mDefaultCountry;
    }

    /**
     * Adds a listener. On the first run the country is determined right away,
     * otherwise the listener is notified of the current country.
     */
    public void addListener(CountryChangedListener listener)
    {
        // Adding the same listener twice has no effect.
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
            if (mFirstRun)
            {
                String previousCountry = mCurrentCountry;
                run();
                if (mCurrentCountry != null && mCurrentCountry.equals(previousCountry))
                {
                    listener.onCountryChanged(mCurrentCountry, this);
                }
            }
            else
            {
                // The country passed here may be null if none was ever found.
                listener.onCountryChanged(mCurrentCountry, this);
            }
        }
    }

    public void removeListener(CountryChangedListener listener)
    {
        mListeners.remove(listener);
    }
    
    public void onResume()
    {
        // Reset first so the run below reschedules from the minimum delay.
        mUpdateDelayMs = MIN_UPDATE_DELAY_MS;
        // First call run to start immediately. This will probably happen anyway.
        run();        
    }

    public void onPause()
    {
        // Only pending runs are removed; listeners stay registered.
        mHandler.removeCallbacks(this);
    }

    @Override
    public void run()
    {        
        String country = getCurrentCountry(true);
        // Listeners are told only about a change to a non-null country.
        if (country != null && !country.equals(mCurrentCountry))
        {
            mCurrentCountry = country;
            Logger.d(TAG, "Current country changed to " + mCurrentCountry + ", listeners about to be notified.");            
            
            for (CountryChangedListener listener : mListeners)
            {
                listener.onCountryChanged(mCurrentCountry, this);
            }
        }        
        // run() is also called directly from onResume and addListener, so pending posts are
        // removed to keep at most one scheduled run.
        mHandler.removeCallbacks(this);
        
        // The first run with an engine keeps the delay at 5000 ms instead of doubling it.
        if (mFirstRun && mEngine != null)
        {
            // First time we run with jupiter, poll again quickly.
            mFirstRun = false;
        }
        else
        {
            // For any subsequent runs, schedule more run in the future.
            mUpdateDelayMs = Math.min(mUpdateDelayMs * 2, MAX_UPDATE_DELAY_MS);
        }
        
        mHandler.postDelayed(this, mUpdateDelayMs);
    }

    private String countryFromCoordinates(double latitude, double longitude)
    {
        if (mEngine != null)
        {
            GeographicCoord coordinates = new GeographicCoord(latitude, longitude);
            return mEngine.getISOCountryCode(coordinates);
        }
        return null;
    }

    private void setLastKnownCountry(String country)
    {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(PREFERENCES_KEY_LAST_COUNTRY, country);
        // apply() writes asynchronously, so a read right after may still see the old value.
        edit.apply();
    }
}
