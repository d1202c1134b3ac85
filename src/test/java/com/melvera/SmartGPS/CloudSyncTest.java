package com.melvera.SmartGPS;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quanotra.SmartEco.QuareRex.MapsafeAccessToken;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import launch.ActivityManagerStandIn;

/**
 * Cloud sync (job 32): once QuareRex is initialised, NavigatorService's sync thread syncs Mapsafe
 * and tells My Places by the local broadcast it listens for.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CloudSyncTest.SignedInParams.class)
public class CloudSyncTest {
    /** The app's parameters as for a user signed in with a single sign-on provider. */
    @Implements(MainEngineServiceParams.class)
    public static class SignedInParams {
        @Implementation
        protected MapsafeAccessToken getMapsafeAccessToken() {
            return new MapsafeAccessToken("sso.example", "token");
        }
    }

    @Test
    public void mapsafeSyncIsBroadcast() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final boolean[] synced = {false};
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                synced[0] = true;
            }
        }, new IntentFilter("com.melvera.SmartGPS.NavigatorService.IntentMapsafeSyncPerformed"));

        ActivityManagerStandIn manager = AppStart.start();
        try {
            AppStart.settleUntil(manager, () -> synced[0]);
        } finally {
            AppStart.stop(manager);
        }
    }
}
