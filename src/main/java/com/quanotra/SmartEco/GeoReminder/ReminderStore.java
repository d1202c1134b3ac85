package com.quanotra.SmartEco.GeoReminder;

import android.content.Context;
import android.content.SharedPreferences;

import com.quanotra.SmartEco.Util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The reminders installed on a reminder service, kept in SharedPreferences so they survive a
 * restart of the service. Each reminder is one JSON string under its prefixed ID.
 */
public class ReminderStore {
	
	private static final String TAG = ReminderStore.class.getName();
	
	/**
	 * Sets the reminder entries apart from other values in the same preferences file.
	 */
	private static final String KEY_PREFIX = "reminder:";
	
	private static final String KEY_NAME = "name";
	private static final String KEY_TEXT = "text";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_RADIUS = "radius";
	private static final String KEY_TYPE = "type";
	
	private final SharedPreferences mPreferences;
	
	public ReminderStore(Context aContext, String aPreferencesName) {
		mPreferences = aContext.getSharedPreferences(aPreferencesName, Context.MODE_PRIVATE);
	}
	
	/**
	 * Entries that cannot be read are logged and skipped.
	 */
	public List<Reminder> restoreAll() {
		List<Reminder> result = new LinkedList<Reminder>();
		for (Map.Entry<String, ?> entry : mPreferences.getAll().entrySet()) {
			if (entry.getKey().startsWith(KEY_PREFIX)) {
				try {
					JSONObject json = new JSONObject((String)entry.getValue());
					result.add(new Reminder(
						json.getString(KEY_NAME),
						json.getString(KEY_TEXT),
						json.getDouble(KEY_LATITUDE),
						json.getDouble(KEY_LONGITUDE),
						json.getInt(KEY_RADIUS),
						Reminder.ReminderType.valueOf(json.getString(KEY_TYPE))));
				} catch (JSONException | IllegalArgumentException exc) {
					Logger.e(TAG, "Could not restore reminder " + entry.getKey(), exc);
				}
			}
		}
		return result;
	}
	
	/**
	 * Replaces any reminder stored under the same ID.
	 */
	public void save(Reminder aReminder) {
		try {
			JSONObject json = new JSONObject();
			json.put(KEY_NAME, aReminder.getName());
			json.put(KEY_TEXT, aReminder.getText());
			json.put(KEY_LATITUDE, aReminder.getLatitude());
			json.put(KEY_LONGITUDE, aReminder.getLongitude());
			json.put(KEY_RADIUS, aReminder.getRadius());
			json.put(KEY_TYPE, aReminder.getType().name());
			mPreferences.edit().putString(KEY_PREFIX + aReminder.getId(), json.toString()).commit();
		} catch (JSONException exc) {
			Logger.e(TAG, "Could not save reminder " + aReminder.getId(), exc);
		}
	}
	
	public void delete(String aReminderId) {
		mPreferences.edit().remove(KEY_PREFIX + aReminderId).commit();
	}
}
