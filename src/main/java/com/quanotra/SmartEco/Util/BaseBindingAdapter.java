/*
 * Base adapter that inflates a layout per view type, caches the child view for each bound field in
 * the view's tag, and fills them through the subclass's bindView on every getView call. Subclasses
 * register extra layouts with addLayout, whose returned index is the view type that
 * getItemViewType should report. A recycled view is reused only if its tag records the same layout
 * id the position needs; otherwise a new view is inflated. After binding, an item that is
 * ReferenceCountable is released once per getView call.
 */
package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.quanotra.Common.ReferenceCountable;

import java.util.ArrayList;
import java.util.Map;

/**
 * Adapter which binds data fields of an item to the views of its layout.
 */
public abstract class BaseBindingAdapter<T, F> extends BaseAdapter {

    protected Context mContext;

    protected int mLayoutId;

    /**
     * Map between data field and the id of the view it is bound to
     */
    protected Map<F, Integer> mFieldMap;

    /**
     * Map between layout type and layout id
     */
    private ArrayList<Integer> mLayoutList = null;

    public BaseBindingAdapter(Context context, int layoutId, Map<F, Integer> fieldMap) {
        super();
        mContext = context;
        mLayoutId = layoutId;
        mFieldMap = fieldMap;
    }

    protected abstract void bindView(int position, View view, F dataField, T dataItem);

    /**
     * View types are list indices in registration order, so the first call returns 0 and the
     * second 1; mLayoutId is then used only as a fallback.
     */
    protected int addLayout(final int layoutId) {
        if (mLayoutList == null) {
            mLayoutList = new ArrayList<Integer>();
        }
        int viewType = mLayoutList.size();
        mLayoutList.add(layoutId);
        return viewType;
    }

    @Override
    public int getViewTypeCount() {
        // With no added layouts there is one type; once any are added, the count is the number
        // added and mLayoutId is not counted.
        if (mLayoutList == null)
            return 1;
        else
            return mLayoutList.size();
    }

    protected int getItemLayoutForType(final int aViewType) {
        int layoutID;
        // Out-of-range types fall back to mLayoutId, e.g. type 2 when only two layouts were added.
        if (mLayoutList == null || aViewType < 0 || aViewType >= mLayoutList.size())
            layoutID = mLayoutId;
        else
            layoutID = mLayoutList.get(aViewType);
        return layoutID;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        if (null != convertView) {
            AdapterViewTag tag = (AdapterViewTag) convertView.getTag();
            // A null tag rejects the view; any non-null tag is assumed to be an AdapterViewTag.
            if (tag != null && tag.getLayoutId() == getItemLayoutForType(getItemViewType(position))) {
                view = convertView;
            }
        }

        if (null == view) {
            view = createView(position, parent);
        }

        updateView(position, view);
        return view;
    }

    private View createView(int position, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        int layoutId = getItemLayoutForType(getItemViewType(position));
        View view = inflater.inflate(layoutId, parent, false);
        SparseArray<View> viewMap = new SparseArray<View>();
        // Only ids in mFieldMap are looked up; a missing id stores null and is skipped when
        // binding, and an id shared by fields is stored once.
        for (int viewId : mFieldMap.values()) {
            viewMap.put(viewId, view.findViewById(viewId));
        }
        view.setTag(new AdapterViewTag(layoutId, viewMap));

        return view;
    }

    private void updateView(int position, View view) {
        // The tag is always present here, since the view came from createView or passed the tag
        // check in getView.
        SparseArray<View> viewMap = ((AdapterViewTag) view.getTag()).getViewMap();
        @SuppressWarnings("unchecked")
        T item = (T) getItem(position);
        try {
            for (Map.Entry<F, Integer> entry : mFieldMap.entrySet()) {
                View childView = viewMap.get(entry.getValue());
                if (null != childView) {
                    bindView(position, childView, entry.getKey(), item);
                }
            }
        } finally {
            // Released in finally so the item is released even if bindView throws.
            if (item instanceof ReferenceCountable) {
                ((ReferenceCountable) item).release();
            }
        }
    }

    /**
     * Kept as the view's tag so reuse checks and binding need no repeated findViewById calls.
     */
    private static class AdapterViewTag {

        private int mLayoutId;

        private SparseArray<View> mViewMap;

        public AdapterViewTag(int layoutId, SparseArray<View> viewMap) {
            mLayoutId = layoutId;
            mViewMap = viewMap;
        }

        public int getLayoutId() {
            return mLayoutId;
        }

        public SparseArray<View> getViewMap() {
            return mViewMap;
        }
    }
}
