/*
 * Couples a parking lot's search result with its RDS occupancy record. The lot's name comes from
 * the search result, while its ids, price, vacancy and charge data come from the record.
 * updateParkingData can swap the record in place, so every getter reflects the latest record the
 * provider handed over.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Navigation.RDSParkingData;
import com.quanotra.EML.Searching.SearchResult;
import com.quanotra.SmartEco.Util.Logger;

/**
 * Representation of a parking lot, combining a search result with its RDS parking data
 */
public class ParkingDataPoint extends SearchDataPoint
{
    /**
     * Search-result attribute preferred as the lot's display name.
     */
    private static final String SEARCHRESULT_NAME_ATTRIBUTE = "tmc_name";

    private RDSParkingData mParkingData;

    public ParkingDataPoint(RDSParkingData data, SearchResult result)
    {
        super(result, LocalDataPointManager.PointType.PARKING);
        mParkingData = data;
    }

    @Override
    public String getName()
    {
        String s;
        // Prefers the tmc_name attribute. When it is absent, an error is logged and the name falls
        // back to SearchDataPoint's own.
        if(getRawSearchResult().doesKeyExist(SEARCHRESULT_NAME_ATTRIBUTE))
        {
            s = getRawSearchResult().valueForKeyAtIndex(SEARCHRESULT_NAME_ATTRIBUTE, 0);
        }
        else
        {
            Logger.e("ParkingDataPoint", "ParkingDataPoint does not have a value for " + SEARCHRESULT_NAME_ATTRIBUTE + ".");
            s = super.getName();
        }
        return s;
    }

    /**
     * The vendor id and parking id together identify a lot; the provider matches points to records
     * on this pair.
     */
    public short getVendorID()
    {
        return mParkingData.mVendorID;
    }

    public short getParkingID()
    {
        return mParkingData.mParkID;
    }

    // Parking lot price
    @Override
    public float getPrice()
    {
        return mParkingData.mPrice;
    }

    // Parking lot vacancy
    public short getVacancy()
    {
        return mParkingData.mVacancy;
    }

    public short getAvailable()
    {
        return mParkingData.mAvailable;
    }

    public short getChargeType()
    {
        return mParkingData.mChargeType;
    }

    /**
     * Keeps the search result and replaces only the record, so a known lot is refreshed without
     * being searched again.
     */
    public void updateParkingData(RDSParkingData park)
    {
        mParkingData = park;
    }
}
