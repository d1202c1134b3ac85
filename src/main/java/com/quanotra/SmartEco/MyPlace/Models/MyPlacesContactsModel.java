/*
 * Lists contacts through a search strategy whose query keeps only contact results sorted by name.
 * The query runs in ExcludeByDefault mode with "Contacts" as its single exception, the same name
 * getAssociatedSafeName reports.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightItemIdentifier;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchStrategy;
import com.quanotra.SmartEco.Persistence.DataStore;

import java.util.EnumSet;
import java.util.Set;
import java.util.TreeSet;

public class MyPlacesContactsModel extends MyPlacesAddressBookModel {
    /**
     * Kept so that each strategy built in getSearchStrategy gets the mode this model was
     * constructed with.
     */
    private final MyPlacesConfiguration.ConfigurationMode mConfigMode;

    public MyPlacesContactsModel(MyPlacesConfiguration.ConfigurationMode configMode) {
        super(configMode);
        mConfigMode = configMode;
    }

    @Override
    protected String getAssociatedSafeName() {
        return "Contacts";
    }

    @Override
    protected PersistenceSearchStrategy getSearchStrategy(HighlightItemIdentifier itemToHighlight) {
        return new ContactsSearchStrategy(itemToHighlight, mConfigMode);
    }

    private class ContactsSearchStrategy extends MyPlacesPersistenceListModel.BaseSearchStrategy {
        protected ContactsSearchStrategy(HighlightItemIdentifier itemToHighlight, MyPlacesConfiguration.ConfigurationMode configMode) {
            super(itemToHighlight, configMode);
        }

        @Override
        protected DataStore.Query getQuery() {
            // A new set is built for each query.
            Set<String> searchException = new TreeSet<String>();
            searchException.add("Contacts");

            return new DataStore.Query(DataStore.Query.DefaultSearchMode.ExcludeByDefault, searchException, null,
                    EnumSet.of(DataStore.Query.IncludedResultTypes.ResultTypeContact), 0,
                    DataStore.Query.SortOrder.SortByName);
        }
    }
}
