/*
 * Adapts Android LocationManager providers into a LocationSource that reports one best location
 * and raw NMEA sentences to a single listener. The constructor keeps only the requested providers
 * the device supports, and start, resume, pause and stop then move through a
 * STOPPED/PAUSED/RESUMED state guarded by the object's monitor. Resuming registers one
 * AggregatingLocationListener per provider on the main looper, plus an NMEA listener for the GPS
 * provider. GGA sentences fill a shared Bundle whose values are merged into each GPS fix before
 * the fix goes to the aggregator. The aggregator picks which location is forwarded.
 */
package com.quanotra.SmartEco.Location;

import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

class LocationProviderLocationSource implements LocationSource {
  private static final String LOG_TAG = "LocationProviderLocationSource";

  /**
   * start moves STOPPED to PAUSED, resume moves PAUSED to RESUMED, pause goes back to PAUSED, and
   * stop returns to STOPPED from either of the other two states.
   */
  private enum State {
    STOPPED, RESUMED, PAUSED
  }

  private final LocationManager mLocationManager;
  private final List<LocationListener> mLocationListeners = new ArrayList<>();
  /**
   * Holds the latest GGA fix quality, satellite count and HDOP. A field that arrives empty leaves
   * its previous value in place, so the values can come from different sentences.
   */
  private final Bundle mExtraGPSExtras = new Bundle();
  private final LocationUpdateAggregator mAggregator = new LocationUpdateAggregator();
  private final List<String> mProvidersToEcho;

  private LocationSource.Listener mListener;
  private GpsStatus.NmeaListener mNmeaListener;

  private State mState;

  /**
   * @param locationManager
   *          The manager object to listen to
   * @param providersToEcho
   *          The list of providers to send update to listener
   */
  public LocationProviderLocationSource(LocationManager locationManager,
      List<String> providersToEcho) {
    mLocationManager = locationManager;
    mState = State.STOPPED;
    List<String> supportedProviders = mLocationManager.getAllProviders();
    // Unsupported entries are removed from the caller's own list through the iterator, so the list
    // passed in must support removal.
    for (Iterator<String> it = providersToEcho.iterator(); it.hasNext();) {
      String provider = it.next();
      if (!supportedProviders.contains(provider)) {
        Logger.e(LOG_TAG, "Provider " + provider + " is not supported. Skip requesting updates for it.");
        it.remove();
      }
    }
    mProvidersToEcho = Collections.unmodifiableList(providersToEcho);
    // Checked after filtering, so a list holding only unsupported providers fails here just like
    // an empty one.
    if (mProvidersToEcho.isEmpty()) {
      throw new IllegalArgumentException(
          "None of the providers given are supported by the device");
    }
  }

  private static final Pattern NMEA_DELIMITER = Pattern.compile(",");

  private final class GPSExtrasNmeaListener implements GpsStatus.NmeaListener {
    @Override
    public void onNmeaReceived(long timestamp, String nmeaSentence) {
      // The listener is read under the lock and called outside it, so the callback never runs
      // while the monitor is held.
      LocationSource.Listener listener;
      synchronized (LocationProviderLocationSource.this) {
        listener = mListener;
      }
      if (listener != null) {
        listener.onNewNMEA(timestamp, nmeaSentence);
      }
      String[] parts = NMEA_DELIMITER.split(nmeaSentence);

      if (parts.length == 0) {
        return;
      }
      String messageType = parts[0];
      if (messageType.equals("$GPGGA")) {
        if (parts.length < 9) {
          // Message is too short, something is wrong.
          return;
        }
        // In a GGA sentence such as "$GPGGA,123519,4807.038,N,01131.000,E,1,08,0.9,...", index 6
        // is "1" (fix quality), 7 is "08" (8 satellites) and 8 is "0.9" (HDOP).
        String fixQualityString = parts[6];
        String numSatellitesString = parts[7];
        String hdopString = parts[8];
        if (!fixQualityString.isEmpty()) {
          try {
            mExtraGPSExtras.putInt("FixQuality",
                Integer.parseInt(fixQualityString));
          } catch (NumberFormatException nfe) {
            Logger.w(LOG_TAG,
                "EXTRA_FIX_QUALITY bad format :" + fixQualityString);
          }
        }
        if (!numSatellitesString.isEmpty()) {
          try {
            mExtraGPSExtras.putInt("satellites",
                Integer.parseInt(numSatellitesString));
          } catch (NumberFormatException nfe) {
            Logger.w(LOG_TAG,
                "EXTRA_NUM_SATELLITES bad format :" + numSatellitesString);
          }
        }
        if (!hdopString.isEmpty()) {
          try {
            mExtraGPSExtras.putFloat("HDOP",
                Float.parseFloat(hdopString));
          } catch (NumberFormatException nfe) {
            Logger.w(LOG_TAG, "EXTRA_HDOP bad format :" + hdopString);
          }
        }
      }
    }
  }

  /**
   * Rejects only a GPS fix whose reported accuracy is under 0.1 and whose latitude and longitude
   * are both at most 0.000001. Every fix from any other provider counts as valid.
   */
  static boolean isLocationValid(Location newLocation) {
    return (newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)
        && newLocation.hasAccuracy() && newLocation.getAccuracy() < 0.1
        && newLocation.getLatitude() <= 0.000001 && newLocation
        .getLongitude() <= 0.000001) ? false
        : true;
  }

  private final class AggregatingLocationListener implements LocationListener {
    @Override
    public void onLocationChanged(Location newLocation) {
      if (newLocation.getProvider().equals(LocationManager.GPS_PROVIDER)) {
    	if (!LocationProviderLocationSource.isLocationValid(newLocation)) {
    		return;
    	}
        // A new Bundle is used when the fix has no extras, so the GGA values can still be attached
        // through setExtras.
        Bundle newLocationExtras = newLocation.getExtras() != null ? newLocation
            .getExtras() : new Bundle();
        newLocationExtras.putAll(mExtraGPSExtras);
        newLocation.setExtras(newLocationExtras);
      }
      mAggregator.addLocation(newLocation);
      // The aggregator gets every accepted fix but returns a location only when it has a new best
      // one among the echoed providers. A null result means nothing is forwarded.
      Location newBestLocation = mAggregator
          .getNewBestLocation(mProvidersToEcho);
      if (newBestLocation != null) {
        LocationSource.Listener listener;
        synchronized (LocationProviderLocationSource.this) {
          listener = mListener;
        }
        if (listener != null) {
          // The source type is always GPS, whichever provider produced the chosen location.
          listener.onNewLocation(LocationSourceType.GPS, newBestLocation);
        }
      }
    }

    @Override
    public void onProviderDisabled(String provider) {
      // Drops the disabled provider's data from the aggregator so it is no longer used when
      // choosing a best location.
      mAggregator.removeProvider(provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }
  }

  @Override
  public synchronized void start(LocationSource.Listener listener,
      boolean startPaused) {
    if (mState != State.STOPPED) {
      throw new IllegalStateException("Already started");
    }
    mListener = listener;
    mState = State.PAUSED;
    // With startPaused the source stays PAUSED and registers nothing until resume is called.
    if (startPaused == false) {
      resume();
    }
  }

  @Override
  public synchronized void stop() {
    if (mState != State.STOPPED) {
      // pause runs first while the state is still PAUSED or RESUMED, because pause throws in
      // STOPPED.
      pause();
      mListener = null;
      mState = State.STOPPED;
    }
  }

  @Override
  public synchronized void resume() {
    switch (mState) {
    case RESUMED:
      // already resumed
      break;
    case STOPPED:
      throw new IllegalStateException("Cannot resume in stopped state");
    default:
      mState = State.RESUMED;

      for (String provider : mProvidersToEcho) {
        LocationListener listener = new AggregatingLocationListener();
        mLocationListeners.add(listener);
        // A minimum time of 0 and a minimum distance of 0 request every update the provider
        // produces, delivered on the main thread.
        mLocationManager.requestLocationUpdates(provider, 0, 0, listener,
            Looper.getMainLooper());
        
        if (provider.equals(LocationManager.GPS_PROVIDER)) {
          // A second GPS entry replaces the earlier NMEA listener, so at most one stays
          // registered.
          if (mNmeaListener != null) {
            Logger.e(LOG_TAG, "More than one GPS provider listed!");
            mLocationManager.removeNmeaListener(mNmeaListener);
          }
          mNmeaListener = new GPSExtrasNmeaListener();
          mLocationManager.addNmeaListener(mNmeaListener);        
        }
      }
      
      break;
    }
  }

  @Override
  public synchronized void pause() {
    switch (mState) {
    case STOPPED:
      throw new IllegalStateException("Cannot pause in stopped state");
    case PAUSED:
      // already paused
      break;
    default:
      mState = State.PAUSED;
      for (LocationListener listener : mLocationListeners) {
        mLocationManager.removeUpdates(listener);
      }
      // The list is cleared so that the next resume starts with only the listeners it registers.
      mLocationListeners.clear();
      if (mNmeaListener != null) {
        mLocationManager.removeNmeaListener(mNmeaListener);
        mNmeaListener = null;
      }
      break;
    }
  }
}
