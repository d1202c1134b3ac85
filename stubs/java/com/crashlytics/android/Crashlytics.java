/*
 * Stand-in for the Crashlytics 1.x crash reporter (not served by any registry): start() does nothing,
 * log() writes the line to android.util.Log.
 */
package com.crashlytics.android;

import android.content.Context;
import android.util.Log;

public class Crashlytics {
	public static void start(Context context) {
	}

	public static void log(int priority, String tag, String msg) {
		Log.println(priority, tag, msg);
	}
}
