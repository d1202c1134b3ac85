package com.quanotra.SmartEco.Util;

import android.app.AlarmManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.TimeZoneProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Location.LocationSourceType;
import com.quanotra.SmartEco.Location.WrappedLocationManager;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableFloat;
import com.quanotra.mutable.MutableInteger;

import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeZoneUtil {

    /**
     * The minimum time in milliseconds that must elapse between location updates.
     */
    private static final int MIN_LOCATION_UPDATE_MILLISECONDS = 30000;

    /**
     * The minimum distance that must be travelled between location updates.
     */
    private static final int MIN_LOCATION_UPDATE_METRES = 50;

    /**
     * Whilst stationary, how often should be check that we're still stationary and not in a different time zone.
     */
    private static final int STATIONARY_UPDATE_INTERVAL_MILLIS = 900000;

    private static final String LOG_TAG = TimeZoneUtil.class.getSimpleName();
    private static final int ONE_HOUR_MS = 3600000;
    private static final int ONE_MINUTE_MS = 60000;

    private static TimeZoneUtil smInstance = null;
    private final AlarmManager mAlarmManager;
    /**
     * Kept on the outer instance, so the last good location survives stopping and restarting the
     * updater.
     */
    private Location mLastGoodLocation = null;
    private LocationBasedUpdater mLocationBasedUpdater;

    private TimeZoneUtil(final AlarmManager alarmManager) {
        mAlarmManager = alarmManager;
    }

    /**
     * Only the AlarmManager from the first call is kept; later arguments are ignored.
     */
    public static synchronized TimeZoneUtil getInstance(final AlarmManager alarmManager) {
        if( smInstance == null ) {
            smInstance = new TimeZoneUtil(alarmManager);
        }
        return smInstance;
    }

    /**
     * Returns the timezone currently in use on the device.
     * The returned TimeZone is shared so clients should not modify it.
     *
     * @return TimeZone
     */
    public static TimeZone getCurrentTimeZone() {
        return TimeZone.getDefault();
    }

    /**
     * Starts listening for location changes to update the system time-zone.
     *
     * @param looper the looper on which location updates are delivered
     * @param timeZoneProvider the time-zone provider to use
     */
    public void startLocationBasedTimeZone( final Looper looper, final TimeZoneProvider timeZoneProvider ) {
        if( looper == null ) {
            throw new IllegalArgumentException("looper cannot be null for location based updates");
        }

        if( timeZoneProvider == null ) {
            throw new IllegalArgumentException("timeZoneProvider cannot be null for location based updates");
        }

        // Any running updater is stopped first, so at most one listener is registered.
        stopLocationBasedTimeZone();

        mLocationBasedUpdater = new LocationBasedUpdater(timeZoneProvider);
        mLocationBasedUpdater.start(looper);
    }

    /**
     * Stops listening for location changes to update the system time-zone.
     */
    public void stopLocationBasedTimeZone() {
        if( mLocationBasedUpdater != null ) {
            mLocationBasedUpdater.stop();
            mLocationBasedUpdater = null;
        }
    }

    /**
     * Picks a zone ID with this raw offset. A zone whose current DST state and DST savings both
     * match wins; the last such match is kept, unless an "Etc/GMT" match stops the search.
     * Otherwise, when dstActive is false, the first zone not in DST now is used. Returns null if
     * nothing qualifies.
     */
    private String getTimeZoneForOffset(
            final int milliseconds,
            final boolean dstActive,
            final int dstAdjustment) {
        //Get the list of timezone ids matching the requested offset:
        String[] timeZoneIDs = TimeZone.getAvailableIDs(milliseconds);

        //And iterate over it to try and find an appropriate match:
        String lateChoiceTimeZoneID = null;
        if( timeZoneIDs.length > 0 ) {
            Date now = new Date();
            for( String t : timeZoneIDs ) {
                TimeZone timeZone = TimeZone.getTimeZone(t);
                // getDSTSavings is in milliseconds, so dstAdjustment must be in milliseconds too.
                final boolean mustMatchDST = (dstActive == timeZone.inDaylightTime(now) && dstAdjustment == timeZone.getDSTSavings());
                if( mustMatchDST ) {
                    //Strong preference to time zones matching the current day light saving settings
                    lateChoiceTimeZoneID = t;

                    //Stop at the first generic "Etc" time zone:
                    if( t.startsWith("Etc/GMT") ) {
                        break;
                    }
                } else {
                    if( dstActive == false) {
                        if( timeZone.inDaylightTime(now) == false ) {
                            //Weak preference to time zones not currently in day light saving time:
                            if( lateChoiceTimeZoneID == null ) {
                                lateChoiceTimeZoneID = t;
                            }
                        }
                    }
                }
            }
        }

        if( lateChoiceTimeZoneID == null ) {
            Logger.e(LOG_TAG, "Could not find a timezone for offset " + milliseconds
                             + " dst=" + dstActive + " and dstAdjustment " + dstAdjustment);
        }
        return lateChoiceTimeZoneID;
    }

    private String setSystemTimeZone(
            final float timeZoneAdjust,
            final boolean dstActive,
            final int dstAdjustment) {
        // Fractional hours become milliseconds: 5.5 gives 19800000 and 5.75 gives 20700000.
        final int milliseconds = (int)( timeZoneAdjust * ONE_HOUR_MS );

        String timeZoneID = getTimeZoneForOffset(milliseconds, dstActive, dstAdjustment);

        if( timeZoneID == null ) {
            if( dstActive ) {
                // The retry folds the DST shift into the raw offset and asks for a zone without
                // DST. For example +1h with a 1h shift looks for +2h zones not in DST now.
                timeZoneID = getTimeZoneForOffset( milliseconds + dstAdjustment, false, 0);
            }

            if( timeZoneID == null ) {
                //If still no timeZone we'll revert to using a GMT-00:00 style time zone:
                final int totalAdjustment = milliseconds + dstAdjustment;
                // Integer division and remainder keep the sign, so each part is made positive and
                // the sign is written separately. For example -12600000 gives "GMT-03:30".
                final int hours = Math.abs(totalAdjustment / ONE_HOUR_MS);
                final int minutes = Math.abs((totalAdjustment % ONE_HOUR_MS) / ONE_MINUTE_MS);
                final char plusOrMinus = ( totalAdjustment < 0 ? '-' : '+' );
                timeZoneID = String.format(Locale.US,"GMT%c%02d:%02d",plusOrMinus, hours, minutes );
            }
        }

        setSystemTimeZone(timeZoneID);

        // The engine's local time offset is refreshed after every change so it follows the new
        // zone.
        EngineManager.getEngineManager().getEngine().updateLocalTimeOffset();

        return timeZoneID;
    }

    private void setSystemTimeZone( final String timezoneID ) {

        Logger.i(LOG_TAG, "Setting time zone to " + timezoneID);

        mAlarmManager.setTimeZone(timezoneID);
    }

    /**
     * Sets the SystemTime TIme Zone based on manually set time zone
     *
     * @param timezone the timezone to set
     */
    public void setManualTimeZone(final TimeZone timezone) {
        // A manual zone stops location updates so they can't override it.
        stopLocationBasedTimeZone();
        setSystemTimeZone( timezone.getID() );
        EngineManager.getEngineManager().getEngine().updateLocalTimeOffset();
    }

    public String setManualTimeZone(final float timeZoneAdjust) {
        stopLocationBasedTimeZone();
        return setSystemTimeZone( timeZoneAdjust, false, 0 );
    }

    /**
     * Owns the location listener and the handler that re-checks the zone while stationary. Start
     * it once and stop it once: a second start, or a stop before start, throws.
     */
    private class LocationBasedUpdater {

        private WrappedLocationManager.LocationListener mLocationListener;
        private Handler mDelayedUpdatesHandler;
        private final TimeZoneProvider mTimeZoneProvider;

        LocationBasedUpdater(final TimeZoneProvider timeZoneProvider) {
            mTimeZoneProvider = timeZoneProvider;
        }

        void start( final Looper looper ) {
            if( mLocationListener != null ) {
                throw new IllegalStateException("already started");
            }

            mDelayedUpdatesHandler = new Handler( looper );

            mLocationListener = new WrappedLocationManager.LocationListener() {
                @Override
                public void onLocationChanged(
                        final LocationSourceType locationSourceType,
                        final Location location) {
                    // Shares a lock with stop(). A null handler means stop has run, so late
                    // location callbacks are dropped.
                    synchronized( LocationBasedUpdater.this ) {
                        if( mDelayedUpdatesHandler != null ) {
                            updateTimeZone(location);
                        }
                    }
                }
                @Override
                public void onStatusChanged(
                        LocationSourceType locationSourceType,
                        int status,
                        Bundle extras) {};
            };

            final WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();
            // Updates come at most every 30 s and 50 m and are delivered on the given looper.
            locationManager.requestLocationUpdates(
                    MIN_LOCATION_UPDATE_MILLISECONDS,
                    MIN_LOCATION_UPDATE_METRES,
                    mLocationListener,
                    true /*useExternal*/, looper);
        }

        void stop() {
            if( mLocationListener == null ) {
                throw new IllegalStateException("not started");
            }

            final WrappedLocationManager locationManager = WrappedLocationManager.getSharedInstance();
            locationManager.removeUpdates(mLocationListener);
            mLocationListener = null;

            synchronized( this ) {
                // The pending re-check is removed under the lock; later callbacks then see null
                // and do nothing.
                mDelayedUpdatesHandler.removeCallbacksAndMessages(null);
                mDelayedUpdatesHandler = null;
            }
        }

        private void updateTimeZone( final Location location ) {
            // Ignore 0,0 locations and keep using the last non zero location
            // as the basis for the time zone decision.
            if( location.getLatitude() != 0.0 || location.getLongitude() != 0.0 ) {
                // A (0,0) fix never replaces the last good location, and until a non-zero fix
                // arrives nothing is set.
                mLastGoodLocation = location;
            }

            if( mLastGoodLocation != null ) {
                final GeographicCoord pos = new GeographicCoord(
                        mLastGoodLocation.getLatitude(),
                        mLastGoodLocation.getLongitude()
                );
                mTimeZoneProvider.setPosition(pos);
                MutableFloat timeZoneAdjust = new MutableFloat();

                if( mTimeZoneProvider.getTimeZoneOffset(timeZoneAdjust) ) {
                    MutableBoolean dstActive = new MutableBoolean();
                    MutableInteger dstAdjustment = new MutableInteger(); //NB: Adjustment will be in minutes
                    // If the DST lookup fails, the zone is still set using whatever values the
                    // mutables hold.
                    if(mTimeZoneProvider.getDayLightSaving(dstActive, dstAdjustment) == false ) {
                        //Without this DST can't be applied correctly:
                        Logger.e(
                                LOG_TAG,
                                "Failed to get daylight savings adjustment" +
                                " (lat=" + mLastGoodLocation.getLatitude() +
                                "/lon=" + mLastGoodLocation.getLongitude() + ")" );
                    }
                    //Set the system time zone:
                    setSystemTimeZone( timeZoneAdjust.mValue, dstActive.mValue, dstAdjustment.mValue*ONE_MINUTE_MS );

                    //Queue the next update so the time zone is re-checked even without new locations:
                    mDelayedUpdatesHandler.removeCallbacksAndMessages(null);
                    // Only one re-check is pending at a time, and each run posts the next, so it
                    // repeats every 15 minutes. If the provider fails to give an offset, nothing
                    // is reposted and re-checks stop until the next location.
                    mDelayedUpdatesHandler.postDelayed(
                            new Runnable() {
                                public void run() {
                                    //NB: We pass in mLastGoodLocation not location because if this is a repeat run
                                    //then location won't have been updated with the latest data
                                    synchronized( LocationBasedUpdater.this ) {
                                        if( mDelayedUpdatesHandler != null ) {
                                            updateTimeZone(mLastGoodLocation);
                                        }
                                    }
                                }
                            },
                            STATIONARY_UPDATE_INTERVAL_MILLIS);
                } else {
                    Logger.e(
                            LOG_TAG,
                            "Failed to get time zone" +
                                    " (lat=" + mLastGoodLocation.getLatitude() +
                                    "/lon=" + mLastGoodLocation.getLongitude() + ")" );
                }
            }
        }
    }

}
