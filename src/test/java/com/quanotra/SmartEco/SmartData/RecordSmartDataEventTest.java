/*
 * Records one search event through RecordSmartDataEvent and reads it back from the engine's event
 * recorder via ShadowEventRecorder. It checks that exactly one event arrived, of type "Search",
 * with the keyword stored under the "keyword" attribute.
 */
package com.quanotra.SmartEco.SmartData;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.melvera.SmartGPS.AppStart;
import com.quanotra.EML.Engine;
import com.quanotra.EML.SmartData.SmartDataAttributeTypes;
import com.quanotra.standin.ShadowEventRecorder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

/**
 * Usage analytics (job 33): an event that RecordSmartDataEvent records reaches the engine's event
 * recorder, where it stays.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class RecordSmartDataEventTest {
    @Test
    public void searchEventReachesTheEventRecorder() throws Exception {
        Engine engine = AppStart.engine(RuntimeEnvironment.getApplication());

        // The single id 7001 and the nearby location reference are inputs only; nothing below
        // checks them.
        RecordSmartDataEvent.recordSearchEvent(engine, "pizza", Arrays.asList(7001),
                SmartDataAttributeTypes.SearchLocationReferences.SEARCH_LOC_REF_NEARBY);

        List<ShadowEventRecorder.Event> events = ShadowEventRecorder.of(engine.getSmartDataEventRecorder()).getEvents();
        // The count of one holds only if nothing else recorded an event on this engine before the
        // call.
        assertEquals(1, events.size());
        assertEquals("Search", events.get(0).mType);
        assertEquals("pizza", events.get(0).mAttributes.get("keyword"));
    }
}
