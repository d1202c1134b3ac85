/*
 * Initialises the app's store, then opens ProductListActivity with the navigation feature's
 * product list and reads each row's title and price. setUp clears the static parameters singleton
 * and registers fresh parameters before each test, so the store and screens can find them. The
 * initialise helper turns the store's result callback into a future and idles until it completes,
 * so the product list is opened only after the store reports success.
 */
package com.melvera.SmartGPS.InAppStore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.AppStart;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MainEngineServiceParams;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Subscriptions.ProductListActivity;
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

/**
 * The store as the app uses it (jobs 28, 29): once initialised, the product list shows the local
 * store's products with their prices.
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
        // The store reports through a callback that may come later, so the future is completed
        // from it and AppStart.idleUntil runs until it is done; get then returns the reported
        // result at once.
        CompletableFuture<Boolean> result = new CompletableFuture<Boolean>();
        store.initialise(result::complete);
        AppStart.idleUntil(result::isDone);
        return result.get();
    }

    @Test
    public void productListShowsTheStoreProductsWithPrices() throws Exception {
        assertTrue(initialise(mApp.getStoreInstance()));
        Intent intent = new Intent(mApp, ProductListActivity.class)
                .putExtra(ProductListActivity.INTENT_EXTRA_HEADER, R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN)
                .putExtra(ProductListActivity.INTENT_EXTRA_PRODUCT_LIST,
                        mApp.getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));

        ListView list = Robolectric.buildActivity(ProductListActivity.class, intent).setup().get().findViewById(android.R.id.list);
        // Idles the main looper so any work posted during the activity's setup has run before the
        // adapter is read.
        shadowOf(Looper.getMainLooper()).idle();

        List<String> rows = new ArrayList<String>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Each row is built from the adapter with no recycled view, so rows off screen are
            // read too, each as "title price".
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.title)).getText() + " " + ((TextView) row.findViewById(R.id.price)).getText());
        }
        // Both products must appear in this order with exactly these prices; an extra product or a
        // changed order fails the test.
        assertEquals(Arrays.asList("Navigation $29.99", "Navigation subscription $9.99"), rows);
    }
}
