package com.melvera.SmartGPS.InAppStore;

import android.content.Context;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.InAppStore.RegistrationConfig;
import com.quanotra.SmartEco.InAppStore.SharedPreferencesRegistrationConfig;

/**
 * The app's store: the licensing server knows it by the SKU package name, and it calls the cloud
 * with the API key of the QuareRex settings. Create it only after NavigatorService has registered
 * the engine parameters.
 */
public class StoreInstance extends BaseStoreInstance {

    private static final String PREF_KEY_MAGELLAN_ID = "com.melvera.SmartGPS.InAppStore.StoreInstance.MagellanID";
    private static final String PREF_KEY_DEVICE_TOKEN = "com.melvera.SmartGPS.InAppStore.StoreInstance.DeviceToken";
    private static final String PREF_KEY_USER_TOKEN = "com.melvera.SmartGPS.InAppStore.StoreInstance.UserToken";

    public StoreInstance(MainApplication application) {
        super(application,
              application.getString(R.string.ID_PACKAGE_NAME),
              MainEngineServiceParams.getInstance().getQuareRexConfig().mApiKey,
              createRegistrationConfig(application));
    }

    /**
     * The registration details, kept in the default preferences. Every config made here reads and
     * writes the same values.
     */
    public static RegistrationConfig createRegistrationConfig(Context context) {
        return new SharedPreferencesRegistrationConfig(PreferenceManager.getDefaultSharedPreferences(context),
                PREF_KEY_MAGELLAN_ID, PREF_KEY_DEVICE_TOKEN, PREF_KEY_USER_TOKEN);
    }
}
