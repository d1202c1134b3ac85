package com.melvera.SmartGPS;

import android.content.Context;

/**
 * Adapter that a {@link TabsView} holds for its tabs. The tabs themselves are added with
 * TabsView.addTab.
 */
public class TabsAdapter {
    private final Context mContext;

    public TabsAdapter(Context context) {
        mContext = context;
    }
}
