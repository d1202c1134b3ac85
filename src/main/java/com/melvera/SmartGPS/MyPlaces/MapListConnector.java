package com.melvera.SmartGPS.MyPlaces;

import android.widget.AbsListView;
import android.widget.ListView;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIcon;
import com.quanotra.SmartEco.UI.Viewport.Map.MapIconProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;

/**
 * Connects a map to a list of locations.
 */
public class MapListConnector implements AbsListView.OnScrollListener {
	/**
	 * Icons are always requested from the provider by list position, so a provider that returns
	 * null simply leaves that row off the map.
	 */
	private final MapIconProvider mMapIconProvider;
	private final MapController mMapController;
	/**
	 * Holds exactly the IDs returned by addIcon, so clearIcons() removes only the icons this
	 * connector added.
	 */
	private final ArrayList<Integer> mAddedIconIDs;
	private int mVisibleItemsStartIndex;
	private int mVisibleItemsEndIndex;
	private final boolean mZoomToItems;
	private ListView mListView;

	/**
	 * @param mapController
	 *            The map controller that's to be connected with the list.
	 * @param mapIconProvider
	 *            Provides the icons that should be displayed on the map.
	 * @param zoomToItems
	 *            Set true if the camera should zoom to the items.
	 */
	public MapListConnector(MapController mapController, MapIconProvider mapIconProvider, boolean zoomToItems) {
		mMapController = mapController;
		mMapIconProvider = mapIconProvider;
		mAddedIconIDs = new ArrayList<Integer>();
		mZoomToItems = zoomToItems;
	}

	/**
	 * @param mapController
	 *            The map controller that's to be connected with the list.
	 * @param mapIconProvider
	 *            Provides the icons that should be displayed on the map.
	 * @param listView
	 *            The list to be connected with the map.
	 * @param zoomToItems
	 *            Set true if the camera should zoom to the items.
	 */
	public MapListConnector(MapController mapController, MapIconProvider mapIconProvider, ListView listView,
			boolean zoomToItems) {
		this(mapController, mapIconProvider, zoomToItems);
		mListView = listView;
		// A ListView holds a single scroll listener, so this replaces any listener set before;
		// destroy() sets it back to null.
		mListView.setOnScrollListener(this);
	}

	/**
	 * Destroys all map icons, stops the listener from receiving visible item
	 * changed notifications.
	 */
	public void destroy() {
		clearIcons();
		if (mListView != null) {
			mListView.setOnScrollListener(null);
		}
	}

	/**
	 * Removes all icons from the map controller.
	 */
	private void clearIcons() {
		if (!mAddedIconIDs.isEmpty()) {
			// Each ID is removed once and the list is then emptied, so a second call does nothing.
			for (int markerID : mAddedIconIDs) {
				mMapController.removeIcon(markerID);
				Logger.v("MapList", "Removed icon " + markerID);
			}
			mAddedIconIDs.clear();
		}
	}

	/**
	 * Informs the map that the visible items in the list have changed.
	 * 
	 * @param startIndex
	 *            The index of the first visible item.
	 * @param endIndex
	 *            The index one past the last visible item.
	 */
	public void onVisibleItemsChanged(int startIndex, int endIndex) {
		// An unchanged range is ignored so repeated onScroll calls don't rebuild the icons. Both
		// fields start at 0, so a first call of (0, 0) shows nothing.
		if (startIndex != mVisibleItemsStartIndex || endIndex != mVisibleItemsEndIndex) {
			// endIndex is exclusive; start == end is an empty range and is accepted.
			if (startIndex < 0 || startIndex > endIndex) {
				throw new IllegalArgumentException("MapListConnector.onVisibleItemsChanged(): bad params ("
						+ startIndex + ", " + endIndex + ")");
			} else {
				mVisibleItemsStartIndex = startIndex;
				mVisibleItemsEndIndex = endIndex;
				Logger.v("MapList", "Visible items changed from " + startIndex + " to " + endIndex + " in " + this);
				showVisibleItems(true);
			}
		}
	}

	/**
	 * @param enable
	 *            Enable/disable map icons.
	 */
	public void showVisibleItems(boolean enable) {
		// Removal and re-adding happen inside one transaction; the finally ends it even if the
		// provider or the map throws.
		mMapController.beginIconTransaction();
		try {
			// Old icons are cleared first so icons from the previous window never stay on the map.
			clearIcons();
			if (enable) {
				GeographicRect boundingRect = null;
				for (int i = mVisibleItemsStartIndex; i < mVisibleItemsEndIndex; ++i) {
					MapIcon icon = mMapIconProvider.getIcon(i);
					if (icon != null) {
						if (mZoomToItems) {
							GeographicCoord position = icon.getPosition();

							// The rectangle starts as the point of the first icon and grows to
							// cover each later one.
							if (boundingRect == null) {
								boundingRect = new GeographicRect(position.getLatitude(), position.getLongitude());
							} else {
								boundingRect.expandToIncludeCoord(position);
							}
						}
						int iconID = mMapController.addIcon(icon);
						mAddedIconIDs.add(iconID);
						Logger.v("MapList", "Added icon " + iconID);
					}
				}
				// The camera moves only when zooming is enabled and at least one icon was found.
				if (boundingRect != null) {
					mMapController.getCamera().showRectangle(boundingRect);
				}
			}
		} finally {
			mMapController.endIconTransaction();
		}
	}

	/**
	 * @see AbsListView.OnScrollListener#onScroll(AbsListView, int, int, int)
	 *      {@inheritDoc}
	 */
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		// Converts the first index and count to an exclusive end, e.g. first 5 and count 4 give 5
		// to 9.
		onVisibleItemsChanged(firstVisibleItem, firstVisibleItem + visibleItemCount);
	}

	/**
	 * @see AbsListView.OnScrollListener#onScrollStateChanged(AbsListView, int) {@inheritDoc}
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}
}
