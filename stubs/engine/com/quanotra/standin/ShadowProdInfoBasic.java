/*
 * Stand-in for the native store (libEML): ProdInfoBasic. The list title, list subtitle and
 * subscription interval (0: lifetime) of a product as the product data gives them.
 */
package com.quanotra.standin;

import com.quanotra.AppUtils.InAppStore.ProdInfoBasic;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

@Implements(ProdInfoBasic.class)
public class ShadowProdInfoBasic
{
    private String mListTitle;
    private String mListSubtitle;
    private long mSubscriptionInterval;

    static ProdInfoBasic create(String listTitle, String listSubtitle, long subscriptionInterval)
    {
        ProdInfoBasic info = ShadowEngine.create(ProdInfoBasic.class);
        ShadowProdInfoBasic shadow = (ShadowProdInfoBasic) Shadow.extract(info);
        shadow.mListTitle = listTitle;
        shadow.mListSubtitle = listSubtitle;
        shadow.mSubscriptionInterval = subscriptionInterval;
        return info;
    }

    @Implementation
    protected String getListTitle()
    {
        return mListTitle;
    }

    @Implementation
    protected String getListSubtitle()
    {
        return mListSubtitle;
    }

    @Implementation
    protected long getSubscriptionInterval()
    {
        return mSubscriptionInterval;
    }
}
