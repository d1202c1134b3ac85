package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedContact;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Persistence.PersistedTrip;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;

import java.util.ArrayList;
import java.util.List;

public class PreloadData {
    // Number of contact entries (locations plus phone numbers) at which a
    //  contact is no longer selectable.
    static final int MAX_CONTACT_ITEMS = 5;

    /**
     * The item's location in the overall result list.
     */
    private HighlightedItem.HighlightedItemIndex mItemIndex;

    /**
     * Text for display in the first line of the item (usually a name, or a location or phone type).
     */
    private String mTextLine1;

    /**
     * Text for display in the 2nd line of the item (often an address or phone number).
     */
    private String mTextLine2;

    /** The underlying persisted search result. */
    private PersistenceSearchResult mSearchResult;

    /**
     * Whether or not this item is selectable (i.e. whether or not it can be selected for
     * the purpose we were called for).
     */
    private boolean mSelectable = true;

    /**
     * POI type IDs of the location or destination.
     */
    private List<Integer> mPOITypeIDs;

    /**
     * Search result type of the item.
     */
    private SearchResultType mSearchResultType;

    public PreloadData() { }

    /**
     * The copy shares the text, item index and POI ID list with the source. It retains the search
     * result, so each copy must release its own reference with setSearchResult(null).
     */
    public PreloadData(final PreloadData preloadData) {
        mItemIndex = preloadData.mItemIndex;
        mTextLine1 = preloadData.mTextLine1;
        mTextLine2 = preloadData.mTextLine2;
        mSearchResult = preloadData.mSearchResult;
        if (mSearchResult != null) {
            mSearchResult.retain();
        }
        mSelectable = preloadData.mSelectable;
        mPOITypeIDs = preloadData.mPOITypeIDs;
        mSearchResultType = preloadData.mSearchResultType;
    }

    protected void basicInit(final HighlightedItem.HighlightedItemIndex highlightedItemIndex) {
        mItemIndex = highlightedItemIndex;
    }

    private void fillFromPersistedResult(final int resultListIndex, final PersistenceSearchResult persistedResult, final String secondLineText) {
        // Whole-row items are indexed with HIGHLIGHT_INVISIBLE and no detail type.
        basicInit(new HighlightedItem.HighlightedItemIndex(HighlightedItem.HighlightType.HIGHLIGHT_INVISIBLE,
                resultListIndex));
        mTextLine1 = persistedResult.getName();
        mTextLine2 = secondLineText;
    }

    /**
     * Fill in from a persisted location.
     *
     * @param resultListIndex           The conceptual row number of the item.
     * @param persistedLocation         The persisted location to fill in from.
     */
    public void fillFromLocation(final int resultListIndex, final PersistedLocation persistedLocation, final String secondLineText) {
        fillFromPersistedResult(resultListIndex, persistedLocation, secondLineText);

        mPOITypeIDs = persistedLocation.getPOITypeIDs();
        mSearchResultType = DataStore.getDefaultSearchResultType(persistedLocation);
    }

    /**
     * Fill in from a contact.
     *
     * @param resultListIndex   The conceptual row number of the item.
     * @param contact           The contact to fill in from.
     * @param configurationMode The current configuration mode.
     */
    public void fillFromContact(final int resultListIndex, final PersistedContact contact, final MyPlacesConfiguration.ConfigurationMode configurationMode) {
        fillFromPersistedResult(resultListIndex, contact, null);

        // When picking a contact for a place move, a contact with too many
        //  locations and phone numbers can't be selected.
        if (MyPlacesConfiguration.ConfigurationMode.CONFIG_MODE_PICK_CONTACT_FOR_PLACE_MOVE == configurationMode) {
            // Phones are not released here; only the locations are.
            List<PersistedContact.ContactLocationEntry> locations = contact.getLocationList();
            int locationCount = locations.size();
            // Only the count is needed, so release the fetched locations.
            for (PersistedContact.ContactLocationEntry clEntry : locations) {
                // Null entries and entries without a location are skipped.
                if ((clEntry != null) && (null != clEntry.mPersistedLocation)) {
                    clEntry.mPersistedLocation.release();
                }
            }

            List<PersistedContact.ContactPhoneEntry> phones = contact.getPhoneList();
            int phoneCount = phones.size();

            // Example: 3 locations plus 2 phones gives 5, so the contact is not selectable; 3 plus
            // 1 gives 4, so it stays selectable.
            if (locationCount + phoneCount >= MAX_CONTACT_ITEMS) {
                mSelectable = false;
            }
        }
    }

    /**
     * Fill in from a persisted trip.
     *
     * @param resultListIndex    The conceptual row number of the item.
     * @param persistedTrip      The persisted trip to fill in from.
     */
    public void fillFromTrip(final int resultListIndex, final PersistedTrip persistedTrip) {
        fillFromPersistedResult(resultListIndex, persistedTrip, null);

        // Take the POI type ID's and result type from the trip's final destination.
        if (persistedTrip.getLocationCount() > 0) {
            // The last location in the trip is its final destination. It is released even if
            // reading its POI IDs or result type throws.
            PersistedLocation finalDestination = persistedTrip.getLocation(persistedTrip.getLocationCount() - 1);
            try {
                mPOITypeIDs = finalDestination.getPOITypeIDs();
                mSearchResultType = DataStore.getDefaultSearchResultType(finalDestination);
            } finally {
                finalDestination.release();
            }
        } else {
            // A trip with no locations gets an empty list and SEARCH_RESULT_UNDEFINED, so these
            // getters never return null for trips.
            mPOITypeIDs = new ArrayList<Integer>();
            mSearchResultType = SearchResultType.SEARCH_RESULT_UNDEFINED;
        }
    }

    /**
     * Fill in from a contact's address.
     *
     * @param resultListIndex The conceptual row number of the item.
     * @param locationType    What kind of location.
     * @param persistedLocation    The contact's location.
     *
     */
    public void fillFromContactLocation(final int resultListIndex, final String locationType, final PersistedLocation persistedLocation) {
        // Contact detail rows are indexed by location type under HIGHLIGHT_DETAIL_LOCATION, which
        // distinguishes several rows of the same contact.
        basicInit(new HighlightedItem.HighlightedItemIndex(HighlightedItem.HighlightType.HIGHLIGHT_INVISIBLE, resultListIndex,
                HighlightedItem.HighlightDetailType.HIGHLIGHT_DETAIL_LOCATION, locationType));

        Location location = persistedLocation.getLocation();
        try {
            // The address is released right after its text is read. The location is released last,
            // in the outer finally.
            FormattedAddress address = location.getFormattedAddress(false);
            try {
                mTextLine1 = locationType;
                mTextLine2 = address.joinAllFields();
            } finally {
                address.release();
            }
            mPOITypeIDs = location.getPOITypeIDs();
            mSearchResultType = DataStore.getDefaultSearchResultType(location);
        } finally {
            location.release();
        }
    }

    /**
     * Fill in from a contact's phone number.
     *
     * @param resultListIndex         The conceptual row number of the item.
     * @param phoneNumberType         Label for the number.
     * @param fullPhoneNumber         The full phone number of its corresponding ContactPhoneEntry.
     */
    public void fillFromContactPhoneNumber(final int resultListIndex, final String phoneNumberType,
            final String fullPhoneNumber){
        // Same indexing as contact locations, but with HIGHLIGHT_DETAIL_PHONE.
        basicInit(new HighlightedItem.HighlightedItemIndex(HighlightedItem.HighlightType.HIGHLIGHT_INVISIBLE, resultListIndex,
                HighlightedItem.HighlightDetailType.HIGHLIGHT_DETAIL_PHONE, phoneNumberType));
        mTextLine1 = phoneNumberType;
        mTextLine2 = fullPhoneNumber;
    }

    public void setSearchResult(final PersistenceSearchResult searchResult) {
        // Retain the new result before releasing the old one. Then passing the result already held
        // never drops its count in between.
        if (searchResult != null) {
            searchResult.extractFromTransaction();
            searchResult.retain();
        }
        if (mSearchResult != null) {
            mSearchResult.release();
        }
        mSearchResult = searchResult;
    }

    /**
     * Return the underlying search result.  A retain has already been applied
     *  so it's ready for use.
     * @return The search result, or null if there is none.
     */
    public PersistenceSearchResult getSearchResult() {
        // Every call adds a retain, so each non-null result obtained here must be released by the
        // caller.
        if (mSearchResult != null) {
            mSearchResult.retain();
        }
        return mSearchResult;
    }

    /**
     * Return the local ID of the contained search result.
     * @return The local ID, or -1 if there is no item.
     */
    public long getSearchResultLocalID() {
        // -1 marks "no result". PersistenceItemCache skips negative IDs when storing.
        return ((mSearchResult != null) ? mSearchResult.getLocalUUID() : (long)-1);
    }

    /**
     * Setter for the item index.
     * @param itemIndex New item index value.
     */
    public void setItemIndex(final HighlightedItem.HighlightedItemIndex itemIndex) {
        mItemIndex = itemIndex;
   }

    /**
     * Public getter for the item index.
     * @return  The item index.
     */
    public HighlightedItem.HighlightedItemIndex getItemIndex() { return mItemIndex; }

    /**
     * Whether or not this item is selectable (i.e. whether or not it can be selected for
     * the purpose we were called for).
     * @return True if the item is selectable.
     */
    public boolean isSelectable() {
        return mSelectable;
    }

    public String getTextLine1() {
        return mTextLine1;
    }

    public String getTextLine2() {
        return mTextLine2;
    }

    public List<Integer> getPOITypeIDs() {
        return mPOITypeIDs;
    }

    public SearchResultType getSearchResultType() {
        return mSearchResultType;
    }

    /**
     * Release the search results held by the given items.
     *
     * @param preloadData       List of PreloadData items to release.
     */
    public static void releaseArray(PreloadData[] preloadData) {
        if (preloadData != null) {
            // Locks the array itself, so only callers that also lock this same array are
            // coordinated with the release.
            synchronized (preloadData) {
                for (PreloadData currentItem : preloadData) {
                    if (currentItem != null) {
                        currentItem.setSearchResult(null);
                    }
                }
            }
        }
    }

    /**
     * Update this item's result list index.  If it differs, the item index
     *  is replaced by a copy carrying the new result list index.
     *
     * @param resultListIndex New result list index.
     */
    public void updateItemResultListIndex(final int resultListIndex) {
        // A null index is left as is, and an unchanged index keeps the same object.
        if ((mItemIndex == null) || (mItemIndex.mResultListIndex == resultListIndex)) {
            // Nothing to do.
            return;
        }

        // The index is replaced with a clone rather than mutated, because copies made by the copy
        // constructor share the same index object.
        mItemIndex = mItemIndex.cloneWithNewResultListIndex(resultListIndex);
    }
}
