package com.quanotra.SmartEco.Location;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemClock;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.LocationProvider;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;
import java.util.Set;

/**
 * Bound service that fans one active LocationSource out to remote location and NMEA listeners.
 * AIDL calls arrive on binder threads, so the active source is swapped only through
 * SynchronizedState.
 */
public class LocationProviderService extends Service {

  private static final String LOG_TAG = "LocationProviderService";
  private static final boolean LOG_AIDL_ENABLED = false;

  private LocationSourceListener mLocationSourceListener;
  private SynchronizedState mSynchronizedState;
  private NMEAListenerTracker mNMEAListenerTracker;
  private LocationListenerTracker mLocationListenerTracker;
  private AIDLImplementation mBinder;
  private BroadcastReceiver mResumeReceiver;

  @Override
  public void onCreate() {
    Logger.d(LOG_TAG, "onCreate");
    super.onCreate();

    mLocationListenerTracker = new LocationListenerTracker();
    mNMEAListenerTracker = new NMEAListenerTracker();
    mLocationSourceListener = new LocationSourceListener(this);
    mSynchronizedState = new SynchronizedState(mLocationSourceListener);
    mBinder = new AIDLImplementation();

    // Seed the last known location from the system GPS provider.
    LocationManager locationManager =
        (LocationManager) getSystemService(Context.LOCATION_SERVICE);
    Location lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    if ((lastKnownLocation != null)
        && LocationProviderLocationSource.isLocationValid(lastKnownLocation)) {
      mLocationListenerTracker.notifyListeners(LocationSourceType.GPS, lastKnownLocation);
    }

    // Create the resume broadcast receiver and register it.
    // See the comment above the code in the onReceive method for more info.
    IntentFilter resumeFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
    // Registered at the end of onCreate and unregistered in onDestroy, so this receiver lives
    // exactly as long as the service.
    mResumeReceiver = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {

          // Expect any received location to be wildly different from the last, the user may have
          // moved.  If the user has not moved, the position snapper should be robust enough to
          // tell that its not physically possible for them to have moved.
          Engine engine = EngineManager.getEngineManager().getEngine();
          // Before the engine exists, a screen-on event is simply dropped; it is not remembered
          // for later.
          if (engine != null) {
            engine.getLocationProvider().setLocationJumpExpected();
          }
        }
      }
    };

    registerReceiver(mResumeReceiver, resumeFilter);
  }

  @Override
  public void onDestroy() {
    Logger.d(LOG_TAG, "onDestroy");

    // Disable sending to the receivers.
    if (mLocationSourceListener != null) {
      // Clearing the weak reference first makes any callback from the source being stopped below a
      // no-op. The trackers are nulled a few lines later.
      mLocationSourceListener.disconnectReference();
    }

    // Stop the active location source.
    mSynchronizedState.mLocationSource.stop();

    mBinder = null;
    mSynchronizedState = null;
    mLocationSourceListener = null;
    mNMEAListenerTracker = null;
    mLocationListenerTracker = null;

    if (mResumeReceiver != null) {
      unregisterReceiver(mResumeReceiver);
      mResumeReceiver = null;
    }

    super.onDestroy();
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    Logger.d(LOG_TAG, "onStartCommand: " + intent);
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public IBinder onBind(Intent intent) {
    Logger.d(LOG_TAG, "onBind: " + intent);
    return mBinder;
  }

  private void onNewLocation(LocationSourceType locationSourceType, Location location) {
    mLocationListenerTracker.notifyListeners(locationSourceType, location);
  }

  private void onNewNMEA(long timestampMillis, String nmeaString) {
    mNMEAListenerTracker.notifyListeners(timestampMillis, nmeaString);
  }

  /**
   * Each method can run concurrently on a different binder thread.
   */
  private class AIDLImplementation extends ILocationProviderService.Stub {

    @Override
    public void playBackLog(final String filename) throws RemoteException {
      // While a manual location is active, the new creator is only stored. Its source runs once
      // the manual location is cancelled.
      mSynchronizedState.setCurrentLocationCreator(new GPSLogLocationSourceCreator(filename));
    }

    @Override
    public void setManualLocation(final Location location) throws RemoteException {
      LocationProvider locationProvider = null;
      GPSLocation gpsLocation = null;
      try {
        Engine engine = EngineManager.getEngineManager().getEngine();
        // If the engine has not been created then we can't snap the location.
        if (engine != null) {
          locationProvider = engine.getLocationProvider();
          gpsLocation = engine.getLocationResolver().createGPSLocation(
                  new GeographicCoord(location.getLatitude(), location.getLongitude()), 0, -1);
        } else {
          Logger.w(LOG_TAG, "Engine has not been initialised, manual location will not be snapped");
        }

        // Since we might just have a snapped location update the incoming location so we can
        // report it to the user.
        Location reportedLocation = location;
        // gpsLocation is non-null only when the engine resolved the coordinate; otherwise the
        // caller's location is reported unchanged.
        if (gpsLocation != null) {
          // The copy keeps the other fields of the request, such as provider, time and accuracy,
          // and takes position and bearing from the resolved location.
          reportedLocation = new Location(location);
          reportedLocation.setLatitude(gpsLocation.getPosition().getLatitude());
          reportedLocation.setLongitude(gpsLocation.getPosition().getLongitude());
          reportedLocation.setBearing(gpsLocation.getHeading());
        }

        mSynchronizedState.setManualLocation(new StaticLocationSource(reportedLocation), 
                                             locationProvider, gpsLocation);
      } finally {
        // Released here once setManualLocation has returned or thrown, so it is only valid for the
        // duration of that call.
        if (gpsLocation != null) {
          gpsLocation.release();
        }
      }
    }

    @Override
    public void cancelManualLocation() throws RemoteException {
      LocationProvider locationProvider = null;
      Engine engine = EngineManager.getEngineManager().getEngine();
      if (engine != null) {
        locationProvider = engine.getLocationProvider();
      }

      // A false result means no manual location was active. It is only logged; the caller sees a
      // normal return.
      if (!mSynchronizedState.clearManualLocation(locationProvider)) {
        Logger.e(LOG_TAG, "No manual location set - ignoring cancel request");
      }
    }

    @Override
    public void useGPSLocation() throws RemoteException {
      LocationManager locationManager =
          (LocationManager) getSystemService(Context.LOCATION_SERVICE);
      mSynchronizedState.setCurrentLocationCreator(new GPSLocationSourceCreator(locationManager));
    }

    @Override
    public void pause() throws RemoteException {
      // Pauses nest: every pause needs a matching resume before the source runs again.
      mSynchronizedState.pause(
          (PowerManager) LocationProviderService.this.getSystemService(POWER_SERVICE));
    }

    @Override
    public void resume() throws RemoteException {
      mSynchronizedState.resume();
    }

    @Override
    public boolean addNmeaListener(INMEAListener provider) throws RemoteException {
      mNMEAListenerTracker.addListener(provider);
      return true;
    }

    @Override
    public void removeNmeaListener(INMEAListener listener) throws RemoteException {
      mNMEAListenerTracker.removeListener(listener);
    }

    @Override
    public boolean requestLocationUpdates(long minTime, float minDistance, ILocationListener listener) throws RemoteException {
      mLocationListenerTracker.addListener(listener, minTime, minDistance, false);
      return true;
    }

    @Override
    public boolean monitorLocationUpdates(ILocationListener listener) throws RemoteException {
      // The last known location is sent first. The listener is then registered with no time or
      // distance throttle.
      mLocationListenerTracker.addListener(listener, 0, 0, true);
      return true;
    }

    @Override
    public void removeUpdates(ILocationListener listener) throws RemoteException {
      mLocationListenerTracker.removeListener(listener);
    }

    @Override
    public void requestLastKnownLocation(ILocationListener listener) throws RemoteException {
      mLocationListenerTracker.requestLastKnownLocation(listener);
    }

    @Override
    public boolean isManualLocationActive() throws RemoteException {
      // Reports MANUAL while a manual location overrides the source, whichever creator will be
      // restored afterwards.
      return (mSynchronizedState.getSourceType() == LocationSourceType.MANUAL);
    }
  }

  /**
   * Holds the running source and the creator to return to after a manual location. Every swap
   * stops the old source and starts the new one under this lock, so only one source delivers at a
   * time.
   */
  private static class SynchronizedState {

    private LocationSource mLocationSource;
    private ILocationSourceCreator mCurrentlLocationSourceCreator;
    private boolean mLocationSourceIsManualLocation;
    private final LocationSource.Listener mListener;
    /**
     * Number of outstanding pause() calls. A source started while this is above zero starts
     * paused.
     */
    private int mPauseCount;

    SynchronizedState(LocationSource.Listener listener) {
      mListener = listener;
      // Starting with a null source keeps mLocationSource and the creator non-null from
      // construction on.
      mCurrentlLocationSourceCreator = new NullLocationSourceCreator();
      mLocationSource = mCurrentlLocationSourceCreator.create();
      mLocationSource.start(mListener, false);
    }

    void pause(PowerManager pm) {
      synchronized (this) {
        mPauseCount++;
        // Only the first of nested pauses acts; later ones just count.
        if (mPauseCount == 1) {
          // acquire with a timeout releases the partial wake lock by itself after 10000 ms.
          PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                  LocationProviderService.class.getSimpleName());
          wakeLock.acquire(10000); // 10 sec
          mLocationSource.pause();
        }
      }
    }

    synchronized void resume() {
      // An unbalanced resume is logged and ignored, so the count never goes negative.
      if (mPauseCount == 0) {
        Logger.e(LOG_TAG, "Cannot resume a location source that is not paused.");
      } else {
        mPauseCount--;
        // Only the resume matching the first pause restarts the source.
        if (mPauseCount == 0) {
          mLocationSource.resume();
        }
      }
    }

    synchronized void setManualLocation(LocationSource locationSource, 
                                        LocationProvider locationProvider, 
                                        GPSLocation gpsLocation) {
      // The creator is left untouched so clearManualLocation can rebuild the previous kind of
      // source.
      mLocationSource.stop();
      mLocationSourceIsManualLocation = true;
      mLocationSource = locationSource;
      mLocationSource.start(mListener, mPauseCount != 0);
      if ((locationProvider != null) && (gpsLocation != null)) {
        locationProvider.setManualLocation(gpsLocation);
      }
    }

    /**
     * @return true if a manual location was active and has been cleared, false if no manual
     * location was set.
     */
    boolean clearManualLocation(LocationProvider locationProvider) {
      boolean result = false;
      // The creator is read under the lock and create() runs outside it. The swap commits only if
      // the manual location is still active and the creator is unchanged. Otherwise the new source
      // is dropped unstarted and the loop retries with the current creator.
      while (true) {

        // Create the location source as this could be expensive.  Do that outside
        // the lock to avoid blocking other commands coming in.
        ILocationSourceCreator creator;
        synchronized (this) {

          // Don't do anything if there is no manual location in action.
          if (!mLocationSourceIsManualLocation) {
            break;
          }

          creator = mCurrentlLocationSourceCreator;
        }
        LocationSource newLocationSource = creator.create();

        // Try putting this location source in action in an atomic operation.
        // If that fails try again with a new source.
        synchronized (this) {
          // If another thread already cleared the manual location, the next pass breaks at the top
          // and this call returns false.
          if (mLocationSourceIsManualLocation) {
            if (mCurrentlLocationSourceCreator == creator) {
              mLocationSource.stop();
              mLocationSourceIsManualLocation = false;
              mLocationSource = newLocationSource;
              mLocationSource.start(mListener, mPauseCount != 0);
              if (locationProvider != null) {
                locationProvider.cancelManualLocation();
              }
              result = true;
              break;
            }
          }
        }
      }

      return result;
    }

    void setCurrentLocationCreator(ILocationSourceCreator locationSourceCreator) {
      // Created outside the lock even when a manual location is active. In that case the source is
      // dropped unstarted, and clearManualLocation later creates a fresh one from this creator.
      LocationSource newLocationSource = locationSourceCreator.create();
      synchronized (this) {
        mCurrentlLocationSourceCreator = locationSourceCreator;
        if (mLocationSourceIsManualLocation == false) {
          mLocationSource.stop();
          mLocationSource = newLocationSource;
          mLocationSource.start(mListener, mPauseCount != 0);
        }
      }
    }

    synchronized LocationSourceType getSourceType() {
      return (mLocationSourceIsManualLocation
              ? LocationSourceType.MANUAL
              : mCurrentlLocationSourceCreator.getType());
    }
  }

  private static class LocationSourceListener
          implements LocationSource.Listener {

    /**
     * Weak, so the running source holding this listener does not keep a destroyed service
     * reachable.
     */
    private final WeakReference<LocationProviderService> mWeakServiceInstance;

    LocationSourceListener(LocationProviderService serviceInstance) {
      mWeakServiceInstance = new WeakReference<LocationProviderService>(serviceInstance);
    }

    void disconnectReference() {
      synchronized (this) {
        mWeakServiceInstance.clear();
      }
    }

    @Override
    public void onNewLocation(LocationSourceType locationSourceType, Location location) {
      // Shares its lock with disconnectReference: once that returns, no delivery is in progress
      // and none can start.
      synchronized (this) {
        LocationProviderService serviceInstance = mWeakServiceInstance.get();
        if (serviceInstance != null) {
          serviceInstance.onNewLocation(locationSourceType, location);
        }
      }
    }

    @Override
    public void onNewNMEA(long timestampMillis, String nmeaString) {
      synchronized (this) {
        LocationProviderService serviceInstance = mWeakServiceInstance.get();
        if (serviceInstance != null) {
          serviceInstance.onNewNMEA(timestampMillis, nmeaString);
        }
      }
    }
  }

  /**
   * Only one thread delivers at a time. Other producers append to the queue and return at once, so
   * strings reach listeners in arrival order and producers never wait on remote calls.
   */
  private static class NMEAListenerTracker {

    private final HashSet<INMEAListener> mNMEAListeners;
    private final LinkedList<QueuedNMEAData> mQueuedNMEAStrings;
    private boolean mSendingNMEA;

    NMEAListenerTracker() {
      mNMEAListeners = new HashSet<INMEAListener>();
      mQueuedNMEAStrings = new LinkedList<QueuedNMEAData>();
    }

    private static class QueuedNMEAData {
      final long mTimestamp;
      final String mNMEAString;

      QueuedNMEAData(long timestamp, String nmeaString) {
        mTimestamp = timestamp;
        mNMEAString = nmeaString;
      }
    }

    void addListener(INMEAListener listener) {

      // This is not synchronized with the notifications below as that could block this call for
      // longer than other commands.
      synchronized (mNMEAListeners) {
        mNMEAListeners.add(listener);
      }
    }

    void removeListener(INMEAListener listener) {
      synchronized (mNMEAListeners) {
        mNMEAListeners.remove(listener);
      }
    }

    void notifyListeners(long timestamp, String nmeaString) {

      // There may be other threads that attempt to send NMEA strings - only allow one to send the
      // events at a time.  If any come during that time they are queued and sent before exiting.
      LinkedList<QueuedNMEAData> pendingNMEAStrings;
      synchronized (this) {
        if (mSendingNMEA) {
          mQueuedNMEAStrings.add(new QueuedNMEAData(timestamp, nmeaString));
          return;
        }
        pendingNMEAStrings = new LinkedList<QueuedNMEAData>(mQueuedNMEAStrings);
        mQueuedNMEAStrings.clear();
        mSendingNMEA = true;
      }
      // The last sender drains the queue before clearing mSendingNMEA, so this should be empty.
      // Leftovers are still sent, ahead of the new string.
      if (!pendingNMEAStrings.isEmpty()) {
        Logger.w(LOG_TAG, "Unexpected data found in queued NMEA string list.");
      }
      pendingNMEAStrings.add(new QueuedNMEAData(timestamp, nmeaString));

      INMEAListener[] listenerArray;
      while (true) {

        // Take a copy of the listeners so we don't lock up the object for too long and block
        // other new listeners from registering.
        synchronized (mNMEAListeners) {
          listenerArray = mNMEAListeners.toArray(new INMEAListener[mNMEAListeners.size()]);
        }
        for (QueuedNMEAData queuedNMEAData : pendingNMEAStrings) {
          for (INMEAListener listener : listenerArray) {
            try {
              listener.onNmeaReceived(queuedNMEAData.mTimestamp, queuedNMEAData.mNMEAString);
            } catch (RemoteException ex) {
              Logger.e(LOG_TAG, "Exception when sending NMEA string.", ex);
              // The failed listener stays in this snapshot and may be called again for the
              // remaining strings of the batch.
              removeListener(listener);
            }
          }
        }

        // Pick up anything queued while sending and stop once nothing is left.
        pendingNMEAStrings.clear();
        // mSendingNMEA is cleared in the same locked block that finds the queue empty, so no
        // string can be queued after the final check and left unsent.
        synchronized (this) {
          pendingNMEAStrings.addAll(mQueuedNMEAStrings);
          mQueuedNMEAStrings.clear();
          if (pendingNMEAStrings.isEmpty()) {
            mSendingNMEA = false;
            break;
          }
        }
      }
    }
  }

  /**
   * Unlike NMEA, only the newest location waits while a send runs; earlier queued ones are
   * overwritten. When both locks are held, the order is this, then mLocationListeners.
   */
  private static class LocationListenerTracker {

    private final Map<ILocationListener, LocationListenerData> mLocationListeners;
    private boolean mSendingLocation;
    private Location mQueuedLocation;
    private LocationSourceType mQueuedSourceType;
    private Location mLastKnownLocation;
    private LocationSourceType mLastKnownSourceType;

    private static class LocationListenerData {
      final long mMinTime;
      final float mMinDistance;
      final boolean mOneShot;

      /**
       * mLastSentTime starts at 0, so the first time check passes for any minTime not above the
       * elapsed realtime since boot.
       */
      Location mLastSentLocation;
      long mLastSentTime;

      LocationListenerData(long minTime, float minDistance, boolean oneShot) {
        mMinTime = minTime;
        mMinDistance = minDistance;
        mOneShot = oneShot;
      }
    }

    LocationListenerTracker() {
      mLocationListeners = new HashMap<ILocationListener, LocationListenerData>();
    }

    void addListener(ILocationListener listener, long minTime, float minDistance,
                     boolean sendLastKnownLocation) {

      // Send any last known location prior to registering the listener so that it is not possible
      // for another location to reach this listener as well.
      if (sendLastKnownLocation) {
        Location lastKnownLocation;
        LocationSourceType lastKnownSourceType;
        synchronized (this) {
          lastKnownLocation = mLastKnownLocation;
          lastKnownSourceType = mLastKnownSourceType;
        }
        if (lastKnownLocation != null) {
          try {
            listener.onLocationChanged(lastKnownSourceType.ordinal(), lastKnownLocation);
          } catch (RemoteException ex) {
            Logger.e(LOG_TAG, "Exception when sending last known location.", ex);
            return;
          }
        }
      }

      synchronized (mLocationListeners) {
        // Re-adding an existing listener replaces its data and resets its throttle state.
        mLocationListeners.put(listener, new LocationListenerData(minTime, minDistance, false));
      }
    }

    void requestLastKnownLocation(ILocationListener listener) {

      // Take the lock to ensure that there is no notify in progress.  If there is no last known
      // location yet, register the listener as a one-shot listener for the next location.
      Location lastKnownLocation;
      LocationSourceType lastKnownSourceType;
      synchronized (this) {
        // A concurrent notify either set the last known location before this check or scans the
        // listener map after this put. Either way the one-shot listener gets a location.
        if (mLastKnownLocation == null) {
          synchronized (mLocationListeners) {
            mLocationListeners.put(listener, new LocationListenerData(0, 0, true));
          }
          return;
        }
        lastKnownLocation = mLastKnownLocation;
        lastKnownSourceType = mLastKnownSourceType;
      }

      // Send the location outside of the lock to avoid blocking this call for any longer than is
      // necessary.
      try {
        listener.onLocationChanged(lastKnownSourceType.ordinal(), lastKnownLocation);
      } catch (RemoteException ex) {
        Logger.e(LOG_TAG, "Exception while sending last known location.", ex);
      }
    }

    void removeListener(ILocationListener listener) {

      // This is not synchronized against the notifications below to avoid blocking the removal for
      // some time.  Thus the client must be prepared to receive notifications even after this call.
      synchronized (mLocationListeners) {
        mLocationListeners.remove(listener);
      }
    }

    void notifyListeners(LocationSourceType locationSourceType, Location location) {

      // Atomically set the last known location and see if we are sending or not.  If a send is
      // already in progress, the location is queued and sent by that thread.
      synchronized (this) {
        // Updated even when queued, so the last known location is always the newest one passed in.
        mLastKnownLocation = location;
        mLastKnownSourceType = locationSourceType;
        if (mSendingLocation) {
          // Overwrites any location already queued: only the newest is sent.
          mQueuedLocation = location;
          mQueuedSourceType = locationSourceType;
          return;
        }
        mSendingLocation = true;
        if (mQueuedLocation != null) {
          Logger.w(LOG_TAG, "Unexpected queued location found when preparing to notify listeners.");
          mQueuedLocation = null;
        }
      }

      ILocationListener[] listenerArray;
      while (true) {

        // Work out which listeners to notify while holding the lock.
        listenerArray = null;
        long currentTime = SystemClock.elapsedRealtime();
        synchronized (mLocationListeners) {
          Set<ILocationListener> listenersToRemove = null;
          for (HashMap.Entry<ILocationListener, LocationListenerData> mapEntry :
                  mLocationListeners.entrySet()) {
            LocationListenerData listenerData = mapEntry.getValue();

            // Decide whether to notify this listener or not.
            long timeSinceSend = currentTime - listenerData.mLastSentTime;

            // Check if the time since the last message sent is enough.
            if (timeSinceSend >= listenerData.mMinTime) {
              float distance = 0;
              // Distance (metres) is only checked when minDistance is above 0 and something was
              // sent before, so the first location always passes the distance check.
              if (listenerData.mMinDistance > 0 && listenerData.mLastSentLocation != null) {
                distance = listenerData.mLastSentLocation.distanceTo(location);
                if (distance < listenerData.mMinDistance)
                  continue;
              }

              // Keep track of the last thing being sent so we can check again next time.
              listenerData.mLastSentTime = currentTime;
              listenerData.mLastSentLocation = location;

              // At this point we know we want to send to this listener.
              ILocationListener listener = mapEntry.getKey();
              // The array grows by one per chosen listener; it stays null when nobody is due.
              if (listenerArray == null) {
                listenerArray = new ILocationListener[1];
                listenerArray[0] = listener;
              } else {
                ILocationListener[] temp = new ILocationListener[listenerArray.length + 1];
                System.arraycopy(listenerArray, 0, temp, 0, listenerArray.length);
                listenerArray = temp;
                listenerArray[listenerArray.length - 1] = listener;
              }

              // Record that we may well need to tidy up this listener afterwards.
              if (listenerData.mOneShot) {
                if (listenersToRemove == null) {
                  listenersToRemove = new HashSet<ILocationListener>();
                }
                listenersToRemove.add(listener);
              }
            }
          }

          // Remove any oneshot listeners.
          if (listenersToRemove != null) {
            for (ILocationListener listener : listenersToRemove) {
              // Removed in the same locked block that chose them, so a one-shot listener receives
              // at most one location.
              mLocationListeners.remove(listener);
            }
          }
        }

        // Send location updates and drop dead listeners outside of the lock.
        if (listenerArray != null) {
          for (ILocationListener listener : listenerArray) {
            try {
              listener.onLocationChanged(locationSourceType.ordinal(), location);
            } catch (RemoteException ex) {
              Logger.e(LOG_TAG, "Exception when sending updated location.", ex);
              removeListener(listener);
            }
          }
        }

        // Loop around and send any location that may have been queued during the other sending
        // activities.
        synchronized (this) {
          // mSendingLocation is cleared under the same lock as the queue check, so a location
          // queued after that check starts a new send.
          if (mQueuedLocation == null) {
            mSendingLocation = false;
            break;
          }
          location = mQueuedLocation;
          locationSourceType = mQueuedSourceType;
          mQueuedLocation = null;
        }
      }
    }
  }
}
