/*
 * Saved-trips model. Its strategy asks the data store for trip results from the "MyPlaces" safe,
 * sorted by name. Because the saved-locations model uses the same safe name, clearSafe called here
 * also empties the safe behind that list.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

class MyPlacesSavedTripsModel extends MyPlacesAddressBookModel {
    public MyPlacesSavedTripsModel(final MyPlacesConfiguration.ConfigurationMode configMode) {
        super(configMode);
    }

    @Override
    protected PersistenceSearchStrategy getSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID) {
        return new SavedTripsSearchStrategy(highlightedItemID);
    }

    @Override
    protected String getAssociatedSafeName() {
        // Same safe as the saved-locations model; only the result type in getQuery tells the two
        // lists apart.
        return "MyPlaces";
    }

    /**
     * Search strategy for "real" saved trips.
     */
    private class SavedTripsSearchStrategy extends MyPlacesPersistenceListModel.BaseSearchStrategy {
        /**
         * Constructor.
         *
         * @param highlightedItemID ID of the highlighted item (if any).
         */
        SavedTripsSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID) {
            super(highlightedItemID, MyPlacesSavedTripsModel.this.getConfigurationMode());
        }

        @Override
        protected DataStore.Query getQuery() {
            final Set<String> searchException = new TreeSet<String>();
            // Only "MyPlaces" is excepted from ExcludeByDefault, and only trip results are
            // requested.
            searchException.add("MyPlaces");
            return new DataStore.Query(DataStore.Query.DefaultSearchMode.ExcludeByDefault,
                    searchException, null, EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeTrip), 0,
                    DataStore.Query.SortOrder.SortByName);
        }
    }
}
