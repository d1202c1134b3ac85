/*
 * Decides for each alert type whether a safety alert is shown. It reads boolean preferences whose
 * keys are a resource prefix plus a type name, and every preference defaults to false. A shared
 * flag changed through setEnabled turns off the premium alert types.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.SharedPreferences;

import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.SmartEco.LocalDataPoint.SafetyAlertTypeFilter;

import java.util.concurrent.atomic.AtomicBoolean;

public class AlertsFilter implements SafetyAlertTypeFilter {

	private final SharedPreferences mSettings;
	private final String mPreferencePrefix;
    
	/**
	 * Atomic, so a change made by setEnabled on one thread is seen by readers on another.
	 */
	AtomicBoolean mFilteringEnabled = new AtomicBoolean( true );
	
	public AlertsFilter( final SharedPreferences settings, final Context context ) {
		mSettings = settings;
		mPreferencePrefix = context.getString( R.string.ID_PREFERENCE_CONTENT_ALERTS_PREFIX );
	}
	
	@Override
	public boolean isAlertEnabled( final SafetyAlert.Type type ) {

	    // When filtering is disabled, premium types are rejected before any preference is read.
	    if( SkuSpecific.isPremiumAlert( type ) && !mFilteringEnabled.get() ) {
	        return false;
	    }
	    
		// The four speed trap and police types share the "TYPE_SPEED_TRAP" key, and the school
		// zone point uses "TYPE_SCHOOL_ZONE". Every other type uses the prefix plus its own enum
		// name.
		switch( type ) {
			case TYPE_SPEED_TRAP_CONSTRUCTION:
			case TYPE_SPEED_TRAP_SCHOOL_ZONE:
			case TYPE_SPEED_COP_CAR:
			case TYPE_SPEED_COP_MOTORCYCLE :
				return mSettings.getBoolean( mPreferencePrefix + "TYPE_SPEED_TRAP", false ); 
			case TYPE_SCHOOL_ZONE_POINT:
				return mSettings.getBoolean( mPreferencePrefix + "TYPE_SCHOOL_ZONE", false );
			default:
				return mSettings.getBoolean( mPreferencePrefix + type.name(), false );
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
	    mFilteringEnabled.set( enabled );
	}

    @Override
    public boolean isEnabled() {
        return mFilteringEnabled.get();
    }
}
