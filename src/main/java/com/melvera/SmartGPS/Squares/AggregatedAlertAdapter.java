/*
 * Picks a row layout for each alert data point by its point type. The constructor registers a
 * traffic layout and a safety-alert layout with the base adapter and stores the view type returned
 * for each, keyed by point type. getItemViewType then reads each item's type from that map.
 */
package com.melvera.SmartGPS.Squares;

import android.content.Context;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPointAdapter;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SquareStatusAdapter;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.HashMap;
import java.util.Map;

public class AggregatedAlertAdapter extends AlertDataPointAdapter {

    /**
     * Maps a point type to the view-type value that addLayout returned when its layout was
     * registered. It is filled only in the constructor.
     */
    Map<LocalDataPointManager.PointType, Integer> mTypeMap = new HashMap<LocalDataPointManager.PointType, Integer>();

    public AggregatedAlertAdapter(final Context context,
            final IResourceProvider provider, final int layoutResource,
            final Map<AlertDataPointAdapter.FieldName, Integer> fieldMap,
            final int settingsKey, final int settingsDisableValue,
            final LocalDataPointManager.ListType listType,
            final SquareStatusAdapter.EmptyViewResources emptyViewResources) {
        super(context, provider, layoutResource, fieldMap, settingsKey, settingsDisableValue, listType, emptyViewResources);

        mTypeMap.put(LocalDataPointManager.PointType.TRAFFIC, addLayout(R.layout.square_traffic));
        mTypeMap.put(LocalDataPointManager.PointType.SAFETY_ALERT, addLayout(R.layout.square_alerts));
    }

    @Override
    public int getItemViewType(int position) {
        // Any point type with no entry in the map falls back to view type 0.
        int rval = 0;
        final LocalDataPointManager.LocalDataPoint dataPoint = getItem(position);
        try {
            final LocalDataPointManager.PointType pointType = dataPoint.getDataPointType();
            if (mTypeMap.containsKey(pointType)) {
                rval = mTypeMap.get(pointType);
            }
        } finally {
            // The data point from getItem is released in finally, so it is released even when
            // reading its type throws.
            dataPoint.release();
        }
        return rval;
    }
}
