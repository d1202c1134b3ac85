/*
 * Recents list model. It reads the "RecentlySelected" safe and orders items by last usage.
 * Locations are always included, and trips are added only in normal configuration mode. The safe
 * name returned for clear and delete is the same name the query lists, so those actions affect
 * exactly the items shown.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class MyPlacesRecentsModel extends MyPlacesPersistenceListModel {
    public MyPlacesRecentsModel(final MyPlacesConfiguration.ConfigurationMode configMode) {
        super(configMode);
    }

    @Override
    protected PersistenceSearchStrategy getSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID) {
        return new RecentLocationsSearchStrategy(highlightedItemID);
    }

    @Override
    protected String getAssociatedSafeName() {
        // Must match the name in getQuery's exception set, or clearSafe and deleteItem would act
        // on a different safe from the one displayed.
        return "RecentlySelected";
    }

    /**
     * Specific search strategy for recently-used locations.
     */
    private class RecentLocationsSearchStrategy extends MyPlacesPersistenceListModel.BaseSearchStrategy {
        /**
         * Constructor.
         *
         * @param highlightedItemID ID of the highlighted item (if any).
         */
        RecentLocationsSearchStrategy(final HighlightedItem.HighlightItemIdentifier highlightedItemID) {
            super(highlightedItemID, MyPlacesRecentsModel.this.getConfigurationMode());
        }

        @Override
        protected DataStore.Query getQuery() {
            // With ExcludeByDefault, this safe name is the only exception passed to the query.
            final Set<String> searchException = new TreeSet<String>();
            searchException.add("RecentlySelected");

            EnumSet<DataStore.Query.IncludedResultTypes> includedResultTypeSet = EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeLocation);
            // The mode is read again from the model each time the query is built. For example, any
            // mode other than CONFIG_MODE_NORMAL leaves the set as locations only.
            if (MyPlacesRecentsModel.this.getConfigurationMode() == MyPlacesConfiguration.ConfigurationMode.CONFIG_MODE_NORMAL) {
                includedResultTypeSet.add(DataStore.Query.IncludedResultTypes.ResultTypeTrip);
            }
            return new DataStore.Query(DataStore.Query.DefaultSearchMode.ExcludeByDefault,
                    searchException, null, includedResultTypeSet, 99,
                    DataStore.Query.SortOrder.SortByLastUsage);
        }
    }
}
