/*
 * Checks that generated test locations are stored and can be found. AppStart builds the engine
 * from the Robolectric application context and then a data store on that engine. TestPointHelpers
 * fills two parallel three-slot arrays with locations and their persisted forms. A location query,
 * run inside a transaction, then counts them. The arrays are released only after that transaction
 * has ended.
 */
package com.quanotra.SmartEco.Persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.melvera.SmartGPS.AppStart;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResultList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Random;

/**
 * Developer helpers (job 39), a public call: TestPointHelpers fills the data store with generated
 * test locations around Los Angeles, which a query then finds.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TestPointHelpersTest {
    @Test
    public void generatedLocationsAreStored() {
        Context context = RuntimeEnvironment.getApplication();
        Engine engine = AppStart.engine(context);
        DataStore store = AppStart.dataStore(context, engine);

        Location[] locations = new Location[3];
        PersistedLocation[] persisted = new PersistedLocation[3];
        // The fixed seed makes the generated data repeat from run to run. Both arrays hold three
        // slots, which is why three results are expected.
        TestPointHelpers.fillLocationArray(engine, store, null, new Random(1234), locations, persisted, null);

        DataStore.Transaction transaction = store.beginTransaction();
        try {
            // Only location results are asked for, sorted by name, so item 0 is the alphabetically
            // first name; the next assertions rely on that ordering.
            ISearchResultList results = store.runQuery(transaction, new DataStore.Query(
                    DataStore.Query.DefaultSearchMode.IncludeByDefault, Collections.<String>emptySet(), null,
                    EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocation), 0,
                    DataStore.Query.SortOrder.SortByName));
            assertEquals(3, results.getResultCount());
            assertTrue(results.getResultItem(0).getName().endsWith("location 0"));
            // accept is reached only when both assertions pass, while the finally block ends the
            // transaction either way, so a failed assertion still closes it.
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
        TestPointHelpers.releaseLocationArray(locations, persisted);
    }
}
