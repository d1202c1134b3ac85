/*
 * Wish-list model. Its strategy asks the data store for location results from the "Temporary"
 * safe, in descending order of when they were added to the wish list. The same safe name is used
 * for clearSafe and deleteItem, so those actions change the items this list shows.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class MyPlacesWishlistModel extends MyPlacesPersistenceListModel {
    public MyPlacesWishlistModel(final MyPlacesConfiguration.ConfigurationMode configMode) {
        super(configMode);
    }

    @Override
    protected PersistenceSearchStrategy getSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID) {
        return new WishlistSearchStrategy(highlightedItemID);
    }

    @Override
    protected String getAssociatedSafeName() {
        // Must stay equal to the exception name in getQuery so that deletes and clears reach the
        // displayed items.
        return "Temporary";
    }

    /**
     * Specific search strategy for the wish list.
     */
    private class WishlistSearchStrategy extends MyPlacesPersistenceListModel.BaseSearchStrategy {
        /**
         * Constructor.
         *
         * @param highlightedItemID ID of the highlighted item (if any).
         */
        WishlistSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID) {
            super(highlightedItemID, MyPlacesWishlistModel.this.getConfigurationMode());
        }

        @Override
        protected DataStore.Query getQuery() {
            final Set<String> searchException = new TreeSet<String>();
            // With ExcludeByDefault, only the "Temporary" safe is excepted, and the type set
            // limits the results to locations.
            searchException.add("Temporary");
            return new DataStore.Query(DataStore.Query.DefaultSearchMode.ExcludeByDefault,
                    searchException, null, EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocation), 24,
                    DataStore.Query.SortOrder.SortByLastAddedToWishlistDesc);
        }
    }
}
