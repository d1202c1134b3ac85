package com.quanotra.SmartEco.Util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.quanotra.EML.NetworkUsageMode;

public class NetworkConnectivity {
    
    /**
     * The types of network the user allows to be used.
     */
    public enum AllowedNetworks {
        ANY_NETWORK, WIFI_ONLY, NONE;
        
        // this method converts an integer into an AllowedNetworks enum value
        public static AllowedNetworks fromInt(int aValue) {
            // Relies on declaration order: 0 is ANY_NETWORK, 1 WIFI_ONLY, 2 NONE. Reordering
            // constants changes the meaning of stored values. An out-of-range value throws
            // ArrayIndexOutOfBoundsException.
            return AllowedNetworks.values()[aValue];
        }
    }

    /**
     * Determines whether the internet is accessible
     * 
     * @param aAllowedNetworkSetting 
     *        the types of network usage the user has allowed.
     * @param aConnectivityManager 
     *        instance of the connectivity service
     * @return true if an allowed network is connected otherwise false
     */
    public static boolean determineConnectivity(AllowedNetworks aAllowedNetworkSetting,
        ConnectivityManager aConnectivityManager) {
        NetworkUsageMode currentNetworkUsageMode = determineNetworkUsageMode(aAllowedNetworkSetting,
            aConnectivityManager);
        // Both LOW (mobile) and NORMAL count as connected.
        return currentNetworkUsageMode != NetworkUsageMode.NETWORK_USAGE_MODE_NONE;
    }

    public static NetworkUsageMode determineNetworkUsageMode(AllowedNetworks aAllowedNetworkSetting,
        ConnectivityManager aConnectivityManager) {
        NetworkUsageMode currentNetworkUsageMode = null;
        // NONE returns before the connectivity manager is queried, so the manager may be null only
        // in this case.
        if (aAllowedNetworkSetting.equals(AllowedNetworks.NONE)) {
            currentNetworkUsageMode = NetworkUsageMode.NETWORK_USAGE_MODE_NONE;
        } else {
            // check if we have access to the internet via Mobile or WiFi
            NetworkInfo activeNetwork = aConnectivityManager.getActiveNetworkInfo();

            // No active network, or one that is not connected, counts as no usage.
            if (null != activeNetwork && activeNetwork.isConnected()) {
                switch (activeNetwork.getType()) {
                // Mobile network
                case ConnectivityManager.TYPE_MOBILE:
                    if (aAllowedNetworkSetting.equals(AllowedNetworks.WIFI_ONLY)) {
                        currentNetworkUsageMode = NetworkUsageMode.NETWORK_USAGE_MODE_NONE;
                    } else {
                        currentNetworkUsageMode = NetworkUsageMode.NETWORK_USAGE_MODE_LOW;
                    }
                    break;
                // Wifi and other networks
                default:
                    // Any connected non-mobile type is treated as normal usage, even under
                    // WIFI_ONLY.
                    currentNetworkUsageMode = NetworkUsageMode.NETWORK_USAGE_MODE_NORMAL;
                    break;
                }
            } else {
                currentNetworkUsageMode = NetworkUsageMode.NETWORK_USAGE_MODE_NONE;
            }
        }
        return currentNetworkUsageMode;
    }

}
