/*
 * List adapter base that displays a reference-counted LocalDataPointList. setList releases the
 * previous list and retains the new one, getCount and getItem read from the held list, and getItem
 * hands out retained items.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import android.content.Context;

import com.quanotra.SmartEco.Util.BaseBindingAdapter;

import java.util.Map;

/**
 * Specialized BaseBindingAdapter that knows how to work with LocalDataPointList objects
 *
 */
public abstract class LocalDataPointAdapter<T, F> extends BaseBindingAdapter<T, F> {
    protected LocalDataPointManager.LocalDataPointList mList;

    public LocalDataPointAdapter (Context context, int layout, Map<F, Integer> bindings) {
        super(context, layout, bindings);
    }

    public abstract LocalDataPointManager.ListType getListType();

    /**
     * Passing null drops the current list, so getCount returns 0.
     */
    public void setList (LocalDataPointManager.LocalDataPointList list) {
        if (mList != null) {
            mList.release();
            mList = null;
        }

        if (list != null) {
            mList = list;
            mList.retain();
        }

        notifyDataSetInvalidated();
    }

    public void updateList() {
        if (mList != null) {
            notifyDataSetChanged();
        }
    }

    @Override
    public int getCount() {
        return mList!= null ? mList.size() : 0;
    }

    @Override
    public LocalDataPointManager.LocalDataPoint getItem (int position) {
        LocalDataPointManager.LocalDataPoint item;

        if (position >= 0 && position < mList.size()) {
            item = mList.getNonRetained(position);
            item.retain();

        } else {
            item = null;
        }

        return item;
    }

    @Override
    public long getItemId (int position) {
        // The id comes from the item's hashCode, so it is only as stable as that hash.
        return mList.getNonRetained(position).hashCode();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }
}
