/*
 * Supplies gas-station settings to callers of GasSettingsProvider. The fuel type is read from the
 * app's default shared preferences, while the sort order and the enabled and disabled brand lists
 * come only from string resources. Preference edits are passed on to registered OnChangeListener
 * objects. Adding, removing and dispatching all lock this instance, so the listener set is not
 * changed while it is being iterated.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quanotra.SmartEco.LocalDataPoint.GasSettingsProvider;

import java.util.HashSet;

public class GasSquareGasSettingsProvider implements GasSettingsProvider
{
	private final Context mContext;
    private final SharedPreferences mSettings;
    
	/**
	 * Guarded by this instance's monitor. Because it is a HashSet, a listener added twice is
	 * notified once and is removed by a single call.
	 */
	private HashSet<OnChangeListener> mOnChangeListeners;
	
	public GasSquareGasSettingsProvider(Context context){
		mSettings = PreferenceManager.getDefaultSharedPreferences(context);
		mContext = context;
		mOnChangeListeners = new HashSet<OnChangeListener>();
		
		// Field initializers run before the constructor body, so the listener is already set here.
		// SharedPreferences holds registered listeners weakly, so keeping it in a field keeps it
		// reachable for as long as this provider is.
		mSettings.registerOnSharedPreferenceChangeListener(mOnSharedPreferenceChangeListener);
	}
	
	
	public synchronized void addOnChangeListener(OnChangeListener onChangeListener) {
		mOnChangeListeners.add(onChangeListener);
	}
	
	public synchronized void removeOnChangeListener(OnChangeListener onChangeListener)
	{
		mOnChangeListeners.remove(onChangeListener);
	}

	public String getFuelType()
	{
		String value =  mSettings.getString(mContext.getResources().getString(R.string.ID_SETTING_GAS_FUEL_TYPE), mContext.getResources().getString(R.string.ID_SETTING_GAS_FUEL_TYPE_DEFAULT));
		return value;
	}

	@Override
	public String getSortOrder() {
		return mContext.getResources().getString(R.string.ID_SETTING_GAS_SORT_BY_DEFAULT);
	}


	@Override
	public String[] getEnabledBrandList() {
		String value = mContext.getResources().getString(R.string.ID_SETTING_GAS_LIST_DEFAULT);
		// Splitting an empty string yields one empty element, so this check is what makes an empty
		// resource give zero brands.
		if (value.length() == 0) {
			return new String[0];
		}
		
		else {
			// separate the string by delimiter '|'
			final String[] list = value.split("[|]");
			// The pattern is the character class [|], so the bar is matched literally rather than
			// as regex alternation: "A|B" yields {"A","B"}, and split drops trailing empty fields.
			return list;
		}
	}


	@Override
	public String[] getDisabledBrandList() {
		String value = mContext.getResources().getString(R.string.ID_SETTING_GAS_NOT_IN_LIST_DEFAULT);
		if (value.length() == 0) {
			return new String[0];
		}
		
		else {
			// separate the string by delimiter '|'
			final String[] list = value.split("[|]");
			return list;
		}
	}


	private final SharedPreferences.OnSharedPreferenceChangeListener mOnSharedPreferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) 
        {
			// Locks the same monitor as addOnChangeListener and removeOnChangeListener, and
			// listeners are called while that lock is held.
			synchronized (GasSquareGasSettingsProvider.this) 
			{
				if (mOnChangeListeners.isEmpty()){
					return;
				}
				
				// The key is compared with each setting's string resource. Any other key is
				// ignored, and a match calls the matching method once on every listener.
				if (key.equals(mContext.getResources().getString(R.string.ID_SETTING_GAS_FUEL_TYPE))) {
					for (OnChangeListener listener : mOnChangeListeners) {
						listener.onFuelTypeChange();
					}
					
				}
				else if (key.equals(mContext.getResources().getString(R.string.ID_SETTING_GAS_SORT_BY))) {
					for (OnChangeListener listener : mOnChangeListeners) {
						listener.onSortOrderChange();
					}

				} 
				
				else if (key.equals(mContext.getResources().getString(R.string.ID_SETTING_GAS_LIST))) {
					for (OnChangeListener listener : mOnChangeListeners) {
						listener.onEnabledBrandListChange();
					}

				} 
				else if (key.equals(mContext.getResources().getString(R.string.ID_SETTING_GAS_NOT_IN_LIST))) {
					for (OnChangeListener listener : mOnChangeListeners) {
						listener.onDisabledBrandListChange();
					}

				} 
				
			}
        }
	};
	
	
}
