/*
 * Stand-in for the native store (libEML): StoreData. Holds the products read from the stand-in's
 * product data, products.properties beside this package's map description (system property
 * smartgps.store.products names another file): one "product.<n>" line per product, "id;product
 * type;list title;list subtitle;subscription interval;price". Licences are never added.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.InAppStore.StoreData;
import com.quanotra.AppUtils.InAppStore.StoreProduct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;

@Implements(StoreData.class)
public class ShadowStoreData
{
    private final LinkedHashMap<String, StoreProduct> mProducts = new LinkedHashMap<String, StoreProduct>();

    /** A store holding the products of the product data; null when it cannot be read. */
    static StoreData open()
    {
        String path = System.getProperty("smartgps.store.products",
                new File(System.getProperty("basedir", "."), "stubs/engine/products.properties").getPath());
        Properties products = new Properties();
        try (Reader in = new InputStreamReader(new FileInputStream(path), StandardCharsets.UTF_8))
        {
            products.load(in);
        }
        catch (IOException e)
        {
            return null;
        }
        StoreData storeData = ShadowEngine.create(StoreData.class);
        ShadowStoreData shadow = (ShadowStoreData) Shadow.extract(storeData);
        for (int i = 1; products.getProperty("product." + i) != null; i++)
        {
            StoreProduct product = ShadowStoreProduct.create(products.getProperty("product." + i).split(";"));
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
