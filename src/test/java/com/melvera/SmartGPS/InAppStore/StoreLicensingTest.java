package com.melvera.SmartGPS.InAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Subscriptions.ProductListActivity;
import com.quanotra.AppUtils.InAppStore.LicensingClient.LicensingClientErrorCodes;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * The store and the licensing server as the app uses them (jobs 27-29): the product list shows the
 * local store's products, the server refuses a new account, and no setting makes a product
 * licensed.
 */
@RunWith(RobolectricTestRunner.class)
public class StoreLicensingTest {
    private MainApplication mApp;

    @Before
    public void setUp() {
        mApp = (MainApplication) RuntimeEnvironment.getApplication();
        // NavigatorService registers the parameters at the start; once per test here.
        ReflectionHelpers.setStaticField(EngineServiceParameters.class, "smInstance", null);
        EngineServiceParameters.registerInstance(new MainEngineServiceParams(mApp));
    }

    /** Initialises the store as EngineLoadActivity does, and gives its result. */
    private boolean initialise(StoreInstance store) throws Exception {
        CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
        store.initialise(result::complete);
        long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(10);
        while (!result.isDone() && System.nanoTime() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return result.get(0, TimeUnit.SECONDS);
    }

    @Test
    public void productListShowsTheStoreProductsWithPrices() throws Exception {
        assertTrue(initialise(mApp.getStoreInstance()));
        Intent intent = new Intent(mApp, ProductListActivity.class)
                .putExtra(ProductListActivity.INTENT_EXTRA_HEADER, R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN)
                .putExtra(ProductListActivity.INTENT_EXTRA_PRODUCT_LIST,
                        mApp.getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));

        ListView list = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get().findViewById(android.R.id.list);
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText());
        }
        assertEquals(Arrays.asList("Navigation $29.99", "Navigation subscription $9.99"), rows);
    }

    @Test
    public void creatingAnAccountIsRefused() throws Exception {
        StoreInstance store = mApp.getStoreInstance();
        CompletableFuture<LicensingClientErrorCodes> answer = new CompletableFuture<LicensingClientErrorCodes>();

        store.addUser("ann@example.com", "secret123", "Ann", "Lee", "GBR", "en", answer::complete);

        assertEquals(LicensingClientErrorCodes.GeneralFailure, answer.get(10, TimeUnit.SECONDS));
        assertFalse(store.isRegistered());
    }

    @Test
    public void registrationDetailsInTheSettingsLicenseNothing() throws Exception {
        StoreInstance.createRegistrationConfig(mApp).setRegistrationDetails("ann@example.com", "device", "user");
        StoreInstance store = mApp.getStoreInstance();
        assertTrue(initialise(store));
        CompletableFuture<LicensingClientErrorCodes> answer = new CompletableFuture<LicensingClientErrorCodes>();

        store.updateLicensesFromLicenseServer(answer::complete);

        assertEquals(LicensingClientErrorCodes.LoginRequired, answer.get(10, TimeUnit.SECONDS));
        assertFalse(store.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
    }
}
