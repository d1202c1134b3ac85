/*
 * Stores the parameters of a POI keyword search as string attributes on a backing entity: packed
 * category and subcategory type ID strings, their captions and a keyword. Each part loads lazily,
 * and a bit mask records which parts have been read. Getters call lazyLoadFromBackingEntity, which
 * opens an operation transaction only for parts not yet read, and storeToBackingEntity writes back
 * only loaded parts. realizeSearchParams turns the IDs into live SearchResults by running a
 * blocking POI type search for the category and then, below it, for the subcategory.
 * ParceledSearchParams carries the IDs and keyword through an Android Parcel and can realize them
 * the same way.
 */
package com.quanotra.SmartEco.Persistence;

import android.os.Parcel;
import android.os.Parcelable;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.IAddressComponents;
import com.quanotra.EML.Location;
import com.quanotra.EML.Searching.AbstractSearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.Persistence.DataStore.Transaction;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

public class PersistedKeywordSearchParameters extends PersistenceSearchResult
{
    /**
     * Attribute names under which each part is stored on the backing entity; store, load and
     * sameSearchAs all use them, so renaming one stops earlier stored values from being read.
     */
    static final String ATTRIBUTE_NAME_POI_CATEGORY_ID = "poiCategoryID";
    static final String ATTRIBUTE_NAME_POI_CATEGORY_DESC = "poiCategoryDesc";
    static final String ATTRIBUTE_NAME_POI_SUBCATEGORY_ID = "poiSubcategoryID";
    static final String ATTRIBUTE_NAME_POI_SUBCATEGORY_DESC = "poiSubcategoryDesc";
    static final String ATTRIBUTE_NAME_POI_SEARCH_KEYWORD = "poiSearchKeyword";
    /**
     * Distinct bit flags, one per lazily loaded part, combined in mLazyLoadedParts;
     * LAZY_LOADED_ALL is 31.
     */
    private static final int LAZY_LOADED_CATEGORY_ID = 1;
    private static final int LAZY_LOADED_CATEGORY_DESC = 2;
    private static final int LAZY_LOADED_SUBCATEGORY_ID = 4;
    private static final int LAZY_LOADED_SUBCATEGORY_DESC = 8;
    private static final int LAZY_LOADED_SEARCH_KEYWORD = 16;
    private static final int LAZY_LOADED_ALL = LAZY_LOADED_CATEGORY_ID | LAZY_LOADED_CATEGORY_DESC | LAZY_LOADED_SUBCATEGORY_ID | LAZY_LOADED_SUBCATEGORY_DESC | LAZY_LOADED_SEARCH_KEYWORD;     
    // Bit mask of the LAZY_LOADED_* parts already read from the backing entity
    private int mLazyLoadedParts;
    
    /**
     * Category and subcategory IDs in their persisted packed form, e.g. "3;17;42"; null means no
     * IDs.
     */
    private String mCategoryTypeIDsString;
    private String mCategoryCaption;
    private String mSubcategoryTypeIDsString;
    private String mSubcategoryCaption;
    private String mSearchKeyword;
    
    /**
     * Parsed forms of the packed strings, filled on first use by the private getters or directly
     * by setLoadedData.
     */
    private List<Integer> mCategoryTypeIDs;
    private List<Integer> mSubcategoryTypeIDs;
    
    /**
     * Runs a POI type search below aParent and blocks until a result with the given
     * POI type IDs is found or the search completes.
     */
    public static RealizationContainer runPOICategorySearch(
            SearchSession aSession, SearchFactory aSearchFactory,
            SearchResult aParent, List<Integer> aIDsToMatch)
    {
        RealizationContainer realizationContainer = new RealizationContainer(aIDsToMatch);
        // aParent may be null, as realizeSearchParams passes for the category search; the empty
        // text and 100L go straight to the factory.
        SearchHandle searchHandle = aSearchFactory.createPOITypeSearch(
                aParent, "", 100L, aSession);
        // The container is the progress listener, and mItemSearch is stored on it so
        // onSearchProgress can cancel the search once it finds a match.
        realizationContainer.mItemSearch = searchHandle.scheduleToRun(
                realizationContainer, true);
        // The handle is released right after scheduling; the scheduled search is what stays held
        // until the wait ends.
        searchHandle.release();
        
        try
        {
            // Blocks until onSearchProgress counts the latch down, either on a match or when the
            // search reports completion.
            realizationContainer.mRealizationLatch.await();
        }
        catch (InterruptedException exc)
        {
            // On interruption the thread's interrupt flag is restored and the method still
            // returns, with mSearchResult possibly null.
            exc.printStackTrace();
            Thread.currentThread().interrupt();
        }
        
        // The scheduled search is released here in every case, so the caller only owns
        // mSearchResult.
        realizationContainer.mItemSearch.release();
        realizationContainer.mItemSearch = null;
        
        return realizationContainer;
    }
    
    /**
     * Joins the IDs with ';' in list order, e.g. [3, 17, 42] gives "3;17;42". Null or empty input
     * gives null, so an empty list and no list are persisted alike.
     */
    static String packPOICategoryIDs(List<Integer> aCategoryTypeIDs)
    {
        String retVal;
        
        if ((aCategoryTypeIDs == null) || (aCategoryTypeIDs.size() == 0))
            retVal = null;
        else
        {
            StringBuilder stringBuilder = new StringBuilder();
            for (Integer currentID : aCategoryTypeIDs)
            {
                if (stringBuilder.length() != 0)
                    stringBuilder.append(';');
                stringBuilder.append(currentID);
            }
            retVal = stringBuilder.toString();
        }
        
        return retVal;
    }

    /**
     * Reverses packPOICategoryIDs: "3;17;42" gives [3, 17, 42]. A part that is not an integer is
     * logged and skipped, so "3;x;42" gives [3, 42]. If no part parses, the result is null rather
     * than an empty list.
     */
    static List<Integer> unpackPOICategoryIDs(String aCategoryTypeIDsString)
    {
        List<Integer> retVal;
        
        if ((aCategoryTypeIDsString == null) || (aCategoryTypeIDsString.length() == 0))
            retVal = null;
        else
        {
            String[] cateoryParts = aCategoryTypeIDsString.split(";");
            retVal = new ArrayList<Integer>(cateoryParts.length);
            for (String currentIDString : cateoryParts)
                try
                {
                    retVal.add(Integer.valueOf(currentIDString));
                }
                catch (NumberFormatException exception)
                {
                    Logger.e(
                            "PersistenceStore",
                            "Could not convert POI type ID: "+currentIDString);
                }
            
            if (retVal.size() == 0)
                retVal = null;
        }
        
        return retVal;
    }
    
    PersistedKeywordSearchParameters(BackingEntity aBackingEntity, DataStore.Transaction aBoundTransaction)
    {
        super(aBackingEntity, aBoundTransaction);
    }

    void setLoadedData(
            List<Integer> aCategoryTypeIDs, String aCategoryCaption,
            List<Integer> aSubcategoryTypeIDs, String aSubcategoryCaption,
            String aSearchKeyword)
    {
        // Marks every part loaded, so getters never read the backing entity and
        // storeToBackingEntity writes all five attributes.
        mLazyLoadedParts = LAZY_LOADED_ALL;
        
        // Only the packed strings are persisted; the lists below are copies, so later changes to
        // the caller's lists do not reach this object.
        mCategoryTypeIDsString = packPOICategoryIDs(aCategoryTypeIDs);
        mCategoryCaption = aCategoryCaption;
        mSubcategoryTypeIDsString = packPOICategoryIDs(aSubcategoryTypeIDs);
        mSubcategoryCaption = aSubcategoryCaption;
        mSearchKeyword = aSearchKeyword;
        
        mCategoryTypeIDs = (aCategoryTypeIDs == null) ? null : new ArrayList<Integer>(aCategoryTypeIDs);
        mSubcategoryTypeIDs = (aSubcategoryTypeIDs != null) ? new ArrayList<Integer>(aSubcategoryTypeIDs) : null;
    
        super.setLoadedData();
    }
    
    @Override
    protected void storeToBackingEntity(Transaction aTransaction)
    {
        // Each attribute is written only if its part is loaded, so parts never read keep their
        // stored value instead of being overwritten with null.
        if ((mLazyLoadedParts & LAZY_LOADED_CATEGORY_ID) != 0)
            getBackingEntity().setSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_CATEGORY_ID, mCategoryTypeIDsString);
        if ((mLazyLoadedParts & LAZY_LOADED_CATEGORY_DESC) != 0)
            getBackingEntity().setSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_CATEGORY_DESC, mCategoryCaption);
        if ((mLazyLoadedParts & LAZY_LOADED_SUBCATEGORY_ID) != 0)
            getBackingEntity().setSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_SUBCATEGORY_ID, mSubcategoryTypeIDsString);
        if ((mLazyLoadedParts & LAZY_LOADED_SUBCATEGORY_DESC) != 0)
            getBackingEntity().setSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_SUBCATEGORY_DESC, mSubcategoryCaption);
        if ((mLazyLoadedParts & LAZY_LOADED_SEARCH_KEYWORD) != 0)
            getBackingEntity().setSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_SEARCH_KEYWORD, mSearchKeyword);
    }

    /**
     * Reads each part whose bit is set in aPartsToLoad within the given transaction and then sets
     * that bit; a requested part is read again even if it is already loaded.
     */
    private void loadFromBackingEntity(Transaction aTransaction, int aPartsToLoad)
    {
        if ((aPartsToLoad & LAZY_LOADED_CATEGORY_ID) != 0)
        {
            mCategoryTypeIDsString = getBackingEntity().getSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_CATEGORY_ID);
            mLazyLoadedParts |= LAZY_LOADED_CATEGORY_ID;
        }
        if ((aPartsToLoad & LAZY_LOADED_CATEGORY_DESC) != 0)
        {
            mCategoryCaption = getBackingEntity().getSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_CATEGORY_DESC);
            mLazyLoadedParts |= LAZY_LOADED_CATEGORY_DESC;
        }
        if ((aPartsToLoad & LAZY_LOADED_SUBCATEGORY_ID) != 0)
        {
            mSubcategoryTypeIDsString = getBackingEntity().getSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_SUBCATEGORY_ID);
            mLazyLoadedParts |= LAZY_LOADED_SUBCATEGORY_ID;
        }
        if ((aPartsToLoad & LAZY_LOADED_SUBCATEGORY_DESC) != 0)
        {
            mSubcategoryCaption = getBackingEntity().getSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_SUBCATEGORY_DESC);
            mLazyLoadedParts |= LAZY_LOADED_SUBCATEGORY_DESC;
        }
        if ((aPartsToLoad & LAZY_LOADED_SEARCH_KEYWORD) != 0)
        {
            mSearchKeyword = getBackingEntity().getSingularStringAttribute(
                    aTransaction, ATTRIBUTE_NAME_POI_SEARCH_KEYWORD);
            mLazyLoadedParts |= LAZY_LOADED_SEARCH_KEYWORD;
        }
    }
    
    private void lazyLoadFromBackingEntity(int aParts)
    {
        // Keeps only the parts not yet loaded. For example, with mLazyLoadedParts 3 and aParts 31,
        // partsToLoad is 28: subcategory ID, subcategory caption and keyword. When every requested
        // part is loaded, no transaction is opened.
        int partsToLoad = aParts & ~mLazyLoadedParts;
        if (partsToLoad != 0)
        {
            // The transaction is opened for this call only and is closed in finally, even if a
            // read throws.
            Transaction transaction = getOperationTransaction();
            try
            {
                loadFromBackingEntity(transaction, partsToLoad);
            }
            finally
            {
                closeOperationTransaction(transaction);
            }
        }
    }
    
    @Override
    protected void loadFromBackingEntity(Transaction aTransaction)
    {
        // Loads every part still missing within the caller's transaction; with nothing loaded the
        // mask is 31, and with all parts loaded it is 0 and nothing is read.
        loadFromBackingEntity(aTransaction, ~mLazyLoadedParts & LAZY_LOADED_ALL);
    }
    
    @Override
    protected void deepLoad(Transaction aTransaction)
    {
        // Deep loading reads the same attributes as a plain load.
        loadFromBackingEntity(aTransaction);
    }

    private List<Integer> getCategoryTypeIDs()
    {
        lazyLoadFromBackingEntity(LAZY_LOADED_CATEGORY_ID);
        // The parsed list is cached after the first parse; while the stored string is null, the
        // result stays null.
        if ((mCategoryTypeIDs == null) && (mCategoryTypeIDsString != null))
            mCategoryTypeIDs = unpackPOICategoryIDs(mCategoryTypeIDsString);
        return mCategoryTypeIDs;
    }
    
    private List<Integer> getSubcategoryTypeIDs()
    {
        lazyLoadFromBackingEntity(LAZY_LOADED_SUBCATEGORY_ID);
        if ((mSubcategoryTypeIDs == null) && (mSubcategoryTypeIDsString != null))
            mSubcategoryTypeIDs = unpackPOICategoryIDs(mSubcategoryTypeIDsString);
        return mSubcategoryTypeIDs;
    }

    /**
     * Null matches only null; two non-null strings are compared ignoring case.
     */
    private boolean stringMatches(String aStringA, String aStringB)
    {
        boolean retVal;
        
        if (aStringA == null)
            retVal = (aStringB == null);
        else
            if (aStringB == null)
                retVal = false;
            else
                retVal = aStringA.equalsIgnoreCase(aStringB);
        
        return retVal;
    }
    
    /**
     * Compares packed category IDs, then packed subcategory IDs, then the keyword, stopping at the
     * first mismatch so later parts of either object are not loaded. The packed strings are
     * compared as text, so "3;17" and "17;3" count as different searches.
     */
    boolean sameSearchAs(PersistedKeywordSearchParameters aOther)
    {
        boolean retVal;
        
        lazyLoadFromBackingEntity(LAZY_LOADED_CATEGORY_ID);
        aOther.lazyLoadFromBackingEntity(LAZY_LOADED_CATEGORY_ID);
        if (! stringMatches(mCategoryTypeIDsString, aOther.mCategoryTypeIDsString))
            retVal = false;
        else
        {
            lazyLoadFromBackingEntity(LAZY_LOADED_SUBCATEGORY_ID);
            aOther.lazyLoadFromBackingEntity(LAZY_LOADED_SUBCATEGORY_ID);
            if (! stringMatches(mSubcategoryTypeIDsString, aOther.mSubcategoryTypeIDsString))
                retVal = false;
            else
            {
                lazyLoadFromBackingEntity(LAZY_LOADED_SEARCH_KEYWORD);
                aOther.lazyLoadFromBackingEntity(LAZY_LOADED_SEARCH_KEYWORD);
                retVal = stringMatches(mSearchKeyword, aOther.mSearchKeyword);
            }
        }
        
        return retVal;
    }

    /**
     * Finds out if this entry represents the same search parameters as the provided backing entity.
     * 
     * Category IDs, subcategory IDs and search keyword are compared case-insensitively.
     *      
     * @param aTransaction        a Transaction this predicate may operate within.
     * @param aBackingEntity    the backing entity this object is being matched against.
     * @return    true iff category IDs, subcategory IDs and search keyword of aBackingEntity
     *        match those of this object.
     */
    boolean sameSearchAs(Transaction aTransaction, BackingEntity aBackingEntity)
    {
        boolean retVal;
        
        lazyLoadFromBackingEntity(LAZY_LOADED_CATEGORY_ID);
        // The other entity's attributes are read in aTransaction, while this object's own parts
        // load through lazyLoadFromBackingEntity's separate operation transaction.
        if (! stringMatches(mCategoryTypeIDsString,
                aBackingEntity.getSingularStringAttribute(
                        aTransaction, ATTRIBUTE_NAME_POI_CATEGORY_ID)))
            retVal = false;
        else
        {
            lazyLoadFromBackingEntity(LAZY_LOADED_SUBCATEGORY_ID);
            if (! stringMatches(mSubcategoryTypeIDsString,
                    aBackingEntity.getSingularStringAttribute(
                            aTransaction, ATTRIBUTE_NAME_POI_SUBCATEGORY_ID)))
                retVal = false;
            else
            {
                lazyLoadFromBackingEntity(LAZY_LOADED_SEARCH_KEYWORD);
                retVal = stringMatches(mSearchKeyword,
                        aBackingEntity.getSingularStringAttribute(
                                aTransaction, ATTRIBUTE_NAME_POI_SEARCH_KEYWORD));
            }
        }
        
        return retVal;
    }

    /**
     * Returns the stored packed form, loading it first if needed; it is not re-packed from
     * mCategoryTypeIDs.
     */
    String getPackedCategoryIDsString()
    {
        lazyLoadFromBackingEntity(LAZY_LOADED_CATEGORY_ID);
        return mCategoryTypeIDsString;
    }
    
    String getPackedSubcategoryIDsString()
    {
        lazyLoadFromBackingEntity(LAZY_LOADED_SUBCATEGORY_ID);
        return mSubcategoryTypeIDsString;
    }
    
    String getSearchKeyword()
    {
        lazyLoadFromBackingEntity(LAZY_LOADED_SEARCH_KEYWORD);
        return mSearchKeyword;
    }
    
    /**
     * Runs the category search with no parent. The subcategory search runs only when a category
     * result was found, with that result as its parent, so subcategory IDs without a matching
     * category give no subcategory result. The keyword is passed through unchanged.
     */
    private static RealizedSearchParams realizeSearchParams(
            SearchSession aSession, SearchFactory aSearchFactory,
            List<Integer> aCategoryTypeIDs, List<Integer> aSubcategoryTypeIDs, String aSearchKeyword)
    {
        RealizedSearchParams retVal = new RealizedSearchParams();
        
        if (aCategoryTypeIDs != null)
        {
            RealizationContainer categoryResult = runPOICategorySearch(
                    aSession, aSearchFactory, null, aCategoryTypeIDs);
            retVal.mPOICategorySearchResult = categoryResult.mSearchResult;
        }
        
        if ((retVal.mPOICategorySearchResult != null) && (aSubcategoryTypeIDs != null))
        {
            RealizationContainer subcagegoryResult = runPOICategorySearch(
                    aSession, aSearchFactory, retVal.mPOICategorySearchResult, aSubcategoryTypeIDs);
            retVal.mPOISubcategorySearchResult = subcagegoryResult.mSearchResult;
        }
        
        retVal.mSearchKeyword = aSearchKeyword;
        
        return retVal;
    }

    /**
     * This object holds search parameters rather than a place, so these SearchResult queries
     * report no position, location, distances, native ID or address.
     */
    @Override
    public boolean getPosition(GeographicCoord aOutPosition)
    {
        return false;
    }

    @Override
    public SearchResultType getType()
    {
        return SearchResultType.SEARCH_RESULT_UNDEFINED;
    }

    @Override
    public Location getLocation()
    {
        return null;
    }

    @Override
    public int getDistanceFromOrigin()
    {
        return 0;
    }

    @Override
    public int getDetourDistance()
    {
        return 0;
    }

    @Override
    public boolean getOriginPosition(GeographicCoord aOutOriginPos)
    {
        return false;
    }

    @Override
    public int getNativeID_INameAndAddress()
    {
        return 0;
    }

    @Override
    public IAddressComponents getAddressComponents()
    {
        return null;
    }

    @Override
    public List<String> getAddressLines()
    {
        return null;
    }
    
    @Override
    protected void fullyReleased()
    {
        // Clearing the mask makes any later getter reload from the backing entity instead of
        // returning the cleared fields.
        mLazyLoadedParts = 0;
        
        mCategoryTypeIDsString = null;
        mCategoryCaption = null;
        mSubcategoryTypeIDsString = null;
        mSubcategoryCaption = null;
        mSearchKeyword = null;
        
        mCategoryTypeIDs = null;
        mSubcategoryTypeIDs = null;
        
        super.fullyReleased();
    }

    /**
     * Result of realization; either search result field is null when its search found no match or
     * was not run.
     */
    public static class RealizedSearchParams
    {
        public SearchResult mPOICategorySearchResult;
        public SearchResult mPOISubcategorySearchResult;
        public String mSearchKeyword;
    }
    
    /**
     * Progress listener that keeps the first result whose POI type IDs equal mIDsToMatch and
     * signals runPOICategorySearch through a latch with a count of one.
     */
    public static class RealizationContainer extends AbstractSearchProgressListener
    {
        /**
         * Set by runPOICategorySearch after scheduling and released by it after the wait.
         */
        ScheduledSearch mItemSearch;
        /**
         * The matching result, kept unreleased for the caller; null when nothing matched.
         */
        SearchResult mSearchResult;
        
        private final CountDownLatch mRealizationLatch = new CountDownLatch(1);
        private final List<Integer> mIDsToMatch;
        
        public SearchResult getSearchResult()
        {
            return mSearchResult;
        }
        
        RealizationContainer(List<Integer> aIDsToMatch)
        {
            mIDsToMatch = aIDsToMatch;
        }
        
        @Override
        public void onSearchProgress(SearchProgress aProgress,
                float aPercentageComplete, SearchResultList aResultSnapshot)
        {
            // Once a match is held, later snapshots are not scanned.
            if (mSearchResult == null)
            {
                int resultCount = aResultSnapshot.getResultCount();
                for (int resultIndex = 0; resultIndex < resultCount; resultIndex++)
                {
                    SearchResult currentResult = aResultSnapshot.getResultItem(resultIndex);
                    // Non-matching results are released as they are scanned; only the match is
                    // kept.
                    if (currentResult.getPOITypeIDs().equals(mIDsToMatch))
                    {
                        mSearchResult = currentResult;
                        // The search is cancelled after the first match, and the waiting thread is
                        // released.
                        mItemSearch.cancel();
                        mRealizationLatch.countDown();
                        break;
                    }
                    else
                        currentResult.release();
                }
            }
            
            // Completion releases the waiting thread even with no match; a second countDown after
            // a match has no effect because the latch is already at zero.
            if (aProgress == SearchProgress.SearchProgressCompleted)
                mRealizationLatch.countDown();
        }
    }
    
    /**
     * Parcelable snapshot of the category IDs, subcategory IDs and keyword, realized later through
     * the same static realizeSearchParams.
     */
    public static class ParceledSearchParams implements Parcelable
    {
        private final List<Integer> mCategoryTypeIDs;
        private final List<Integer> mSubcategoryTypeIDs;
        private final String mSearchKeyword;
        
        /**
         * Null stays null in both directions, so a missing ID list survives the round trip through
         * int[].
         */
        private static List<Integer> arrayToList(int[] aSource)
        {
            List<Integer> retVal;
            
            if (aSource == null)
                retVal = null;
            else
            {
                retVal = new ArrayList<Integer>(aSource.length);
                for (int currentElement : aSource)
                    retVal.add(currentElement);
            }
            
            return retVal;
        }
        
        private static int[] listToArray(List<Integer> aSource)
        {
            int[] retVal;
            
            if (aSource == null)
                retVal = null;
            else
            {
                retVal = new int[aSource.size()];
                int arrayIndex = 0;
                for (Integer currentElement : aSource)
                    retVal[arrayIndex++] = currentElement;
            }
            
            return retVal;
        }
        
        ParceledSearchParams(
                int[] aCategoryTypeIDs, int[] aSubcategoryTypeIDs, String aSearchKeyword)
        {
            mCategoryTypeIDs = arrayToList(aCategoryTypeIDs);
            mSubcategoryTypeIDs = arrayToList(aSubcategoryTypeIDs);
            mSearchKeyword = aSearchKeyword;
        }
        
        /**
         * Copies the lists, so the snapshot does not change when the source lists do.
         */
        ParceledSearchParams(
                List<Integer> aCategoryTypeIDs, List<Integer> aSubcategoryTypeIDs, String aSearchKeyword)
        {
            mCategoryTypeIDs = (aCategoryTypeIDs == null) ? null : new ArrayList<Integer>(aCategoryTypeIDs);
            mSubcategoryTypeIDs = (aSubcategoryTypeIDs != null) ? new ArrayList<Integer>(aSubcategoryTypeIDs) : null;
            mSearchKeyword = aSearchKeyword;
        }
        
        public RealizedSearchParams realizeSearchParams(
                SearchSession aSession, SearchFactory aSearchFactory)
        {
            return PersistedKeywordSearchParameters.realizeSearchParams(
                    aSession, aSearchFactory,
                    mCategoryTypeIDs, mSubcategoryTypeIDs, mSearchKeyword);
        }

        @Override
        public int describeContents()
        {
            return 0;
        }

        /**
         * The field order here must match the reads in createFromParcel. A null list becomes a
         * null int array, which createIntArray reads back as null.
         */
        @Override
        public void writeToParcel(Parcel aDest, int aFlags)
        {
            aDest.writeIntArray(listToArray(mCategoryTypeIDs));
            aDest.writeIntArray(listToArray(mSubcategoryTypeIDs));
            aDest.writeString(mSearchKeyword);
        }
        
        public static final Creator<ParceledSearchParams> CREATOR = new Creator<ParceledSearchParams>()
        {
            @Override
            public ParceledSearchParams createFromParcel(Parcel aParcel)
            {
                int[] categoryTypeIDs = aParcel.createIntArray();
                int[] subcategoryTypeIDs = aParcel.createIntArray();
                String searchKeyword = aParcel.readString();
                return new ParceledSearchParams(
                        categoryTypeIDs, subcategoryTypeIDs, searchKeyword);
            }

            @Override
            public ParceledSearchParams[] newArray(int aSize){
                return new ParceledSearchParams[aSize];
            }
        };
    }

    /**
     * Each getter may open its own operation transaction for a part not yet loaded before the
     * blocking searches run.
     */
    public RealizedSearchParams realizeSearchParams(
            SearchSession aSession, SearchFactory aSearchFactory)
    {
        return realizeSearchParams(aSession, aSearchFactory,
                getCategoryTypeIDs(), getSubcategoryTypeIDs(), getSearchKeyword());
    }
    
    /**
     * The constructor copies the cached lists, so the parcelable snapshot is independent of this
     * object.
     */
    public ParceledSearchParams getParceledSearchParams()
    {
        return new ParceledSearchParams(
                getCategoryTypeIDs(), getSubcategoryTypeIDs(), getSearchKeyword());
    }
}
