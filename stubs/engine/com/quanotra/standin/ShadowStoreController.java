/*
 * Stand-in for the native store (libEML): StoreController. reinit opens the product data that the
 * stand-in ships (ShadowStoreData.open: products.properties beside map-description.properties)
 * and answers whether it could; getStoreData gives the store opened last. No store actions are
 * queued and no licence is found by a rescan.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.InAppStore.StoreController;
import com.quanotra.AppUtils.InAppStore.StoreData;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(StoreController.class)
public class ShadowStoreController
{
    private StoreData mStoreData;

    @Implementation
    protected boolean reinit()
    {
        mStoreData = ShadowStoreData.open();
        return mStoreData != null;
    }

    @Implementation
    protected StoreData getStoreData()
    {
        return mStoreData;
    }
}
