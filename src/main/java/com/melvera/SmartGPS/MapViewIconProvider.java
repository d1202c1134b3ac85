/*
 * Turns local data points into map icons and keeps the map's icon set in step with them.
 * onChanged, which onDistancesUpdated also calls, picks an icon type for each point, retains each
 * point that gets an icon, and posts update to the handler. update compares the new icons with
 * mAddedIcons, removes stale ones, drops duplicates and adds only new ones inside a single icon
 * transaction. A visibility change calls update with an empty list, which removes every added icon
 * until the next data change. close unregisters and releases what is still held.
 */
package com.melvera.SmartGPS;

import android.os.Handler;
import android.util.Pair;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Alerts.SafetyAlert;
import com.quanotra.EML.Navigation.TrafficEvent;
import com.quanotra.EML.POIIconType;
import com.quanotra.SmartEco.LocalDataPoint.AlertDataPoint;
import com.quanotra.SmartEco.LocalDataPoint.DataPointVisibilityProvider;
import com.quanotra.SmartEco.LocalDataPoint.LocalDataPointManager;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconTypeInfo;
import com.quanotra.SmartEco.Util.Logger;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Iterator;

/**
 * Provides map icons based on local data
 */
public class MapViewIconProvider implements LocalDataPointManager.LocalDataPointListener, Closeable {
	private static final String TAG = "MapViewIconProvider";
	
	private final Handler mHandler = new Handler();
	/**
	 * Pairs each icon id returned by addIcon with its icon; every entry holds one reference on the
	 * icon's data point.
	 */
	private final ArrayList<Pair<Integer, MapIcon> > mAddedIcons = new ArrayList<Pair<Integer, MapIcon> >();
	private final MapController mMapController;
	private final PoiMapVisibilityProvider mPoiMapVisibilityProvider;
	private final DataPointVisibilityProvider.OnChangeListener mVisibilityListener;
	
	
	public MapViewIconProvider(final MapController mapController, final PoiMapVisibilityProvider poiMapVisibilityProvider) {
		mMapController = mapController;
		mPoiMapVisibilityProvider = poiMapVisibilityProvider;
		mVisibilityListener = new DataPointVisibilityProvider.OnChangeListener() {
			
			@Override
			public void onDataPointVisibilityChange() {
				// An empty list marks every added icon as stale, so all of them are taken off the
				// map.
				update(new ArrayList<MapIcon>());
			}
		};
		mPoiMapVisibilityProvider.addChangeListener(mVisibilityListener);
	}
	
	/* build a list to delete icons which have been added and aren't in the new list
	 * if there is an icon already in the mAddedIcons list which is also in mapIcons
	 * then just remove it from the new list, this means that we don't have to delete
	 * from the map and then re-add the same icon to the map.
	 */
	private void update(final ArrayList<MapIcon> mapIcons) {
		final ArrayList<Pair<Integer, MapIcon> > toDelete = new ArrayList<Pair<Integer,MapIcon>>();
		        
        for (Iterator<Pair<Integer, MapIcon> > iter = mAddedIcons.iterator(); iter.hasNext();)
        {
            Pair<Integer, MapIcon> item = iter.next();
            // Matching relies on MapIcon's equals.
            final int index = mapIcons.indexOf(item.second);
            if (index < 0)
            {
                // Icon has been removed.
                toDelete.add(item);
            }
            else
            {
                // Release duplicate icon.
                ((ReferenceCountable)mapIcons.get(index).getObject()).release();
                mapIcons.remove(index);
            }
        }

		// When nothing changed, no transaction is opened.
		if (!mapIcons.isEmpty() || !toDelete.isEmpty()) {
			// Batch all icon changes in a single transaction.
            mMapController.beginIconTransaction();
            try {
                if (!toDelete.isEmpty()){
                	for (final Pair<Integer, MapIcon> item : toDelete) {
                		// Removed by the id that addIcon returned, then its reference is released.
                		mMapController.removeIcon(item.first);
                        mAddedIcons.remove(item);
                        ((ReferenceCountable)item.second.getObject()).release();
                	}
                }
                if (!mapIcons.isEmpty()) {
                	for (final MapIcon icon : mapIcons) {
                		mAddedIcons.add(new Pair<Integer, MapIcon>(mMapController.addIcon(icon), icon));
                	}
                }
            }
            finally {
                // Ended in finally so a failed add or remove never leaves the transaction open.
                mMapController.endIconTransaction();
            }
		}
	}

	@Override
	public void onChanged(LocalDataPointManager.LocalDataPointList newData) {
		final ArrayList<MapIcon> mapIcons = new ArrayList<MapIcon>();
		for(LocalDataPointManager.LocalDataPoint dataPoint : newData) {			
			MapIconTypeInfo mapIconTypeInfo = null;
			
			switch(dataPoint.getDataPointType()) {
			case TRAFFIC:
				{
					final AlertDataPoint trafficResult = (AlertDataPoint) dataPoint;
					// Converts by ordinal position into TrafficEvent.EventType, so the source enum
					// must list its constants in the same order; the safety alert and POI cases
					// below rely on the same rule.
					mapIconTypeInfo = new MapIconTypeInfo(TrafficEvent.EventType.values()[trafficResult.getTrafficEvent().getEventType().ordinal()]);
				}
				break;
			case SAFETY_ALERT:
				{
					final AlertDataPoint alertResult = (AlertDataPoint) dataPoint;
					mapIconTypeInfo = new MapIconTypeInfo(SafetyAlert.Type.values()[alertResult.getSafetyAlert().mType.ordinal()]);
				}
				break;
			case YELP:
			case FOURSQUARE:
			case MENUMANIA:
			case GASBUDDY:
			case AGGREGATED_SEARCH:
				{
					final SearchDataPoint searchResult = (SearchDataPoint) dataPoint;
					// Search results that the provider reports as hidden get no icon.
					if (mPoiMapVisibilityProvider.isDataPointVisible(searchResult)) {
						POIIconType poiIconType = mPoiMapVisibilityProvider.getPoiIconType(searchResult);
						mapIconTypeInfo = new MapIconTypeInfo(POIIconType.values()[poiIconType.ordinal()]);
					}
				}
				break;
			default:
				{
					Logger.e(TAG, "Unhandled LocalDataPoint icon type");
					assert(false);					
				}
				break;
			}
			// Only points that received an icon type are retained; that reference is released
			// later by update or close.
			if (mapIconTypeInfo != null) {
				dataPoint.retain();
				mapIcons.add(new MapIcon(dataPoint.getPosition(), mapIconTypeInfo, -1, -1, null, dataPoint));
			}
		}
		// The diff is posted so that update and mAddedIcons are handled on the handler's thread,
		// not the caller's.
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				update(mapIcons);
			}
		});
	}

	@Override
	public void onDistancesUpdated(LocalDataPointManager.LocalDataPointList newData) {
		onChanged(newData);
	}

	/**
	 * Stops listening to visibility changes and releases the references held by the added icons.
	 */
	@Override
	public void close() {
		mPoiMapVisibilityProvider.removeChangeListener(mVisibilityListener);
		// References are released, but the icons are not removed from the map controller.
		for (final Pair<Integer, MapIcon> item : mAddedIcons) {
			((ReferenceCountable)item.second.getObject()).release();
		}
		mAddedIcons.clear();
	}
}
