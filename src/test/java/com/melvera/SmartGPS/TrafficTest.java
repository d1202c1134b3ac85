package com.melvera.SmartGPS;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.quanotra.SmartEco.UI.Rolodex;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import launch.ActivityManagerStandIn;

/**
 * Traffic (job 19): NavigatorService starts IPTrafficUpdater, as the engine parameters allow; the
 * events it fetches for the position reach the alerts square of the map screen.
 */
@RunWith(RobolectricTestRunner.class)
public class TrafficTest {
    /** The texts of the alerts square's cards on the map screen. */
    static List<String> alertSquare(Activity main) {
        Rolodex rolodex = main.findViewById(R.id.rolodex_traffic);
        ListAdapter cards = rolodex.getAdapter();
        List<String> texts = new ArrayList<String>();
        for (int i = 0; i < cards.getCount(); i++) {
            texts.add(((TextView) cards.getView(i, null, rolodex).findViewById(R.id.square_bottom_text)).getText().toString());
        }
        return texts;
    }

    @Test
    public void theAccidentOnTheBayBridgeShowsOnTheAlertsSquare() throws Exception {
        AppStart.lastGpsFix(37.7793, -122.4193); // San Francisco City Hall, 6.5 km away
        ActivityManagerStandIn manager = AppStart.start();
        try {
            for (int i = 0; i < 20 && !alertSquare(manager.top()).contains("Bay Bridge"); i++) {
                manager.settle();
            }
            assertTrue(alertSquare(manager.top()).toString(), alertSquare(manager.top()).contains("Bay Bridge"));
        } finally {
            AppStart.stop(manager);
        }
    }
}
