/*
 * Tracks four availability flags (Wi-Fi, internet, traffic RDS reception and GPS location) and
 * tells a listener whenever one changes. The constructor reads every initial value, registers
 * broadcast receivers for Wi-Fi and connectivity changes, and starts a runnable that polls
 * location and traffic status every second. The getters return the latest cached flags. The
 * listener is held weakly, so notifications are skipped once it has been collected. destroy must
 * be called to stop the polling and unregister both receivers, which otherwise stay registered
 * with the Context.
 */
package com.quanotra.SmartEco.Util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Handler;

import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.TrafficManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.mutable.MutableEnum;

import java.lang.ref.WeakReference;

public class SquareStatus {
    private static final String TAG = SquareStatus.class.getSimpleName();
    public enum StatusType{
        WIFI,
        RDS,
        INTERNET,
        LOCATION
    }
    public interface SquareStatusListener {
        public void onSquareStatusChanged(StatusType statusType, boolean available);
    }
    public interface TrafficReceptionDelegate {
        public boolean trafficReceptionEnabled();
    }
    /**
     * Delay in milliseconds between polling runs of mUpdateRunnable.
     */
    private static final int UPDATE_INTERVAL = 1000;

    private Context mContext;

    private Engine mEngine;

    /**
     * Weak so this object does not keep the listener alive. Every notification checks get() for
     * null first.
     */
    private WeakReference<SquareStatusListener> mListener;
    private final TrafficReceptionDelegate mTrafficDelegate;

    private boolean mWifiStatus;
    private boolean mInternetStatus;
    private boolean mRDSStatus;
    private boolean mGPSStatus;

    private WifiManager mWifiManager;
    private ConnectivityManager mConnectivityManager;
    private TrafficManager mTrafficManager;
    /**
     * Created without a Looper argument, so it binds to the thread that constructs this object,
     * which must have a Looper. Polling runs on that thread.
     */
    private final Handler mHandler = new Handler();

    private final BroadcastReceiver mWifiStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mWifiManager != null) {
                int wifiState = intent.getIntExtra(WifiManager.EXTRA_WIFI_STATE, 0);
                // Only the enabled state counts as available, so every other state, and a
                // broadcast missing the extra, gives false.
                boolean wifiConnected = wifiState == WifiManager.WIFI_STATE_ENABLED;
                // The listener is told only on a change, not on every broadcast.
                if (wifiConnected != mWifiStatus) {
                    mWifiStatus = wifiConnected;
                    if (mListener.get() != null) {
                        mListener.get().onSquareStatusChanged(StatusType.WIFI, mWifiStatus);
                    }
                }
            }
        }
    };

    private final BroadcastReceiver mConnectivityStateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mConnectivityManager != null) {
                // The flag is the inverse of the no-connectivity extra, so a broadcast without
                // that extra counts as connected.
                boolean inetConnected = !intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
                if (inetConnected != mInternetStatus) {
                    mInternetStatus = inetConnected;
                    if (mListener.get() != null) {
                        mListener.get().onSquareStatusChanged(StatusType.INTERNET, mInternetStatus);
                    }
                }
            }
        }
    };

    // Polls the GPS and RDS status and reschedules itself
    private final Runnable mUpdateRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                boolean gpsStatus = isValidGPSSource();
                boolean rdsStatus = isValidRDSSource();
                if (gpsStatus != mGPSStatus) {
                    mGPSStatus = gpsStatus;
                    if (mListener.get() != null) {
                        mListener.get().onSquareStatusChanged(StatusType.LOCATION, mGPSStatus);
                    }
                }
                if (rdsStatus != mRDSStatus) {
                    mRDSStatus = rdsStatus;
                    if (mListener.get() != null) {
                        mListener.get().onSquareStatusChanged(StatusType.RDS, mRDSStatus);
                    }
                }
            } finally {
                // Rescheduling in finally keeps polling going even when a check throws. Only
                // removeCallbacks in destroy stops it.
                mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
            }
        }
    };

    public SquareStatus(Context context, SquareStatusListener listener, TrafficReceptionDelegate delegate) {
        mContext = context;
        mListener = new WeakReference<>(listener);
        mEngine = EngineManager.getEngineManager().getEngine();

        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        // A missing WifiManager means Wi-Fi is reported unavailable, and the receiver then ignores
        // Wi-Fi broadcasts.
        mWifiStatus = mWifiManager != null && mWifiManager.getWifiState() == WifiManager.WIFI_STATE_ENABLED;

        mTrafficDelegate = delegate;
        // This may be null, in which case the RDS check always reports false.
        mTrafficManager = mEngine.getTrafficManager();
        mRDSStatus = isValidRDSSource();

        mGPSStatus = isValidGPSSource();

        mConnectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Get the Wi-Fi connection status of the device
        NetworkInfo wifiInfo = mConnectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // The initial internet flag reflects only whether the Wi-Fi network is connected. Later
        // values come from connectivity broadcasts.
        mInternetStatus = wifiInfo != null && wifiInfo.isConnected();

        mContext.registerReceiver(mWifiStateReceiver, new IntentFilter(WifiManager.WIFI_STATE_CHANGED_ACTION));

        mContext.registerReceiver(mConnectivityStateReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        // The first poll runs one interval after construction, and the initial GPS and RDS values
        // above cover that gap.
        mHandler.postDelayed(mUpdateRunnable, UPDATE_INTERVAL);
    }

    /**
     * Undoes the constructor's registrations. Android throws when unregistering a receiver that is
     * no longer registered, so this should run only once.
     */
    public void destroy() {
        mHandler.removeCallbacks(mUpdateRunnable);

        mContext.unregisterReceiver(mWifiStateReceiver);
        mContext.unregisterReceiver(mConnectivityStateReceiver);
    }

    public Context getContext() {
        return mContext;
    }

    public boolean isWiFiAvailble() {
        return mWifiStatus;
    }

    public boolean isRDSAvailble() {
        return mRDSStatus;
    }

    public boolean isInternetAvailble() {
        return mInternetStatus;
    }

    public boolean isGPSLocationAvailble() {
        return mGPSStatus;
    }

    private boolean isValidGPSSource() {
        boolean valid = true;
        LocationProvider locProvider = mEngine.getLocationProvider();
        // A simulated position always counts as valid. Otherwise only an interpolated position
        // whose validity is CURRENT_LOCATION does.
        if (!locProvider.isSimulating()) {
            MutableEnum validity = new MutableEnum();
            locProvider.getInterpolatedPos(validity);
            if (validity.mValue != LocationProvider.Validity.CURRENT_LOCATION) {
                valid = false;
            }
        }
        return valid;
    }

    private boolean isValidRDSSource() {
        boolean valid = false;

        // Reception counts only when the delegate enables it and a traffic manager exists.
        if (mTrafficDelegate.trafficReceptionEnabled() && mTrafficManager != null) {
            String trafficStatus = mTrafficManager.getProperty("trafficStatus");
            // 1 is used when no status is available, 4 means traffic is being received
            int status = 1;
            try {
                // An empty property keeps the default. A non-numeric one is logged and also keeps
                // it, so both cases give false.
                if (!trafficStatus.isEmpty()) {
                    status = Integer.parseInt(trafficStatus);
                }
            } catch (NumberFormatException e) {
                Logger.i(TAG, "Invalid traffic status returned by Traffic Manager");
            }
            if (status == 4) {
                valid = true;
            }
        }
        return valid;
    }
}
