package com.quanotra.SmartEco.Persistence;

import com.quanotra.SmartEco.Util.Assert;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;

/**
 * This class is a proxy for the object that contains the "one touch" search
 * results that are directly accessible through quick-action buttons.
 * 
 * This class is laid out as follows: An integer "width" and "height" define
 * a "page", each containing width * height "one touch" positions. For
 * each page there are then a number of "one touch" buttons displayed in the
 * user interface, corresponding to the "one touch" positions.
 * 
 * The backing entity stores the number of pages, width and height. In addition,
 * the backing entity may contain some number of "item" metadata values. Each
 * item refers to a position in a "one touch" page, and is stored as follows: The
 * metadata key is the position index within the "item" metadata set. There are
 * at most width * height * pages structures in the "item" metadata for this
 * entity. A single "item" structure is a space character delimited pair of
 * values: the URL-encoded "caption" that will be displayed on the "one touch"
 * button, and the entity ID of the referenced object.
 * 
 * If the width, height or page count attributes are missing when this object
 * is constructed, default values are stored to the backing entity.
 * 
 * This class does not simply interact with the backing entity for metadata
 * access such as the width or height; these values are cached once loaded.
 */
public class PersistedOneTouch extends LazyPersistedObject {

    // The default values for the width and height attributes, if we couldn't
    // find valid attributes stored in the backing entity
    private static final int DEFAULT_WIDTH = 4;
    /**
     * With these defaults a list holds 4 * 2 * 2 = 16 one touch positions, numbered 0 to 15.
     */
    private static final int DEFAULT_HEIGHT = 2;
    private static final int DEFAULT_PAGE_COUNT = 2;

    // Private inner class, used to store information about a one-touch entry
    private static class OneTouchEntryData {

        // Variables to store the data for this one-touch entry
        PersistenceSearchResult mPersistedItem;
        /**
         * The caption may be null when set through the API; mEntityID is always written as the
         * text after the delimiter.
         */
        String mCaption;
        String mEntityID;

        // Constructs entry data from a delimited string
        OneTouchEntryData(String combinedString) {
            // Throws IllegalArgumentException when the string holds no space.
            fillFromCombinedString(combinedString);
        }

        // Constructs entry data from an entityID and caption
        OneTouchEntryData(String entityID, String caption) {
            mCaption = caption;
            mEntityID = entityID;
        }

        // Constructs all data from a combined string
        void fillFromCombinedString(String combinedString) {

            // Get the index of the space delimiter
            int delimiterIndex = combinedString.indexOf(' ');
            // The caption is URL-encoded, so its own spaces are written as '+' and the first space
            // is always the delimiter.
            if (delimiterIndex < 0) {
                throw new IllegalArgumentException(
                        "Invalid named reference string.");
            }

            // Fill the caption and entityID
            mCaption = URLDecoder.decode(combinedString
                    .substring(0, delimiterIndex));
            // The entity ID is everything after the first space, so any later spaces stay part of
            // the ID.
            mEntityID = combinedString.substring(delimiterIndex + 1);

        }

        // Obtains the combined string representation of this object
        String getCombinedString() {

            // Construct the combined string
            StringBuilder retValBuilder = new StringBuilder();
            // A null caption writes nothing before the space, so it reads back as an empty
            // caption, not as null.
            if (mCaption != null) {
                retValBuilder.append(URLEncoder.encode(mCaption));
            }
            // The space is always written, even with no caption, so fillFromCombinedString can
            // split the value again.
            retValBuilder.append(' ');
            retValBuilder.append(mEntityID);

            // Finished
            return retValBuilder.toString();

        }

    }

    // Identifiers for the various lazy-loadable parts of the "one touch" object
    // data
    private static final int LAZY_LOADED_WIDTH = 0x01;
    private static final int LAZY_LOADED_HEIGHT = 0x02;
    private static final int LAZY_LOADED_PAGE_COUNT = 0x04;
    /**
     * The three dimension bits are loaded as a group whenever the entry data is needed, because
     * the entry array size is derived from all three.
     */
    private static final int LAZY_LOADED_DIMENSIONS = LAZY_LOADED_PAGE_COUNT
            | LAZY_LOADED_HEIGHT | LAZY_LOADED_WIDTH;
    /**
     * Entry data has its own bit so dimensions can be read without parsing every item.
     */
    private static final int LAZY_LOADED_ENTRY_DATA = 0x08;
    private static final int LAZY_LOADED_ALL = LAZY_LOADED_DIMENSIONS
            | LAZY_LOADED_ENTRY_DATA;

    // Contains one of the bit fields at the top of this class, indicating which
    // part of "one touch" data are currently loaded
    private int mLazyLoadedParts;

    // Contains the width and height of the user interface page, along with the
    // numbers of pages
    private int mWidth;
    private int mHeight;
    private int mPageCount;

    // This array contains an entry for each one touch result position
    // currently in use
    private OneTouchEntryData[] mEntryData;

    // The name of the attributes found in the metadata
    protected static final String ATTRIBUTE_NAME_ONETOUCH_WIDTH = "width";
    protected static final String ATTRIBUTE_NAME_ONETOUCH_HEIGHT = "height";
    protected static final String ATTRIBUTE_NAME_ONETOUCH_PAGE_COUNT = "pages";
    protected static final String ATTRIBUTE_NAME_ONETOUCH_ITEM = "item";

    /**
     * Attributes that already exist are not read here; they are left to be lazy loaded. Only a
     * missing attribute gets its default and its loaded bit set.
     */
    PersistedOneTouch(final BackingEntity backingEntity, DataStore.Transaction transaction) {
        super(backingEntity, transaction);

        // If an attribute cannot be found, use its default value and mark it
        // as loaded
        boolean doStore = false;
        Integer widthAttrValue = getBackingEntity()
                .getSingularNumberAttribute(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_WIDTH);
        if (widthAttrValue == null) {
            mWidth = DEFAULT_WIDTH;
            mLazyLoadedParts |= LAZY_LOADED_WIDTH;
            doStore = true;
        }
        Integer heightAttrValue = getBackingEntity()
                .getSingularNumberAttribute(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_HEIGHT);
        if (heightAttrValue == null) {
            mHeight = DEFAULT_HEIGHT;
            mLazyLoadedParts |= LAZY_LOADED_HEIGHT;
            doStore = true;
        }
        Integer pageValue = getBackingEntity().getSingularNumberAttribute(
                transaction, ATTRIBUTE_NAME_ONETOUCH_PAGE_COUNT);
        if (pageValue == null) {
            mPageCount = DEFAULT_PAGE_COUNT;
            mLazyLoadedParts |= LAZY_LOADED_PAGE_COUNT;
            doStore = true;
        }

        // If we used some default values, store them to the backing entity
        if (doStore) {
            // Only the defaulted parts carry a loaded bit at this point, so storeToBackingEntity
            // writes only those and leaves existing values alone.
            storeToBackingEntity(transaction);
        }

    }

    /**
     * Marks all three dimensions as loaded with their defaults. Entry data stays unloaded, so it
     * is built on first access from the item metadata.
     */
    @Override
    protected void setLoadedData() {

        // The dimensions are set to their defaults and count as loaded
        mLazyLoadedParts = LAZY_LOADED_DIMENSIONS;
        mWidth = DEFAULT_WIDTH;
        mHeight = DEFAULT_HEIGHT;
        mPageCount = DEFAULT_PAGE_COUNT;
        super.setLoadedData();

    }

    // Stores a single item in the "one touch" list of this object
    private void storeOneTouchItem(final DataStore.Transaction transaction,
            int itemIndex, OneTouchEntryData item) {

        // Get the metadata attribute set
        BackingEntity.IMetadataAttributeSet metadataAttribute = getBackingEntity()
                .getMetadataAttributeSet(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_ITEM);

        // If the specified item is null, remove this item
        if (item == null) {
            // The metadata key is the decimal position index, the same form that
            // loadEntryDataFromBackingEntity parses back.
            metadataAttribute.removeItem(String.valueOf(itemIndex));
        }

        // Otherwise add this item to the metadata attribute set
        else {
            metadataAttribute.addItem(String.valueOf(itemIndex),
                    item.getCombinedString());
        }

        // Commit the changes to the metadata attribute set
        metadataAttribute.commitChanges(transaction);

    }

    /**
     * Writes only the dimensions whose loaded bit is set, so a value never read from the entity is
     * never overwritten with 0. Item entries are written separately by storeOneTouchItem.
     */
    @Override
    protected void storeToBackingEntity(final DataStore.Transaction transaction) {

        // Store the width if it is loaded
        if ((mLazyLoadedParts & LAZY_LOADED_WIDTH) != 0) {
            getBackingEntity().setSingularNumberAttribute(transaction,
                    ATTRIBUTE_NAME_ONETOUCH_WIDTH, mWidth);
        }

        // Store the height if it is loaded
        if ((mLazyLoadedParts & LAZY_LOADED_HEIGHT) != 0) {
            getBackingEntity().setSingularNumberAttribute(transaction,
                    ATTRIBUTE_NAME_ONETOUCH_HEIGHT, mHeight);
        }

        // Store the page count if it is loaded
        if ((mLazyLoadedParts & LAZY_LOADED_PAGE_COUNT) != 0) {
            getBackingEntity().setSingularNumberAttribute(transaction,
                    ATTRIBUTE_NAME_ONETOUCH_PAGE_COUNT, mPageCount);
        }

    }

    // Loads the width from the store
    private void loadWidthFromBackingEntity(final DataStore.Transaction transaction) {

        // Attempt to get the width attribute
        Integer widthValue = getBackingEntity()
                .getSingularNumberAttribute(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_WIDTH);

        // If  we couldn't read the width attribute from the backing entity,
        // use default value
        mWidth = (widthValue == null) ? DEFAULT_WIDTH : widthValue;
        // The bit is set even when the default was used, so a missing attribute is not queried
        // again until fullyReleased.
        mLazyLoadedParts |= LAZY_LOADED_WIDTH;

    }

    // Loads the height from the store
    private void loadHeightFromBackingEntity(final DataStore.Transaction transaction) {

        // Attempt to get the height attribute
        Integer heightValue = getBackingEntity()
                .getSingularNumberAttribute(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_HEIGHT);

        // If we couldn't read the height attribute from the backing entity,
        // use default value
        mHeight = (heightValue == null) ? DEFAULT_HEIGHT : heightValue;
        mLazyLoadedParts |= LAZY_LOADED_HEIGHT;

    }

    // Loads the page count from the store
    private void loadPageCountFromBackingEntity(final DataStore.Transaction transaction) {

        // Attempt to get the page count attribute
        Integer pageCountValue = getBackingEntity()
                .getSingularNumberAttribute(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_PAGE_COUNT);

        // If we couldn't read the page count attribute from the backing entity,
        // use default value
        mPageCount = (pageCountValue == null) ? DEFAULT_PAGE_COUNT
                : pageCountValue;
        mLazyLoadedParts |= LAZY_LOADED_PAGE_COUNT;

    }

    // Loads the entry data from the backing entity
    private void loadEntryDataFromBackingEntity(final DataStore.Transaction transaction) {

        // The width, height and page count should be loaded by now
        Assert.assertTrue((mLazyLoadedParts & LAZY_LOADED_DIMENSIONS) == LAZY_LOADED_DIMENSIONS);
        // The entry array is built once per load cycle; fullyReleased sets it back to null before
        // it can be loaded again.
        Assert.assertNull(mEntryData);

        // Initialize the entry data array
        int totalParts = mWidth * mHeight * mPageCount;
        // With the default dimensions this array has 4 * 2 * 2 = 16 slots; a slot stays null when
        // no item is stored there.
        mEntryData = new OneTouchEntryData[totalParts];

        // Atempt to load all the "one touch" metadata entries
        BackingEntity.IMetadataAttributeSet metadataAttribute = getBackingEntity()
                .getMetadataAttributeSet(transaction,
                        ATTRIBUTE_NAME_ONETOUCH_ITEM);

        // Iterate through all the metadata items in the attribute
        Iterator<Map.Entry<String, String>> metadataIter = metadataAttribute
                .entrySetIterator();
        while (metadataIter.hasNext()) {
            Map.Entry<String, String> currentEntry = metadataIter.next();
            // A key that is not a decimal number throws NumberFormatException and stops the load.
            int currentIndex = Integer.valueOf(currentEntry.getKey());

            // If this entry appears valid, load the one touch item
            if (currentIndex >= 0 && currentIndex < totalParts) {
                // Keys outside 0 to totalParts - 1 are ignored, for example an item at index 20
                // when only 16 positions exist. A value without a space throws from
                // OneTouchEntryData.
                mEntryData[currentIndex] = new OneTouchEntryData(
                        currentEntry.getValue());
            }

        }

        // One touch data fully loaded
        mLazyLoadedParts |= LAZY_LOADED_ENTRY_DATA;

    }

    // Loads data from the backing entity
    private void loadFromBackingEntity(final DataStore.Transaction transaction,
            int lazyLoadTypes) {

        // Load the width if required
        if ((lazyLoadTypes & LAZY_LOADED_WIDTH) != 0) {
            loadWidthFromBackingEntity(transaction);
        }

        // Load the height if required
        if ((lazyLoadTypes & LAZY_LOADED_HEIGHT) != 0) {
            loadHeightFromBackingEntity(transaction);
        }

        // Load the page count if required
        if ((lazyLoadTypes & LAZY_LOADED_PAGE_COUNT) != 0) {
            loadPageCountFromBackingEntity(transaction);
        }

        // Load the one touch item data
        if ((lazyLoadTypes & LAZY_LOADED_ENTRY_DATA) != 0) {
            loadEntryDataFromBackingEntity(transaction);
        }

    }

    /**
     * Loads the requested parts with its own operation transaction, skipping parts that are
     * already loaded.
     */
    private void lazyLoadFromBackingEntity(int lazyLoadTypes) {

        // Require loading dimensions if the entry data is required
        if ((lazyLoadTypes & LAZY_LOADED_ENTRY_DATA) != 0) {
            // The entry array size depends on width, height and page count, so they must be
            // present before the entries are read.
            lazyLoadTypes |= LAZY_LOADED_DIMENSIONS;
        }

        // Don't load data that is already loaded
        lazyLoadTypes &= ~mLazyLoadedParts;

        // If we still need to load data, do so now
        if (lazyLoadTypes != 0) {
            // A transaction is opened only when something is actually missing, and the finally
            // block closes it even if loading throws.
            DataStore.Transaction transaction = getOperationTransaction();
            try {
                loadFromBackingEntity(transaction, lazyLoadTypes);
            } finally {
                closeOperationTransaction(transaction);
            }
        }

    }

    /**
     * Loads every part not yet loaded, using the caller's transaction instead of opening one.
     */
    @Override
    protected void loadFromBackingEntity(final DataStore.Transaction transaction) {
        loadFromBackingEntity(transaction, (~mLazyLoadedParts)
                & LAZY_LOADED_ALL);
    }

    /**
     * Loads this object and then deep loads every item it refers to.
     */
    @Override
    protected void deepLoad(final DataStore.Transaction transaction) {

        // Load the entity
        loadFromBackingEntity(transaction);

        // Deep load all items
        int entryCount = getItemCount();
        for (int entryIndex = 0; entryIndex < entryCount; ++entryIndex) {

            // Lazy load this element, and release it again
            PersistenceSearchResult currentItem = getItem(entryIndex);
            if (currentItem != null) {
                // getItem retained the item for this loop, so it is released again once its deep
                // load is done; the entry keeps its own reference.
                currentItem.deepLoad(transaction);
                currentItem.release();
            }

        }

    }

    /**
     * Releases the reference each entry holds on its item and resets all state, so the next access
     * reloads everything from the backing entity.
     */
    @Override
    protected void fullyReleased() {

        // Release all one-touch item objects
        if (mEntryData != null) {
            for (OneTouchEntryData entryData : mEntryData) {
                if (entryData != null && entryData.mPersistedItem != null) {
                    entryData.mPersistedItem.release();
                }
            }
        }

        // Nothing is lazy-loaded, and no data is loaded
        mLazyLoadedParts = 0;
        // Dimensions return to 0 together with their bits cleared, so no getter returns these
        // values without reloading first.
        mWidth = 0;
        mHeight = 0;
        mPageCount = 0;
        mEntryData = null;
        super.fullyReleased();

    }

    // Gets the entry at the specified index, lazy-loads if required
    private OneTouchEntryData getEntryData(int entryIndex) {

        // We will read data about this entry, so lazy-load this data
        lazyLoadFromBackingEntity(LAZY_LOADED_ENTRY_DATA);

        // Check if this is a valid item index
        if (entryIndex < 0 || entryIndex >= mEntryData.length) {
            // Valid indices run from 0 to getItemCount() - 1.
            throw new IndexOutOfBoundsException();
        }

        // This is a valid item index, so return the entry data object at the
        // specified position
        return mEntryData[entryIndex];

    }

    // Searches through a range of items, for an item that is null
    // If such an item is found, it is replaced by the persisted item, and
    // metadata is updated.
    private int storeItemInRange(final DataStore.Transaction transaction,
            PersistenceSearchResult persistedItem, String itemCaption,
            int rangeStart, int rangeEnd, Collection<Integer> reservedEntries) {

        // We will read and possibly write entry data, so load it now
        lazyLoadFromBackingEntity(LAZY_LOADED_ENTRY_DATA);

        // Find the first item that is null
        int possibleLastItemIndex = Math.min(rangeEnd, mEntryData.length);
        // Takes the first slot from rangeStart on that is empty and not listed in reservedEntries;
        // the range end is capped at the array length.
        int currentItemIndex = rangeStart;
        while (currentItemIndex < possibleLastItemIndex) {

            // Check if we found an entry that is null
            if (mEntryData[currentItemIndex] == null
                    && !reservedEntries.contains(currentItemIndex)) {
                break;
            }
            ++currentItemIndex;

        }

        // If we didn't find a null entry, return -1, indicating failure
        if (currentItemIndex >= possibleLastItemIndex) {
            // Returns -1 when no free slot was found, and nothing is retained or written in that
            // case.
            return -1;
        }

        // Otherwise, store the item in that entry
        persistedItem.retain();
        // The retain gives the entry its own reference, which is released when the slot is
        // replaced or the object is fully released.
        mEntryData[currentItemIndex] = new OneTouchEntryData(persistedItem
                .getBackingEntity().getEntityID(), itemCaption);
        mEntryData[currentItemIndex].mPersistedItem = persistedItem;

        // Store the changes to the metadata
        storeOneTouchItem(transaction, currentItemIndex,
                mEntryData[currentItemIndex]);

        // Successfully stored the item in this entry
        return currentItemIndex;

    }

    // Searches through a range of items, for an item that is null, and check
    // whether such an item was found
    private boolean spaceForItemInRange(int rangeStart, int rangeEnd,
            Collection<Integer> reservedEntries) {

        // We will read entry data, so load it now
        lazyLoadFromBackingEntity(LAZY_LOADED_ENTRY_DATA);

        // Find the first item that is null
        int possibleLastItemIndex = Math.min(rangeEnd, mEntryData.length);
        // Same search as storeItemInRange, but it only reports whether a slot exists and writes
        // nothing.
        int currentItemIndex = rangeStart;
        while (currentItemIndex < possibleLastItemIndex) {

            // Check if we found an entry that is null
            if (mEntryData[currentItemIndex] == null
                    && !reservedEntries.contains(currentItemIndex)) {
                return true;
            }
            ++currentItemIndex;

        }

        return false;

    }

    /**
     * Obtains the width of this quick action list
     * 
     * @return The width of this quick action list
     */
    public final int getWidth() {
        lazyLoadFromBackingEntity(LAZY_LOADED_WIDTH);
        return mWidth;
    }

    /**
     * Obtains the height of this quick action list
     * 
     * @return The height of this quick action list
     */
    public final int getHeight() {
        lazyLoadFromBackingEntity(LAZY_LOADED_HEIGHT);
        return mHeight;
    }

    /**
     * Obtains the number of pages in this quick action list
     * 
     * @return The number of pages in this quick action list
     */
    public final int getPageCount() {
        lazyLoadFromBackingEntity(LAZY_LOADED_PAGE_COUNT);
        return mPageCount;
    }

    /**
     * Obtains the total number of items in this quick action list
     * 
     * @return The total number of items in this quick action list
     */
    public final int getItemCount() {

        // This operation depends on the width, height and page count, so
        // lazy-load these values
        lazyLoadFromBackingEntity(LAZY_LOADED_DIMENSIONS);
        return mWidth * mHeight * mPageCount;

    }

    /**
     * Returns whether there is space for a single item in the "one touch"
     * screen in this object, not counting the first position. This method will
     * lazy load the width and height values from the storage.
     * 
     * @param reservedItems
     *            Reserved item indices that we should pretend are taken for the
     *            purposes of this calculation.
     * @return Whether there exists one more element in this "one touch" page
     */
    public final boolean spaceForItem(Collection<Integer> reservedItems) {

        // This operation depends on the width, height and page count, so
        // lazy-load these values
        lazyLoadFromBackingEntity(LAZY_LOADED_DIMENSIONS);
        // Starts at 1, so position 0 is never counted as free here.
        return spaceForItemInRange(1, mWidth * mHeight * mPageCount,
                reservedItems);

    }

    /**
     * This function returns whether there is space for a single item on the one
     * touch page with the specified page index.
     * 
     * @param onetouchPage
     *            The index of the one touch page to search for a space
     * @param reservedItems
     *            Reserved item indices that we should pretend are taken for the
     *            purposes of this calculation.
     * @return Whether there is an empty place in the specified one touch page
     */
    public final boolean spaceForItemOnPage(int onetouchPage,
            Collection<Integer> reservedItems) {

        // Determine the indices where to search
        lazyLoadFromBackingEntity(LAZY_LOADED_WIDTH | LAZY_LOADED_HEIGHT);
        // Page p covers positions p * w * h up to, but not including, (p + 1) * w * h; with 4 x 2
        // pages, page 1 is positions 8 to 15.
        int elementsPerPage = mWidth * mHeight;
        int firstElement = onetouchPage * elementsPerPage;
        int lastElement = (onetouchPage + 1) * elementsPerPage;

        // Search for a place in that range of positions
        return spaceForItemInRange(firstElement, lastElement, reservedItems);

    }

    /**
     * This function returns whether there is space for an item at the specified
     * position location.
     * 
     * @param position
     *            The position of the item to check whether space for
     * @param reservedItems
     *            Reserved item indices that we should pretend are taken for the
     *            purposes of this calculation.
     * @return Whether there is an empty place at the specified position
     */
    public final boolean spaceForItemAtIndex(int position,
            Collection<Integer> reservedItems) {
        // Checks only the one position; an index at or past the item count finds no free slot and
        // returns false.
        return spaceForItemInRange(position, position + 1, reservedItems);
    }

    /**
     * Stores an item in the next available one-touch location, not counting
     * the first position, and returns the index where the item was placed.
     * 
     * @param transaction
     *            The data store transaction to use while performing this
     *            operation.
     * @param persistedItem
     *            The item to store in the next available one-touch location.
     * @param itemCaption
     *            The caption to display on the one touch button for this item.
     * @param reservedPositions
     *            The positions to pretend to be occupied when storing the item
     * @return The index where the item was stored, or -1 if the one-touch
     *         object is full.
     */
    public final int storeItem(final DataStore.Transaction transaction,
            PersistenceSearchResult persistedItem, String itemCaption,
            Collection<Integer> reservedPositions) {

        // This operation depends on the width, height and page count, so
        // lazy-load these values
        lazyLoadFromBackingEntity(LAZY_LOADED_DIMENSIONS);
        // Searches from position 1, so position 0 is never filled by this method.
        return storeItemInRange(transaction, persistedItem, itemCaption, 1,
                mWidth * mHeight * mPageCount, reservedPositions);

    }

    /**
     * Stores an item in the next available one-touch location on a specified
     * page, returns the index where the item was placed.
     * 
     * @param transaction
     *            The data store transaction to use while performing this
     *            operation.
     * @param persistedItem
     *            The item to store in the next available one-touch location on
     *            the specified page.
     * @param itemCaption
     *            The caption to display on the one touch button for this item.
     * @param onetouchPage
     *            The one touch page where to store the item.
     * @param reservedPositions
     *            The positions to pretend to be occupied when storing the item
     * @return The index where the item was stored, or -1 if the page is full.
     */
    public final int storeItemOnPage(final DataStore.Transaction transaction,
            PersistenceSearchResult persistedItem, String itemCaption,
            int onetouchPage, Collection<Integer> reservedPositions) {

        // Determine where to search for an empty place
        lazyLoadFromBackingEntity(LAZY_LOADED_WIDTH | LAZY_LOADED_HEIGHT);
        int elementsPerPage = mWidth * mHeight;
        // On page 0 the search starts at 1, so position 0 is skipped; with 4 x 2 pages, page 0
        // searches 1 to 7 and page 1 searches 8 to 15.
        int firstElement = (onetouchPage == 0) ? 1 : onetouchPage
                * elementsPerPage;
        int lastElement = (onetouchPage + 1) * elementsPerPage;

        // Search for a place in that range of positions
        return storeItemInRange(transaction, persistedItem, itemCaption,
                firstElement, lastElement, reservedPositions);

    }

    /**
     * Stores an item in the speicifed one-touch location.
     * 
     * @param transaction
     *            The data store transaction to use while performing this
     *            operation.
     * @param persistedItem
     *            The item to store in the specified one-touch location. This
     *            value may be null, in which case the one-touch location is
     *            cleared.
     * @param itemCaption
     *            The caption to display on the one touch button for this item.
     * @param onetouchPosition
     *            The location index where to store the item.
     */
    public final void storeItemAtIndex(final DataStore.Transaction transaction,
            PersistenceSearchResult persistedItem, String itemCaption,
            int onetouchPosition) {

        // We will read and possibly write entry data, so load it now
        lazyLoadFromBackingEntity(LAZY_LOADED_ALL);

        // Check whether the specified position is valid
        if (onetouchPosition >= mWidth * mHeight * mPageCount) {
            // Positions at or past width * height * pages are rejected.
            throw new IndexOutOfBoundsException();
        }

        // Increment the reference count of the new item
        if (persistedItem != null) {
            // The new item is retained before the old one is released, so storing the same item
            // again never lets its count drop to zero in between.
            persistedItem.retain();
        }

        // Check if the entry previously was null
        if (mEntryData[onetouchPosition] == null) {
            if (persistedItem != null) {
                mEntryData[onetouchPosition] = new OneTouchEntryData(
                        persistedItem.getBackingEntity().getEntityID(),
                        itemCaption);
                mEntryData[onetouchPosition].mPersistedItem = persistedItem;
            }
        }

        // The selected entry was already occupied
        else {

            // Release the old item
            if (mEntryData[onetouchPosition].mPersistedItem != null) {
                // The slot's reference on the old item is given up, whether or not a new item
                // follows.
                mEntryData[onetouchPosition].mPersistedItem.release();
            }

            // If there is a new item, store it in the existing entry
            if (persistedItem != null) {
                mEntryData[onetouchPosition].mCaption = itemCaption;
                mEntryData[onetouchPosition].mEntityID = persistedItem
                        .getBackingEntity().getEntityID();
                mEntryData[onetouchPosition].mPersistedItem = persistedItem;
            }

            // Otherwise simply set the entry to null
            else {
                // A null item clears the slot, and storeOneTouchItem then removes its metadata
                // key.
                mEntryData[onetouchPosition] = null;
            }

        }

        // Store the changes to the metadata of this object
        storeOneTouchItem(transaction, onetouchPosition,
                mEntryData[onetouchPosition]);

    }

    /**
     * Obtains the item at the specified index, loading it from the store if
     * required. The returned item is retained and must be released by the
     * caller.
     * 
     * @param itemIndex
     *            The index of the item to obtain.
     * @return The item at the specified index, or null if there is no item at
     *         that index, its entity could not be found, or its object type is
     *         unknown.
     */
    public final PersistenceSearchResult getItem(int itemIndex) {

        // We will read eentry data, so load it now
        lazyLoadFromBackingEntity(LAZY_LOADED_ENTRY_DATA);

        // If the specified item is null, there is no such item
        OneTouchEntryData entryData = getEntryData(itemIndex);
        // An empty slot returns null without opening a transaction.
        if (entryData == null) {
            return null;
        }

        // If the persisted item is null, we need to load the item from the
        // store
        if (entryData.mPersistedItem == null) {

            // Read the backing entity from the store
            DataStore.Transaction transaction = getOperationTransaction();
            try {
                // The item is created only once per slot and cached in mPersistedItem until
                // fullyReleased.
                BackingEntity backingEntity = getBackingStore()
                        .getBackingEntityByID(transaction,
                                entryData.mEntityID);

                // If the backing entity is null, the entity is not loaded
                if (backingEntity == null) {
                    return null;
                }

                // Get the object type of the backing entity
                String objectType = backingEntity.getObjectType();

                // The entity is a location
                if (objectType
                        .equals("magellan.com:placemark")) {
                    // The stored object type decides which persisted class wraps the entity; only
                    // the types listed here produce an item.
                    entryData.mPersistedItem = new PersistedLocation(
                            backingEntity, transaction);
                }

                // The entity is a location reminder
                else if (objectType
                        .equals("magellan.com:placemark:reminder")) {
                    entryData.mPersistedItem = new PersistedLocationReminder(
                            backingEntity, transaction);
                }

                // The entyt is a trip
                else if (objectType.equals("magellan.com:route:trip")
                        || objectType
                                .equals("magellan.com:route:recentTrip")) {
                    entryData.mPersistedItem = new PersistedTrip(backingEntity,
                            transaction);
                }

                // The entity is a keyword serach
                else if (objectType.equals("magellan.com:poisearch")) {
                    entryData.mPersistedItem = new PersistedKeywordSearchParameters(
                            backingEntity, transaction);
                }

                // The object type is unknown
                else {
                    // An unknown type returns null and caches nothing, so the next call tries
                    // again; the finally block still closes the transaction.
                    return null;
                }

            } finally {
                closeOperationTransaction(transaction);
            }

        }

        // Increment the reference count of the result item
        if (entryData.mPersistedItem != null) {
            // This second retain is the caller's reference; the entry keeps the one taken when the
            // item was created or stored.
            entryData.mPersistedItem.retain();
        }

        // Return the item stored in the entry
        return entryData.mPersistedItem;

    }

    /**
     * Obtains the caption of the item at the specified index.
     * 
     * @param itemIndex
     *            The index of the item for which to obtain the caption.
     * @return The caption of the specified item, or null if no item exists at
     *         the specified index.
     */
    public final String getItemCaption(int itemIndex) {
        OneTouchEntryData entry = getEntryData(itemIndex);
        // An empty slot gives null, while an entry stored with a null caption but read back from
        // the store gives an empty caption.
        return (entry == null) ? null : entry.mCaption;
    }

    /**
     * This function sets the caption for the item at the specified index. This
     * function has no effect if the specified item is empty.
     * 
     * @param transaction
     *            The data store transaction to use while performing this
     *            operation.
     * @param itemIndex
     *            The index of the item for which to set the caption.
     * @param itemCaption
     *            A string containing a caption to set for the item at the
     *            specified index.
     */
    public final void setItemCaption(final DataStore.Transaction transaction,
            int itemIndex, String itemCaption) {

        // Check whether there is an item at the specified index
        OneTouchEntryData entry = getEntryData(itemIndex);
        if (entry != null) {
            // The whole entry is rewritten, so the entity ID is stored again together with the new
            // caption.
            entry.mCaption = itemCaption;
            storeOneTouchItem(transaction, itemIndex, entry);
        }

    }

    /**
     * Stores an item in the next available one-touch location, returns the
     * index where the item was placed.
     * 
     * @param persistedItem
     *            The item to store in the next available one-touch location.
     * @param itemCaption
     *            The caption to display on the one touch button for this item.
     * @param reservedPositions
     *            The positions to pretend to be occupied when storing the item
     * @return The index where the item was stored, or -1 if the one-touch
     *         object is full.
     */
    @Deprecated
    public final int storeItem(PersistenceSearchResult persistedItem,
            String itemCaption, Collection<Integer> reservedPositions) {
        // Runs the call inside its own operation transaction and closes it even when the call
        // throws.
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            return storeItem(transaction, persistedItem, itemCaption,
                    reservedPositions);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    /**
     * Stores an item in the next available one-touch location on a specified
     * page, returns the index where the item was placed.
     * 
     * @param persistedItem
     *            The item to store in the next available one-touch location on
     *            the specified page.
     * @param itemCaption
     *            The caption to display on the one touch button for this item.
     * @param onetouchPage
     *            The one touch page where to store the item.
     * @param reservedPositions
     *            The positions to pretend to be occupied when storing the item
     * @return The index where the item was stored, or -1 if the page is full.
     */
    @Deprecated
    public final int storeItemOnPage(PersistenceSearchResult persistedItem,
            String itemCaption, int onetouchPage,
            Collection<Integer> reservedPositions) {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            return storeItemOnPage(transaction, persistedItem, itemCaption,
                    onetouchPage, reservedPositions);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    /**
     * Stores an item in the speicifed one-touch location.
     * 
     * @param persistedItem
     *            The item to store in the specified one-touch location. This
     *            value may be null, in which case the one-touch location is
     *            cleared.
     * @param itemCaption
     *            The caption to display on the one touch button for this item.
     * @param onetouchPosition
     *            The location index where to store the item.
     */
    @Deprecated
    public final void storeItemAtIndex(PersistenceSearchResult persistedItem,
            String itemCaption, int onetouchPosition) {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            storeItemAtIndex(transaction, persistedItem, itemCaption,
                    onetouchPosition);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

    /**
     * This function sets the caption for the item at the specified index. This
     * function has no effect if the specified item is empty.
     * 
     * @param itemIndex
     *            The index of the item for which to set the caption.
     * @param itemCaption
     *            A string containing a caption to set for the item at the
     *            specified index.
     */
    @Deprecated
    public final void setItemCaption(int itemIndex, String itemCaption) {
        DataStore.Transaction transaction = getOperationTransaction();
        try {
            setItemCaption(transaction, itemIndex, itemCaption);
        } finally {
            closeOperationTransaction(transaction);
        }
    }

}
