package com.melvera.SmartGPS.Settings;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.Activity.BasePreferenceActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Subscriptions.ProductListActivity;
import com.melvera.SmartGPS.Subscriptions.UpdateLicensesCallback;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.EML.Engine;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance.UpdateLicensesHandler;
import com.quanotra.SmartEco.Util.Logger;

import java.util.Locale;

/**
 * The settings screen (res/xml/settings.xml): the preferences the app reads, the registration
 * header, product info, the licence agreement, the acknowledgements and the product list. Started
 * with the action HEADER_REGISTRATION it shows the registration header alone.
 */
public class SettingsActivity extends BasePreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, UpdateLicensesHandler {

    private static final String LOG_TAG = "SettingsActivity";

    private static final String ACTION_HEADER_REGISTRATION = "com.melvera.SmartGPS.Settings.SettingsActivity.HEADER_REGISTRATION";

    /**
     * Key of the entry that opens the product list.
     */
    private static final String KEY_PRODUCTS = "products";

    /**
     * The licence update started by the products entry; null when none is pending.
     */
    private UpdateLicensesCallback mUpdateLicensesCallback;

    /**
     * Stores the default of each setting that has no value yet. The defaults in
     * res/xml/settings.xml are the ones the readers fall back to.
     */
    public static void setupDefaultPreferences(Context context) {
        PreferenceManager.setDefaultValues(context, R.xml.settings, false);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (ACTION_HEADER_REGISTRATION.equals(getIntent().getAction())) {
            setTitle(R.string.ID_SETTINGS_REGISTRATION);
            addPreferencesFromResource(R.xml.settings_registration);
        } else {
            setTitle(R.string.ID_SETTINGS_HEADER);
            addPreferencesFromResource(R.xml.settings);
            addPOIVisibilityPreferences((PreferenceCategory) findPreference("POIVisibility"));
            findPreference(KEY_PRODUCTS).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    showProducts();
                    return true;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
        // A result that arrived while paused is delivered now.
        if (mUpdateLicensesCallback != null) {
            mUpdateLicensesCallback.setListener(this);
        }
    }

    @Override
    protected void onPause() {
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        if (mUpdateLicensesCallback != null) {
            mUpdateLicensesCallback.setListener(null);
        }
        super.onPause();
    }

    /**
     * The engine takes the units when it starts; a change made here is passed on at once, so the
     * screens that format distances show the new units.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (getString(R.string.PREF_KEY_UNITS).equals(key)) {
            final MainEngineServiceParams params = MainEngineServiceParams.getInstance();
            final Engine engine = EngineManager.getEngineManager().getEngine();
            if (params != null && engine != null) {
                engine.setUnits(params.getEngineUnits());
            }
        }
    }

    /**
     * The licences are fetched first, so the product list shows the latest expiry. A second click
     * while they are fetched does nothing.
     */
    private void showProducts() {
        if (mUpdateLicensesCallback == null) {
            mUpdateLicensesCallback = new UpdateLicensesCallback(this);
            ((MainApplication) getApplication()).getStoreInstance().updateLicensesFromLicenseServer(mUpdateLicensesCallback);
        }
    }

    /**
     * Opens the product list whatever the licensing server answered; the list itself asks the user
     * to sign in when a purchase needs it.
     */
    @Override
    public void onLicensesUpdated(LicensingClientErrorCodes errorCode) {
        mUpdateLicensesCallback = null;
        if (errorCode != LicensingClientErrorCodes.Success) {
            Logger.w(LOG_TAG, "Licences not updated: " + errorCode);
        }

        final Intent intent = new Intent(this, ProductListActivity.class);
        intent.putExtra(ProductListActivity.INTENT_EXTRA_HEADER, R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);
        intent.putExtra(ProductListActivity.INTENT_EXTRA_ICON, R.drawable.adp_settingsactivity_purchases_icon);
        intent.putExtra(ProductListActivity.INTENT_EXTRA_PRODUCT_LIST, getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
        startActivity(intent);
    }

    /** One switch per POI icon type, under the key PoiVisibilityProvider reads ("POIVisibility." + type). */
    private void addPOIVisibilityPreferences(PreferenceCategory category) {
        for (POIIconType type : POIIconType.values()) {
            if (type == POIIconType.POIIconType_UNKNOWN || type == POIIconType.POIIconType_NUM) {
                continue;
            }
            String name = type.name().substring("POIIconType_".length()).replace('_', ' ').toLowerCase(Locale.US);
            CheckBoxPreference visible = new CheckBoxPreference(this);
            visible.setKey("POIVisibility." + type.name());
            visible.setTitle(Character.toUpperCase(name.charAt(0)) + name.substring(1));
            visible.setDefaultValue(false);
            category.addPreference(visible);
        }
    }
}
