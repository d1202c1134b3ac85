/*
 * Coordinates two kinds of background synchronisation, Mapsafe and Hybrid, through a swappable
 * IQuareRexSynchroniser, along with location breadcrumbs, a persisted base area, database cleanup
 * and a notifications controller. A caller repeatedly invokes maybeSyncMapsafe and
 * maybeSyncHybrid; each checks its preconditions, hands the work to a SyncWrapper and returns the
 * nanoTime at which it wants to be called again. Setters write into mFutureSyncParams, each run
 * copies those into its "currently running" parameters, and a successful run copies them into
 * "last successful" parameters whose nano time gates the next attempt; the restart methods reset
 * those to force an early run. Mapsafe and Hybrid runs, and base-area changes, are serialised
 * through mMapsafeSyncLock and mIsMapsafeSyncRunning, while a Hybrid run blocks on mHybridSyncLock
 * until listener callbacks or a cancel move its state out of RUNNING.
 */
package com.quanotra.SmartEco.QuareRexSync;

import android.os.Messenger;
import android.os.PowerManager.WakeLock;
import android.os.Process;

import com.cm.cmt.hybrid.HybridSyncListener;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.EML.Engine;
import com.quanotra.EML.EventRecorder;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Util.Logger;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Its state is touched by the caller's threads, by the threads it starts itself (cleanup and
 * base-area change) and by synchroniser callbacks, hence the volatile fields and the separate
 * locks below.
 */
public class QuareRexSyncManager {
    private static final String TAG = "QuareRexSyncManager";
    
    /**
     * Compared with the distance from the last stored breadcrumb; exceeding it also forces the new
     * breadcrumb to be stored even inside BREADCRUMB_INTERVAL.
     */
    private static final double LARGE_LOCATION_JUMP_METRES = 10000; // Location jump that triggers restarting Hybrid sync early.
    /**
     * Measured from the base area, not from the last breadcrumb, so slow drift accumulates until
     * it passes 40 km.
     */
    private static final double BASE_AREA_JUMP_METRES = 40000; // Location jump that triggers changing base area.

    /**
     * Added to a breadcrumb's wall-clock time to form the expiry Date handed to dropBreadCrumb.
     */
    private static final TimeInterval BREADCRUMB_TTL = new TimeInterval(24, TimeUnit.HOURS); // How long breadcrumbs live.
    /**
     * Compared using System.nanoTime values, so wall-clock adjustments do not affect how often
     * breadcrumbs are stored.
     */
    private static final TimeInterval BREADCRUMB_INTERVAL = new TimeInterval(60, TimeUnit.SECONDS); // How often to breadcrumb.

    /**
     * Added to the nano time of the last successful Hybrid parameters to give the earliest next
     * Hybrid sync.
     */
    private static final TimeInterval HYBRID_SYNC_INTERVAL = new TimeInterval(60, TimeUnit.SECONDS); // How often to attempt hybrid Sync.
    /**
     * Only used while the network mode is NETWORK_USAGE_MODE_NONE, where it spaces out loads of
     * cached Hybrid data via mNextLoadTime.
     */
    private static final TimeInterval HYBRID_LOAD_INTERVAL = new TimeInterval(24, TimeUnit.HOURS); // How often to attempt hybrid load when not connected.

    /**
     * Added to the nano time of the last successful Mapsafe parameters, and also used as the retry
     * delay when a token or initialisation is missing.
     */
    private static final TimeInterval MAPSAFE_SYNC_INTERVAL = new TimeInterval(60, TimeUnit.SECONDS); // How often to attempt Mapsafe Sync.

    /**
     * When set, setPosition returns without doing anything and maybeSyncHybrid returns
     * Long.MAX_VALUE without draining breadcrumbs.
     */
    private boolean mNoHybrid;
    /**
     * When set, both startCleanup and stopCleanup do nothing.
     */
    private boolean mNoCleanup;
    
    /**
     * Lets the caller decide how a sync body is executed; the maybeSync methods rethrow
     * InterruptedException from run and wrap other exceptions in RuntimeException.
     */
    public interface SyncWrapper {
        public void run(Callable<Void> call) throws Exception;
    }

    /**
     * Set by setLayers as unmodifiable views and chosen between by SyncSettings; setLayers must
     * have been called before a Hybrid sync runs, because syncHybrid calls size() on the chosen
     * list.
     */
    private volatile List<String> mLightLayers;
    private volatile List<String> mHeavyLayers;
    /**
     * Filled lazily by getBaseArea from the DataStore and replaced by ChangeBaseAreaTask after it
     * persists a new area.
     */
    private volatile GeographicCoord mCachedBaseArea;

    // The very last position we've recorded.
    private volatile BreadCrumb mLastBreadCrumb;
    // Synchronisation lock for mNotificationsController.
    private final Object mNotificationsMutex = new Object();
    /**
     * Null until setupNotifications runs and again after destroy; every access is made under
     * mNotificationsMutex, and callers skip the call while it is null.
     */
    private NotificationsController mNotificationsController;
    // Thread for asynchronously changing the base area.
    private Thread mChangeBaseAreaTask;

    private final DataStore mDataStore;
    /**
     * May be null; every listener notification below checks for that first.
     */
    private final QuareRexSyncListener mListener;

    /**
     * Set in onSyncStarted; the later callbacks subtract it from nanoTime to log durations in
     * seconds.
     */
    private long mSyncStartTime = 0;

    /**
     * nanoTime after which the next offline load of cached Hybrid data may run; starts at 0.
     */
    private long mNextLoadTime = 0;

    public QuareRexSyncManager(QuareRexSyncListener listener,
            DataStore dataStore,
            boolean noHybrid,
            boolean noCleanup) {
        mDataStore = dataStore;
        mListener = listener;
        mNoHybrid = noHybrid;
        mNoCleanup = noCleanup;
    }

    
    /**
     * The wake lock is acquired in the CleanupTask constructor on this thread before the thread
     * starts, and released by that thread once cleanup returns.
     */
    public void startCleanup(WakeLock wakeLock) {
        // If we are doing mapsafe sync we do not do cleanup then
        if (!mNoCleanup && !mIsMapsafeSyncRunning) {
            CleanupTask cleanupThread = new CleanupTask(wakeLock);
            cleanupThread.start();
        }
    }

    /**
     * syncMapsafe calls this at the start of every Mapsafe run, so database cleanup is cancelled
     * whenever Mapsafe sync begins.
     */
    public void stopCleanup() {
        if (!mNoCleanup) {
            mDataStore.cancelCleanup();
        }
    }

    // Do we have enough information to set up the Notification connection 
    public void setupNotifications(String apiKey, String deviceID) {
        // Creates the controller only once; later calls are ignored even with different arguments.
        // It is seeded with the last stored breadcrumb position (null if none yet) and the network
        // mode most recently set.
        synchronized (mNotificationsMutex) {
            if (mNotificationsController == null) {
                mNotificationsController = new NotificationsController(this, apiKey, deviceID, mLastBreadCrumb != null ? mLastBreadCrumb.mPos : null);
                mNotificationsController.setNetworkConnectionType(mFutureSyncParams.getNetworkConnectionType());
            }
        }
    }
    
    /**
     * Subscriptions made before setupNotifications are dropped, not queued.
     */
    public void addSubscription(String provider, int boxWidth, Messenger messenger) {
        synchronized (mNotificationsMutex) {
            // If setupNotification has not yet been called this would not do anything
            if (mNotificationsController != null) {
                mNotificationsController.addSubscription(provider, boxWidth, messenger);
            }
        }
    }
    
    /**
     * Wall-clock milliseconds of the last data-ready, up-to-date, bundle-finished or
     * attachment-finished callback; 0 until one of these has arrived.
     */
    public long getLastUpdateTime() {
        return mLastUpdateTime;
    }
    
    private volatile long mLastUpdateTime = 0;
    /**
     * Each maybeSync method reads this once into a local, so a swap through getAndSetSynchroniser
     * does not change the synchroniser used by a run already in progress.
     */
    private volatile IQuareRexSynchroniser mQuareRexSynchroniser = null;
    
    /**
     * Sets new instance of IQuareRexSynchroniser.
     * This function triggers a restart of Mapsafe and Hybrid sync.
     * @param newSynchroniser New instance of IQuareRexSynchroniser
     * @return Previously used synchroniser
     */
    public IQuareRexSynchroniser getAndSetSynchroniser(IQuareRexSynchroniser newSynchroniser) {
        IQuareRexSynchroniser oldSynchroniser = mQuareRexSynchroniser;
        mQuareRexSynchroniser = newSynchroniser;
        // Restart syncs because used synchroniser has been changed
        restartMapsafeSync();
        restartHybridSync();
        
        return oldSynchroniser;
    }
    
    public void setLayers(List<String> lightLayers, List<String> heavyLayers) {
        // unmodifiableList wraps without copying, so later changes the caller makes to the passed
        // lists remain visible; a null argument throws NullPointerException.
        mLightLayers = Collections.unmodifiableList(lightLayers);
        mHeavyLayers = Collections.unmodifiableList(heavyLayers);
    }

    public void setNetworkConnectionType(NetworkUsageMode networkConnectionType) {
        // The new mode is recorded first so the restarted Hybrid sync picks it up from
        // mFutureSyncParams.
        mFutureSyncParams.setNetworkConnectionType(networkConnectionType);
        // Compared with the running Hybrid parameters, so a change restarts Hybrid sync; Mapsafe
        // is not restarted here and picks the mode up on its next run.
        if (networkConnectionType != mCurrentlyRunningHybridSyncParams.getNetworkConnectionType()) {
            // Kill the current connection - but do not wait for it.
            restartHybridSync();
        }
        
        // Inform the notifier.  Protect against concurrent setupNotifications().
        synchronized (mNotificationsMutex) {
            if (mNotificationsController != null) {
                mNotificationsController.setNetworkConnectionType(networkConnectionType);
            }
        }
    }

    public void setProxyAddress(InetSocketAddress proxyAddress) {
        // Recorded first, so the next run of either sync snapshots the new address into its
        // running parameters.
        mFutureSyncParams.setProxyAddress(proxyAddress);
        {
            // Restart Mapsafe sync in case of change in used proxy address
            InetSocketAddress oldProxyAddress = mCurrentlyRunningMapsafeSyncParams.getProxyAddress();
            // True when exactly one address is null or both are non-null and unequal; for example
            // null to an address triggers it, the same address twice does not. cancelMapsafeSync
            // does nothing, so a Mapsafe run picks the new address up on its next start.
            if ((oldProxyAddress == null) != (proxyAddress == null) ||
                (proxyAddress != null && !proxyAddress.equals(oldProxyAddress)))
            {
                cancelMapsafeSync();
                // Do not set last successful params empty, because that will cause full mapsafe
                // sync, which in this case (proxy address change) is not desired.
            }
        }
        {
            // Restart Hybrid sync in case of change in used proxy address
            InetSocketAddress oldProxyAddress = mCurrentlyRunningHybridSyncParams.getProxyAddress();
            if ((oldProxyAddress == null) != (proxyAddress == null) || 
                (proxyAddress != null && !proxyAddress.equals(oldProxyAddress)))
            {
                // Moves a RUNNING Hybrid sync to INCOMPLETE, which wakes syncHybrid so it cancels
                // the synchroniser; the next attempt is still gated by the last successful time.
                cancelHybridSync();
                // Do not set last successful params empty, because that will cause full hybrid
                // sync, which in this case (proxy address change) is not desired.
            }
        }
    }
    
    public void setCacheSizeMb(String cacheSizeMb) {
        // Converts megabytes to bytes in int arithmetic: "10" gives 10485760, while values of 2048
        // or more wrap past Integer.MAX_VALUE; a non-numeric string throws NumberFormatException.
        mFutureSyncParams.setCacheSizeBytes(Integer.parseInt(cacheSizeMb) * 1024 * 1024);
    }

    public void setPosition(double latitude, double longitude) {
        // With Hybrid disabled nothing here runs: no base-area change, no breadcrumb and no
        // position update for the notifier.
        if (!mNoHybrid) {
            long timeMillis = System.currentTimeMillis();
            // Wall-clock time is kept for the breadcrumb's expiry Date, nanoTime for the interval
            // comparison.
            long nanoTime = System.nanoTime();

            BreadCrumb breadPost = new BreadCrumb(latitude, longitude, timeMillis, nanoTime);

            BreadCrumb lastBreadCrumb = mLastBreadCrumb;

            boolean locationJump;
            double locationJumpM = 0.0;
            // The first fix has no predecessor and counts as a jump, so it is stored and triggers
            // a Hybrid restart.
            if (lastBreadCrumb != null) {
                locationJumpM = GeographicDistance.calculateSphericalDistance(lastBreadCrumb.mPos, breadPost.mPos);
                locationJump = locationJumpM > LARGE_LOCATION_JUMP_METRES;
            } else {
                locationJump = true;
            }
            
            // May read the DataStore on the caller's thread if no base area is cached yet.
            GeographicCoord curBaseArea = getBaseArea();
            // mCachedBaseArea only changes once the background task has written it, so until then
            // each fix more than 40 km away starts a new task and interrupts the previous one.
            if (curBaseArea == null || 
                    GeographicDistance.calculateSphericalDistance(curBaseArea, breadPost.mPos) > BASE_AREA_JUMP_METRES)
            {
                changeBaseArea(latitude, longitude);
            }
            
            // Example: last stored at time t; a fix at t+30 s and 2 km away is ignored, one at
            // t+61 s is stored, and one at t+5 s but 12 km away is stored and restarts Hybrid
            // sync.
            if (lastBreadCrumb == null || 
                    nanoTime > lastBreadCrumb.mNanoTime + BREADCRUMB_INTERVAL.toNanos() ||
                    locationJump)
            {
                Logger.i(TAG, String.format("Storing breadcrumb at %s", breadPost));

                    // mBreadCrumbs is shared with maybeSyncHybrid, which drains it under the same
                    // monitor.
                    synchronized (mBreadCrumbs) {
                        mBreadCrumbs.add(breadPost);
                    }
                // Only stored breadcrumbs update this, so both the interval and the jump distance
                // are measured from the last stored position, not the last received one.
                mLastBreadCrumb = breadPost;

                if (locationJump) {
                    Logger.i(TAG, "Large location jump: " + locationJumpM + "m");
                    // Clears the last successful Hybrid parameters so the next maybeSyncHybrid
                    // call can sync for the new location without waiting out the interval.
                    restartHybridSync();
                }
            } else {
                Logger.d(TAG, String.format("Ignoring breadcrumb at %s becuase of previous breadcrumb at %s", breadPost, lastBreadCrumb));
            }
            // Inform the notifier.  Protect against concurrent setupNotifications()
            synchronized (mNotificationsMutex) {
                if (mNotificationsController != null) {
                    mNotificationsController.setPosition(breadPost.mPos);
                }
            }
        }
    }

    // Update the base area asynchronously.
    private void changeBaseArea(double latitude, double longitude) {
        // Interrupt any previous ChangeBaseAreaTask so we always end up with the latest values of mLatitude and mLongitude.  Do not wait.
        if (mChangeBaseAreaTask != null) {
            // The task catches InterruptedException around its wait for a running Mapsafe sync, so
            // a task still waiting there exits without writing its area.
            mChangeBaseAreaTask.interrupt();
        }

        mChangeBaseAreaTask = new ChangeBaseAreaTask(latitude, longitude);
        mChangeBaseAreaTask.start();
    }

    /**
     * If the store has no persisted area the cache stays null and the store is queried again on
     * the next call.
     */
    private GeographicCoord getBaseArea() {
        if (mCachedBaseArea == null) {
            DataStore.Transaction transaction = mDataStore.beginTransaction();
            try {
                mCachedBaseArea = mDataStore.getPersistedBaseArea(transaction);

                // accept is reached only if the read succeeded; endTransaction runs in every case.
                transaction.accept();
            } finally {
                transaction.endTransaction();
            }
        }
        return mCachedBaseArea;
    }

    // The status of the hybrid sync control loop.
    private enum HybridSyncState {
        INCOMPLETE,     // Previous attempt was cancelled/aborted etc.  Retry this one.
        RUNNING,        // Previous attempt is running.  Don't start another one while it's going on.
        COMPLETE,       // Previous attempt ran to completion. Don't restart it.
    };

    /**
     * syncHybrid sets RUNNING from any other state, and hybridSyncFinished moves RUNNING to
     * COMPLETE or INCOMPLETE; all reads and writes happen under mHybridSyncLock.
     */
    private HybridSyncState mHybridSyncState = HybridSyncState.INCOMPLETE;
    /**
     * Only syncHybrid waits on this lock, which is why hybridSyncFinished can use notify rather
     * than notifyAll.
     */
    private final Object mHybridSyncLock = new Object();

    // Set to true while the Mapsafe sync thread is running.
    private boolean mIsMapsafeSyncRunning;
    /**
     * Guards mIsMapsafeSyncRunning; syncMapsafe notifies all waiters on it when a run ends, waking
     * ChangeBaseAreaTask and waitForMapsafeSync.
     */
    private final Object mMapsafeSyncLock = new Object();


    /**
     * Breadcrumbs stored since the last maybeSyncHybrid call, which forwards them to the
     * synchroniser and clears the list; guarded by its own monitor.
     */
    private final List<BreadCrumb> mBreadCrumbs = new ArrayList<BreadCrumb>();

    // The parameters used for the last successful hybrid sync.
    private final SyncParameters mLastSuccessfulHybridSyncParams = new SyncParameters();

    // The parameters for the hybrid sync currently in progress.
    private final SyncParameters mCurrentlyRunningHybridSyncParams = new SyncParameters();

    // The parameters used for the last successful mapsafe sync.
    private final SyncParameters mLastSuccessfulMapsafeSyncParams = new SyncParameters();

    // The parameters for the mapsafe sync currently in progress.
    private final SyncParameters mCurrentlyRunningMapsafeSyncParams = new SyncParameters();

    // The parameters that will be used for the next sync.
    private final SyncParameters mFutureSyncParams = new SyncParameters();

    // Given the NetworkUsageMode, what actuals do we need to request upates for?
    private class SyncSettings {
        /**
         * NONE and NORMAL select the heavy layers and LOW the light ones; any other mode keeps the
         * heavy-layer default.
         */
        public List<String> getDownloadLayers(SyncParameters syncParameters) {
            List<String> layers = mHeavyLayers;

            switch (syncParameters.getNetworkConnectionType()) {
                case NETWORK_USAGE_MODE_NONE:
                    layers = mHeavyLayers;
                    break;
                case NETWORK_USAGE_MODE_LOW:
                    layers = mLightLayers;
                    break;
                case NETWORK_USAGE_MODE_NORMAL:
                    layers = mHeavyLayers;
                    break;
            }

            return layers;
        }

        /**
         * Only LOW disables attachments; updateProgress uses this to split progress between
         * bundles and attachments.
         */
        public boolean getWillDownloadAttachments(SyncParameters syncParameters) {
            boolean willDownloadAttachments = true;

            switch (syncParameters.getNetworkConnectionType()) {
                case NETWORK_USAGE_MODE_LOW:
                    willDownloadAttachments = false;
                    break;
            }

            return willDownloadAttachments;
        }
    }

    SyncSettings mSyncSettings = new SyncSettings();

    /**
     * Keeps both clocks: wall-clock milliseconds for display and expiry, nanoTime for interval
     * checks.
     */
    private static class BreadCrumb {
        public GeographicCoord mPos;
        public long mTimeMillis;
        public long mNanoTime;

        public BreadCrumb(double latitude, double longitude, long timeMillis, long nanoTime) {
            mPos = new GeographicCoord(latitude, longitude);
            mTimeMillis = timeMillis;
            mNanoTime = nanoTime;
        }

        @Override
        public String toString() {
            // Shows latitude and longitude with the wall-clock time, for the breadcrumb log lines
            // in setPosition.
            return String.format("%f,%f (%s)", mPos.getLatitude(), mPos.getLongitude(), new Date(mTimeMillis));
        }
    }

    
    // Asynchronous cleanup of database
    private class CleanupTask extends Thread {
        /**
         * The wake lock is acquired by the constructor and released by run after DataStore.cleanup
         * returns.
         */
        private final WakeLock mWakeLock;
        
        public CleanupTask (WakeLock wakeLock) {
            mWakeLock = wakeLock;
            mWakeLock.acquire();
        }
    
        public void run() {
            mDataStore.cleanup();
            mWakeLock.release();
        }
    } 
    
    // Asynchronous update of the base area in the persistence layer.
    private class ChangeBaseAreaTask extends Thread {
        private final double mLatitude;
        private final double mLongitude;

        public ChangeBaseAreaTask(double latitude, double longitude) {
            mLatitude = latitude;
            mLongitude = longitude;
        }

        /**
         * Holds mMapsafeSyncLock from the end of the wait through the update, so syncMapsafe
         * cannot mark a new run as started until the base area and Hybrid reset are done.
         */
        public void run() {
            try {
                synchronized(mMapsafeSyncLock) {
                    while (mIsMapsafeSyncRunning) {
                        mMapsafeSyncLock.wait();
                    }

                    DataStore.Transaction transaction = mDataStore.beginTransaction();
                    try {
                        GeographicCoord newBaseArea = new GeographicCoord(mLatitude, mLongitude);
                        // accept is reached only after both the store write and the cache update
                        // succeed; endTransaction runs in every case.
                        mDataStore.updateBaseArea(transaction, newBaseArea);
                        mCachedBaseArea = newBaseArea;

                        transaction.accept();
                    } finally {
                        transaction.endTransaction();
                    }

                    // Aborts any Hybrid sync running for the old area and clears the last
                    // successful parameters, so the next maybeSyncHybrid call syncs without
                    // waiting for the interval.
                    cancelHybridSync();
                    mLastSuccessfulHybridSyncParams.set(new SyncParameters());
                }
            } catch (InterruptedException e) {
                // Expected when setPosition starts a newer task; this one ends without persisting
                // its area.
                Logger.i(TAG, "changeBaseArea thread interrupted");
            }
        }
    };

    // Runs a Mapsafe sync if possible; returns the nanoTime at which to try again.
    public long maybeSyncMapsafe(SyncWrapper async) throws InterruptedException {
        // Read once so the whole attempt uses one synchroniser even if getAndSetSynchroniser runs
        // concurrently.
        IQuareRexSynchroniser sync = mQuareRexSynchroniser;

        long syncTime = System.nanoTime();
        // This time travels into the running parameters and, on completion, the last successful
        // parameters, becoming the base for the next interval check.
        mFutureSyncParams.setNanoTime(syncTime);

        // Reasons that set no retry time (no network, no synchroniser) leave Long.MAX_VALUE unless
        // another reason also sets one, so the caller gets no scheduled retry for them.
        long recall = Long.MAX_VALUE; // When to retry the sync.
        
        List<String> doNotSync = new ArrayList<String>();
        if (mFutureSyncParams.getNetworkConnectionType() == NetworkUsageMode.NETWORK_USAGE_MODE_NONE) {
            doNotSync.add("No network connection");
        }
        
        // The earliest time another Mapsafe sync may start, 60 s after the last successful one.
        long mapsafeSyncTime = mLastSuccessfulMapsafeSyncParams.getNanoTime() + MAPSAFE_SYNC_INTERVAL.toNanos();

        EngineServiceParameters eng = EngineServiceParameters.getInstance();
        final MapsafeAccessToken token = eng.getMapsafeAccessToken();
        // Later checks overwrite recall: with no token (now + 60 s) and a last sync 20 s ago, the
        // interval check below replaces it with the time 40 s from now.
        if (token == null) {
            doNotSync.add("No mapsafe token");
            recall = syncTime + MAPSAFE_SYNC_INTERVAL.toNanos();
        }
        
        EngineManager engineManager = EngineManager.getEngineManager();
        if (!engineManager.quareRexInitialisationCompleted()) {
                doNotSync.add("Initialisation not yet complete");
                recall = syncTime + MAPSAFE_SYNC_INTERVAL.toNanos();
        }
        
        if (syncTime < mapsafeSyncTime) {
            doNotSync.add("Last successful sync too recent: " + syncTime + " < " + mapsafeSyncTime);
            recall = mapsafeSyncTime;
        }
        
        if (sync == null) {
            doNotSync.add("No synchroniser configured");
        }
        
        // Only when no reason was collected is the work handed to the wrapper.
        if (doNotSync.isEmpty()) {
            final QuareRexSyncListener listener = mListener;
            
            try {
                async.run(new Callable<Void> () {
                    @Override
                    public Void call() throws InterruptedException {
                        if (listener != null) {
                            // The listener is told Mapsafe sync started before the run and
                            // finished after it; if syncMapsafe throws, the finishing notification
                            // is not sent.
                            listener.onMapsafeSync(true);
                        }
        
                        syncMapsafe(sync, token);
        
                        if (listener != null) {
                            listener.onMapsafeSync(false);
                        }
        
                        return null;
                    }
                });
            } catch (InterruptedException e) {
                // Interruption is passed on unchanged so the caller's loop can stop; any other
                // failure from the wrapper is wrapped unchecked.
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        
            // Measured from when the wrapper returns, not from syncTime.
            recall = System.nanoTime() + MAPSAFE_SYNC_INTERVAL.toNanos();
        } else {
            Logger.i(TAG, "maybeSyncMapsafe: not syncing because:");
            for (String i : doNotSync) {
                Logger.i(TAG, "  " + i);
            }
        }
        
        return recall;
    }
    
    // Runs (or loads) a Hybrid sync if possible; returns the nanoTime at which to try again.
    public long maybeSyncHybrid(SyncWrapper async) throws InterruptedException {
        final IQuareRexSynchroniser sync = mQuareRexSynchroniser;
        
        // Without a synchroniser or with Hybrid disabled there is nothing to schedule, so no retry
        // time is returned.
        if (mNoHybrid || sync == null) {
            return Long.MAX_VALUE;
        }
        long syncTime = System.nanoTime();
        mFutureSyncParams.setNanoTime(syncTime);

        long recall = Long.MAX_VALUE; // When to retry the sync.

        // The earliest time another Hybrid sync may start, 60 s after the last successful one.
        long nextSync = mLastSuccessfulHybridSyncParams.getNanoTime() + HYBRID_SYNC_INTERVAL.toNanos();

        // Add the breadcrumbs.
        final BreadCrumb[] lastBreadCrumb = {null};
        // Breadcrumbs are drained on every call, including offline and too-recent ones; each gets
        // an expiry 24 hours after its recording time.
        synchronized(mBreadCrumbs) {
            for (BreadCrumb i : mBreadCrumbs) {
                sync.dropBreadCrumb(i.mPos.getLatitude(), 
                        i.mPos.getLongitude(), 
                        new Date(i.mTimeMillis + BREADCRUMB_TTL.toMillis()));

                lastBreadCrumb[0] = i;
            }
            mBreadCrumbs.clear();
        }

        if (lastBreadCrumb[0] != null) {
            // Only the newest drained breadcrumb becomes the current position; with none drained
            // the synchroniser's position is left alone.
            sync.setCurrentPosition(lastBreadCrumb[0].mPos.getLatitude(), 
                    lastBreadCrumb[0].mPos.getLongitude());
        }

        // Offline, Hybrid data is loaded from the local cache at most once per
        // HYBRID_LOAD_INTERVAL instead of synced.
        if (mFutureSyncParams.getNetworkConnectionType() == NetworkUsageMode.NETWORK_USAGE_MODE_NONE) {
            // No network connection -> load data from cache
            if (syncTime >= mNextLoadTime) {
                // Load if the last load operation was too long ago
                mNextLoadTime = syncTime + HYBRID_LOAD_INTERVAL.toNanos();

                try {
                    async.run(new Callable<Void> () {
                        @Override
                        public Void call() {
                            Logger.d(TAG, "maybeSyncHybrid: begin loading hybrid data");
                            sync.loadHybridData();
                            Logger.d(TAG, "maybeSyncHybrid: end loading hybrid data");
                            return null;
                        }
                    });
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            } else {
                Logger.i(TAG, "maybeSyncHybrid: not syncing because no network connection");
            }

            // Offline the retry time is the next allowed load, whether or not a load just ran.
            recall = mNextLoadTime;
        } else if (syncTime < nextSync) {
            Logger.i(TAG, "maybeSyncHybrid: not syncing because last successful sync too recent: " + (syncTime / 1000000) + " < " + (nextSync / 1000000));
            // Online but too soon after the last success: retry exactly when the interval expires.
            recall = nextSync;
        } else {
            // The listener hears of the start before the work is handed off, even if the
            // synchroniser then fails to start.
            hybridSyncStarted();

            try {
                async.run(new Callable<Void> () {
                    @Override
                    public Void call() throws InterruptedException {
                        syncHybrid(sync);
                        return null;
                    }
                });
            } catch (InterruptedException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

            // Measured from when the wrapper returns, which for a blocking wrapper is after
            // syncHybrid finished waiting.
            recall = System.nanoTime() + HYBRID_SYNC_INTERVAL.toNanos();
        }

        return recall;
    }

    public void cancelSync() {
        cancelMapsafeSync();
        cancelHybridSync();
    }

    
    private void cancelMapsafeSync() {
        // Nothing to cancel.
    }
    
    /**
     * Only changes state if a Hybrid sync is RUNNING; the waiting syncHybrid thread then calls the
     * synchroniser's own cancelHybridSync in its finally block.
     */
    private void cancelHybridSync() {
        hybridSyncFinished(false);
    }
    
    // Make MapSafeSync happen now-ish.
    public void restartMapsafeSync() {
        cancelMapsafeSync();
        // Replacing the last successful parameters with fresh ones removes the interval gate based
        // on the previous run's time.
        mLastSuccessfulMapsafeSyncParams.set(new SyncParameters());
    }

    // Make HybridSync happen now-ish.
    public void restartHybridSync() {
        cancelHybridSync();
        mLastSuccessfulHybridSyncParams.set(new SyncParameters());
    }

    private void syncMapsafe(IQuareRexSynchroniser sync, MapsafeAccessToken token) {
        // The check-and-set under the lock lets only one Mapsafe run proceed; a caller that loses
        // returns at once without touching any parameters.
        synchronized(mMapsafeSyncLock) {
            if (mIsMapsafeSyncRunning) {
                Logger.d(TAG, "syncMapsafe race - I lost");
                return;
            } else {
                mIsMapsafeSyncRunning = true;
            }
        }
        stopCleanup();
        
        // Snapshot of the pending parameters; the proxy address set below and the success record
        // at the end both come from this copy.
        mCurrentlyRunningMapsafeSyncParams.set(mFutureSyncParams);
        // The caller's thread priority is saved so it can be restored after the sync runs at low
        // priority.
        int priority = Process.getThreadPriority(Process.myTid());
        
        Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_LOW);

        // Before performing a sync give SmartData engine a chance to publish any events to QuareRex
        Engine engine = EngineManager.getEngineManager().getEngine();
        // With no engine available, publishing events is skipped and the sync proceeds.
        if (engine != null) {
            EventRecorder eventRecorder = engine.getSmartDataEventRecorder();
            sync.doQuareRexSmartDataPublishEvents(eventRecorder);
        }
        
        
        try {
            sync.setMapsafeProxyAddress(mCurrentlyRunningMapsafeSyncParams.getProxyAddress());
            sync.doMapsafeSync(token);
        } catch (Exception e) {
            Logger.e(TAG, "Mapsafe sync threw exception", e);
        } finally {
            // Clearing the flag and notifying in finally wakes ChangeBaseAreaTask and
            // waitForMapsafeSync even when the sync threw.
            synchronized(mMapsafeSyncLock) {
                assert (mIsMapsafeSyncRunning);
                mIsMapsafeSyncRunning = false;
                mMapsafeSyncLock.notifyAll();
            }
        }
        Engine.setIntPriorityAndPolicy(priority);

        mLastSuccessfulMapsafeSyncParams.set(mCurrentlyRunningMapsafeSyncParams);
    }
    
    /**
     * If no Mapsafe sync was running, one is run here first when a token is available; the second
     * wait covers the case where syncMapsafe lost the race to another thread and returned
     * immediately.
     */
    private void syncHybrid(IQuareRexSynchroniser sync) throws InterruptedException {
        boolean waited = waitForMapsafeSync();
        if (!waited) {
            EngineServiceParameters eng = EngineServiceParameters.getInstance();
            MapsafeAccessToken token = eng.getMapsafeAccessToken();
            
            if (token != null) {
                syncMapsafe(sync, token);
               
                // Wait for sync, if sync was initiated
                waitForMapsafeSync();
            }
        }

        // Stays INCOMPLETE if the synchroniser fails to start, so no success is recorded.
        HybridSyncState endState = HybridSyncState.INCOMPLETE;
        
        synchronized(mHybridSyncLock) {
            Logger.d(TAG, "mHybridSyncState: " + mHybridSyncState + " -> RUNNING ");
            assert mHybridSyncState != HybridSyncState.RUNNING;
            // From here a cancelHybridSync or onSyncStopped call can move the state on and wake
            // the wait loop below.
            mHybridSyncState = HybridSyncState.RUNNING;
        }

        Logger.i(TAG, "starting Hybrid sync");
        // Snapshot of the pending parameters; the proxy, layers, attachments and cache size below
        // all come from this copy.
        mCurrentlyRunningHybridSyncParams.set(mFutureSyncParams);
        sync.setHybridProxyAddress(mCurrentlyRunningHybridSyncParams.getProxyAddress());

        List<String> layers = mSyncSettings.getDownloadLayers(mCurrentlyRunningHybridSyncParams);
        boolean attachments = mSyncSettings.getWillDownloadAttachments(mCurrentlyRunningHybridSyncParams);
        
        Logger.i(TAG, "network is " + mCurrentlyRunningHybridSyncParams.getNetworkConnectionType().toString() + " requesting " + layers.size() + " explicit layers" + (attachments ? " plus attachments" : " without attachments"));

        // The listener passed here receives the callbacks that drive progress and, through
        // onSyncStopped, completion.
        boolean success = sync.startHybridSync(layers, mHybridSyncListener, mCurrentlyRunningHybridSyncParams.getCacheSizeBytes(), attachments);
        if (!success) {
            // Failed to start
            Logger.i(TAG, "Hybrid sync failed to start");
            // Moves RUNNING to INCOMPLETE and notifies the listener of an abort.
            hybridSyncFinished(false);
        } else {
            try {
                synchronized(mHybridSyncLock) {
                    // The 10-second timeout only makes the loop re-check and log; it ends when
                    // hybridSyncFinished moves the state to COMPLETE or INCOMPLETE.
                    while (mHybridSyncState == HybridSyncState.RUNNING) {
                        Logger.i(TAG, "Hybrid sync is running");
                        mHybridSyncLock.wait(10000);
                    }
                    endState = mHybridSyncState;
                }
            } catch (InterruptedException e) {
                Logger.i(TAG, "Hybrid sync thread interrupted");
                // Re-throw the interrupt.
                throw e;
            } finally {
                Logger.i(TAG, "cancelling Hybrid sync");
                // Runs on every exit, normal or interrupted, so the synchroniser is told to stop
                // before this method returns.
                sync.cancelHybridSync();
            }
            
            // Only a COMPLETE run updates the last successful parameters; an INCOMPLETE run leaves
            // them, so the next attempt is gated by the previous success.
            if (endState == HybridSyncState.COMPLETE) {
                mLastSuccessfulHybridSyncParams.set(mCurrentlyRunningHybridSyncParams);
            }
        }
    }
    
    // Wait for Mapsafe sync to complete.
    private boolean waitForMapsafeSync() throws InterruptedException {
        // Returns true if at least one wait occurred, letting syncHybrid tell whether a Mapsafe
        // sync had been running.
        boolean wait = false;
        synchronized (mMapsafeSyncLock) {
            while (mIsMapsafeSyncRunning) {
                Logger.i(TAG, "waiting for Mapsafe sync to finish");
                wait = true;

                // Always releases lock
                mMapsafeSyncLock.wait();
            }
        }
        return wait;
    }

    /**
     * Progress counters below are guarded by this listener object's own monitor, through
     * synchronized methods and blocks, separately from the outer class's locks.
     */
    private final HybridSyncListener mHybridSyncListener = new HybridSyncListener() {
        // Standard-looking functions.
        @Override
        public void onSyncStarted() {
            mSyncStartTime = System.nanoTime();
            Logger.i(TAG, "Sync started");

            // Resetting the count here lets onSyncBundleDownloadingStarted or
            // onSyncAttachmentDownloadingStarted report the download start once per sync.
            mDownloadedBundleCount = 0;
            mDataIsReady = false;
        }

        @Override
        public void onSyncRequestSent() {
            Logger.v(TAG, "Sync request sent");
        }

        @Override
        public void onSyncRequestFailed() {
            Logger.e(TAG, "Sync request failed");
        }

        @Override
        public void onSyncAuthorizationFailed() {
            Logger.e(TAG, "Sync authorization failed");
        }

        @Override
        public synchronized void onSyncResponseReceived(long totalBundles) {
            // Overall bundle count for the area, the denominator in the bundle phase of
            // updateProgress.
            mOverallBundlesForAOI = totalBundles;
            Logger.v(TAG, "Sync response recieved (" + mOverallBundlesForAOI + " bundles overall)");
        }

        @Override
        public void onSyncDataIsUpToDate() {
            synchronized(this) {
                Logger.i(TAG, "Sync data is up to date");
                // Marks data as ready without the attachment baseline that onSyncDataIsReady
                // records, so updateProgress then uses whatever baseline was last set.
                mDataIsReady = true;
            }
            mLastUpdateTime = System.currentTimeMillis();
        }

        @Override
        public void onSyncCycleStarted() {
            Logger.i(TAG, "Sync cycle started");
        }

        @Override
        public void onSyncBundleDownloadingStarted(long totalBundles) {
            synchronized(this) {
                mTotalBundlesForCycle = totalBundles;
                Logger.v(TAG, "Sync bundle downloading started");

                // Only the first bundle batch of a sync raises onSyncDownloadStarted, since the
                // count is still zero only before any bundle finishes.
                if (0 == mDownloadedBundleCount) {
                    hybridSyncDownloadStarted();
                }
            }
        }

        @Override
        public void onSyncBundleDownloadingFailed(boolean willRetry) {
            if (willRetry) {
                Logger.w(TAG, "Sync bundle downloading failed, retrying");
            } else {
                Logger.e(TAG, "Sync bundle downloading failed");
            }
        }

        @Override
        public synchronized void onSyncDataIsReady() {
            long curTime = System.nanoTime();

            mDataIsReady = true;
            // Remaining attachments at this moment become the denominator for the attachment phase
            // of progress.
            mLeftAttachmentsOnDataIsReady = mLeftAttachments;

            hybridSyncDataReady();

            Logger.i(TAG, "Sync data is ready, took " + (curTime - mSyncStartTime) / 1000000000.0 + "s the number of bundles downloaded was: " + mDownloadedBundleCount);
            mLastUpdateTime = System.currentTimeMillis();
            // Inform the notifier.  Protect against concurrent setupNotifications().
            synchronized (mNotificationsMutex) {
                if (mNotificationsController != null) {
                    mNotificationsController.onSyncDataIsReady();
                }
            }    
        }

        @Override
        public synchronized void onSyncBundleDownloadingFinished(long notDownloadedBundles) {
            synchronized(this) {
                // Remaining bundle count feeds the bundle phase of updateProgress.
                mLeftBundles = notDownloadedBundles;

                Logger.v(TAG, "Sync bundle downloading finished (remaining: " + mLeftBundles + ", total in cycle: " + mTotalBundlesForCycle + ")");

                mDownloadedBundleCount++;

                updateProgress();
            }
            mLastUpdateTime = System.currentTimeMillis();
        }
        
        @Override
        public void onSyncBundleDownloadCompletedID(String bundleId) {
            // Inform the notifier.  Protect against concurrent setupNotifications().
            synchronized (mNotificationsMutex) {
                if (mNotificationsController != null) {
                    mNotificationsController.onBundleDownloaded(bundleId);
                }
            }    
        }

        @Override
        public synchronized void onSyncAttachmentDownloadingStarted(long totalAttachments) {
            mTotalAttachmentsForCycle = totalAttachments;

            // A zero remaining count marks the start of an attachment phase; if no bundle has
            // downloaded yet, this counts as the download start and sets the attachment baseline.
            if (mLeftAttachments == 0) {
                Logger.v(TAG, "Starting to download attachments");
                
                if (mDownloadedBundleCount == 0) {
                    hybridSyncDownloadStarted();
                    mLeftAttachmentsOnDataIsReady = totalAttachments;
                }
            }
        }


        @Override
        public void onSyncAttachmentDownloadingFailed(boolean willRetry) {
            if (willRetry) {
                Logger.w(TAG, "Sync attachment downloading failed, retrying");
            } else {
                Logger.e(TAG, "Sync attachment downloading failed");
            }
        }

        @Override
        public synchronized void onSyncAttachmentDownloadingFinished(long notDownloadedAttachments) {
            mLeftAttachments = notDownloadedAttachments;
            // Progress is recomputed only when the remaining count is a multiple of 10: 37 left
            // gives no update, 30 left does.
            if (mLeftAttachments % 10 == 0) {
                Logger.v(TAG, "Sync attachment downloading finished (remaining: " + mLeftAttachments + ", est. total: " + mTotalAttachmentsForCycle + ")");
                updateProgress();
            }
            mLastUpdateTime = System.currentTimeMillis();
        }

        @Override
        public void onSyncAttachmentDownloadCompleted(String page) {
            // Do Nothing
        }
        
        @Override
        public void onSyncCycleFinished() {
            long curTime = System.nanoTime();
            Logger.i(TAG, "Sync cycle finished, took " + (curTime - mSyncStartTime) / 1000000000.0 + "s");
        }

        @Override
        public void onSyncCycleAborted() {
            Logger.i(TAG, "Sync cycle aborted");
        }

        @Override
        public void onSyncStopped() {
            long curTime = System.nanoTime();
            Logger.i(TAG, "Sync stopped, took " + (curTime - mSyncStartTime) / 1000000000.0 + "s");

            // Moves a RUNNING sync to COMPLETE and wakes syncHybrid; if a cancel already made it
            // INCOMPLETE, it stays so.
            hybridSyncFinished(true);
        }

        // These functions adjust thread priority.
        @Override
        public void onSyncThreadStarted() {
            // Hybrid threads run at PRIORITY_NORMAL
            Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_NORMAL);
        }
        @Override
        public void onSyncThreadStopped() {}
        
        
        @Override
        public void onDownloadThreadStarted() {
            // Download threads run at PRIORITY_NORMAL too.
            Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_NORMAL);
        }
        @Override
        public void onDownloadThreadStopped() {}
        
        
        @Override
        public void onAttachmentsDownloadThreadStarted() {
            // Hybrid threads run at PRIORITY_NORMAL
            Engine.setPriorityAndPolicy(ITaskExecutor.Priority.PRIORITY_NORMAL);
        }

        @Override
        public void onAttachmentsDownloadThreadStopped() {
        }

        // Progress tracking.
        private long mDownloadedBundleCount = 0;
        private long mTotalBundlesForCycle = 0; // Total number of bundles in this sync cycle.
        private long mTotalAttachmentsForCycle = 0;
        private long mLeftBundles = 0; // Remaining bundles
        // Updated by each attachment-finished callback; while zero, a new attachment phase is
        // treated as starting.
        private long mLeftAttachments = 0; // Remaining attachments possibly left in this sync cycle.
        private long mLeftAttachmentsOnDataIsReady = 0;
        private long mOverallBundlesForAOI = 0;

        // 70% of transaction progress is taken by bundles:
        private static final float SYNC_BUNDLE_PROPORTION = 0.70f;

        private float mSyncProgress = 0.0f;
        private boolean mDataIsReady = false;

        // Example before data is ready with 100 bundles overall and 40 left: 0.7 × 0.6 = 0.42 with
        // attachments, 0.6 without. After data is ready with 50 attachments left then and 20 now:
        // 0.7 + 30 × 0.3 / 50 = 0.88.
        private synchronized void updateProgress() {
            if (!mDataIsReady) {
                //All transaction progress from zero till the SYNC_BUNDLE_PROPORTION
                if (0 == mOverallBundlesForAOI) {
                    Logger.e(TAG, "Missing total number of bundles, progress not updated");
                    return;
                }
                if (mSyncSettings.getWillDownloadAttachments(mCurrentlyRunningHybridSyncParams)) {
                    float progress = SYNC_BUNDLE_PROPORTION * ((float)(mOverallBundlesForAOI - mLeftBundles) / (float)mOverallBundlesForAOI);
                    setProgress(progress);
                } else {
                    float progress = (float)(mOverallBundlesForAOI - mLeftBundles) / (float)mOverallBundlesForAOI;
                    setProgress(progress);
                }
            } else {
                if (!mSyncSettings.getWillDownloadAttachments(mCurrentlyRunningHybridSyncParams)) {
                    setProgress(1.0f);
                    return;
                }

                if (0 == mLeftAttachmentsOnDataIsReady) {
                    Logger.i(TAG, "No attachments required, progress not updated");
                    return;
                }

                // A count above the baseline would make progress fall below 0.7, so the update is
                // skipped.
                if (mLeftAttachments > mLeftAttachmentsOnDataIsReady) {
                    Logger.e(TAG, "Mismatch in number of remaining attachments (" + mLeftAttachments + " left now, " + mLeftAttachmentsOnDataIsReady + " left on data is ready)");
                    return;
                }

                // (1-SYNC_BUNDLE_PROPORTION) of transaction progress is taken by attachments:
                float progress = SYNC_BUNDLE_PROPORTION + ((float)(mLeftAttachmentsOnDataIsReady - mLeftAttachments) * (1 - SYNC_BUNDLE_PROPORTION)
                                                                        / (float)mLeftAttachmentsOnDataIsReady); 
                setProgress(progress);
            }
        }

        private synchronized void setProgress(float progress) {
            // Only changed values reach the listener, so repeated identical results produce no
            // callback.
            if (progress != mSyncProgress) {
                mSyncProgress = progress;
                hybridSyncProgress(progress);                    
            }
        }
    };

    /**
     * Called from maybeSyncHybrid just before the sync is handed to the wrapper.
     */
    private void hybridSyncStarted() {
        if (mListener != null) {
            mListener.onSyncStarted();
        }
    }

    private void hybridSyncDownloadStarted() {
        if (mListener != null) {
            mListener.onSyncDownloadStarted();
        }
    }
    
    /**
     * Listener callbacks run while mHybridSyncLock is held; a call when nothing is RUNNING only
     * logs and leaves the state unchanged.
     */
    private void hybridSyncFinished(boolean successful) {
        synchronized (mHybridSyncLock) {
            if (mHybridSyncState == HybridSyncState.RUNNING) {
                HybridSyncState newState = successful ? HybridSyncState.COMPLETE : HybridSyncState.INCOMPLETE;
                Logger.d(TAG, "mHybridSyncState: " + mHybridSyncState + " -> " + newState);
                mHybridSyncState = newState;
                mHybridSyncLock.notify();

                if (successful) {
                    hybridSyncSuccessful();
                } else {
                    hybridSyncAborted();
                }
            } else {
                Logger.d(TAG, "mHybridSyncState: " + mHybridSyncState + " -> " + mHybridSyncState);
            }
        }
    }
    
    private void hybridSyncSuccessful() {
        if (mListener != null) {
            mListener.onSyncSuccessful();
        }
    }
    
    private void hybridSyncAborted() {
        if (mListener != null) {
            mListener.onSyncAborted();
        }
    }

    private void hybridSyncDataReady() {
        if (mListener != null) {
            mListener.onSyncDataReady();
        }
    }

    private void hybridSyncProgress(float progress) {
        if (mListener != null) {
            mListener.onSyncProgress(progress);
        }
    }

    /**
     * Destroys the synchroniser but mQuareRexSynchroniser keeps its reference; the controller is
     * nulled so later notifier calls are skipped.
     */
    public void destroy() {
        IQuareRexSynchroniser sync = mQuareRexSynchroniser;
        if (sync != null) {
            sync.destroy();
        }

        synchronized(mNotificationsMutex) {
            if (mNotificationsController != null)
            {
                mNotificationsController.destroy();
                mNotificationsController = null;
            }
         }
    }
}
