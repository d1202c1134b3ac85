/*
 * Robolectric tests that walk from the app's start through the register prompt, settings, account
 * forms, products, product information and legal texts, and assert what each screen or dialog
 * shows. start launches the app and answers its GPS prompt; tap, tapIcon, pick, type and text act
 * on the dialog that shows or otherwise on the top screen, and tap and pick settle the activity
 * stack before the next assertion. TestBilling shadows StoreInstance's purchase start only in the
 * test that configures it: it passes through to the real method until that test sets sPaid, and
 * after that it opens PURCHASE_SCREEN. stop clears sPaid and stops the app after every test.
 */
package com.melvera.SmartGPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.Registration.UseAccountActivity;
import com.melvera.SmartGPS.Settings.SettingsActivity;

import launch.ActivityManagerStandIn;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Settings, account and products as the user reaches them from the start (jobs 8, 26-31): the
 * register prompt, the settings screen, new accounts and sign-in (the licensing server refuses),
 * the product list (the billing answers unpaid), product info and the legal texts. The app stays
 * unlicensed throughout.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsAccountTest {
    /** The store's purchase screen, as the billing opens it once a test has paid. */
    private static final Intent PURCHASE_SCREEN = new Intent("test.billing.PURCHASE");

    /** The store's billing as a test sets it: unpaid, as the stand-in answers, until the test pays. */
    @Implements(StoreInstance.class)
    public static class TestBilling {
        /**
         * Static, because Robolectric creates the shadow instance while the test flips this flag;
         * stop clears it after each test.
         */
        static boolean sPaid;

        /**
         * The StoreInstance being shadowed, needed to call its real method.
         */
        @RealObject
        private StoreInstance mStore;

        @Implementation
        protected boolean startBillingPurchase(String productId, Activity activity) {
            if (!sPaid) {
                // Unpaid: StoreInstance's own startBillingPurchase runs with the same arguments,
                // and its result is returned.
                return Shadow.directlyOn(mStore, StoreInstance.class, "startBillingPurchase",
                        ClassParameter.from(String.class, productId), ClassParameter.from(Activity.class, activity));
            }
            // Paid: the purchase screen is started for a result with request code 1001 and the
            // purchase is reported as started; the test later delivers the result for this intent.
            activity.startActivityForResult(PURCHASE_SCREEN, 1001);
            return true;
        }
    }

    /**
     * Initialised for each test instance, after Robolectric has set up the application.
     */
    private final MainApplication mApp = (MainApplication) RuntimeEnvironment.getApplication();
    private ActivityManagerStandIn mManager;

    /** The app's start on the map screen, its GPS prompt answered Cancel; an unregistered device's register prompt follows. */
    private void start() throws Exception {
        mManager = AppStart.start();
        // On an unregistered device, answering the GPS prompt leaves the register prompt showing.
        tap("Cancel");
    }

    @After
    public void stop() {
        // Cleared first, so a paid test that fails cannot leave billing paid for the next test.
        TestBilling.sPaid = false;
        // Null when a test fails before start has returned.
        if (mManager != null) {
            AppStart.stop(mManager);
        }
    }

    /** The window the user sees: the dialog that shows, or the top screen. */
    private View window() {
        Dialog dialog = mManager.dialog();
        // A showing dialog is preferred over the top activity.
        return (dialog != null ? dialog.getWindow() : mManager.top().getWindow()).getDecorView();
    }

    /** Taps the button that shows the text. */
    private void tap(String text) {
        // Only Buttons match, so the same label shown as plain text is never clicked; settle lets
        // the resulting screen or dialog appear.
        AppStart.find(window(), AppStart.withText(text).and(Button.class::isInstance)).performClick();
        mManager.settle();
    }

    private void tapIcon(int icon) {
        // Finds the ImageButton that shows this drawable resource in the current window and taps
        // it.
        AppStart.tap(mManager, AppStart.find(window(), AppStart.icon(icon).and(ImageButton.class::isInstance)));
    }

    /** Picks the list entry that shows the text: a setting, a list dialog's item, a product. */
    private void pick(String text) {
        Dialog dialog = mManager.dialog();
        // A dialog's list when a dialog shows; otherwise the top screen's android.R.id.list.
        ListView list = dialog != null ? ((AlertDialog) dialog).getListView() : mManager.top().findViewById(android.R.id.list);
        for (int i = 0; i < list.getCount(); i++) {
            // Rows are built fresh from the adapter, so entries outside the visible rows are still
            // found; the click passes the row's position and id.
            View row = list.getAdapter().getView(i, null, list);
            if (AppStart.find(row, AppStart.withText(text)) != null) {
                list.performItemClick(row, i, list.getItemIdAtPosition(i));
                mManager.settle();
                return;
            }
        }
        // No row matched, so the test fails and names the entry.
        throw new AssertionError("no entry " + text);
    }

    private void type(int field, String text) {
        ((EditText) mManager.top().findViewById(field)).setText(text);
    }

    private String text(int id) {
        return ((TextView) window().findViewById(id)).getText().toString();
    }

    private boolean licensed() {
        // Licensed means the store holds a licence for the navigation feature's product list.
        return mApp.getStoreInstance().isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST);
    }

    @Test
    public void theRegisterPromptLeadsToANewAccountWhichTheServerRefuses() throws Exception {
        start();
        assertEquals("Register now to buy navigation and keep your places?", text(android.R.id.message));
        tap("Register");
        assertEquals("Registration", mManager.top().getTitle().toString());

        pick("Create an account");
        type(R.id.firstNameEditText, "Ann");
        type(R.id.familyNameEditText, "Lee");
        type(R.id.emailEditText, "ann@example.com");
        type(R.id.passwordEditText, "secret123");
        // The confirmation differs from the password, so Create shows the mismatch message instead
        // of the terms.
        type(R.id.confirmPasswordEditText, "secret124");
        tap("Create");
        assertEquals("The passwords do not match.", text(android.R.id.message));
        tap("OK");
        type(R.id.confirmPasswordEditText, "secret123");
        // With matching passwords, Create opens the terms page in a WebView.
        tap("Create");
        assertTrue(shadowOf((WebView) mManager.top().findViewById(R.id.termsAndConditionsWebView))
                .getLastLoadDataWithBaseURL().data.contains("Terms and conditions"));
        tap("Agree");

        // Agreeing sends the request, the server refuses it, and the device stays unregistered.
        assertEquals("The request failed. Try again later.", text(android.R.id.message));
        assertFalse(mApp.getStoreInstance().isRegistered());
    }

    @Test
    public void unitsChangedInTheSettingsShowOnTheMap() throws Exception {
        start();
        // Later dismisses the register prompt and leaves the map showing.
        tap("Later");
        assertEquals("55", text(R.id.speedLimitText));
        tapIcon(R.drawable.adp_controlbar_settings_bton);
        assertTrue(mManager.top() instanceof SettingsActivity);

        pick("Units");
        pick("kilometres");
        // Going back to the map, where the speed limit is read again in the new unit.
        mManager.back();

        assertEquals("88", text(R.id.speedLimitText));
    }

    @Test
    public void aPurchaseAsksToSignInWhichTheServerRefuses() throws Exception {
        start();
        tap("Later");
        tapIcon(R.drawable.adp_controlbar_settings_bton);
        pick("Products");
        assertEquals("$29.99", text(R.id.price));

        pick("Navigation subscription");
        // Without a signed-in account, choosing a product asks for sign-in first.
        assertEquals("Sign in to buy products.", text(android.R.id.message));
        tap("OK");
        assertTrue(mManager.top() instanceof UseAccountActivity);
        type(R.id.emailEditText, "ann@example.com");
        type(R.id.passwordEditText, "secret123");
        tap("Sign in");

        // The server refuses the credentials, so no licence follows.
        assertEquals("The e-mail address or the password is wrong.", text(android.R.id.message));
        assertFalse(licensed());
    }

    @Test
    @Config(shadows = TestBilling.class)
    public void aRegisteredDeviceBuysUnpaidAndAPaidPurchaseIsRefused() throws Exception {
        // A device where an account was signed in before: the store asks the billing to sell.
        StoreInstance.createRegistrationConfig(mApp).setRegistrationDetails("ann@example.com", "device", "user");
        start();
        tapIcon(R.drawable.adp_controlbar_settings_bton);
        pick("Products");

        pick("Navigation");
        // Unpaid: the real purchase start fails and the store reports that billing is not
        // available.
        assertEquals("In-app billing is not available.", text(android.R.id.message));
        tap("OK");

        TestBilling.sPaid = true;
        pick("Navigation");
        // Returns RESULT_OK for the purchase screen, with purchase data naming the navigation
        // product.
        shadowOf(mManager.top()).receiveResult(PURCHASE_SCREEN, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", "{\"productId\":\"navigation\"}"));
        mManager.settle();

        // Even after the paid result the store asks for sign-in.
        assertEquals("Sign in to buy products.", text(android.R.id.message));
        ShadowSystemClock.advanceBy(Duration.ofHours(1)); // the store's hourly licence rescan
        mManager.settle();
        // After the rescan the app is still unlicensed.
        assertFalse(licensed());
    }

    @Test
    public void productInfoShowsTheDeviceTheMapAndTheEngine() throws Exception {
        start();
        tap("Later");
        tapIcon(R.drawable.adp_controlbar_settings_bton);
        pick("Product information");

        Adapter rows = ((ListView) mManager.top().findViewById(R.id.productInfoList)).getAdapter();
        Map<String, String> values = new LinkedHashMap<String, String>();
        // Each row's text1 label becomes a key for its text2 value; the LinkedHashMap keeps the
        // rows' order.
        for (int i = 0; i < rows.getCount(); i++) {
            View row = rows.getView(i, null, null);
            values.put(((TextView) row.findViewById(android.R.id.text1)).getText().toString(),
                    ((TextView) row.findViewById(android.R.id.text2)).getText().toString());
        }
        assertEquals("5f3a9c1e7b2d4086", values.get("Serial number"));
        assertEquals("United States, Canada, United Kingdom, Australia, New Zealand", values.get("Geographic area"));
        assertEquals("STANDIN-BASE-1", values.get("Base map version"));
        assertEquals("STANDIN-ENGINE-1", values.get("Core version"));
        // This test never registers, so the user ID row shows that.
        assertEquals("Not registered", values.get("User ID"));
    }

    @Test
    public void theLegalTextsAreShown() throws Exception {
        start();
        tap("Later");
        tapIcon(R.drawable.adp_controlbar_settings_bton);
        pick("Licence agreement");
        assertTrue(shadowOf((WebView) mManager.top().findViewById(R.id.eulaWebView))
                .getLastLoadDataWithBaseURL().data.contains("End user licence agreement"));
        // Back returns to the settings list, so the next entry can be picked from it.
        mManager.back();

        pick("Acknowledgements");
        assertTrue(shadowOf((WebView) mManager.top().findViewById(R.id.acknowledgementsWebView))
                .getLastLoadDataWithBaseURL().data.contains("We thank their authors."));
    }
}
