/*
 * Backs a list view with a reference-counted list of Location objects, holding one retain on the
 * current list and swapping lists through changeList. Item accessors read by index and assert that
 * the index is in range, and getItem gives the caller an extra retain on the location it returns.
 */
package com.quanotra.SmartEco.MyRoute;

import android.content.Context;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.Searching.BaseNameAndAddressAdapter;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.Assert;

import java.util.Map;

public final class LocationListAdapter extends BaseNameAndAddressAdapter {
    /**
     * Null until changeList supplies a list; while it is set, this adapter holds one retain on it.
     */
    private SmartList< Location > mLocations;

    public LocationListAdapter(Context context,
    		IPOITypeManager poiTypeManager,
    		IResourceProvider locationIconProvider,
    		int layoutResourceID,
    		Map< FieldName, Integer > fieldToViewIDMap) {
        super(context, poiTypeManager, locationIconProvider, layoutResourceID, fieldToViewIDMap);
    }
    
    protected Location getLocation(Object item) {
    	return (Location)item;
    }

    /**
     * Passing the same list skips the release/retain pair but still notifies, so views refresh
     * after the list's contents change in place.
     */
    public void changeList(SmartList< Location > locations) {
        if(mLocations != locations) {
            if(mLocations != null)
                mLocations.release();
            mLocations = locations;
            if(mLocations != null)
                mLocations.retain();
        }
        notifyDataSetChanged();
    }

    public GeographicCoord getGeographicCoord(int position) {
        Assert.assertFalse(position < 0 || position >= mLocations.size());
        return mLocations.getNonRetained(position).getPosition();
    }

    /**
     * The returned location carries a retain taken here, which the caller must balance with a
     * release.
     */
    public Location getItem(int position) {
        Assert.assertFalse(position < 0 || position >= mLocations.size());
        Location location = mLocations.getNonRetained(position);
        location.retain();
        return location;
    }

    public long getItemId(int position) {
        Assert.assertFalse(position < 0 || position >= mLocations.size());
        return position;
    }

    public int getCount() {
        return mLocations == null ? 0 : mLocations.size();
    }
}
