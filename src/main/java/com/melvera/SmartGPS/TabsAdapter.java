package com.melvera.SmartGPS;

import android.content.Context;

/**
 * Adapter that a {@link TabsView} holds for its tabs. The tabs themselves are added with
 * TabsView.addTab.
 */
public class TabsAdapter {
    public TabsAdapter(Context context) {
    }
}
