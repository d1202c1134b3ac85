/*
 * Picks a row layout for each search result according to the name of the provider that supplied
 * it. The constructor registers one layout for each known provider name with the base adapter. It
 * records the view-type value that comes back, and getItemViewType looks up each result's provider
 * name in that table. Unknown names get view type 0.
 */
package com.melvera.SmartGPS.Squares;

import android.content.Context;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.SquareStatusAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.Map;
import java.util.TreeMap;

public class AggregatedSearchAdapter extends SearchDataPointAdapter {

    /**
     * The TreeMap uses CASE_INSENSITIVE_ORDER, so a provider name that differs only in case still
     * finds its layout. For example, "gas PRICES" maps to the same entry as "Gas prices".
     */
    Map<String, Integer> mTypeMap = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);

    public AggregatedSearchAdapter(final Context context, final IResourceProvider resourceProvider,
                                   final int defaultLayoutResource,
                                   final Map<SearchDataPointAdapter.FieldName, Integer> fieldMap,
                                   final int settingsKey, final int settingsDisableValue,
                                   final LocalDataPointManager.ListType listType,
                                   final SquareStatusAdapter.EmptyViewResources emptyViewResources) {
        super(context, resourceProvider, defaultLayoutResource, fieldMap,
                settingsKey, settingsDisableValue, listType, emptyViewResources);

        mTypeMap.put("Gas prices", addLayout(R.layout.square_gas));
        // This provider gets the same gas layout as the entry above, through its own addLayout
        // call.
        mTypeMap.put("MotorMouth", addLayout(R.layout.square_gas));
        mTypeMap.put("MenuMania", addLayout(R.layout.square_menumania));
        mTypeMap.put("Yelp", addLayout(R.layout.square_yelp));
        mTypeMap.put("Foursquare", addLayout(R.layout.square_foursquare));
    }

    @Override
    public int getItemViewType(int position) {
        int rval = 0;
        // The cast expects every item in this adapter to be a SearchDataPoint. Any other item type
        // throws ClassCastException here, before the try block starts.
        final SearchDataPoint dataPoint = (SearchDataPoint) getItem(position);
        try {
            final String providerName = dataPoint.getProviderName();
            if (mTypeMap.containsKey(providerName)) {
                rval = mTypeMap.get(providerName);
            }
        } finally {
            // The data point is released in finally, so it is released even if getProviderName
            // throws.
            dataPoint.release();
        }
        return rval;
    }

}
