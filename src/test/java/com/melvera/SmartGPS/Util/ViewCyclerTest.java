package com.melvera.SmartGPS.Util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import launch.ActivityManagerStandIn;

/**
 * Screenshot cycle (job 38): ViewCycler.start starts the declared ViewCycler service, and the
 * screen that ends the cycle shows and closes with OK. (The cycle itself is not run here: it waits
 * several seconds of real time per screen and language.)
 */
@RunWith(RobolectricTestRunner.class)
public class ViewCyclerTest {
    @Test
    public void cycleStartsAndItsFinishedScreenCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ViewCycler.start(app);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ViewCycler.class.getName(), started.getComponent().getClassName());
        assertNotNull(app.getPackageManager().resolveService(started, 0));

        ActivityManagerStandIn manager = new ActivityManagerStandIn(null);
        Activity finished = manager.startActivity(new Intent(app, ViewCyclerFinishedActivity.class));
        assertTrue(finished instanceof ViewCyclerFinishedActivity);
        ((ViewCyclerFinishedActivity) finished).onClickOK(null);
        manager.settle();
        assertNull(manager.top());
    }
}
