package com.melvera.SmartGPS;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * Container for a list of tabs that can be attached to ViewPager
 * via a TabsAdapter subclass.
 */
public class TabsView extends LinearLayout {
    private final Context mContext;
    private TabsAdapter mAdapter;
    private ViewPager mPager;
    /**
     * Kept in the order tabs were added, so a list position equals a pager position.
     */
    private final ArrayList<View> mTabs = new ArrayList<View>();
    private final int mDividerColor;
    /**
     * These margins are passed straight to setMargins and are therefore in pixels, not dp.
     */
    private final int mDividerMarginTop = 12;
    private final int mDividerMarginBottom = 21;

    public TabsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mContext = context;
        mDividerColor = getResources().getColor(R.color.splitmap_tabs_tab_separator_color);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Set the TabsView adapter object.
     * @param adapter The TabsAdapter object which holds the fragments
     * as tabs.
     */
    public void setAdapter(TabsAdapter adapter) {
        mAdapter = adapter;

        if (mPager != null && mAdapter != null)
            initTabs();
    }

    /**
     * If the adapter is set, setup the tabs.
     * @param pager The ViewPager object containing the tabs content.
     */
    public void setViewPager(ViewPager pager) {
        mPager = pager;

        if (mPager != null && mAdapter != null)
            initTabs();
    }

    /**
     * Needs both the adapter and the pager set. The separator check reads the pager's adapter
     * count.
     */
    public void addTab(final int index, int resId) {
        if (mAdapter != null) {
            final TabButton tab = (TabButton) ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                            R.layout.tab_splitmap, null);
            tab.setText(mContext.getString(resId));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);
            tab.setLayoutParams(params);
            addView(tab);
            mTabs.add(tab);

            // Don't display a separator for the last element.
            if(index != (mPager.getAdapter().getCount()-1))
                addView(getSeparator());
            tab
            .setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mPager.setCurrentItem(index);
                }
            });

        }
    }

    /**
     * Runs once both the pager and the adapter are set. Previously added tabs and separators are
     * discarded, so addTab must be called afterwards.
     */
    private void initTabs() {
        removeAllViews();
        mTabs.clear();
    }

    /**
     * Very simple vertical line used to separate TabButton objects.
     *
     * @return the newly created object.
     */
    private View getSeparator() {
        View v = new View(mContext);
        // One pixel wide, spanning the row height minus the margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(1,
                LinearLayout.LayoutParams.FILL_PARENT);
        params.setMargins(0, mDividerMarginTop, 0, mDividerMarginBottom);
        v.setLayoutParams(params);
        v.setBackgroundColor(mDividerColor);

        return v;
    }

    public int getCurrentItem() {
        return mPager.getCurrentItem();
    }

    /**
     * Called to select the tab on a specific position.
     *
     * @param position
     *            the selected item position in the TabsView.
     */
    public void selectTab(int position) {
        for(int i = 0; i < mTabs.size(); i++) {
            mTabs.get(i).setSelected((i == position));
        }
    }
}
