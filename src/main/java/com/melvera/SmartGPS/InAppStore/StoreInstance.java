package com.melvera.SmartGPS.InAppStore;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingServerAddPurchaseResponse;
import com.quanotra.SmartEco.InAppStore.BaseStoreInstance;
import com.quanotra.SmartEco.InAppStore.RegistrationConfig;
import com.quanotra.SmartEco.InAppStore.SharedPreferencesRegistrationConfig;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.billing.StoreBilling;

/**
 * The app's store: the licensing server knows it by the SKU package name, and it calls the cloud
 * with the API key of the QuareRex settings. Create it only after NavigatorService has registered
 * the engine parameters.
 */
public class StoreInstance extends BaseStoreInstance {

    private static final String LOG_TAG = "StoreInstance";

    private static final String PREF_KEY_MAGELLAN_ID = "com.melvera.SmartGPS.InAppStore.StoreInstance.MagellanID";
    private static final String PREF_KEY_DEVICE_TOKEN = "com.melvera.SmartGPS.InAppStore.StoreInstance.DeviceToken";
    private static final String PREF_KEY_USER_TOKEN = "com.melvera.SmartGPS.InAppStore.StoreInstance.UserToken";

    /** The receipt type under which a purchase made through the store's billing is recorded. */
    private static final String RECEIPT_TYPE = "GooglePlay";
    /** The extra holding the purchase data in the result of the store's purchase screen. */
    private static final String EXTRA_PURCHASE_DATA = "INAPP_PURCHASE_DATA";

    /**
     * Receives the outcome of prePurchase and of postPurchase.
     */
    public interface PurchaseAdapter {
        enum ResultCode {
            Success,
            /** The store's billing is not available or did not sell the product. */
            BillingError,
            /** No user is signed in, or the licensing server refused the user. */
            LoginError,
            /** Any other failure, such as the licensing server refusing the purchase. */
            GeneralError
        }

        void onPurchased(ResultCode result);
    }

    /**
     * Receives the prices of getPricesAndAvailability: product id to price, a null or missing
     * price meaning the product is not available.
     */
    public interface GetPriceAndAvailabilityListAdapter {
        void onResult(Map<String, String> list);

        void onError(PurchaseAdapter.ResultCode error);
    }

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

    /**
     * Asks the store's billing for the price of each product. The answer comes on the main thread.
     */
    public void getPricesAndAvailability(final List<String> productIds, final GetPriceAndAvailabilityListAdapter listener) {
        executeOperation(new Runnable() {
            @Override
            public void run() {
                final Map<String, String> prices = new HashMap<String, String>();
                for (String productId : productIds) {
                    prices.put(productId, StoreBilling.getPrice(productId));
                }
                listener.onResult(prices);
            }
        });
    }

    /**
     * First stage of a purchase: opens the store's purchase screen, which answers the activity
     * through onActivityResult with request code 1001. Success means the screen is open. A purchase
     * is recorded for the signed-in user, so without one the answer is LoginError.
     */
    public void prePurchase(final String productId, final Activity activity, final PurchaseAdapter adapter) {
        executeOperation(new Runnable() {
            @Override
            public void run() {
                if (!isRegistered()) {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.LoginError);
                } else if (startBillingPurchase(productId, activity)) {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.Success);
                } else {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.BillingError);
                }
            }
        });
    }

    /**
     * Second stage: records the purchase in the result of the store's purchase screen with the
     * licensing server, then fetches the licences again.
     */
    public void postPurchase(final String productId, Intent data, final PurchaseAdapter adapter) {
        final String receipt = data != null ? data.getStringExtra(EXTRA_PURCHASE_DATA) : null;
        if (receipt == null) {
            Logger.w(LOG_TAG, "No purchase data for " + productId);
            executeOperation(new Runnable() {
                @Override
                public void run() {
                    adapter.onPurchased(PurchaseAdapter.ResultCode.BillingError);
                }
            });
            return;
        }

        mLicensingClientInstance.sendAddPurchaseRequest(productId, RECEIPT_TYPE, receipt, new BaseLicensingClientResponseHandler() {
            @Override
            public void onLicensingServerAddPurchaseResponse(LicensingServerAddPurchaseResponse response) {
                final LicensingClientErrorCodes errorCode = response.getErrorCode();
                if (errorCode == LicensingClientErrorCodes.Success) {
                    updateLicensesFromLicenseServer(null);
                } else {
                    Logger.w(LOG_TAG, "Purchase of " + productId + " not recorded: " + errorCode);
                }
                adapter.onPurchased(toResultCode(errorCode));
                destroy();
            }

            @Override
            public void onLicensingServerError() {
                Logger.w(LOG_TAG, "Purchase of " + productId + " not recorded: no answer");
                adapter.onPurchased(PurchaseAdapter.ResultCode.GeneralError);
                destroy();
            }
        });
    }

    /**
     * The developer store's fake purchase flow is not part of this build: every purchase goes
     * through the store's purchase screen.
     */
    public boolean isFakePurchaseFlowUsed() {
        return false;
    }

    private static PurchaseAdapter.ResultCode toResultCode(LicensingClientErrorCodes errorCode) {
        switch (errorCode) {
            case Success:
                return PurchaseAdapter.ResultCode.Success;
            case LoginRequired:
            case LoginFailed:
                return PurchaseAdapter.ResultCode.LoginError;
            default:
                return PurchaseAdapter.ResultCode.GeneralError;
        }
    }

    /**
     * Opens the store billing's purchase screen for the product, which answers the activity with
     * request code 1001; the billing stand-in opens none.
     */
    private boolean startBillingPurchase(String productId, Activity activity) {
        return StoreBilling.startPurchase(productId);
    }
}
