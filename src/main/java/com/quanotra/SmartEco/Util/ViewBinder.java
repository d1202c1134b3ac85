/*
 * Builds and fills views from one layout for data objects of type T, in the shape of an adapter's
 * getView. The field map pairs each field key F with a view id. createView inflates the layout and
 * caches the views for those ids in a tag. updateView walks the map and calls the subclass's
 * bindView for each pair. Recycled views skip inflation and lookup because their tag already
 * carries the cached views.
 */
package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanotra.Common.ReferenceCountable;

import java.util.Map;

public abstract class ViewBinder<T, F>
{
    //
    // Fields
    //

    protected Context mContext;
    protected int mLayoutId;
    protected Map<F, Integer> mFieldMap;

    //
    // Constructor
    //

    public ViewBinder(Context context, int layoutId, Map<F, Integer> fieldMap)
    {
        mContext = context;
        mLayoutId = layoutId;
        mFieldMap = fieldMap;
    }

    //
    // Interface
    //

    public View getView(T data, View convertView, ViewGroup parent)
    {
        View result = null;

        if (convertView != null)
        {
            // Reuse the view only if it was built from the same layout
            AdapterViewTag adapterViewTag = (AdapterViewTag) convertView.getTag();
            // A view tagged with a different layout id is not reused, and a fresh one is inflated
            // instead.
            if (adapterViewTag != null && adapterViewTag.getLayoutId() == mLayoutId)
                result = convertView;
        }

        if (result == null)
        {
            result = createView(parent);
        }

        updateView(data, result);

        return result;
    }

    //
    // Helper methods
    //

    protected abstract void bindView(T data, View view, F field);

    private View createView(ViewGroup parent)
    {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(mLayoutId, parent, false);
        SparseArray<View> viewMap = new SparseArray<View>();

        // Cache all view references
        for (Integer viewId : mFieldMap.values())
        {
            // findViewById returns null when the inflated layout has no such id, so bindView can
            // be handed a null view.
            viewMap.put(viewId, view.findViewById(viewId));
        }

        // Set tag
        view.setTag(new AdapterViewTag(mLayoutId, viewMap));

        return view;
    }

    private void updateView(T data, View view)
    {
        // Get view map from tag
        AdapterViewTag adapterViewTag = (AdapterViewTag) view.getTag();
        SparseArray<View> viewMap = adapterViewTag.getViewMap();

        try
        {
            for (Map.Entry<F, Integer> entry : mFieldMap.entrySet())
            {
                bindView(data, viewMap.get(entry.getValue()), entry.getKey());
            }
        }
        finally
        {
            // Data that counts references is released once after binding, even when bindView
            // throws, so each getView call consumes one reference held by the caller.
            if (data instanceof ReferenceCountable)
                ((ReferenceCountable) data).release();
        }
    }

    //
    // Helper classes
    //

    private static class AdapterViewTag
    {
        /**
         * Kept so getView can tell whether a recycled view was built from this binder's layout.
         */
        private int mLayoutId;
        private SparseArray<View> mViewMap;

        public AdapterViewTag(int layoutId, SparseArray<View> viewMap)
        {
            mLayoutId = layoutId;
            mViewMap = viewMap;
        }

        public int getLayoutId()
        {
            return mLayoutId;
        }

        public SparseArray<View> getViewMap()
        {
            return mViewMap;
        }
    }
}
