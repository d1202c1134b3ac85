/*
 * Stand-in for the native store (libEML): StoreProduct. Id, type and basic information
 * (ShadowProdInfoBasic) as the product data gives them; the licence state is always unlicensed.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;
import com.quanotra.AppUtils.InAppStore.StoreProduct;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(StoreProduct.class)
public class ShadowStoreProduct
{
    private String mProductID;
    private StoreProduct.ProductType mProductType;
    private ProdInfoBasic mProdInfoBasic;

    public static ShadowStoreProduct of(StoreProduct product)
    {
        return (ShadowStoreProduct) Shadow.extract(product);
    }

    /** A product from the (trimmed) fields of one product data line. */
    static StoreProduct create(String[] fields)
    {
        StoreProduct product = ShadowEngine.create(StoreProduct.class);
        ShadowStoreProduct shadow = of(product);
        shadow.mProductID = fields[0];
        shadow.mProductType = StoreProduct.ProductType.valueOf(fields[1]);
        shadow.mProdInfoBasic = ShadowProdInfoBasic.create(fields[2], fields[3], Long.parseLong(fields[4]));
        return product;
    }

    @Implementation
    protected String getProductID()
    {
        return mProductID;
    }

    @Implementation
    protected StoreProduct.ProductType getProductType()
    {
        return mProductType;
    }

    @Implementation
    protected StoreProduct.LicenseState getLicenseState()
    {
        return StoreProduct.LicenseState.lsUnlicensed;
    }

    @Implementation
    protected ProdInfoBasic getProdInfoBasic()
    {
        return mProdInfoBasic;
    }
}
