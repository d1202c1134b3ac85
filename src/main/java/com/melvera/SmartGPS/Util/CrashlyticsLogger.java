/*
 * Sends log output to Crashlytics through one instance that is shared and created on first use.
 */
package com.melvera.SmartGPS.Util;

import com.crashlytics.android.Crashlytics;
import com.quanotra.Common.LogConsole;

public class CrashlyticsLogger extends LogConsole {
    private static CrashlyticsLogger mStaticInstance = null;

    @Override
    public void output(int priority, String tag, String msg) {
        Crashlytics.log(priority, tag, msg);
    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static LogConsole getInstance() {
        if (mStaticInstance == null) {
            mStaticInstance = new CrashlyticsLogger();
        }

        return mStaticInstance;
    }
}
