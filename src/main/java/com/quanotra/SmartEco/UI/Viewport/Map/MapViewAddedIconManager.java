package com.quanotra.SmartEco.UI.Viewport.Map;

import com.quanotra.EML.MapViewport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * Class for dealing with added map view icons and reminder icons. This class is used entirely by
 * the MapView class.
 */
final class MapViewAddedIconManager
{
    /** Icons that the user has explicitly added. */
    private final TreeMap<Integer, SpecialIconData> mAddedIcons;

    /** Next available icon ID. Read-write only accessible the UI thread. */
    private int mNextIconID;

    /** Current number of open icon transactions. */
    private int mTransactionCount;

    /** Current transaction */
    private ArrayList<MapViewInternalState.ViewportOperation> mTransaction;

    /** Reference to MapViewInternalState instance. */
    private final MapViewInternalState mState;

    public MapViewAddedIconManager(MapViewInternalState state)
    {
        mState = state;
        mAddedIcons = new TreeMap<>();
        // IDs start at 1, so 0 is never handed out. removeIcon treats 0 as "no icon" and ignores
        // it.
        mNextIconID = 1;
    }

    /**
     * Retrieve all map icons that the user has added, in an unspecified order. This can be used for
     * calculations based on all added icons (e.g. for setting the camera to show all added icons).
     *
     * @return Collection of all added icons
     */
    public ArrayList<MapIcon> getAddedIcons()
    {
        ArrayList<MapIcon> mapIcons = new ArrayList<>();
        synchronized (mAddedIcons)
        {
            for (Map.Entry<Integer, SpecialIconData> entry : mAddedIcons.entrySet())
            {
                MapIcon mapIcon = entry.getValue().mMapIcon;
                mapIcons.add(mapIcon);
            }
        }
        return mapIcons;
    }

    /**
     * Open an "icon transaction", which allows icons to be both added and removed without
     * intermediate states of such actions within the map view. An icon transaction effectively
     * delays the posting of the icon messages as long as the transaction is kept open. This allows
     * some efficiencies (for example, if an icon is added and then removed as part of a
     * transaction, the icon never actually have to be added in the engine at all).
     *
     * While an icon transaction is open, these methods open only with the UI thread:
     * - MapView.addIcon
     * - MapView.removeIcon
     * - MapView.beginIconTransaction
     * - MapView.endIconTransaction
     */
    public void beginTransaction()
    {
        // Nested transactions share one list. Only the outermost begin creates it.
        if (mTransactionCount == 0)
            mTransaction = new ArrayList<>();

        mTransactionCount++;
    }

    /**
     * End the current icon transaction. See {@link #beginTransaction} for details.
     */
    public void endTransaction()
    {
        assert mTransactionCount > 0;

        mTransactionCount--;
        // Operations are posted only when the outermost transaction ends, in the order they were
        // queued. For example, begin, begin, end leaves the count at 1 and posts nothing.
        if (mTransactionCount == 0)
        {
            mState.postViewportOperations(mTransaction);
            mTransaction = null;
        }
    }

    /**
     * Add a map view icon. Can only be called from the UI thread.
     *
     * @param mapIcon  The map icon to add
     * @return The ID of the icon, which you can pass to {@link #removeIcon} to remove it from the
     *         map
     */
    public int addIcon(MapIcon mapIcon)
    {
        // The counter has no lock, so this method depends on being called only from the UI thread.
        final int iconID = mNextIconID;
        mNextIconID++;

        // Queued viewport operations read the map under this same lock when they run.
        synchronized (mAddedIcons)
        {
            mAddedIcons.put(iconID, new SpecialIconData(mapIcon));
        }

        addIconToViewport(iconID);
        return iconID;
    }

    /**
     * Tell the viewport to add a custom icon with the given ID.
     *
     * @param iconID  The user-defined icon ID.
     */
    private void addIconToViewport(final int iconID)
    {
        processViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                synchronized (mAddedIcons)
                {
                    // The entry is looked up by ID when the operation runs. If the icon was
                    // removed before then, the entry is gone and nothing is added.
                    SpecialIconData data = mAddedIcons.get(iconID);
                    if (data != null)
                        addSpecialIconToViewport(viewport, data);
                }
            }
        });
    }

    /**
     * Remove a special icon from the map, as previously added by a call to {@link #addIcon}. It is
     * expected that the caller will perform cleanup as well (e.g. synchronize on anything that
     * needs it, and release any map icon objects that are held).
     *
     * @param iconID  An icon ID as returned from {@link #addIcon}.
     */
    public void removeIcon(final int iconID)
    {
        if (iconID != 0)
        {
            synchronized (mAddedIcons)
            {
                final SpecialIconData data = mAddedIcons.get(iconID);
                if (data == null)
                    throw new RuntimeException("Tried to remove an icon ID that wasn't added.");

                // -1 means the queued add has not run yet. Removing the entry turns that add into
                // a no-op, so no viewport call is needed.
                if (data.mInternalID == -1)
                {
                    // Icon not added yet, just remove it from the list
                    mAddedIcons.remove(iconID);
                }
                else
                {
                    // The entry stays until the queued removal runs, because that removal needs
                    // mInternalID.
                    data.mWantedInViewport = false;
                    removeIconFromViewport(iconID);
                }
            }
        }
    }

    /**
     * Tell the viewport to remove a custom icon with the given ID.
     *
     * @param iconID  The user-defined icon ID.
     */
    private void removeIconFromViewport(final int iconID)
    {
        processViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                synchronized (mAddedIcons)
                {
                    SpecialIconData data = mAddedIcons.get(iconID);
                    if (data != null)
                    {
                        viewport.removeSpecialIcon(data.mInternalID);
                        mAddedIcons.remove(iconID);
                    }
                }
            }
        });
    }

    /**
     * Tell the manager that the native viewport is brand new. The Manager will then
     * restore any icons that the user wants displayed.
     *
     * @param viewport  A valid viewport.
     */
    public void restoreAllIcons(MapViewport viewport)
    {
        assert viewport != null;

        synchronized (mAddedIcons)
        {
            for (SpecialIconData data : mAddedIcons.values())
            {
                // removeAllIcons leaves still-wanted icons with wanted false and ID -1, and this
                // pair selects them. Icons with ID -1 and wanted true are still waiting for their
                // own queued add, so they are skipped.
                if (!data.mWantedInViewport && (data.mInternalID == -1))
                {
                    data.mWantedInViewport = true;
                    addSpecialIconToViewport(viewport, data);
                }
            }
        }
    }

    /**
     * Tell the manager that the old icons are no longer present.
     *
     * @param viewport  The old viewport, which should still contain its icons.
     */
    public void removeAllIcons(MapViewport viewport)
    {
        synchronized (mAddedIcons)
        {
            Iterator<Map.Entry<Integer, SpecialIconData>> iter = mAddedIcons.entrySet().iterator();
            while (iter.hasNext())
            {
                Map.Entry<Integer, SpecialIconData> addedIcon = iter.next();
                SpecialIconData data = addedIcon.getValue();

                // Only icons that were actually added to the viewport need removing from it.
                if (data.mInternalID != -1)
                {
                    viewport.removeSpecialIcon(data.mInternalID);

                    // If the icons are still wanted in the viewport, mark them for restoration
                    // and keep a copy of the data present.
                    if (data.mWantedInViewport)
                    {
                        data.mWantedInViewport = false;
                        data.mInternalID = -1;
                    }
                    else
                    {
                        // Icons no longer wanted are dropped once they are off the old viewport.
                        iter.remove();
                    }
                }
            }
        }
    }

    /**
     * Add an operation to be performed on the viewport. If no special transaction is open, it is
     * performed immediately. If a transaction is open, it will be performed at the end of that
     * transaction.
     *
     * @param operation The operation to be performed
     */
    private void processViewportOperation(MapViewInternalState.ViewportOperation operation)
    {
        // While a transaction is open, the operation waits for the outermost endTransaction.
        // Otherwise it is posted at once.
        if (mTransaction != null)
            mTransaction.add(operation);
        else
            mState.postViewportOperation(operation);
    }

    /**
     * Tell the viewport to add an icon of the given type and ID (custom or reminder).
     *
     * @param viewport  The valid viewport
     * @param data  The special icon data
     */
    private static void addSpecialIconToViewport(MapViewport viewport, SpecialIconData data)
    {
        final MapIcon mapIcon = data.mMapIcon;
        final MapIconTypeInfo typeInfo = mapIcon.getTypeInfo();

        // Callers must set wanted to true and leave the ID at -1 before calling. restoreAllIcons
        // sets the flag first for this reason.
        assert data.mWantedInViewport;
        assert data.mInternalID == -1;

        // Reminder icons use their own viewport call. A new type without a case here throws on
        // add.
        switch(typeInfo.getType())
        {
            case POI:
                data.mInternalID = viewport.addSpecialIcon(mapIcon.getPosition(), typeInfo.getPOIIconType(), mapIcon.getNumber());
                break;
            case TrafficEvent:
                data.mInternalID = viewport.addSpecialIcon(mapIcon.getPosition(), typeInfo.getTrafficEventType(), mapIcon.getNumber());
                break;
            case SafetyAlert:
                data.mInternalID = viewport.addSpecialIcon(mapIcon.getPosition(), typeInfo.getSafetyAlertType(), mapIcon.getNumber());
                break;
            case Location:
                data.mInternalID = viewport.addSpecialIcon(mapIcon.getPosition(), typeInfo.getLocationIconType(), mapIcon.getNumber());
                break;
            case Brand:
                data.mInternalID = viewport.addSpecialIcon(mapIcon.getPosition(), typeInfo.getBrandID(), mapIcon.getNumber());
                break;
            case Reminder:
                data.mInternalID = viewport.addReminderIcon(mapIcon.getPosition(), typeInfo.getReminderIndex());
                break;
            default:
                throw new RuntimeException("New type added but not present in this switch statement.");
        }

        // Viewport IDs are expected to be positive, so they never collide with the -1 marker.
        assert data.mInternalID > 0;
    }

    /**
     * A small struct for storing data related to added icons.
     */
    private static class SpecialIconData
    {
        /**
         * Whether the icon is still wanted in the viewport or not. When a viewport is destroyed,
         * the user doesn't care to have any of their icons in the "new" viewport, but this
         * implementation preserves the IDs and much of the memory for ease of implementation. We
         * still need to know which elements won't be restored unless it comes back to true.
         */
        public boolean mWantedInViewport;

        /**
         * Internal icon ID used by the viewport. -1 indicates an invalid value (i.e. the icon
         * has not yet been added).
         */
        public int mInternalID;

        /** Special icon data */
        public final MapIcon mMapIcon;

        public SpecialIconData(MapIcon mapIcon)
        {
            // Internal ID is not yet present.
            mWantedInViewport = true;
            mInternalID = -1;
            assert mapIcon != null;
            mMapIcon = mapIcon;
        }
    }
}
