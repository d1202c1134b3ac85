/*
 * Records the app's version code in private SharedPreferences and exposes it beside the running
 * version code, so a caller can compare the two and call saveApplicationVersionCode to record the
 * current one. The current code is read once, in the constructor. A build whose code equals
 * DEVELOPER_APP_VERSION_CODE counts as a developer build: the saved value always reads back as
 * that same code, and saves are skipped.
 */
package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

import com.quanotra.SmartEco.Util.Assert;

public class BundleVersionChecker
{
    private static final int DEVELOPER_APP_VERSION_CODE = 9999999;

    private static final String KEY_SAVED_APP_VERSION_CODE = "BundleVersionChecker.KEY_SAVED_APP_VERSION_CODE";
    private static final String SHARED_PREFERENCE_NAME = BundleVersionChecker.class.getSimpleName();

    protected final SharedPreferences mPrefs;

    private final int mCurrentApplicationVersionCode;

    public BundleVersionChecker(Context context)
    {
        Assert.assertNotNull(context);
        mPrefs = context.getSharedPreferences(SHARED_PREFERENCE_NAME, Context.MODE_PRIVATE);
        mCurrentApplicationVersionCode = getApplicationVersionCode(context);
    }

    /**
     * Returns the versionCode of this app's own package, or 0 if the package manager cannot find
     * it.
     */
    public static int getApplicationVersionCode(Context context)
    {
        String packageName = context.getPackageName();
        int versionCode = 0;
        try
        {
            versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Hopefully never happens since it's our own application
        }
        return versionCode;
    }

    public final boolean isDeveloperBuild()
    {
        return getCurrentApplicationVersionCode() == DEVELOPER_APP_VERSION_CODE;
    }

    public final int getSavedApplicationVersionCode()
    {
        // Returns -1 when nothing has been saved yet, so on a first run a positive current code
        // compares unequal.
        return isDeveloperBuild() ? DEVELOPER_APP_VERSION_CODE : mPrefs.getInt(KEY_SAVED_APP_VERSION_CODE, -1);
    }

    public final int getCurrentApplicationVersionCode()
    {
        return mCurrentApplicationVersionCode;
    }

    public final void saveApplicationVersionCode()
    {
        // apply() writes to disk asynchronously, while the in-memory preferences update at once.
        if (!isDeveloperBuild())
            mPrefs.edit().putInt(KEY_SAVED_APP_VERSION_CODE, mCurrentApplicationVersionCode).apply();
    }
}
