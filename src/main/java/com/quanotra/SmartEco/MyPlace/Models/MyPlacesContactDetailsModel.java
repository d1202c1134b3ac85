/*
 * Shows the details of one contact by passing list lookups, search focus and focus clearing to the
 * MyPlacesContactsModel given through setContactsModel, so that model must be set before any of
 * these is called. This model never runs a search of its own: its search hooks throw
 * IllegalStateException, and clearing and whole-item deletion throw UnsupportedOperationException.
 * Deleting a detail reads the contact at the item's list index and asks the progress listener for
 * a search restart. The request carries a cache modifier that later clears the detail inside a
 * data store transaction and drops the contact from the cache.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import static com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightType.HIGHLIGHT_INVISIBLE;

import android.content.res.Resources;

import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightItemIdentifier;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightSingleItemIdentifier;
import com.quanotra.SmartEco.MyPlace.Models.HighlightedItem.HighlightedItemIndex;
import com.quanotra.SmartEco.MyPlace.Models.PersistenceItemCache.CacheAccessor;
import com.quanotra.SmartEco.MyPlace.MyPlacesConfiguration;
import com.quanotra.SmartEco.MyPlace.PersistenceSearchRunner.ICacheModifier;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.DataStore.Transaction;
import com.quanotra.SmartEco.Persistence.PersistedContact;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Util.Logger;

public class MyPlacesContactDetailsModel extends MyPlacesBaseModel {
    private static final String LOG_TAG = "ContactDetailsModel";

    // underlying model for searches
    MyPlacesContactsModel mContactsModel;

    /**
     * The container builds this class by reflection through this one-argument constructor, then
     * sets shared state and configuration itself.
     */
    public MyPlacesContactDetailsModel(MyPlacesConfiguration.ConfigurationMode configurationMode) {
        // empty
    }

    public void setContactsModel(MyPlacesContactsModel model) {
        mContactsModel = model;
    }

    @Override
    public PersistenceSearchResult getPersistenceResult(int index) {
        return mContactsModel.getPersistenceResult(index);
    }

    @Override
    public void clearSafe() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getClearSafeConfirmationMessage(Resources res) {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null when the result at item.mResultListIndex is not a PersistedContact, after
     * logging the mismatch; a null result also stays null, and deleteItem treats null as nothing
     * to delete.
     */
    private PersistedContact getSelectedContact(HighlightedItemIndex item) {
        PersistedContact retVal = null;

        // get the contact.
        try {
            retVal = (PersistedContact) mContactsModel.getPersistenceResult(item.mResultListIndex);
        } catch (ClassCastException e) {
            Logger.e(LOG_TAG, "Expected a contact, got something else.");
        }

        return retVal;
    }

    /**
     * Focus state lives in the contacts model, so this model's own focus and queue fields in the
     * base class stay unchanged.
     */
    @Override
    public void clearSearchFocus() {
        // just forward to the underlying model
        mContactsModel.clearSearchFocus();
    }

    @Override
    public void setSearchFocus(HighlightItemIdentifier itemToHighlight,
                               SearchFocusStyle focusStyle, ICacheModifier cacheModifier) {
        mContactsModel.setSearchFocus(itemToHighlight, focusStyle, cacheModifier);
    }

    @Override
    protected void startSearch(HighlightItemIdentifier itemToHighlight, ICacheModifier cacheModifier) {
        // we are not expected to initiate the search; the contacts model runs it
        throw new IllegalStateException();
    }

    /**
     * The base paths that would call abortSearch or enqueueCacheModifier start in setSearchFocus,
     * which is overridden here.
     */
    @Override
    protected void abortSearch() {
        throw new IllegalStateException();
    }

    @Override
    protected void enqueueCacheModifier(ICacheModifier cacheModifier) {
        throw new IllegalStateException();
    }

    @Override
    public void deleteItem(PersistenceSearchResult item) {
        throw new UnsupportedOperationException();
    }

    //
    // Delete a detail of the selected contact
    //
    @Override
    public void deleteItem(HighlightedItemIndex item) {
        // The finally below releases this method's hold on the contact; the modifier's constructor
        // retains the contact first, so it still holds a reference once this method returns.
        PersistedContact contact = getSelectedContact(item);
        if (contact == null) {
            return;
        }

        try {
            // request a search restart, since we have pending changes to commit
            ICacheModifier cacheModifier = new ItemRemovalCacheModifier(contact, item, getSharedState().mDataStore);
            // After the restart, the contact itself, found by its local UUID, is highlighted with
            // HIGHLIGHT_INVISIBLE.
            HighlightItemIdentifier itemToHighlight = new HighlightSingleItemIdentifier(HIGHLIGHT_INVISIBLE, contact.getLocalUUID());

            dispatchSearchNeedsRestart(this, getSearchProgressListener(), itemToHighlight,
                    cacheModifier);
        } finally {
            contact.release();
        }
    }

    //
    // Cache modifier that removes the detail from the contact and drops the contact from the cache
    //
    private static class ItemRemovalCacheModifier implements ICacheModifier {
        final PersistedContact mContact;
        final HighlightedItemIndex mItemIndex;
        final DataStore mDataStore;

        /**
         * The retain here is matched by the release at the end of updateCache.
         */
        ItemRemovalCacheModifier(PersistedContact contact, HighlightedItemIndex itemIndex,
                                 DataStore dataStore) {
            mContact = contact;
            mContact.retain();
            mItemIndex = itemIndex;
            mDataStore = dataStore;
        }

        @Override
        public void updateCache(CacheAccessor cache) {
            // The outer finally releases the contact even if beginTransaction throws, and the
            // inner one ends the transaction on every path; accept is reached only when the
            // assignment and cache removal both succeed.
            try {
                Transaction tr = mDataStore.beginTransaction();
                try {
                    switch (mItemIndex.mDetailType) {
                        case HIGHLIGHT_DETAIL_LOCATION:
                            mContact.assignLocation(tr, mItemIndex.mDetailName, (PersistedLocation) null);
                            break;

                        case HIGHLIGHT_DETAIL_PHONE:
                            mContact.assignPhoneNumber(tr, mItemIndex.mDetailName, null);
                            break;

                        // An unknown detail type is only logged; the contact is still removed from
                        // the cache and the transaction accepted.
                        default:
                            Logger.e(LOG_TAG, "Deletion of unknown type " + mItemIndex.mDetailType + ".");
                            break;
                    }

                    cache.removeItem(mContact.getLocalUUID());

                    tr.accept();
                } finally {
                    tr.endTransaction();
                }
            } finally {
                mContact.release();
            }
        }
    }
}
