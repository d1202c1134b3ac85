package com.quanotra.SmartEco.UI.Viewport.Map;

import android.widget.AbsListView;
import android.widget.ListView;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;

import java.util.ArrayList;

/**
 * Class which connects a list to a map viewport.
 */
public class MapListConnector implements android.widget.AbsListView.OnScrollListener
{
    private final MapController mMapController;
    private final MapIconProvider mMapIconProvider;
    private final ArrayList<Integer> mAddedIconIDs;
    private ListView mListView;
    /**
     * Both indices start at 0, so an early (0, 0) range counts as unchanged and draws nothing.
     */
    private int mVisibleItemsStartIndex;
    private int mVisibleItemsEndIndex;
    private final boolean mZoomToItems;

    /**
     * Create a list connector without a list view (useful if the list view doesn't exist yet).
     *
     * @param mapController  The map controller to use
     * @param mapIconProvider  The icon provider to use.
     * @param zoomToItems  Whether to zoom the view to show all items when they are added.
     */
    public MapListConnector(MapController mapController, MapIconProvider mapIconProvider,
            boolean zoomToItems)
    {
        mMapController = mapController;
        mMapIconProvider = mapIconProvider;

        mAddedIconIDs = new ArrayList<Integer>();
        mZoomToItems = zoomToItems;
    }

    /**
     * Create a list connector with a list view.
     *
     * @param mapController  The map controller to use
     * @param mapIconProvider  The icon provider to use.
     * @param listView  The list view to use; the list's OnScrollListener is set by this object.
     * @param zoomToItems  Whether to zoom the view to show all items when they are added.
     */
    public MapListConnector(MapController mapController, MapIconProvider mapIconProvider,
            ListView listView, boolean zoomToItems)
    {
        this(mapController, mapIconProvider, zoomToItems);

        mListView = listView;
        mListView.setOnScrollListener(this);
    }

    /**
     * Call this when the view goes away. This removes any icons from the map, and removes the
     * ListView's OnScrollListener.
     */
    public void destroy()
    {
        clearIcons();

        // Only the constructor that takes a list view sets this, and only that one registers the
        // listener.
        if (mListView != null)
            mListView.setOnScrollListener(null);
    }

    /**
     * Remove all icons added by the the list connector.
     */
    private void clearIcons()
    {
        if (!mAddedIconIDs.isEmpty())
        {
            for (int iconID : mAddedIconIDs)
                mMapController.removeIcon(iconID);
            mAddedIconIDs.clear();
        }
    }

    /**
     * Tell the list connector which items are now visible. The connector will create or remove
     * icons on the map in accordance with the given range.
     *
     * @param startIndex  Starting index
     * @param endIndex  Ending index
     */
    public void onVisibleItemsChanged(int startIndex, int endIndex)
    {
        // Repeated onScroll calls with an unchanged range return here, so icons are rebuilt only
        // when the visible range moves.
        if ((startIndex != mVisibleItemsStartIndex) || (endIndex != mVisibleItemsEndIndex))
        {
            // Validation runs only on a change. An unchanged range is never checked.
            if ((startIndex < 0) || (startIndex > endIndex))
                throw new IllegalArgumentException("MapListConnector.onVisibleItemsChanged(): bad params (" + startIndex + ", " + endIndex + ")");

            mVisibleItemsStartIndex = startIndex;
            mVisibleItemsEndIndex = endIndex;

            showVisibleItems();
        }
    }

    /**
     * Show all visible items from the most recent call to onVisibleItemsChanged. Call this method
     * directly following this connector's creation if the view is already in place at that time.
     */
    public void showVisibleItems()
    {
        // The try/finally makes sure the end call always matches this begin, even if the provider
        // throws. The clear and the re-adds reach the map as one batch.
        mMapController.beginIconTransaction();
        try
        {
            clearIcons();

            GeographicRect boundingRect = null;

            // The end index is exclusive. onScroll with firstVisibleItem 3 and visibleItemCount 4
            // gives items 3 to 6.
            for (int i = mVisibleItemsStartIndex ; i < mVisibleItemsEndIndex ; i++)
            {
                MapIcon icon = mMapIconProvider.getIcon(i);

                if (icon != null)
                {
                    if (mZoomToItems)
                    {
                        GeographicCoord position = icon.getPosition();

                        // The first positioned icon seeds the rectangle, and later ones grow it.
                        if (boundingRect == null)
                            boundingRect = new GeographicRect(position.getLatitude(), position.getLongitude());
                            else boundingRect.expandToIncludeCoord(position);
                    }

                    mAddedIconIDs.add(mMapController.addIcon(icon));
                }
            }

            // The camera moves only when zoomToItems is set and at least one non-null icon was
            // found.
            if (boundingRect != null)
                mMapController.getCamera().showRectangle(boundingRect);
        }
        finally
        {
            mMapController.endIconTransaction();
        }
    }

    @Override
    public void onScrollStateChanged(android.widget.AbsListView view, int scrollState) {}

    @Override
    public void onScroll(android.widget.AbsListView view, int firstVisibleItem,
            int visibleItemCount, int totalItemCount)
    {
        onVisibleItemsChanged(firstVisibleItem, firstVisibleItem + visibleItemCount);
    }
}
