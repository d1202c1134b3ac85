/*
 * Maps a stored preference string to an AllowedNetworks value by comparing it with the three entry
 * strings from the app resources.
 */
package com.melvera.SmartGPS;

import android.content.Context;

import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

public final class AllowedNetworksUtils {
    public static NetworkConnectivity.AllowedNetworks getAllowedNetworks(
            final Context context,
            final String settingValue) {

        // Both arguments must be non-null.
        Assert.assertNotNull(context);
        Assert.assertNotNull(settingValue);

        final NetworkConnectivity.AllowedNetworks allowedNetworks;

        if (settingValue.equals(context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_WIFI_ONLY))) {
            allowedNetworks = NetworkConnectivity.AllowedNetworks.WIFI_ONLY;
        } else if (settingValue.equals(context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_NONE))) {
            allowedNetworks = NetworkConnectivity.AllowedNetworks.NONE;
        } else if (settingValue.equals(context.getString(R.string.ID_ALLOWED_NETWORKS_ENTRY_ALL))) {
            allowedNetworks = NetworkConnectivity.AllowedNetworks.ANY_NETWORK;
        } else {
            Assert.fail();
            allowedNetworks = null;
        }

        return allowedNetworks;
    }
}
