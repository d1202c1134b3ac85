/*
 * Keeps one notifications channel open for a device, holds one area-of-interest monitor per
 * subscribed provider centered on the last known position, and tells each subscriber's Messenger
 * when that provider's data is ready. addSubscription, setPosition and a newly established
 * connection feed updateMonitor or refreshMonitors, which activate monitors only once the channel
 * listener has reported the connection. A fired monitor loads its current bundle IDs into the
 * matching subscription and restarts hybrid sync. onBundleDownloaded then removes IDs until the
 * set is empty, which sends MONITOR_DATA_READY. mChannelMutex guards the channel, ready flag,
 * position and subscription list, and any connection loss stops the channel, clears all monitors
 * and schedules one delayed recreate.
 */
package com.quanotra.SmartEco.QuareRexSync;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.cm.cmt.DeviceException;
import com.cm.cmt.DeviceInstance;
import com.cm.cmt.notifications.INotificationsChannelListener;
import com.cm.cmt.notifications.NotificationsChannel;
import com.cm.cmt.notifications.NotificationsChannelException;
import com.cm.cmt.notifications.NotificationsMonitor;
import com.cm.jni.CMTHybrid.CMTHybridConstants;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicDistance;
import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/*
  1. get a subscription request for a provider any time
  2. when a subscription request comes in or the position is likely to be out of date, update the monitor
  3. if a monitor fires, replace the outstanding bundles for that provider, wait for all updates for that provider
  4. if all bundles successfully arrive, send out data ready
*/

public class NotificationsController {

    private static final String LOG_TAG = "NotificationsController";
    private NotificationsChannel mChannel;
    private boolean mNetworkAvailable;
    /**
     * Set only by onConnectionEstablished and cleared by stopChannel; updateMonitor activates
     * nothing while it is false.
     */
    private boolean mChannelReady;
    private QuareRexNotificationsListener mNotificationsListener;
    private DeviceInstance mDevice;
    private final QuareRexSyncManager mSyncManager;
    private List<SubscriptionDetails> mProviderMonitors;
    private GeographicCoord mLastPos;
    private final Object mChannelMutex;
    /**
     * Milliseconds, so a reconnect is attempted 10 s after the channel drops.
     */
    private final int CHANNEL_RETRY_DELAY = 10000;
    /**
     * True while a createChannel retry is scheduled or running, so repeated failure callbacks
     * queue at most one retry.
     */
    private final AtomicBoolean mRetryQueued =
            new AtomicBoolean(false);
    private final ScheduledThreadPoolExecutor mThreadExecutor =
            new ScheduledThreadPoolExecutor(1);
    private Runnable mCreateConnectionTask = new Runnable() {
        @Override
        public void run() {
            createChannel();
            // Cleared only after createChannel returns, so a failure reported during that call
            // cannot queue a second retry.
            mRetryQueued.set(false);
        }
    };
    /**
     * The Message.what value sent to subscribers; its obj is the provider name.
     */
    public static final int MONITOR_DATA_READY = 1;

    public NotificationsController(QuareRexSyncManager syncManager,
                                    String apiKey, String deviceID, GeographicCoord pos) {

        mChannelMutex = new Object();
        mChannelReady = false;
        mNetworkAvailable = false;
        mSyncManager = syncManager;
        mProviderMonitors = new ArrayList<SubscriptionDetails>();
        mLastPos = pos;
        try {
            mDevice = new DeviceInstance(apiKey, deviceID);
            mDevice.setNetworkEnabled(true);
        } catch (DeviceException ex) {
            Logger.e(LOG_TAG, "Device setup failed", ex);
            // Construction ends here with no listener and no channel.
            return;
        }

        mNotificationsListener = new QuareRexNotificationsListener();
        createChannel();
    }

    public void destroy()
    {
        mThreadExecutor.shutdownNow();
        stopChannel();
    }

    private void createChannel()
    {
        synchronized(mChannelMutex)
        {
            if(mChannel != null)
            {
                // Stopping first also clears every subscription's monitor, so
                // onConnectionEstablished rebuilds them all on the new channel.
                stopChannel();
            }
            List<INotificationsChannelListener> listenerList = new ArrayList<INotificationsChannelListener>();
            listenerList.add(mNotificationsListener);
            mChannel = new NotificationsChannel(mDevice, CMTHybridConstants.CM_CMT_HYBRID_SERVER_STAGING, listenerList);
            try {
                mChannel.start();
            } catch (NotificationsChannelException ce) {
                Logger.e(LOG_TAG, "Channel failed to start:" + ce + "; errorCode=" + ce.getErrorCode(), ce);
                // The channel is left null, and setNetworkConnectionType reconnects only while it
                // is null and the network is available.
                mChannel = null;
                return;
            }
        }
    }

    private void reconnectChannel()
    {
        stopChannel();
        // Nothing is scheduled while the network is down; setNetworkConnectionType triggers the
        // reconnect when it returns.
        if(mNetworkAvailable && mRetryQueued.compareAndSet(false, true))
        {
            try {
                mThreadExecutor.schedule(mCreateConnectionTask, CHANNEL_RETRY_DELAY, TimeUnit.MILLISECONDS);
            } catch (RejectedExecutionException e) {
                // The executor has been shut down by destroy, so no retry is pending.
                mRetryQueued.set(false);
            }
        }
    }

    private void stopChannel()
    {
        synchronized(mChannelMutex)
        {
            if(mChannel != null)
            {
                mChannel.stop();
                mChannel = null;
                mChannelReady = false;
                // Monitors belong to the stopped channel, so they are dropped along with any
                // outstanding bundle IDs; refreshMonitors later sees a null monitor and recreates
                // each one.
                for(SubscriptionDetails details : mProviderMonitors)
                {
                    details.clearMonitor();
                }
            }
        }
    }

    public void addSubscription(String provider, int areaWidth, Messenger messenger)
    {
        SubscriptionDetails sub = new SubscriptionDetails(provider, areaWidth, messenger);
        // If the channel is not ready yet, this only clears the new subscription; because it is
        // then in the list, the next refreshMonitors gives it a monitor.
        updateMonitor(sub);
        synchronized(mChannelMutex)
        {
            mProviderMonitors.add(sub);
        }
    }

    /**
     * Builds "[bbox=south, west, north, east][layer=provider]" for a square areaWidth wide around
     * pos. areaWidth/2 is integer division, so 1001 and 1000 both give a half-width of 500, which
     * is converted to degrees of latitude and to longitude degrees at pos's latitude.
     */
    private String getAOIString(String provider, int areaWidth, GeographicCoord pos)
    {
        final double diffLat = GeographicDistance.distance2DegreesLat(areaWidth/2);
        final double diffLon = GeographicDistance.distance2DegreesLong(areaWidth/2, pos.getLatitude());

        final double west = pos.getLongitude()-diffLon;
        final double east = pos.getLongitude()+diffLon;
        final double south = pos.getLatitude()-diffLat;
        final double north = pos.getLatitude()+diffLat;

        // we are assuming that west < east
        return("[bbox=" + south + ", " + west + ", " + north + ", " + east + "]" +
                "[layer=" + provider + "]");
    }

    public void setPosition(GeographicCoord pos)
    {
        synchronized(mChannelMutex)
        {
            mLastPos = pos;
            if (mChannel != null) {
                // Only subscriptions whose monitor is missing or too far from the new position are
                // recreated.
                refreshMonitors();
            }
        }
    }

    /**
     * The ID is offered to every subscription; one whose outstanding set becomes empty sends
     * MONITOR_DATA_READY.
     */
    public void onBundleDownloaded(String bundleID)
    {
        synchronized(mChannelMutex) {
            for(SubscriptionDetails sub : mProviderMonitors)
            {
                sub.bundleIDReceived(bundleID);
            }
        }
    }

    public void onSyncDataIsReady()
    {
        synchronized(mChannelMutex) {
            for(SubscriptionDetails sub : mProviderMonitors)
            {
                sub.notifyDataReady();
            }
        }
    }

    /**
     * Reviews each subscription. If the provider has a monitor in range, does nothing. If the monitor is out of range,
     * updates it. If there is no current monitor and a location has been set and a channel is active, creates a new one.
     */
    private void refreshMonitors()
    {
        synchronized(mChannelMutex) {
            for(SubscriptionDetails sub : mProviderMonitors)
            {
                // A monitor is kept while the position is within a quarter of the area width of
                // its center. With mAreaWidth 1000 the limit is 250 (integer division), so a move
                // of 300 recreates it and a move of 250 does not.
                if(sub.mMonitor != null && sub.mPos != null && !(GeographicDistance.calculateSphericalDistance(sub.mPos, mLastPos) > sub.mAreaWidth/4) )
                {
                    continue;
                }
                updateMonitor(sub);
            }
        }
    }

    /**
     * creates a new monitor for a subscription
     * @param sub the SubscriptionDetails object we want to monitor for
     */
    private void updateMonitor(SubscriptionDetails sub)
    {
        synchronized(mChannelMutex) {
            if(mChannelReady && mLastPos != null)
            {
                Logger.d(LOG_TAG, "updateMonitor for sub " + sub.mProvider + " " + sub.mAreaWidth);
                //create a new one
                String aoi = getAOIString(sub.mProvider, sub.mAreaWidth, mLastPos);
                // The new monitor is activated before the old one is deactivated; setMonitor then
                // sends MONITOR_DATA_READY straight away.
                NotificationsMonitor monitor = mChannel.activateMonitor(aoi);
                if(sub.mMonitor != null)
                {
                    mChannel.deactivateMonitor(sub.mMonitor);
                }
                Logger.d(LOG_TAG, "Subscribed to notifications: " + aoi);
                sub.setMonitor(mLastPos, monitor);
            }
            else
            {
                // With no ready channel or no position the subscription is left without a monitor
                // until the next refresh.
                sub.clearMonitor();
            }
        }
    }

    public void setNetworkConnectionType(NetworkUsageMode connectionType) {

        // Any mode other than NONE counts as having a network.
        if(connectionType == NetworkUsageMode.NETWORK_USAGE_MODE_NONE)
        {
            mNetworkAvailable = false;
        }
        else
        {
            mNetworkAvailable = true;
        }
        synchronized(mChannelMutex)
        {
            // Only a missing channel is reconnected; one that exists but is still connecting is
            // left alone.
            if(mChannel == null && mNetworkAvailable)
            {
                reconnectChannel();
            }
        }
    }

    private void restartSync()
    {
        // Called by onMonitorFired after the mutex is released.
        mSyncManager.restartHybridSync();
    }

    private class QuareRexNotificationsListener implements INotificationsChannelListener {

        @Override
        public void onMonitorActivating(NotificationsChannel channel, NotificationsMonitor monitor) {
        }

        @Override
        public void onMonitorActive(NotificationsChannel channel, NotificationsMonitor monitor) {
        }

        @Override
        public void onMonitorDeactivating(NotificationsChannel channel, NotificationsMonitor monitor) {
        }

        @Override
        public void onMonitorDeactivated(NotificationsChannel channel, NotificationsMonitor monitor) {
        }

        @Override
        public void onMonitorFired(NotificationsChannel channel, NotificationsMonitor monitor) {

            Logger.d(LOG_TAG, "onMonitorFired: " + monitor.getAOI() + " state: " + monitor.getState());
            synchronized(mChannelMutex) {
                for(SubscriptionDetails sub : mProviderMonitors)
                {
                    // The fired monitor is matched by equals against each subscription's current
                    // monitor; a monitor that was already replaced matches nothing.
                    if(sub.mMonitor != null && sub.mMonitor.equals(monitor))
                    {
                        // Replaces rather than adds to the outstanding set. If the list is empty,
                        // no later bundle download triggers MONITOR_DATA_READY for this firing.
                        sub.setBundleIDs(monitor.getCurrentBundles());
                    }
                }
            }
            // Restart syncing so the new data is downloaded promptly.
            restartSync();
        }

        @Override
        public void onMonitorFailed(NotificationsChannel channel, NotificationsMonitor monitor) {

        }

        @Override
        public void onConnectionEstablished(NotificationsChannel channel) {
            Logger.d(LOG_TAG, "NotificationsChannel ConnectionEstablished.");
            synchronized(mChannelMutex) {
                mChannelReady = true;
                // Without a position no monitor can be placed; the first setPosition call does the
                // refresh instead.
                if (mLastPos != null) {
                    refreshMonitors();
                }
            }
        }

        @Override
        public void onConnectionFailed(NotificationsChannel channel) {
            Logger.e(LOG_TAG, "Connection Failed: " + "(Unknown error)");
            // Failed, broken and closed connections all go through reconnectChannel: stop, clear
            // monitors, and retry after CHANNEL_RETRY_DELAY if the network is up.
            reconnectChannel();
        }

        @Override
        public void onConnectionBroken(NotificationsChannel channel) {

            Logger.e(LOG_TAG, "Connection Broken: " + "(Unknown error)");
            reconnectChannel();
        }

        @Override
        public void onConnectionClosed(NotificationsChannel channel) {
            Logger.e(LOG_TAG, "Connection Closed.");
            reconnectChannel();
        }

    }

    // keeps track of everything associated with a subscription. One details object per subscription
    public static class SubscriptionDetails {
        public final Messenger mMessenger;
        public final String mProvider;
        public final int mAreaWidth; // width of the monitored area; the monitor is renewed once the position moves more than a quarter of it
        /**
         * Null when there is no monitor; refreshMonitors measures drift from this point.
         */
        public GeographicCoord mPos; // "where was the monitor's center when it was placed?"
        public NotificationsMonitor mMonitor;
        /**
         * IDs of bundles from the last firing still waiting to download; guarded by this object's
         * monitor, not mChannelMutex.
         */
        private final HashSet<String> mOutstandingBundles;

        public SubscriptionDetails(String provider, int areaWidth, Messenger messenger) {
            mProvider = provider;
            mAreaWidth = areaWidth;
            mMessenger = messenger;
            mOutstandingBundles = new HashSet<String>();
        }

        public synchronized void setMonitor(GeographicCoord pos, NotificationsMonitor monitor)
        {
            // store the new monitor and its center, and then call notifyDataReady
            mPos = pos;
            mMonitor = monitor;
            notifyDataReady();
        }

        public synchronized void clearMonitor()
        {
            mPos = null;
            mMonitor = null;
            mOutstandingBundles.clear();
        }

        public synchronized void setBundleIDs(List<String> outstandingBundles)
        {
            mOutstandingBundles.clear();
            mOutstandingBundles.addAll(outstandingBundles);
        }

        public synchronized void bundleIDReceived(String bundleID)
        {
            // Only an ID that was outstanding counts, so repeated or unrelated IDs never trigger a
            // second notification.
            if(mOutstandingBundles.remove(bundleID))
            {
                Logger.d(LOG_TAG, mProvider +" got an OutstandingBundle "+ bundleID);
                if(mOutstandingBundles.isEmpty())
                {
                    notifyDataReady();
                }
            }
        }

        public synchronized void notifyDataReady()
        {
            Logger.d(LOG_TAG, mProvider + " triggering MONITOR_DATA_READY");
            // The Message has no target Handler and carries the provider name as obj.
            Message msg = Message.obtain(null, MONITOR_DATA_READY, mProvider);
            try
            {
                mMessenger.send(msg);
            }
            catch(RemoteException e)
            {
                // A failed send is logged and dropped, with no retry.
                Logger.e(LOG_TAG, "Remote exception when trying to send message to messenger", e);
            }
        }
    }
}
