package com.melvera.SmartGPS.Settings;

import android.content.Context;

import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.Alerts.SafetyAlert;

/**
 * Class for SKU specific logic.
 */
public class SkuSpecific {

    /**
     * Defines whether Safety alerts are available for current SKU.
     * @param context Context.
     * @param storeInstance Reference to store instance.
     * @return {@code true} if current SKU supports Safety alerts, and {@code false} otherwise.
     */
    public static boolean isSafetyAlertsFeatureAvailable(Context context, StoreInstance storeInstance) {
        // The whole SKU list from resources is passed to the store's licence check.
        String skuList[] = context.getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST);

        return storeInstance.isLicensed(skuList);
    }

    /**
     * Defines whether passed Safety Alert type is premium.
     * @param type  Safety alert type.
     * @return {@code true} if provided Safety Alert type is Premium.
     */
    public static boolean isPremiumAlert(SafetyAlert.Type type) {
        // Every alert type is treated as premium; the type argument is not consulted.
        return true;
    }

    /**
     * Defines whether Safety Alerts are restricted to the country of origin.
     * @return boolean. true if Safety Alerts are restricted to the country of origin
     */
    public static boolean isRestrictedToCountryOfOrigin() {
        // Fixed to true for this build.
        return true;
    }
}
