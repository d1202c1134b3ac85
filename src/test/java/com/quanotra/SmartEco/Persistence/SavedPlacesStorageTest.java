package com.quanotra.SmartEco.Persistence;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.QuareRexConfig;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.standin.ShadowLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

/**
 * Saved places on the Mapsafe store (jobs 11 and 12): what PlaceInfo's Save stores, My Places'
 * wish list finds, also in a data store opened afresh on the same database; Clear all empties it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SavedPlacesStorageTest {
    private Context mContext;
    private Engine mEngine;
    private QuareRexConfig mConfig;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        EngineManager engineManager = EngineManager.getEngineManager();
        engineManager.startEngineInit(mContext.getFilesDir().getPath(), "unit", "customer", "", null, mContext, null, null);
        mEngine = engineManager.getEngine();
        mConfig = new QuareRexConfig();
        mConfig.mMapsafeDir = mContext.getFilesDir() + "/mapsafe";
    }

    private DataStore openDataStore() {
        return new DataStore(mContext, new QuareRexResources(mConfig, mContext), mEngine.getLocationResolver(),
                location -> location.getName());
    }

    /** As MainApplication.savePlace does for PlaceInfo's Save. */
    private void saveToWishList(DataStore store, String name) {
        Location place = ShadowLocation.create(new GeographicCoord(51.5007, -0.1246), name, null, null);
        DataStore.Transaction transaction = store.beginTransaction();
        try {
            PersistedLocation saved = store.storeLocation(transaction, place, SearchResultType.SEARCH_RESULT_POI,
                    "Places", DataStore.WishlistTemporarySafeName, null);
            saved.updateLastAddedToWishlist(transaction);
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
    }

    /** The names that My Places' wish list query (MyPlacesWishlistModel) finds. */
    private List<String> wishList(DataStore store) {
        List<String> names = new ArrayList<String>();
        DataStore.Transaction transaction = store.beginTransaction();
        try {
            ISearchResultList results = store.runQuery(transaction, new DataStore.Query(
                    DataStore.Query.DefaultSearchMode.ExcludeByDefault,
                    Collections.singleton(DataStore.WishlistTemporarySafeName), null,
                    EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocation), 24,
                    DataStore.Query.SortOrder.SortByLastAddedToWishlistDesc));
            for (int i = 0; i < results.getResultCount(); i++) {
                names.add(results.getResultItem(i).getName());
            }
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
        return names;
    }

    @Test
    public void savedPlaceIsInTheWishListOfAStoreOpenedAfresh() {
        saveToWishList(openDataStore(), "Big Ben");

        assertEquals(Arrays.asList("Big Ben"), wishList(openDataStore()));
    }

    @Test
    public void clearAllEmptiesTheWishList() {
        DataStore store = openDataStore();
        saveToWishList(store, "Big Ben");
        saveToWishList(store, "Tower Bridge");
        assertEquals(2, wishList(store).size());

        store.clearSafe(DataStore.WishlistTemporarySafeName);

        assertEquals(Collections.emptyList(), wishList(openDataStore()));
    }
}
