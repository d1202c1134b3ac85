/*
 * Sets up safety alert providers for an engine and keeps the alert manager's network usage mode in
 * line with the user's update preference and the current connectivity. The constructor runs
 * provider setup and turns off updates for each alert type whose provider is PhantomALERT. It then
 * applies the setting once and registers a preference listener and a connectivity receiver, both
 * of which reapply it. destroy undoes both registrations.
 */
package com.melvera.SmartGPS.Settings;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.AllowedNetworksUtils;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Alerts.SafetyAlertsManager;
import com.quanotra.EML.Engine;
import com.quanotra.EML.NetworkUsageMode;
import com.quanotra.SmartEco.SafetyAlerts.ISafetyAlertsSetupConfig;
import com.quanotra.SmartEco.SafetyAlerts.SafetyAlertsSetupUtil;
import com.quanotra.SmartEco.Util.NetworkConnectivity;

import java.util.Map;

/**
 * Class that handles Safety Alert setup & renewal.
 */
public final class SafetyAlertsSetupManager {

    private final SafetyAlertsManager mSafetyAlertsManager;
    private final Context mContext;
    private final ConnectivityManager mConnectivityManager;
    private final SharedPreferences mSharedPreferences;
    private final String mAlertUpdatesSettingKey;
    private final String mAlertUpdatesDefaultType;

    /**
     * Kept in a field because SharedPreferences holds registered listeners only weakly; as a
     * local, the listener could be collected and stop firing.
     */
    @SuppressWarnings("FieldCanBeLocal")
    private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

        @Override
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
            // Only the safety alert updates key triggers a reapply; changes to other preferences
            // are ignored.
            if (key.equals(mAlertUpdatesSettingKey)) {
                applyAlertsUpdatesSetting();
            }
        }

    };

    @SuppressWarnings("FieldCanBeLocal")
    private final BroadcastReceiver mNetworkConnectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Any connectivity change reapplies the setting, since the resulting mode depends on
            // which network is up as well as on the preference.
            applyAlertsUpdatesSetting();
        }
    };

    public SafetyAlertsSetupManager(Context context, Engine engine) {
        mContext = context;
        mConnectivityManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        mSharedPreferences = PreferenceManager.getDefaultSharedPreferences(mContext);
        mAlertUpdatesSettingKey = mContext.getString(R.string.PREF_KEY_SAFETY_ALERT_UPDATES);
        mAlertUpdatesDefaultType = mContext.getString(R.string.ID_SAFETY_ALERTS_UPDATES_DEFAULT_ENTRY);

        mSafetyAlertsManager = engine.getSafetyAlertsManager();

        SafetyAlertsSetupConfig safetyAlertsSetupConfig = new SafetyAlertsSetupConfig(mContext);
        SafetyAlertsSetupUtil safetyAlertSetupUtil = new SafetyAlertsSetupUtil(engine, safetyAlertsSetupConfig, null);
        safetyAlertSetupUtil.setupAllProviders();

        Map<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> alertConfigMap = safetyAlertsSetupConfig.getAlertConfigs();

        //disable updates for PhantomALERT provider
        for (Map.Entry<SafetyAlert.Type, ISafetyAlertsSetupConfig.AlertConfig> entry : alertConfigMap.entrySet()) {
            if (entry.getValue().mProviderType == ISafetyAlertsSetupConfig.ProviderType.PhantomALERT)
                mSafetyAlertsManager.enableUpdateByProvider(entry.getKey(), false);
        }
        // Applied once here so the mode is set before any preference or connectivity event
        // arrives.
        applyAlertsUpdatesSetting();

        // Registered only after the first apply, so each later change of the preference or of
        // connectivity recomputes the mode.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mContext.registerReceiver(mNetworkConnectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Cleans up before disposal.
     */
    public void destroy() {
        // Removes both registrations made by the constructor; after this the network usage mode is
        // no longer updated.
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
        mContext.unregisterReceiver(mNetworkConnectivityReceiver);
    }

    /**
     * Applies preferred connectivity settings for Safety Alert update.
     */
    private void applyAlertsUpdatesSetting() {
        // Falls back to the resource default entry when the preference has never been stored.
        String itemKey = mSharedPreferences.getString(mAlertUpdatesSettingKey, mAlertUpdatesDefaultType);
        NetworkConnectivity.AllowedNetworks allowedNetworks = AllowedNetworksUtils.getAllowedNetworks(mContext, itemKey);
        // The mode depends on both the networks allowed for the chosen entry and the networks the
        // connectivity manager currently reports.
        NetworkUsageMode networkUsageMode = NetworkConnectivity.determineNetworkUsageMode(allowedNetworks, mConnectivityManager);

        mSafetyAlertsManager.setNetworkUsageMode(networkUsageMode);
    }
}
