/*
 * Exposes an item's geometry as WKT text by forwarding reads and writes to the parent item's
 * internal geometry methods, keeping no geometry state of its own.
 */
package com.quanotra.SmartEco.Persistence.CrossPlatform;

import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.Persistence.StorageGeometry;

class CrossPlatformMapsafeGeometry implements StorageGeometry
{
    CrossPlatformMapsafeItem mItem;

    CrossPlatformMapsafeGeometry(CrossPlatformMapsafeItem item)
    {
        mItem = item;
    }

    @Override
    public String getWkt()
    {
        return mItem.getGeometryInternal();
    }

    @Override
    public void setWkt(DataStore.Transaction transaction, String wktString)
    {
        mItem.setGeometryInternal(transaction, wktString);
    }
}
