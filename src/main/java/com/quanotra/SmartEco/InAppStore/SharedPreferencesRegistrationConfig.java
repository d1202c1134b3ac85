/*
 * Stores the registration identity and both tokens in a SharedPreferences instance under key names
 * the caller supplies, so different key sets can share one preferences file. Every read goes
 * straight to the preferences, and every write sends all three values through one editor.
 */
package com.quanotra.SmartEco.InAppStore;

import android.content.SharedPreferences;

public class SharedPreferencesRegistrationConfig implements RegistrationConfig {

    private final String mPrefKeyMagellanId;
    private final String mPrefKeyDeviceToken;
	private final String mPrefKeyUserToken;
    private final SharedPreferences mPreferences;

    public SharedPreferencesRegistrationConfig(SharedPreferences preferences, String prefKeyMagellanId,
            String prefKeyDeviceToken, String prefKeyUserToken) {

        mPreferences = preferences;
        mPrefKeyMagellanId = prefKeyMagellanId;
        mPrefKeyDeviceToken = prefKeyDeviceToken;
		mPrefKeyUserToken = prefKeyUserToken;
    }

    @Override
    public String getMagellanID() {
        return mPreferences.getString(mPrefKeyMagellanId, "");
    }

    @Override
    public String getDeviceToken() {
        return mPreferences.getString(mPrefKeyDeviceToken, "");
    }
	
	@Override
    public String getUserToken() {
        // Unlike the other two getters, a missing user token comes back as null rather than an
        // empty string.
        return mPreferences.getString(mPrefKeyUserToken, null);
    }

    @Override
    public void setRegistrationDetails(String magellanID, String deviceToken, String userToken) {

        mPreferences.edit()
            .putString(mPrefKeyMagellanId, magellanID)
            .putString(mPrefKeyDeviceToken, deviceToken)
			.putString(mPrefKeyUserToken, userToken)
            .commit(); // Block until contents are persisted.
    }

}
