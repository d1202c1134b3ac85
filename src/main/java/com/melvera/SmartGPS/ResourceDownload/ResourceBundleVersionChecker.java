package com.melvera.SmartGPS.ResourceDownload;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.SparseArray;

/**
 * Check for suitable resource bundle version
 */
public final class ResourceBundleVersionChecker extends BundleVersionChecker {
    private final String mVersionCheckerSavedKey;

    public ResourceBundleVersionChecker(Context context, BundleProvider bp) {
        super(context);

        mVersionCheckerSavedKey = bp.getVersionCheckerSavedKey();
    }

    /**
     * Get currently saved resource bundle version code.
     *
     * @return  Currently saved resource bundle version code
     */
    public int getSavedResourceBundleVersionCode() {
        return mPrefs.getInt(mVersionCheckerSavedKey, -1);
    }

    /**
     * Save resource bundle version code
     *
     * @param newBundleCode Version code to save
     */
    public void saveResourceBundleVersionCode(final int newBundleCode) {
        // Developer builds never persist the code. apply() writes asynchronously.
        if (!isDeveloperBuild()) {
            SharedPreferences.Editor editor = mPrefs.edit();
            editor.putInt(mVersionCheckerSavedKey, newBundleCode).apply();
        }
    }

    /**
     * Picks the highest server version that is newer than the saved one and not above the
     * application version code. For app 30, saved 20 and server keys 18, 25, 31 the result is 25.
     * Returns -1 when nothing qualifies, including when the best candidate equals the saved code.
     */
    public int getSuitableResourceKey(SparseArray<?> resourceMap) {
        int highestCode = getCurrentApplicationVersionCode();
        int currentResourceVersionCode = getSavedResourceBundleVersionCode();
        int suitableResourceKey = currentResourceVersionCode;

        int resourceMapSize = resourceMap.size();
        for (int i=0; i<resourceMapSize; i++) {
            int resourceVersionCode = resourceMap.keyAt(i);

            boolean shouldUpdate = canUpdateResources(highestCode, suitableResourceKey, resourceVersionCode);
            if (shouldUpdate) {
                suitableResourceKey = resourceVersionCode;
            }
        }

        // Transform the return value if it is the same as currentResourceVersionCode
        if (suitableResourceKey == currentResourceVersionCode) {
            suitableResourceKey = -1;
        }

        return suitableResourceKey;
    }

    public static boolean canUpdateResources(int applicationVersionCode, int localResourceVersionCode, int serverResourceVersionCode) {
        // Values to simplify conditional
        boolean isUpdateNeeded = (serverResourceVersionCode > localResourceVersionCode);
        boolean canUpdate = (serverResourceVersionCode <= applicationVersionCode);

        return isUpdateNeeded && canUpdate;
    }
}
