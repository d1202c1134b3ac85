/*
 * Wraps a PersistedLocation built on the same backing entity and forwards position, location,
 * address and native ID queries to it. Alongside that it keeps a search keyword, which is stored
 * as a singular string attribute and loaded lazily. Loading and storing handle the inner location
 * together with the keyword attribute. The keyword is read from the entity only while it is not
 * yet loaded, either in loadFromBackingEntity or on demand under an operation transaction. The
 * inner RealizationContainer listens to a scheduled search and keeps the first result whose
 * location matches the persisted one, counting down its latch on a match or when the search
 * completes.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.AbstractSearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;

import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Base class for persisted search results that are backed by a persisted location.
 */

public abstract class PersistenceSelectedResult extends PersistenceSearchResult {
    // Key used for lazy loading additional search result information
    private static final String ATTRIBUTE_NAME_SEARCH_KEYWORD = "searchKeyword";
    
    /**
     * Becomes true once mSearchKeyword holds a loaded or assigned value. This lets a null keyword
     * be told apart from one that has not been loaded yet.
     */
    private boolean mLazyLoadedSearchKeyword;
    private String mSearchKeyword;
    private PersistedLocation mPersistedLocation;
    
    PersistenceSelectedResult(BackingEntity entity, DataStore.Transaction bindingTransaction) {
        super(entity, bindingTransaction);
        // Sharing the entity means the inner location's load and store work on the same stored
        // record as this object.
        mPersistedLocation = new PersistedLocation(entity, bindingTransaction);
    }
    
    void setLoadedData(DataStore.IDefaultLocationNameBuilder defaultLocationNameBuilder,
                       Location            location,
                       String              searchKeyword,
                       SearchResultType    type,
                       String              providerName) {
        mPersistedLocation.setLoadedData(defaultLocationNameBuilder, location, type, providerName, null);
        mSearchKeyword = searchKeyword;
        // Marking the keyword as loaded makes storeToBackingEntity write it, and stops a later
        // load from replacing it with the stored value.
        mLazyLoadedSearchKeyword = true;
        super.setLoadedData();
    }
    
    @Override
    protected void storeToBackingEntity(DataStore.Transaction transaction) {
        // The keyword is written only once it is known, so storing before loading does not
        // overwrite the stored keyword with null.
        if (mLazyLoadedSearchKeyword) {
            getBackingEntity().setSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_KEYWORD, mSearchKeyword);
        }
        
        mPersistedLocation.storeToBackingEntity(transaction);
    }
    
    void loadKeywordFromBackingEntity(DataStore.Transaction transaction) {
        mSearchKeyword = getBackingEntity().getSingularStringAttribute(transaction, ATTRIBUTE_NAME_SEARCH_KEYWORD);
        mLazyLoadedSearchKeyword = true;
    }
    
    @Override
    protected void loadFromBackingEntity(DataStore.Transaction transaction) {
        // Skipped when the keyword is already in memory, so a value set through setLoadedData
        // survives a reload.
        if (!mLazyLoadedSearchKeyword) loadKeywordFromBackingEntity(transaction);
        mPersistedLocation.loadFromBackingEntity(transaction);
    }
    
    @Override
    protected void deepLoad(DataStore.Transaction transaction) {
        loadFromBackingEntity(transaction);
    }
    
    String getSearchKeyword() {
        if (!mLazyLoadedSearchKeyword) {
            // Opens its own operation transaction and closes it in finally, even when the load
            // throws.
            DataStore.Transaction transaction = getOperationTransaction();
            try {
                loadKeywordFromBackingEntity(transaction);
            } finally {
                closeOperationTransaction(transaction);
            }
        }
        return mSearchKeyword;
    }
    
// from ISearchResult
    
    /**
     * @see ISearchResult#getPosition(GeographicCoord)
     */
    @Override
    public boolean getPosition(GeographicCoord pos) {
        return mPersistedLocation.getPosition(pos);
    }

    /**
     * Retrieves the search result location.
     * 
     * @see ISearchResult#getLocation()
     */
    @Override
    public Location getLocation() {
        return mPersistedLocation.getLocation();
    }
    
    /**
     * @see ISearchResult#getDistanceFromOrigin()
     */
    @Override
    public int getDistanceFromOrigin() {return 0;}
    
    /**
     * @see ISearchResult#getDetourDistance()
     */
    @Override
    public int getDetourDistance() {return 0;}

    /**
     * Unsupported.
     * 
     * @see ISearchResult#getOriginPosition(GeographicCoord)
     */
    @Override
    public boolean getOriginPosition(GeographicCoord unusedPosition) {return false;}

// from INameAndAddress    

    /**
     * @see IAddressComponents#getNativeID_IAddressComponents()
     */
    @Override
    public int getNativeID_INameAndAddress() {
        return mPersistedLocation.getNativeID_INameAndAddress();
    }
    
    /**
     * @see INameAndAddress#getAddressComponents()
     */
    @Override
    public IAddressComponents getAddressComponents() {
        return mPersistedLocation.getAddressComponents();
    }
    
    /**
     * @see INameAndAddress#getAddressLines()
     */
    @Override
    public List<String> getAddressLines() {
        return mPersistedLocation.getAddressLines();
    }
    
// from LazyPersistedObject
    
    @Override
    protected void fullyReleased() {
        // After this the delegating getters cannot be used, because the inner location is gone.
        mPersistedLocation.release();
        mPersistedLocation = null;
        mSearchKeyword = null;
        super.fullyReleased();
    }

///////////////////////////////////////////////////////////////////////////////
// Internal use only 
///////////////////////////////////////////////////////////////////////////////
    
    /**
     * Waits for object to get correlated with a search result.
     */
    protected class RealizationContainer extends AbstractSearchProgressListener {
        /**
         * Holds the first matching result. It is not released here, so whoever reads it takes over
         * ownership.
         */
        SearchResult mSearchResult;
        /**
         * Must be assigned before a progress callback can report a match, because the match path
         * cancels this search.
         */
        ScheduledSearch mItemSearch;
        /**
         * Starts at a count of 1 and is counted down on a match and again on completion. A second
         * countDown at zero has no effect, so the waiter is woken once.
         */
        CountDownLatch mRealizationLatch = new CountDownLatch(1);
        DataStore.Transaction mTransaction;
        
        RealizationContainer(DataStore.Transaction transaction) {
            mTransaction = transaction;
        }
        
        @Override
        public void onSearchProgress(SearchProgress progress, float unusedCompletion, SearchResultList partialResults) {
            // Once a match is found, later callbacks skip the scan and only check for completion.
            if (mSearchResult == null) {
                int matchCount = partialResults.getResultCount();
                // A temporary location with no entity puts each candidate into the same form as
                // the persisted location so sameLocationAs can compare them. It is reused for
                // every candidate and released after the loop.
                PersistedLocation tempLocation = new PersistedLocation(null, mTransaction);
                GeographicCoord tempPosition = new GeographicCoord();
                for (int index = 0; index < matchCount; ++index) {
                    SearchResult searchResult = partialResults.getResultItem(index);
                    Location location = searchResult.getLocation();
                    // A result without a location cannot match, so it is released and skipped.
                    if (location == null) {
                        searchResult.release();
                        continue;
                    }
                    try {
                        tempLocation.setLoadedData(getBackingStore().mDefaultLocationNameBuilder, location, SearchResultType.SEARCH_RESULT_UNDEFINED, searchResult.getProviderName(), null);
                    } finally {
                        // The candidate's location is released straight after being copied into
                        // the temporary location.
                        location.release();
                    }
                    if (mPersistedLocation.sameLocationAs(tempLocation)) {
                        // The matching result is kept rather than released. Results that do not
                        // match are released below.
                        mSearchResult = searchResult;
                        mItemSearch.cancel();
                        mRealizationLatch.countDown();
                        break;
                    }
                    searchResult.release();
                }
                tempLocation.release();
            }
            // A search that completes without a match still wakes the waiter, with mSearchResult
            // left null.
            if (progress == SearchProgress.SearchProgressCompleted) mRealizationLatch.countDown();
        }
    }
}
