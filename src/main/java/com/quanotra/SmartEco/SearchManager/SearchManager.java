/*
 * Runs the engine's address, NLT address, POI name, POI category and keyword searches through
 * eleven handlers built in the constructor. It passes their result and error callbacks to one
 * ISearchManagerDelegate, telling the handlers apart by reference. Four session handlers supply
 * the SearchSession each start method needs, and each session is given back when the handler
 * reports a finished round. Address searches form a chain: the area handler's current result is
 * the parent for street searches, and the street handler's current result is the parent for house
 * number and intersection searches, in both plain and NLT forms. NLT starts move the address and
 * POI handlers to the background until an NLT round completes. The class also keeps a list of
 * category results and uses DataStore transactions for OneTouch entries and selection history;
 * after release(), start methods return false and the store methods return defaults.
 */
package com.quanotra.SmartEco.SearchManager;

import com.quanotra.AppUtils.POITypes.Android.POITypeMappingManager;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Searching.QuareRexSearchFactory;
import com.quanotra.EML.Searching.ISearchResultList;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchResultType;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.LocationUtils;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.PersistedKeywordSearchParameters;
import com.quanotra.SmartEco.Persistence.PersistedLocation;
import com.quanotra.SmartEco.Persistence.PersistedOneTouch;
import com.quanotra.SmartEco.Persistence.PersistenceSearchResult;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class SearchManager {
    private static final String TAG = "SearchManager";

    public static enum KeywordSearchType {
        NONE,
        NEAR,
        ALONG_ROUTE,
    }

    /**
     * Search factory from the engine, shared by every handler; release() nulls it, after which
     * buildKeywordSearchParameters creates no session and returns null.
     */
    private SearchFactory mSearchFactory;
    /**
     * Receiver of all forwarded callbacks. Outside the constructor it is written and read only
     * while holding this object's monitor: setDelegate is synchronized, and release() and the
     * result callback lock on SearchManager.this.
     */
    private ISearchManagerDelegate mSearchManagerDelegate;

    /**
     * One callback object is handed to all eleven handlers, so it identifies the caller by
     * comparing the handler reference against the final handler fields; a result from a handler
     * that matches none of them is dropped without notice.
     */
    private final ISearchHandlerDelegate mSearchHandlerDelegate = new ISearchHandlerDelegate() {
        // Takes a snapshot of the delegate under the lock and calls it after leaving the lock, so
        // a concurrent release() or setDelegate(null) cannot clear it halfway through a dispatch,
        // and the delegate's code runs without holding the monitor. Continuing and Completed
        // progress go to the callback for that handler; SearchError goes to one shared error
        // callback whatever handler failed; any other progress value is ignored.
        @Override
        public void onSearchingFoundResults(BaseSearchHandler searchHandler, SearchProgress progressStatus, SearchResultList searchResultList, float searchRadius) {
            ISearchManagerDelegate searchManagerDelegate = null;

            synchronized (SearchManager.this) {
                if (mSearchManagerDelegate == null) {
                    Logger.i(TAG, "Search manager delegate is null");
                    return;
                }
                searchManagerDelegate = mSearchManagerDelegate;
            }

            // Partial and final batches both reach the delegate; it tells them apart only through
            // progressStatus. The POI category and NLT callbacks are not given the search radius.
            if (progressStatus == SearchProgress.SearchProgressContinuing || progressStatus == SearchProgress.SearchProgressCompleted) {
                if (searchHandler == mAreaSearchHandler) {
                    searchManagerDelegate.onAreaSearchFoundResults(progressStatus, searchResultList, searchRadius);
                }
                else if (searchHandler == mStreetSearchHandler) {
                    searchManagerDelegate.onStreetSearchFoundResults(progressStatus, searchResultList, searchRadius);
                }
                else if (searchHandler == mHouseNumberSearchHandler) {
                    searchManagerDelegate.onHouseNumberSearchFoundResults(progressStatus, searchResultList, searchRadius);
                }
                else if (searchHandler == mIntersectionSearchHandler) {
                    searchManagerDelegate.onIntersectionSearchFoundResults(progressStatus, searchResultList, searchRadius);
                }
                else if (searchHandler == mPOICategorySearchHandler) {
                    searchManagerDelegate.onPOICategorySearchFoundResults(progressStatus, searchResultList);
                }
                else if (searchHandler == mPOISearchHandler) {
                    searchManagerDelegate.onPOINameSearchFoundResults(progressStatus, searchResultList, searchRadius);
                }
                else if (searchHandler == mNLTAreaSearchHandler) {
                    searchManagerDelegate.onNLTAreaSearchFoundResults(progressStatus, searchResultList);
                }
                else if (searchHandler == mNLTStreetSearchHandler) {
                    searchManagerDelegate.onNLTStreetSearchFoundResults(progressStatus, searchResultList);
                }
                else if (searchHandler == mNLTHouseNumberSearchHandler) {
                    searchManagerDelegate.onNLTHouseNumberSearchFoundResults(progressStatus, searchResultList);
                }
                else if (searchHandler == mNLTIntersectionSearchHandler) {
                    searchManagerDelegate.onNLTIntersectionSearchFoundResults(progressStatus, searchResultList);
                }
                else if(searchHandler == mKeywordSearchHandler) {
                    searchManagerDelegate.onKeywordSearchFoundResults(progressStatus, searchResultList, searchRadius);
                }
            }
            else if (progressStatus == SearchProgress.SearchError) {
                // The error callback carries no handler or result list, so the delegate cannot
                // tell which search family failed.
                searchManagerDelegate.onSearchingErrorOccurred();
            }
        }

        // NLT starts move the address and POI handlers to the background, and this is the point
        // where they, and the keyword handler too, come back to the foreground. The NLT handlers'
        // own foreground setting is left as it is. Every finished round, NLT or not, then gives
        // its session back to the session handler that owns it.
        @Override
        public void onSearchRoundCompleted(BaseSearchHandler searchHandler) {
            if(isKindOfNLTSearch(searchHandler)) {
                changeAddressSearchesForeground(true);
                changePOISearchesForeground(true);
                changeKeywordSearchForeground(true);
            }

            releaseSessionForSearchHandler(searchHandler);
        }
    };

    /**
     * All handler fields are final and created in the constructor. Their identities drive both the
     * callback dispatch above and the session mapping in releaseSessionForSearchHandler.
     */
    private final AreaSearchHandler mAreaSearchHandler;
    private final StreetSearchHandler mStreetSearchHandler;
    private final HouseNumberSearchHandler mHouseNumberSearchHandler;
    private final IntersectionSearchHandler mIntersectionSearchHandler;
    private final POICategorySearchHandler mPOICategorySearchHandler;
    private final POISearchHandler mPOISearchHandler;
    /**
     * The NLT handlers get sessions from the same address session handler as the plain address
     * handlers, but they report through their own NLT delegate callbacks.
     */
    private final NLTAreaSearchHandler mNLTAreaSearchHandler;
    private final NLTStreetSearchHandler mNLTStreetSearchHandler;
    private final NLTHouseNumberSearchHandler mNLTHouseNumberSearchHandler;
    private final NLTIntersectionSearchHandler mNLTIntersectionSearchHandler;
    private final KeywordSearchHandler mKeywordSearchHandler;

    /**
     * Ordered list of category results. Each entry holds a reference taken with retain() in
     * addCategoryToList, which is given back when the entry is removed or in releaseSubTypeList.
     * The field is null after release().
     */
    private List<SearchResult> mSubTypeList;

    /**
     * Applied to the temporary POI session in buildKeywordSearchParameters and passed to each of
     * the four session handlers at construction.
     */
    private final boolean mIsRestrictedToCountryOfOrigin;

    /**
     * The delegate is cleared first, under the same lock the result callback uses, so results that
     * arrive during teardown are dropped rather than forwarded. Nulling the factory and the data
     * store makes buildKeywordSearchParameters, the OneTouch methods and the history methods
     * return their defaults. Nulling the session handlers makes every later start method return
     * false. The final handler fields still point at their now released handlers.
     */
    public void release() {
        synchronized (this) {
            mSearchManagerDelegate = null;
        }

        mSearchFactory = null;
        mDataStore = null;

        releaseSubTypeList();

        releaseHandler(mAreaSearchHandler);
        releaseHandler(mStreetSearchHandler);
        releaseHandler(mHouseNumberSearchHandler);
        releaseHandler(mIntersectionSearchHandler);
        releaseHandler(mPOICategorySearchHandler);
        releaseHandler(mPOISearchHandler);
        releaseHandler(mNLTAreaSearchHandler);
        releaseHandler(mNLTStreetSearchHandler);
        releaseHandler(mNLTHouseNumberSearchHandler);
        releaseHandler(mNLTIntersectionSearchHandler);
        releaseHandler(mKeywordSearchHandler);

        // The session handlers are released after the search handlers and then set to null, so a
        // repeated release() skips them.
        releaseAddressSearchSessionHandler();
        releasePOISearchSessionHandler();
        releasePOICatSearchSessionHandler();
        releaseKeywordSearchSessionHandler();
    }

    private void releaseHandler(BaseSearchHandler handler) {
        if(handler != null) {
            handler.release();
        }
    }

    /**
     * Synchronized to match the snapshot taken in onSearchingFoundResults; passing null drops all
     * later result and error callbacks at the null check.
     */
    public synchronized void setDelegate(ISearchManagerDelegate delegate) {
        mSearchManagerDelegate = delegate;
    }

    /**
     * Gives back the reference that addCategoryToList took on each entry, then drops the list. The
     * field is nulled even when the list was already empty, so getCategoryListSize then reports 0
     * and the next addCategoryToList creates a new list.
     */
    private void releaseSubTypeList() {
        if(mSubTypeList != null && mSubTypeList.size() >= 1) {
            for(SearchResult searchResult : mSubTypeList) {
                searchResult.release();
            }

            mSubTypeList.clear();
        }

        mSubTypeList = null;
    }

    /*** Search sessions ***/

    private DataStore mDataStore;

    /**
     * Four session handlers, one for each search family. The plain and NLT address searches share
     * the first one. POI name and POI category each get their own POI_SESSION instance, so their
     * sessions, target locations and map image types are kept apart. These fields are not final
     * because release() sets them to null.
     */
    private SearchSessionHandler mAddressSearchSessionHandler;
    private SearchSessionHandler mPOISearchSessionHandler;
    private SearchSessionHandler mPOICatSearchSessionHandler;
    private SearchSessionHandler mKeywordSearchSessionHandler;

    /**
     * Each release helper nulls its field after releasing it. The session getters below then
     * return null, and the start methods turn that into false.
     */
    private void releaseAddressSearchSessionHandler() {
        if (mAddressSearchSessionHandler != null) {
            mAddressSearchSessionHandler.release();
            mAddressSearchSessionHandler = null;
        }
    }

    private void releasePOISearchSessionHandler() {
        if(mPOISearchSessionHandler != null) {
            mPOISearchSessionHandler.release();
            mPOISearchSessionHandler = null;
        }
    }

    private void releasePOICatSearchSessionHandler() {
        if(mPOICatSearchSessionHandler != null) {
            mPOICatSearchSessionHandler.release();
            mPOICatSearchSessionHandler = null;
        }
    }

    private void releaseKeywordSearchSessionHandler() {
        if(mKeywordSearchSessionHandler != null) {
            mKeywordSearchSessionHandler.release();
            mKeywordSearchSessionHandler = null;
        }
    }

    /**
     * Maps the handler that finished a round to the session handler that supplied its session.
     * Keyword, POI name and POI category each have their own. Every other handler, including all
     * four NLT handlers, goes to the address session handler. Nothing happens if the matching
     * session handler was already released.
     */
    private void releaseSessionForSearchHandler(BaseSearchHandler searchHandler) {
        if(mKeywordSearchHandler == searchHandler) {
            if(mKeywordSearchSessionHandler != null) {
                mKeywordSearchSessionHandler.releaseSession(searchHandler);
            }
        }
        else if(mPOISearchHandler == searchHandler) {
            if(mPOISearchSessionHandler != null) {
                mPOISearchSessionHandler.releaseSession(searchHandler);
            }
        }
        else if(mPOICategorySearchHandler == searchHandler) {
            if(mPOICatSearchSessionHandler != null) {
                mPOICatSearchSessionHandler.releaseSession(searchHandler);
            }
        }
        else {
            if(mAddressSearchSessionHandler != null) {
                mAddressSearchSessionHandler.releaseSession(searchHandler);
            }
        }
    }

    /**
     * Null-tolerant setter for a session handler's keep flag. Area and NLT area starts set it on
     * the address handler, failed area starts clear it again, and keyword and POI name starts
     * clear it on the other families' handlers.
     */
    private void setupKeepSessionForSessionHandler(boolean isKeep, SearchSessionHandler sessionHandler ) {
        if(sessionHandler != null) {
            sessionHandler.setKeepSession(isKeep);
        }
    }

    /**
     * Returns null once release() has nulled the address session handler; every address start
     * method logs this and returns false.
     */
    private SearchSession getAddressSearchSession(BaseSearchHandler searchHandler) {
        return mAddressSearchSessionHandler != null ?
                mAddressSearchSessionHandler.getSession(searchHandler) :
                null;
    }

    /**
     * Writes the target location and map image type onto the POI name session handler just before
     * asking it for a session. getPOICatSearchSession does the same on its own handler, so the two
     * POI families' settings do not mix.
     */
    private SearchSession getPOISearchSession(BaseSearchHandler searchHandler,
                                              GeographicCoord targetLocation,
                                              String mapImageType) {
        SearchSession searchSession = null;
        if(mPOISearchSessionHandler != null) {
            mPOISearchSessionHandler.setMapImageType(mapImageType);
            mPOISearchSessionHandler.setTargetLocation(targetLocation);
            searchSession = mPOISearchSessionHandler.getSession(searchHandler);
        }

        return searchSession;
    }

    /**
     * Keyword sessions take only a target location; along-route keyword searches pass null here.
     */
    private SearchSession getKeywordSearchSession(BaseSearchHandler searchHandler,
                                                  GeographicCoord targetLocation) {
        SearchSession searchSession = null;
        if(mKeywordSearchSessionHandler != null) {
            mKeywordSearchSessionHandler.setTargetLocation(targetLocation);
            searchSession = mKeywordSearchSessionHandler.getSession(searchHandler);
        }

        return searchSession;
    }

    /**
     * Always called with a null target location from searchForPOITypes, so only the map image type
     * varies between category searches.
     */
    private SearchSession getPOICatSearchSession(BaseSearchHandler searchHandler,
                                                 GeographicCoord targetLocation,
                                                 String mapImageType) {
        SearchSession searchSession = null;
        if(mPOICatSearchSessionHandler != null) {
            mPOICatSearchSessionHandler.setMapImageType(mapImageType);
            mPOICatSearchSessionHandler.setTargetLocation(targetLocation);
            searchSession = mPOICatSearchSessionHandler.getSession(searchHandler);
        }

        return searchSession;
    }

    /**
     * Used by the address start methods on the searches that depend on the same parent. A street
     * search releases the house number and intersection searches, and a house number or
     * intersection search releases the other one.
     */
    private void releaseSearchForHandler(BaseSearchHandler handler) {
        if (handler != null) {
            handler.releaseSearch();
        }
    }

    /**
     * True only for the four NLT handlers; onSearchRoundCompleted uses it to decide whether to
     * bring the other handlers back to the foreground.
     */
    private boolean isKindOfNLTSearch(BaseSearchHandler searchHandler) {
        return
                searchHandler == mNLTAreaSearchHandler           ||
                searchHandler == mNLTStreetSearchHandler         ||
                searchHandler == mNLTHouseNumberSearchHandler    ||
                searchHandler == mNLTIntersectionSearchHandler;
    }

    /*** Address searches ***/

    public boolean addressSearchForCurrentArea() {
        // Uses the current location's city name as the area query. A null or empty name returns
        // false before any session or keep flag is touched. The trailing 1 is passed straight to
        // the handler's five-argument doSearch.
        String cityName = LocationUtils.getCityNameForCurrentLocation();
        boolean bSuccess = true;
        if (cityName == null || cityName.equals("")) {
            bSuccess = false;
        }
        else {
            // Marks the address session as kept before fetching it and clears the mark again if no
            // session comes back, so a failed start does not leave the flag set.
            setupKeepSessionForSessionHandler(true, mAddressSearchSessionHandler);

            SearchSession addressSearchSession = getAddressSearchSession(mAreaSearchHandler);

            if (addressSearchSession == null) {
                Logger.e(TAG, "addressSearchForCurrentArea: Null address search session");
                setupKeepSessionForSessionHandler(false, mAddressSearchSessionHandler);

                bSuccess = false;
            }
            else if (mAreaSearchHandler != null) {
                // Results arrive later through onAreaSearchFoundResults; the true return only
                // means the search was started.
                mAreaSearchHandler.doSearch(addressSearchSession, cityName, null, null, 1);
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * Same keep-flag handling as addressSearchForCurrentArea, but with the caller's text and the
     * four-argument doSearch. It returns true whenever a session was obtained.
     */
    public boolean addressSearchForArea(String searchText)
    {
        boolean bSuccess = true;
        setupKeepSessionForSessionHandler(true, mAddressSearchSessionHandler);

        SearchSession addressSearchSession = getAddressSearchSession(mAreaSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "addressSearchForArea: Null address search session");
            setupKeepSessionForSessionHandler(false, mAddressSearchSessionHandler);

            bSuccess = false;
        }
        else if (mAreaSearchHandler != null) {
            mAreaSearchHandler.doSearch(addressSearchSession, searchText, null, null);
        }

        return bSuccess;
    }

    /**
     * Needs a current area result, from a finished area search or from
     * setSelectedAreaSearchResult; without one it returns false. The keep flag is left as the area
     * start set it.
     */
    public boolean addressSearchForStreet(String searchText)
    {
        boolean bSuccess = true;

        SearchSession addressSearchSession = getAddressSearchSession(mStreetSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "addressSearchForStreet: Null address search session");

            bSuccess = false;
        }
        else {
            // Intersection and house number searches both take the street result as their parent,
            // so both are released before a new street search starts.
            releaseSearchForHandler(mIntersectionSearchHandler);
            releaseSearchForHandler(mHouseNumberSearchHandler);

            if (mAreaSearchHandler != null && mStreetSearchHandler != null) {
                SearchResult areaSearchResult = mAreaSearchHandler.getCurrentSearchResult();
                if (areaSearchResult != null) {
                    mStreetSearchHandler.doSearch(addressSearchSession, searchText, areaSearchResult, null);

                    // Released after doSearch returns, matching the reference obtained from
                    // getCurrentSearchResult above.
                    areaSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
               bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * The parent is the current street result. The intersection search is released first, because
     * house number and intersection are alternative searches under the same street.
     */
    public boolean addressSearchForHouseNumber(String searchText)
    {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mHouseNumberSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "addressSearchForHouseNumber: Null address search session");

            bSuccess = false;
        }
        else {
            releaseSearchForHandler(mIntersectionSearchHandler);

            if (mStreetSearchHandler != null && mHouseNumberSearchHandler != null) {
                SearchResult streetSearchResult = mStreetSearchHandler.getCurrentSearchResult();
                if (streetSearchResult != null) {
                    mHouseNumberSearchHandler.doSearch(addressSearchSession, searchText, streetSearchResult, null);

                    // Released once the house number search has been started with it, matching the
                    // getCurrentSearchResult call.
                    streetSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * Mirror of addressSearchForHouseNumber: same session source and same street parent, but it
     * releases the house number search and starts the intersection handler.
     */
    public boolean addressSearchForIntersection(String searchText) {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mIntersectionSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "addressSearchForIntersection: Null address search session");

            bSuccess = false;
        }
        else {
            releaseSearchForHandler(mHouseNumberSearchHandler);

            if (mStreetSearchHandler != null && mIntersectionSearchHandler != null) {
                SearchResult streetSearchResult = mStreetSearchHandler.getCurrentSearchResult();
                if (streetSearchResult != null) {
                    mIntersectionSearchHandler.doSearch(addressSearchSession, searchText, streetSearchResult, null);

                    streetSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * Same session, parent and release of the intersection search as addressSearchForHouseNumber,
     * but it calls doSearchWithIntersection. Results still come back through
     * onHouseNumberSearchFoundResults, because the reporting handler is the house number handler.
     */
    public boolean addressSearchForHouseNumberAndIntersection(String searchText) {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mHouseNumberSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "addressSearchForHouseNumberAndIntersection: Null address search session");

            bSuccess = false;
        }
        else {
            releaseSearchForHandler(mIntersectionSearchHandler);

            if (mStreetSearchHandler != null && mHouseNumberSearchHandler != null) {
                SearchResult streetSearchResult = mStreetSearchHandler.getCurrentSearchResult();
                if (streetSearchResult != null) {
                    mHouseNumberSearchHandler.doSearchWithIntersection(addressSearchSession, searchText, streetSearchResult, null);

                    streetSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /*** NLT address searches ***/

    public boolean startNLTSearchForArea(String searchText) {
        // Uses the keep-flag pattern of addressSearchForArea on the shared address session
        // handler. Before starting, it also moves the address and POI handlers to the background;
        // onSearchRoundCompleted brings them back when an NLT round ends. When the start fails,
        // nothing is moved to the background.
        boolean bSuccess = true;
        setupKeepSessionForSessionHandler(true, mAddressSearchSessionHandler);

        SearchSession addressSearchSession = getAddressSearchSession(mNLTAreaSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "startNLTSearchForArea: Null address search session");
            setupKeepSessionForSessionHandler(false, mAddressSearchSessionHandler);

            bSuccess = false;
        }
        else {
            if (mNLTAreaSearchHandler != null) {
                changeAddressSearchesForeground(false);
                changePOISearchesForeground(false);

                mNLTAreaSearchHandler.doSearch(addressSearchSession, searchText, null, null);
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * The parent is the plain area handler's current result, not the NLT area handler's. An area
     * found by NLT area search is therefore used here only after it has been set on the area
     * handler, for example through setSelectedAreaSearchResult.
     */
    public boolean startNLTSearchForStreet(String searchText) {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mNLTStreetSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "startNLTSearchForStreet: Null address search session");

            bSuccess = false;
        }
        else {
            // Only the NLT child searches are released; plain house number and intersection
            // searches are left running.
            releaseSearchForHandler(mNLTIntersectionSearchHandler);
            releaseSearchForHandler(mNLTHouseNumberSearchHandler);

            if (mAreaSearchHandler != null && mNLTStreetSearchHandler != null) {
                SearchResult areaSearchResult = mAreaSearchHandler.getCurrentSearchResult();
                if (areaSearchResult != null) {
                    // Handlers are moved to the background only after a parent result has been
                    // found, so a false return leaves the foreground state unchanged.
                    changeAddressSearchesForeground(false);
                    changePOISearchesForeground(false);

                    mNLTStreetSearchHandler.doSearch(addressSearchSession, searchText, areaSearchResult, null);

                    areaSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * The parent is the plain street handler's current result. The NLT intersection search is
     * released first, as in the plain address chain.
     */
    public boolean startNLTSearchForHouseNumber(String searchText) {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mNLTHouseNumberSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "startNLTSearchForHouseNumber: Null address search session");

            bSuccess = false;
        }
        else {
            releaseSearchForHandler(mNLTIntersectionSearchHandler);

            if (mStreetSearchHandler != null && mNLTHouseNumberSearchHandler != null) {
                SearchResult streetSearchResult = mStreetSearchHandler.getCurrentSearchResult();
                if (streetSearchResult != null) {
                    changeAddressSearchesForeground(false);
                    changePOISearchesForeground(false);

                    mNLTHouseNumberSearchHandler.doSearch(addressSearchSession, searchText, streetSearchResult, null);

                    // Released after the NLT search has been started, matching the
                    // getCurrentSearchResult call.
                    streetSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /**
     * Mirror of startNLTSearchForHouseNumber: same street parent, but it releases the NLT house
     * number search and starts the NLT intersection handler.
     */
    public boolean startNLTSearchForIntersection(String searchText) {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mNLTIntersectionSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "startNLTSearchForIntersection: Null address search session");

            bSuccess = false;
        }
        else {
            releaseSearchForHandler(mNLTHouseNumberSearchHandler);

            if (mStreetSearchHandler != null && mNLTIntersectionSearchHandler != null) {
                SearchResult streetSearchResult = mStreetSearchHandler.getCurrentSearchResult();
                if (streetSearchResult != null) {
                    changeAddressSearchesForeground(false);
                    changePOISearchesForeground(false);

                    mNLTIntersectionSearchHandler.doSearch(addressSearchSession, searchText, streetSearchResult, null);

                    streetSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;

    }

    /**
     * Like startNLTSearchForHouseNumber, but it calls doSearchWithIntersection on the NLT house
     * number handler. Results come back through onNLTHouseNumberSearchFoundResults.
     */
    public boolean startNLTSearchForHouseNumberAndIntersection(String searchText) {
        boolean bSuccess = true;
        SearchSession addressSearchSession = getAddressSearchSession(mNLTHouseNumberSearchHandler);

        if (addressSearchSession == null) {
            Logger.e(TAG, "startNLTSearchForHouseNumberAndIntersection: Null address search session");

            bSuccess = false;
        }
        else {
            releaseSearchForHandler(mNLTIntersectionSearchHandler);

            if (mStreetSearchHandler != null && mNLTHouseNumberSearchHandler != null) {
                SearchResult streetSearchResult = mStreetSearchHandler.getCurrentSearchResult();
                if (streetSearchResult != null) {
                    changeAddressSearchesForeground(false);
                    changePOISearchesForeground(false);

                    mNLTHouseNumberSearchHandler.doSearchWithIntersection(addressSearchSession, searchText, streetSearchResult, null);

                    streetSearchResult.release();
                }
                else {
                    bSuccess = false;
                }
            }
            else {
                bSuccess = false;
            }
        }

        return bSuccess;
    }

    /*** Keyword searches ***/

    public boolean startAlongRoutePOIKeywordSearch(String keyword,
                                                   RouteResult routeResult,
                                                   SearchResult searchFilter,
                                                   List<String> vendorCodeList,
                                                   MutableKeyValuePairs primaryAttributeList,
                                                   MutableKeyValuePairs secondaryAttributeList) {
        // An along-route search gets a keyword session with no target location. It returns false
        // only when setupSessionForKeywordSearch yields no session, for example after release().
        SearchSession searchSession = setupSessionForKeywordSearch(null);

        if (searchSession != null) {
            mKeywordSearchHandler.doAlongRouteSearch(searchSession, keyword, searchFilter, routeResult, vendorCodeList, primaryAttributeList, secondaryAttributeList);
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Differs from startKeywordSearch only in passing true rather than false as the fourth
     * doSearch argument; session setup and return values are the same.
     */
    public boolean startPOIKeywordSearch(String searchText, GeographicCoord location,
                                         SearchResult searchFilter, boolean pickOnMap,
                                         List<String> vendorCodes,
                                         MutableKeyValuePairs primaryAttributes,
                                         MutableKeyValuePairs secondaryAttributes) {
        SearchSession searchSession = setupSessionForKeywordSearch(location);
        if (searchSession != null) {
            mKeywordSearchHandler.doSearch(searchSession, searchText, searchFilter, true, pickOnMap, vendorCodes, primaryAttributes, secondaryAttributes);
            return true;
        }
        else {
            return false;
        }
    }

    public boolean startKeywordSearch(String searchText,
                                      GeographicCoord location,
                                      SearchResult searchFilter,
                                      boolean pickOnMap,
                                      List<String> vendorCodes,
                                      MutableKeyValuePairs primaryAttributes,
                                      MutableKeyValuePairs secondaryAttributes) {

        SearchSession searchSession = setupSessionForKeywordSearch(location);

        if (searchSession == null) {
            return false;
        }

        mKeywordSearchHandler.doSearch(searchSession, searchText, searchFilter, false, pickOnMap, vendorCodes, primaryAttributes, secondaryAttributes);

        return true;
    }

    /**
     * Clears the keep flag on the address and POI name session handlers before getting the keyword
     * session; the POI category session handler's flag is not touched. All three keyword entry
     * points log under the startKeywordSearch name.
     */
    private SearchSession setupSessionForKeywordSearch(GeographicCoord location) {
        setupKeepSessionForSessionHandler(false, mAddressSearchSessionHandler);
        setupKeepSessionForSessionHandler(false, mPOISearchSessionHandler);

        SearchSession searchSession = getKeywordSearchSession(mKeywordSearchHandler, location);

        if (searchSession == null) {
            Logger.e(TAG, "startKeywordSearch: Null Keyword search session");

        }

        return searchSession;
    }

    /*** POI searches ***/
    public boolean poiSearchForName(String searchText, SearchResult categoryOrNull, GeographicCoord location) {
        // Defaults: no map image type, QuareRex allowed, and a cap of 100 results.
        return poiSearchForName(searchText, categoryOrNull, location, null, true, 100);
    }

    /**
     * Clears the keep flag on the address and keyword session handlers, then gets a POI session
     * that carries the location and map image type. The third doSearch argument is always null
     * here; the category, which may be null, goes in the fourth.
     */
    public boolean poiSearchForName(String searchText, SearchResult categoryOrNull,
                                    GeographicCoord location, String mapImageType,
                                    boolean useQuareRex, int maxResults) {
        boolean bSuccess = true;
        setupKeepSessionForSessionHandler(false, mAddressSearchSessionHandler);

        setupKeepSessionForSessionHandler(false, mKeywordSearchSessionHandler);

        SearchSession poiSearchSession = getPOISearchSession(mPOISearchHandler, location, mapImageType);

        if (poiSearchSession == null) {
            Logger.e(TAG, "poiSearchForName: Null POI search session");

            bSuccess = false;
        }
        else if (mPOISearchHandler != null) {
            mPOISearchHandler.doSearch(poiSearchSession, searchText, null, categoryOrNull,
                    useQuareRex, maxResults);
        }
        else {
            bSuccess = false;
        }

        return bSuccess;
    }

    /**
     * Same defaults as the short poiSearchForName, except that the route variant takes no result
     * cap.
     */
    public boolean poiSearchForNameWithRoute(String searchText, SearchResult categoryOrNull, RouteResult routeResult, GeographicCoord location) {
        return poiSearchForNameWithRoute(searchText, categoryOrNull, routeResult, location, null, true);
    }

    /**
     * Session setup matches poiSearchForName. The location still goes to the session handler even
     * though the search runs along routeResult, and results return through the POI name callback.
     */
    public boolean poiSearchForNameWithRoute(String searchText, SearchResult categoryOrNull,
                                             RouteResult routeResult, GeographicCoord location,
                                             String mapImageType, boolean useQuareRex) {
        boolean bSuccess = true;
        setupKeepSessionForSessionHandler(false, mAddressSearchSessionHandler);

        setupKeepSessionForSessionHandler(false, mKeywordSearchSessionHandler);

        SearchSession poiSearchSession = getPOISearchSession(mPOISearchHandler, location, mapImageType);

        if (poiSearchSession == null) {
            Logger.e(TAG, "poiSearchForNameWithRoute: Null POI search session");

            bSuccess = false;
        }
        else if (mPOISearchHandler != null) {
            mPOISearchHandler.doSearchAlongRoute(poiSearchSession, searchText, null, categoryOrNull, routeResult, useQuareRex);
        }
        else {
            bSuccess = false;
        }

        return bSuccess;
    }

    /*** POI database ***/

    public boolean searchForPOITypes(SearchResult searchResult) {
        // Passes no map image type and allows QuareRex.
        return searchForPOITypes(searchResult, null, true);
    }

    /**
     * Cancels any running category search, then gets a category session with no target location.
     * It starts doSearch with empty text and with searchResult in the position where address
     * searches pass their parent. Results come back through onPOICategorySearchFoundResults, which
     * carries no radius.
     */
    public boolean searchForPOITypes(SearchResult searchResult,
                                     String mapImageType,
                                     boolean useQuareRex) {
        boolean bSuccess = true;

        cancelPOICategorySearch();

        SearchSession poiSearchSession = getPOICatSearchSession(mPOICategorySearchHandler, null, mapImageType);

        if (poiSearchSession == null) {
            Logger.e(TAG, "searchForPOITypes: Null POIType search session");

            bSuccess = false;
        }
        else if (mPOICategorySearchHandler != null) {
            mPOICategorySearchHandler.doSearch(poiSearchSession, "", searchResult, null, useQuareRex);
        }
        else {
            bSuccess = false;
        }

        return bSuccess;
    }
    /*** OneTouch ***/

    public boolean isEmptyOneTouchItemForIndex(int index) {
        // Reads one OneTouch slot inside a transaction. It returns false both when the slot holds
        // an item and when there is no data store (after release()). The item and the OneTouch
        // object are released before accept(). For example, a slot holding a saved location gives
        // a non-null item, so the result is false.
        boolean bEmpty = false;
        if (mDataStore == null) {
            return bEmpty;
        }
        DataStore.Transaction transaction = mDataStore.beginTransaction();
        try {
            PersistedOneTouch onetouch = mDataStore.getOneTouch(transaction);
            PersistenceSearchResult item =
                    onetouch.getItem(index);
            bEmpty = (item == null);
            if (item != null) {
                item.release();
            }
            onetouch.release();
            transaction.accept();
        } finally {
            transaction.endTransaction();
        }
        return bEmpty;
    }


    /**
     * Holds keyword search parameters realized from persisted ones.
     */
    public static final class KeywordSearchParameters {
        /**
         * Fields are filled straight from RealizedSearchParams without an extra retain();
         * release() below gives the two results back.
         */
        public SearchResult mPOICategorySearchResult;
        public SearchResult mPOISubcategorySearchResult;
        public String mSearchKeyword;

        /**
         * Null-safe, and a second call does nothing, because every field is cleared after the
         * results are released once.
         */
        public void release() {
            if (mPOICategorySearchResult != null) {
                mPOICategorySearchResult.release();
            }
            if (mPOISubcategorySearchResult != null) {
                mPOISubcategorySearchResult.release();
            }

            mPOICategorySearchResult = null;
            mPOISubcategorySearchResult = null;
            mSearchKeyword = null;
        }
    }

    /**
     * Creates a temporary POI session at the current coordinate, with the country restriction
     * applied, only to turn the parcelled parameters into live search results. The session is
     * released in the finally block whether or not that works. It returns null when the factory
     * has been released or when realization returns null; otherwise the caller owns the result and
     * should call its release().
     */
    public KeywordSearchParameters buildKeywordSearchParameters(PersistedKeywordSearchParameters.ParceledSearchParams parcelableSearchParams) {
        SearchSession poiSearch = null;
        KeywordSearchParameters builtParams = null;

        if (mSearchFactory != null) {
            poiSearch = mSearchFactory.createSearchSessionPOI(LocationUtils.getCurrentGeographicCoord());
            poiSearch.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
        }

        if (poiSearch != null) {
            try {

                PersistedKeywordSearchParameters.RealizedSearchParams realizedSearchParams = parcelableSearchParams.realizeSearchParams(poiSearch, mSearchFactory);
                if (realizedSearchParams != null) {
                    builtParams = new SearchManager.KeywordSearchParameters();
                    builtParams.mPOICategorySearchResult = realizedSearchParams.mPOICategorySearchResult;
                    builtParams.mPOISubcategorySearchResult = realizedSearchParams.mPOISubcategorySearchResult;
                    // The keyword is copied into a new String, while the category and subcategory
                    // results are taken over by reference.
                    builtParams.mSearchKeyword = (realizedSearchParams.mSearchKeyword != null) ? new String(realizedSearchParams.mSearchKeyword) : null;
                }

            }
            finally {
                poiSearch.release();
            }
        } else {
            Logger.i(TAG, "buildKeywordSearchParameters: Null POI search session");
        }
        return builtParams;
    }

    /**
     * In one transaction, stores the location tagged with the literal "OneTouch", then adds it to
     * the OneTouch list under name, passing exceptions through. Success means storeItem returned
     * an index of 0 or more. accept() is still called when the index is negative, and the false
     * result then reports only the failed OneTouch insert.
     */
    public boolean saveLocationToOneTouch(String name, SearchResultType resultType, String searchProviderName, Location location, Collection<Integer> exceptions) {
        boolean bSuccess = false;
        if (mDataStore != null) {
            DataStore.Transaction transaction = mDataStore.beginTransaction();
            try {
                PersistedLocation storedLocation = mDataStore.storeLocation(transaction,
                        location, resultType,
                        searchProviderName, "OneTouch");
                PersistedOneTouch onetouch = mDataStore.getOneTouch(transaction);
                int index = onetouch.storeItem(transaction, storedLocation, name, exceptions);
                onetouch.release();
                // Both persisted objects are released before accept(); if storeItem throws, these
                // releases and accept() are skipped, but endTransaction still runs.
                storedLocation.release();
                transaction.accept();
                bSuccess = (index >= 0);
            } finally {
                transaction.endTransaction();
            }
        }
        return bSuccess;
    }

    /**
     * Turns category, subcategory and search string into persisted keyword parameters through the
     * mapping manager, then stores them as a OneTouch item.
     */
    public boolean saveKeywordSearchToOneTouch(String searchString,
                                               String name,
                                               SearchResult category,
                                               SearchResult subcategory,
                                               POITypeMappingManager poiTypeMappingManager,
                                               Collection<Integer> exceptions) {
        boolean bSuccess = false;
        if (mDataStore != null) {
            DataStore.Transaction transaction = mDataStore.beginTransaction();
            try {
                PersistedKeywordSearchParameters storedSearchParams = mDataStore.getPersistedKeywordSearchParameters(
                        transaction,
                        category,
                        subcategory,
                        poiTypeMappingManager,
                        searchString);
                // The nested finally blocks release the OneTouch and parameter objects even if
                // storeItem throws. accept() is reached only when nothing threw, and it is called
                // even when storeItem returns a negative index.
                try {
                    PersistedOneTouch onetouch = mDataStore.getOneTouch(transaction);
                    try {
                        int index = onetouch.storeItem(transaction, storedSearchParams, name, exceptions);
                        bSuccess = (index >= 0);
                    } finally {
                        onetouch.release();
                    }
                } finally {
                    storedSearchParams.release();
                }
                transaction.accept();
            } finally {
                transaction.endTransaction();
            }
        }
        return bSuccess;
    }

    /**
     * Cancels any running area search, then makes areaResult the parent read by
     * addressSearchForStreet and startNLTSearchForStreet. It returns false only when there is no
     * area handler.
     */
    public boolean setSelectedAreaSearchResult(SearchResult areaResult) {
        boolean bSuccess = true;
        if (mAreaSearchHandler == null) {
            bSuccess = false;
        } else {
            cancelAreaSearch();
            mAreaSearchHandler.setCurrentSearchResult(areaResult);
        }
        return bSuccess;
    }

    /**
     * Cancels any running street search, then makes streetResult the parent for the house number
     * and intersection searches, both plain and NLT.
     */
    public boolean setSelectedStreetSearchResult(SearchResult streetResult) {
        boolean bSuccess = true;
        if (mStreetSearchHandler == null) {
            bSuccess = false;
        } else {
            cancelStreetSearch();
            mStreetSearchHandler.setCurrentSearchResult(streetResult);
        }
        return bSuccess;
    }

    /**
     * Sets the category read back by getSelectedPOICategory; this is separate from the
     * mSubTypeList list.
     */
    public boolean setSelectedCategory(SearchResult searchResult) {
        boolean bSuccess = true;
        if (mPOICategorySearchHandler == null) {
            bSuccess = false;
        } else {
            cancelPOICategorySearch();
            mPOICategorySearchHandler.setCurrentSearchResult(searchResult);
        }
        return bSuccess;
    }

    /**
     * Returns 0 both for an empty list and after release() has nulled it.
     */
    public int getCategoryListSize() {
        int listSize = 0;

        if(mSubTypeList != null) {
            listSize = mSubTypeList.size();
        }

        return listSize;
    }

    /**
     * Creates the list again if release() dropped it, then takes a reference with retain() so the
     * list owns one, to be given back by removeCategoriesAfterIndex or releaseSubTypeList. A null
     * input returns false and adds nothing. The same result can be added twice, which takes two
     * references.
     */
    public boolean addCategoryToList(SearchResult searchResult) {
        boolean bSuccess = true;
        if (searchResult == null) {
            bSuccess = false;
        } else {
            if (mSubTypeList == null) {
                mSubTypeList = new ArrayList<SearchResult>();
            }
            searchResult.retain();
            mSubTypeList.add(searchResult);
        }
        return bSuccess;
    }

    /**
     * Returns a retained reference, so the caller must release it. An index at or past the end
     * returns null. Example: with three entries, index 2 returns the last one and index 3 returns
     * null.
     */
    public SearchResult getCategoryFromList(int index) {
        SearchResult searchResult = null;

        if(mSubTypeList != null) {
            if (mSubTypeList.size() > index) {
                searchResult = mSubTypeList.get(index);
                searchResult.retain();
            }
        }

        return searchResult;
    }

    /**
     * Cuts the list down to its first index entries, releasing each removed entry from the end
     * backwards, and returns the new size. Example: with 5 entries and index 2, positions 4, 3 and
     * 2 are removed and 2 is returned; index 5 or more removes nothing and returns 5; a null list
     * returns 0. The index is expected to be non-negative.
     */
    public int removeCategoriesAfterIndex(int index) {
        int listSize = 0;

        if(mSubTypeList == null) {
            listSize = 0;
        }
        else if(mSubTypeList.size() <= index) {
            listSize =  mSubTypeList.size();
        }
        else {
            for (int i = mSubTypeList.size() - 1; i >= index; i--) {
                SearchResult sr = mSubTypeList.remove(i);
                sr.release();
            }
            listSize = mSubTypeList.size();
        }

        return listSize;
    }

    /**
     * These list getters return the handler's current list as it is, with no retain() or copy in
     * this class, and null when there is no handler.
     */
    public SearchResultList getLastAreaSearchResultList() {
        SearchResultList searchResultList = null;
        if (mAreaSearchHandler != null) {
            searchResultList = mAreaSearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    public SearchResultList getLastStreetSearchResultList() {
        SearchResultList searchResultList = null;
        if (mStreetSearchHandler != null) {
            searchResultList = mStreetSearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    public SearchResultList getLastIntersectionSearchResultList() {
        SearchResultList searchResultList = null;
        if (mIntersectionSearchHandler != null) {
            searchResultList = mIntersectionSearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    public SearchResultList getLastHouseNumberSearchResultList() {
        SearchResultList searchResultList = null;
        if (mHouseNumberSearchHandler != null) {
            searchResultList = mHouseNumberSearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    public SearchResultList getLastPOICategorySearchResultList() {
        SearchResultList searchResultList = null;
        if (mPOICategorySearchHandler != null) {
            searchResultList = mPOICategorySearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    public SearchResultList getLastPOINameSearchResultList() {
        SearchResultList searchResultList = null;
        if (mPOISearchHandler != null) {
            searchResultList = mPOISearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    public SearchResultList getLastKeywordSearchResultList() {
        SearchResultList searchResultList = null;
        if (mKeywordSearchHandler != null) {
            searchResultList = mKeywordSearchHandler.getSearchResultList();
        }
        return searchResultList;
    }

    /**
     * Unlike the address start methods, which release the result they read from
     * getCurrentSearchResult, these getters pass it on to the caller without releasing it.
     */
    public SearchResult getSelectedAreaSearchResult() {
        SearchResult searchResult = null;
        if (mAreaSearchHandler != null) {
            searchResult = mAreaSearchHandler.getCurrentSearchResult();
        }
        return searchResult;
    }

    public SearchResult getSelectedStreetSearchResult() {
        SearchResult searchResult = null;
        if (mStreetSearchHandler != null) {
            searchResult = mStreetSearchHandler.getCurrentSearchResult();
        }
        return searchResult;
    }

    public SearchResult getSelectedKeywordSearchResult() {
        SearchResult searchResult = null;
        if (mKeywordSearchHandler != null) {
            searchResult = mKeywordSearchHandler.getCurrentSearchResult();
        }
        return searchResult;
    }

    public SearchResult getSelectedPOICategory() {
        SearchResult searchResult = null;
        if (mPOICategorySearchHandler != null) {
            searchResult = mPOICategorySearchHandler.getCurrentSearchResult();
        }
        return searchResult;
    }

    /**
     * Keyword getters return the handler's last searched text, or null when there is no handler.
     */
    public String getLastAreaSearchKeyword() {
        String searchKeyword = null;
        if (mAreaSearchHandler != null) {
            searchKeyword = mAreaSearchHandler.getLastSearchKeyword();
        }
        return searchKeyword;
    }

    public String getLastStreetSearchKeyword() {
        String searchKeyword = null;
        if (mStreetSearchHandler != null) {
            searchKeyword = mStreetSearchHandler.getLastSearchKeyword();
        }
        return searchKeyword;
    }

    public String getLastKeywordSearchKeyword() {
        String searchKeyword = null;
        if (mKeywordSearchHandler != null) {
            searchKeyword = mKeywordSearchHandler.getLastSearchKeyword();
        }
        return searchKeyword;
    }

    /**
     * The history list is read inside a transaction and returned after endTransaction. It is null
     * when there is no data store, for example after release().
     */
    public ISearchResultList getAreaSelectionHistory() {
        ISearchResultList list = null;
        if(mDataStore != null) {
            DataStore.Transaction transaction = mDataStore.beginTransaction();
            try {
                list = mDataStore.getAreaSelectionHistory(transaction);
                transaction.accept();
            } finally {
                transaction.endTransaction();
            }
        }
        return list;
    }

    /**
     * Street history is limited to sourceArea; a null area or a missing data store returns null
     * without opening a transaction.
     */
    public ISearchResultList getStreetSelectionHistory(SearchResult sourceArea) {
        ISearchResultList list = null;
        if(sourceArea != null && mDataStore != null) {
            DataStore.Transaction transaction = mDataStore.beginTransaction();
            try {
                list = mDataStore.getStreetSelectionHistory(transaction, sourceArea);
                transaction.accept();
            } finally {
                transaction.endTransaction();
            }
        }
        return list;
    }

    /**
     * Values returned by getSearchTypeOfPOIResultList; NONE is also the default when there is no
     * POI handler.
     */
    public static enum POIOnlineSearchType {
        NONE,
        NEARBY,
        ALONG_ROUTE,
    }

    public POIOnlineSearchType getSearchTypeOfPOIResultList() {
        POIOnlineSearchType searchType = POIOnlineSearchType.NONE;
        if (mPOISearchHandler != null) {
            searchType = mPOISearchHandler.getCurrentPOIOnlineSearchType();
        }
        return searchType;
    }

    public String getCurrentPOIOnlineSearchKeyword() {
        String searchKeyword = null;
        if (mPOISearchHandler != null) {
            searchKeyword = mPOISearchHandler.getLastSearchKeyword();
        }
        return searchKeyword;
    }

    /**
     * -1.0f marks a missing handler; otherwise the POI handler's last search distance is returned
     * unchanged. getLastKeywordSearchResultDistance uses the same default.
     */
    public float getLastPOISearchResultDistance() {
        float searchDist = -1.0f;
        if (mPOISearchHandler != null) {
            searchDist = mPOISearchHandler.getLastSearchDistance();
        }
        return searchDist;
    }

    public float getLastKeywordSearchResultDistance() {
        float searchDist = -1.0f;
        if (mKeywordSearchHandler != null) {
            searchDist = mKeywordSearchHandler.getLastSearchDistance();
        }
        return searchDist;
    }

    /**
     * Each cancel method forwards to one handler's cancelSearch. The selection setters and
     * searchForPOITypes call these before replacing a handler's state.
     */
    public void cancelAreaSearch() {
        if (mAreaSearchHandler != null) {
            mAreaSearchHandler.cancelSearch();
        }
    }

    public void cancelStreetSearch() {
        if (mStreetSearchHandler != null) {
            mStreetSearchHandler.cancelSearch();
        }
    }

    public void cancelHouseNumberSearch() {
        if (mHouseNumberSearchHandler != null) {
            mHouseNumberSearchHandler.cancelSearch();
        }
    }

    public void cancelIntersectionSearch() {
        if (mIntersectionSearchHandler != null) {
            mIntersectionSearchHandler.cancelSearch();
        }
    }

    public void cancelNLTAreaSearch() {
        if (mNLTAreaSearchHandler != null) {
            mNLTAreaSearchHandler.cancelSearch();
        }
    }

    public void cancelNLTStreetSearch() {
        if (mNLTStreetSearchHandler != null) {
            mNLTStreetSearchHandler.cancelSearch();
        }
    }

    public void cancelNLTHouseNumberSearch() {
        if (mNLTHouseNumberSearchHandler != null) {
            mNLTHouseNumberSearchHandler.cancelSearch();
        }
    }

    public void cancelNLTIntersectionSearch() {
        if (mNLTIntersectionSearchHandler != null) {
            mNLTIntersectionSearchHandler.cancelSearch();
        }
    }

    public void cancelPOICategorySearch() {
        if (mPOICategorySearchHandler != null) {
            mPOICategorySearchHandler.cancelSearch();
        }
    }

    public void cancelPOISearch() {
        if (mPOISearchHandler != null) {
            mPOISearchHandler.cancelSearch();
        }
    }

    public void cancelKeywordSearch() {
        if (mKeywordSearchHandler != null) {
            mKeywordSearchHandler.cancelSearch();
        }
    }

    /**
     * False when there is no handler; otherwise reports whether the handler currently holds a
     * result list.
     */
    public boolean poiSearchHasResults() {
        if (mPOISearchHandler != null) {
            return mPOISearchHandler.hasSearchResultList();
        } else {
            return false;
        }
    }

    public boolean keywordSearchHasResults() {
        if (mKeywordSearchHandler != null) {
            return mKeywordSearchHandler.hasSearchResultList();
        } else {
            return false;
        }
    }

    /**
     * These progress getters return null, not a SearchProgress value, when the handler is missing,
     * so callers must check for null before comparing.
     */
    public SearchProgress getPOISearchProgress() {
        return mPOISearchHandler != null ? mPOISearchHandler.getSearchProgress() : null;
    }

    public SearchProgress getKeywordSearchProgress() {
        return mKeywordSearchHandler != null ? mKeywordSearchHandler.getSearchProgress() : null;
    }

    public SearchProgress getPOITypeSearchProgress() {
        return mPOICategorySearchHandler != null ? mPOICategorySearchHandler.getSearchProgress() : null;
    }

    private void changeSearchHandlerForeground(BaseSearchHandler searchHandler, boolean isForeground) {
        if(searchHandler != null) {
            searchHandler.changeForeground(isForeground);
        }
    }

    /**
     * Switches all four groups, NLT included. This is the only place in the class where the NLT
     * handlers' foreground changes, because NLT starts and onSearchRoundCompleted touch only the
     * address, POI and keyword handlers.
     */
    public void changeForeground(boolean isForeground) {
        changeAddressSearchesForeground(isForeground);
        changePOISearchesForeground(isForeground);
        changeNLTSearchesForeground(isForeground);
        changeKeywordSearchForeground(isForeground);
    }

    /**
     * onSearchRoundCompleted sets this back to true after every NLT round, even though NLT starts
     * never move the keyword handler to the background.
     */
    public void changeKeywordSearchForeground(boolean isForeground) {
        changeSearchHandlerForeground(mKeywordSearchHandler, isForeground);
    }

    public void changeAddressSearchesForeground(boolean isForeground) {
        changeSearchHandlerForeground(mAreaSearchHandler, isForeground);
        changeSearchHandlerForeground(mStreetSearchHandler, isForeground);
        changeSearchHandlerForeground(mHouseNumberSearchHandler, isForeground);
        changeSearchHandlerForeground(mIntersectionSearchHandler, isForeground);
    }

    public void changeNLTSearchesForeground(boolean isForeground) {
        changeSearchHandlerForeground(mNLTAreaSearchHandler, isForeground);
        changeSearchHandlerForeground(mNLTStreetSearchHandler, isForeground);
        changeSearchHandlerForeground(mNLTHouseNumberSearchHandler, isForeground);
        changeSearchHandlerForeground(mNLTIntersectionSearchHandler, isForeground);
    }

    /**
     * The POI name and POI category handlers always move together.
     */
    public void changePOISearchesForeground(boolean isForeground) {
        changeSearchHandlerForeground(mPOISearchHandler, isForeground);
        changeSearchHandlerForeground(mPOICategorySearchHandler, isForeground);
    }

    private void cancelAllAddressSearch() {
        cancelAreaSearch();
        cancelStreetSearch();
        cancelHouseNumberSearch();
        cancelIntersectionSearch();
    }

    private void cancelAllNLTSearch() {
        cancelNLTAreaSearch();
        cancelNLTStreetSearch();
        cancelNLTHouseNumberSearch();
        cancelNLTIntersectionSearch();
    }

    /**
     * Cancels the address, NLT, POI name and keyword searches. A running POI category search is
     * not cancelled here, only through cancelPOICategorySearch.
     */
    public void stopAllSearch() {
        cancelAllAddressSearch();
        cancelAllNLTSearch();
        cancelPOISearch();
        cancelKeywordSearch();
    }

    /**
     * Enables QuareRex by default.
     */
    public SearchManager(ISearchManagerDelegate searchManagerDelegate,
                         Engine engine,
                         DataStore dataStore,
                         boolean isRestrictedToCountryOfOrigin) {
        this(searchManagerDelegate, engine, dataStore, true, isRestrictedToCountryOfOrigin);
    }

    /**
     * The delegate is assigned directly, without the lock, before any handler exists that could
     * call back. When enableQuareRex is false the QuareRex factory stays null, and the POI
     * category, POI name and keyword handlers receive null; the address and NLT handlers never
     * receive it.
     */
    public SearchManager(ISearchManagerDelegate searchManagerDelegate,
                         Engine engine,
                         DataStore dataStore,
                         boolean enableQuareRex,
                         boolean isRestrictedToCountryOfOrigin) {
        mSearchManagerDelegate = searchManagerDelegate;
        // engine must not be null: it supplies the search factory here and is passed to every
        // session handler below.
        mSearchFactory = engine.getSearchFactory();
        mIsRestrictedToCountryOfOrigin = isRestrictedToCountryOfOrigin;

        QuareRexSearchFactory quareRexSearchFactory = null;
        if (enableQuareRex) {
            quareRexSearchFactory = engine.getQuareRexSearchFactory();
        }
        mAreaSearchHandler = new AreaSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mStreetSearchHandler = new StreetSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mHouseNumberSearchHandler = new HouseNumberSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mIntersectionSearchHandler = new IntersectionSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mPOICategorySearchHandler = new POICategorySearchHandler(mSearchFactory, quareRexSearchFactory, mSearchHandlerDelegate);
        mPOISearchHandler = new POISearchHandler(mSearchFactory, quareRexSearchFactory, mSearchHandlerDelegate);
        mNLTAreaSearchHandler = new NLTAreaSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mNLTStreetSearchHandler = new NLTStreetSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mNLTHouseNumberSearchHandler = new NLTHouseNumberSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mNLTIntersectionSearchHandler = new NLTIntersectionSearchHandler(mSearchFactory, mSearchHandlerDelegate);
        mKeywordSearchHandler = new KeywordSearchHandler(mSearchFactory, quareRexSearchFactory, mSearchHandlerDelegate);
        // Starts as an empty list; release() sets it to null and addCategoryToList creates it
        // again.
        mSubTypeList = new ArrayList<SearchResult>();

        mDataStore = dataStore;

        // Every session handler receives the country restriction, so each search family applies it
        // to the sessions it creates.
        mAddressSearchSessionHandler = new SearchSessionHandler(SearchSessionHandler.SessionType.ADDRESS_SESSION, engine, isRestrictedToCountryOfOrigin);
        mPOISearchSessionHandler     = new SearchSessionHandler(SearchSessionHandler.SessionType.POI_SESSION, engine, isRestrictedToCountryOfOrigin);
        mPOICatSearchSessionHandler  = new SearchSessionHandler(SearchSessionHandler.SessionType.POI_SESSION, engine, isRestrictedToCountryOfOrigin);
        mKeywordSearchSessionHandler = new SearchSessionHandler(SearchSessionHandler.SessionType.KEYWORD_SESSION, engine, isRestrictedToCountryOfOrigin);
    }
}
