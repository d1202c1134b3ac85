/*
 * Keeps a list of parking lot points built from the TW6A manager's parking records and refreshes
 * it when those records change. updateList polls the records and, when their vendor and parking
 * ids no longer match the published list in order, calls scheduleSearches. scheduleSearches keeps
 * the known lots, updates their records and schedules one sequential parking-info search for the
 * new ones. When that search completes, the listener turns its results into points and sets
 * mHasNewData, so the next updateList republishes mResultList. mLock is held around mSearch,
 * mHasNewData and the listener's changes to mResultList.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.MovingPos;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Navigation.RDSParkingData;
import com.quanotra.EML.Navigation.TW6AManager;
import com.quanotra.EML.Searching.AbstractSearchProgressListener;
import com.quanotra.EML.Searching.ISearchProgressListener;
import com.quanotra.EML.Searching.ScheduledSearch;
import com.quanotra.EML.Searching.SearchFactory;
import com.quanotra.EML.Searching.SearchHandle;
import com.quanotra.EML.Searching.SearchProgress;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.EML.Searching.SearchResultList;
import com.quanotra.EML.Searching.SearchSession;
import com.quanotra.SmartEco.LocationUtils;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Provide a list of parking data points from the TW6A parking information
 */
public class ParkingDataPointProvider implements LocalDataPointManager.Provider
{
    private final Engine mEngine;
    /**
     * Copied onto the search session this provider creates.
     */
    private final boolean mIsRestrictedToCountryOfOrigin;
    private final TW6AManager mTW6AManager;

    private static final String TAG = "ParkingDataPointProvider";
    /**
     * Minimum movement, in the units calcDistance returns, between two distance refreshes.
     */
    private static final int MAX_UPDATE_DISTANCE = 10;
    /**
     * Set when mResultList holds changes not yet copied into the published list; updateList clears
     * it.
     */
    private boolean mHasNewData;
    /**
     * Position at the last distance refresh. It starts as a default coordinate, so the first valid
     * fix is compared against that.
     */
    private GeographicCoord mLastPosition = new GeographicCoord();

    /**
     * Records from the latest scheduling call; the listener matches search results against this
     * list.
     */
    private ArrayList<RDSParkingData> mParkingData;
    /**
     * Non-null only while a search is scheduled or running; while it is set, new scheduling is
     * refused.
     */
    private ScheduledSearch mSearch;
    /**
     * Points found so far; the old list is released whenever it is replaced or destroyed.
     */
    private SmartList<ParkingDataPoint> mResultList = new SmartList<ParkingDataPoint>();

    private final ReentrantLock mLock = new ReentrantLock();
    /**
     * Created on the first scheduled search and reused until stopBackgroundUpdates releases it.
     */
    private SearchSession mSearchSession;

    public ParkingDataPointProvider(Engine engine, boolean isRestrictedToCountryOfOrigin)
    {
        mEngine = engine;

        mIsRestrictedToCountryOfOrigin = isRestrictedToCountryOfOrigin;
        mTW6AManager = mEngine.getTW6AManager();
    }

    public void scheduleSearches(ArrayList<RDSParkingData> newParkingData)
    {
        try
        {
            mLock.lock();
            // A running search makes this call return without storing the new records, so
            // updateList sees the same difference again on its next poll.
            if (mSearch != null)
            {
                Logger.w(TAG, "Not scheduling new searches: Previous searches not yet completed.");
                return;
            }
        }
        finally
        {
            mLock.unlock();
        }

        mParkingData = newParkingData;
        SmartList<ParkingDataPoint> newResults = new SmartList<ParkingDataPoint>();
        // Known lots whose ids appear in the new records are kept with a refreshed record. For
        // example, points for lots 1:4 and 1:7 with new records for 1:7 and 2:3 keep only 1:7.
        for(ParkingDataPoint point : mResultList)
        {
            for(RDSParkingData park : mParkingData)
            {
                if((park.mVendorID == point.getVendorID()) && (park.mParkID == point.getParkingID()))
                {
                    point.updateParkingData(park);
                    newResults.add(point);
                    break; // out of the parkingData	
                }
            }
        }
        mResultList.release();
        mResultList = newResults;

        SearchFactory factory = mEngine.getSearchFactory();

        if(mSearchSession == null)
        {
            // The session is created at the coordinate current at first use; later calls reuse it
            // even after the device has moved.
            mSearchSession = factory.createSearchSessionPOI(LocationUtils.getCurrentGeographicCoord());
            mSearchSession.setIsRestrictedToCountryOfOrigin(mIsRestrictedToCountryOfOrigin);
        }
        ArrayList<SearchHandle> searches = new ArrayList<SearchHandle>();
        // At most 10 parking lots in total, known ones included
        int maxSearches = 10 - mResultList.size();
        for (RDSParkingData parkData : mParkingData)
        {
            // With 3 kept points maxSearches is 7. With 10 or more kept points it is zero or less,
            // so no search is created.
            if(searches.size() >= maxSearches)
            {
                break;
            }
            // Records already covered by a kept point are skipped, so no known lot is searched
            // again.
            boolean exists = false;
            for(ParkingDataPoint parkPOI : mResultList)
            {
                if( (parkPOI.getVendorID() == parkData.mVendorID) && (parkPOI.getParkingID() == parkData.mParkID))
                {
                    exists = true;
                    break;
                }
            }
            if(!exists)
            {
                searches.add(factory.createParkingInfoSearch(parkData.mVendorID, parkData.mParkID, mSearchSession));
            }
        }

        // With no new lots nothing is scheduled, mSearch stays null and mHasNewData is set here so
        // that updateList republishes the points that were kept.
        if (searches.size() > 0)
        {
            // All new-lot searches are combined into one sequential search, so a single handle,
            // mSearch, tracks them.
            SearchHandle seqSearch = factory.createSequentialSearch(searches, 0);
            mLock.lock();
            // Assigned under the lock because the listener clears mSearch when the search
            // completes.
            mSearch = seqSearch.scheduleToRun(mSearchListener, false);
            mLock.unlock();
            // The individual handles and the sequential wrapper are released once scheduled;
            // mSearch is the reference this provider keeps.
            for(SearchHandle search : searches)
            {
                search.release();	
            }
            seqSearch.release();
        }
        else
        {
            mLock.lock();
            mHasNewData = true;
            mLock.unlock();
        }
    }

    private final ISearchProgressListener mSearchListener = new AbstractSearchProgressListener()
    {
        @Override
        public void onSearchProgress(SearchProgress progress, float distance, SearchResultList resultList)
        {
            // Progress reports other than completion are ignored.
            if (progress == SearchProgress.SearchProgressCompleted)
            {
                try
                {
                    mLock.lock();
                    // A null result list still runs the finally block, so the search is cleared
                    // and the kept points are republished.
                    if (resultList == null)
                    {
                        Logger.i(TAG, "No new parking data");
                        return;
                    }

                    for (int r = 0; r < resultList.getResultCount(); r++)
                    {
                        SearchResult result = resultList.getResultItem(r);
                        for(int p = 0; p < mParkingData.size(); p++)
                        {
                            RDSParkingData park = mParkingData.get(p);
                            // A result belongs to a record when its name equals "2:" vendor ":"
                            // park ";". For example, vendor 5 and park 12 give "2:5:12;".
                            String parkName = "2:" + park.mVendorID + ":" + park.mParkID + ";";
                            if(result.getName().equals(parkName))
                            {
                                ParkingDataPoint pnt = new ParkingDataPoint(park, result);
                                mResultList.add(pnt);
                                // The local reference is released after the point has been added
                                // to mResultList.
                                pnt.release();
                            }
                        }
                        // Each result item is released after matching, whether or not any record
                        // matched it.
                        result.release();
                    }
                }
                finally
                {
                    // Runs on every completion, including the null case, so updateList republishes
                    // the list and a new search can be scheduled.
                    mHasNewData = true;
                    mSearch.release();
                    mSearch = null;
                    mLock.unlock();
                }
            }
        }
    };

    @Override
    public LocalDataPointManager.ListChangeType updateList(LocalDataPointManager.LocalDataPointList list)
    {
        LocalDataPointManager.ListChangeType result = LocalDataPointManager.ListChangeType.NO_CHANGE;

        // Fetch the current parking data and check it against the existing list.
        List<LocalDataPointManager.LocalDataPoint> currentParkingData = list.getRawList(); 
        boolean newData = false;
        ArrayList<RDSParkingData> newParkingData = new ArrayList<RDSParkingData>();
        // A change is found when the counts differ or when any position has a different vendor or
        // parking id, so the same lots in a new order also count. Example: empty records against
        // three published points differ in size, so every point is dropped, nothing is searched
        // and the list is cleared. A failed fetch schedules nothing.
        if(mTW6AManager.getTW6AParkingInfo(newParkingData))
        {
            if(newParkingData.size() == currentParkingData.size())
            {
                for(int p=0;p<currentParkingData.size();p++)
                {
                    ParkingDataPoint park = (ParkingDataPoint)currentParkingData.get(p);
                    if((newParkingData.get(p).mVendorID != park.getVendorID()) || (newParkingData.get(p).mParkID != park.getParkingID()))
                    {
                        newData = true;
                        break;
                    }
                }
            }
            else
            {
                newData = true;
            }
        }
        else
        {
            Logger.e(TAG, "Failed to get newParkingData");
        }

        if(newData)
        {
            scheduleSearches(newParkingData);
        }

        // Holding the lock while publishing stops the listener from changing mResultList during
        // the copy.
        mLock.lock();
        if (mHasNewData)
        {
            mHasNewData = false;
            list.clear();
            list.addAll(mResultList);

            result = LocalDataPointManager.ListChangeType.LIST_CHANGED;
        }

        // needUpdateDistances also moves mLastPosition, so it is checked once per call.
        // LIST_CHANGED takes precedence over DISTANCES_UPDATED.
        if (needUpdateDistances())
        {
            updateDistances(list);
            if (result == LocalDataPointManager.ListChangeType.NO_CHANGE)
            {
                result = LocalDataPointManager.ListChangeType.DISTANCES_UPDATED;
            }
        }

        mLock.unlock();

        return result;
    }

    @Override
    public void stopBackgroundUpdates()
    {
        // Cancels and frees a running search, so a later scheduleSearches can start a new one.
        mLock.lock();
        if (mSearch != null)
        {
            mSearch.cancel();
            mSearch.release();
            mSearch = null;
        }
        mLock.unlock();

        // The session is released outside the lock; the next scheduled search creates a new one at
        // the then-current coordinate.
        if(mSearchSession != null)
        {
            mSearchSession.release();
            mSearchSession = null;
        }
    }

    @Override
    public boolean setNetworkUpdatingEnabled(boolean networkUpdatingEnabled)
    {
        // Network updating cannot be toggled here, so this always reports false.
        return false;
    }

    @Override
    public boolean isSearchProvider()
    {
        return true;
    }

    @Override
    public boolean isAggregate()
    {
        return false;
    }

    private boolean needUpdateDistances()
    {
        // An invalid fix never triggers a refresh.
        MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
        if (location.isValid())
        {
            LocationResolver resolver = mEngine.getLocationResolver();
            if (resolver.calcDistance(location.mGeographicCoord, mLastPosition) >= MAX_UPDATE_DISTANCE)
            {
                // Storing the fix makes the threshold relative to the last refresh. For example,
                // after moving 4 and then 7 along a line, the second check measures 11 and
                // triggers.
                mLastPosition = location.mGeographicCoord;
                return true;
            }
        }
        return false;
    }

    private void updateDistances(LocalDataPointManager.LocalDataPointList list)
    {
        MovingPos location = mEngine.getLocationProvider().getMostRecentPos();
        if (location.isValid())
        {
            LocationResolver resolver = mEngine.getLocationResolver();
            for (int i = 0; i < list.size(); i++)
            {
                // Each entry is cast to SearchDataPoint, and its distance is set from its own
                // position to the latest fix; an invalid fix leaves all distances unchanged.
                SearchDataPoint pnt = (SearchDataPoint) list.getNonRetained(i);
                pnt.updateDistance(resolver.calcDistance(pnt.getPosition(), location.mGeographicCoord));
            }
        }
    }

    @Override
    public void destroy()
    {
        try
        {
            mLock.lock();

            // The null check lets destroy run more than once.
            if (mResultList != null)
            {
                mResultList.release();
                mResultList = null;
            }
        }
        finally
        {
            mLock.unlock();
        }
    }
}
