/*
 * Stand-in for the native store (libEML): StoreData. Holds the products of the stand-in's product
 * data, products.properties beside this package's map description (system property
 * smartgps.store.products names another file), as the billing stand-in reads it
 * (StoreBilling.products): one "product.<n>" line per product, "id;product type;list title;list
 * subtitle;subscription interval;price". Licences are never added.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.InAppStore.StoreData;
import com.quanotra.AppUtils.InAppStore.StoreProduct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import standin.billing.StoreBilling;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@Implements(StoreData.class)
public class ShadowStoreData
{
    private final LinkedHashMap<String, StoreProduct> mProducts = new LinkedHashMap<String, StoreProduct>();

    /** A store holding the products of the product data; null when it cannot be read. */
    static StoreData open()
    {
        List<String[]> products = StoreBilling.products();
        if (products == null)
        {
            return null;
        }
        StoreData storeData = ShadowEngine.create(StoreData.class);
        ShadowStoreData shadow = (ShadowStoreData) Shadow.extract(storeData);
        for (String[] fields : products)
        {
            StoreProduct product = ShadowStoreProduct.create(fields);
            shadow.mProducts.put(product.getProductID(), product);
        }
        return storeData;
    }

    @Implementation
    protected List<StoreProduct> enumerateProducts()
    {
        return new ArrayList<StoreProduct>(mProducts.values());
    }

    @Implementation
    protected StoreProduct findProduct(String name)
    {
        return mProducts.get(name);
    }
}
