/*
 * Binds items of type T to inflated layouts by pairing named IField binders with child views whose
 * tag equals the field name. create inflates a layout, records which named children exist, and
 * stores that map with the layout id in a ViewTag under ID_VIEW_BINDER_TAG_KEY. getView reuses a
 * recycled view only when its ViewTag carries the requested layout id, otherwise inflating anew;
 * update then runs each field's bindView on its recorded child. Fields must be added before views
 * are created, since the child lookup happens once at inflation.
 */
package com.quanotra.SmartEco.ContentTemplate;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quanotra.SmartEco.ContentTemplate.Field.IField;
import com.quanotra.SmartEco.R;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ViewBinder<T> {
    private static final String TAG = ViewBinder.class.getSimpleName();
    /**
     * Per-view record of the layout id and the field-name-to-child map found when the view was
     * inflated.
     */
    private static class ViewTag {
        private int mLayoutId;
        private HashMap<String, View> mFieldViewMap;

        public ViewTag(int layoutId, HashMap<String, View> mFieldViewMap) {
            mLayoutId = layoutId;
            this.mFieldViewMap = mFieldViewMap;
        }

        public int getLayoutId() {
            return mLayoutId;
        }

        public HashMap<String, View> getFieldViewMap() {
            return mFieldViewMap;
        }
    }

    /**
     * Field binders keyed by the tag string that marks their view in a layout.
     */
    private final HashMap<String, IField<T>> mFieldMap;
    private final android.content.Context mContext;

    public ViewBinder(android.content.Context context) {
        mFieldMap = new HashMap<String, IField<T>>();
        mContext = context;
    }

    public void addField(String FieldName, IField<T> field) {
        mFieldMap.put(FieldName, field);
    }

    public IField<T> removeField(String FieldName) {
        return mFieldMap.remove(FieldName);
    }

    public IField<T> getField(String FieldName) {
        return mFieldMap.get(FieldName);
    }

    public View getView(T aItem, View aConvertView, ViewGroup parent, int layoutId) {
        View view = null;

        if (aConvertView != null) {
            ViewTag tag = (ViewTag) aConvertView.getTag(R.id.ID_VIEW_BINDER_TAG_KEY);
            // A convert view from another layout, or one not made by this binder, is discarded, so
            // a mismatched child map is never reused.
            if (tag != null && tag.getLayoutId() == layoutId) {
                view = aConvertView;
            }
        }

        if (view == null) {
            view = create(parent, layoutId);
        }
        update(aItem, view);
        return view;
    }

    public void updateView(T aItem, View aView) {
        final Object aTag = aView.getTag(R.id.ID_VIEW_BINDER_TAG_KEY);
        // Views without a ViewTag are left untouched, since update would have no child map to
        // read.
        if (aTag != null && aTag instanceof ViewTag) {
            update(aItem, aView);
        }
    }

    private View create(ViewGroup parent, int layoutId) {
        final LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(android.content.Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(layoutId, parent, false);

        HashMap<String, View> fieldViewMap = new HashMap<String, View>();
        Set<String> fieldNames = mFieldMap.keySet();
        for (String fieldName : fieldNames) {
            // findViewWithTag returns the first view in the hierarchy, root included, whose tag
            // equals the name; fields with no matching child are left out of the map.
            View fieldView = view.findViewWithTag(fieldName);
            if (fieldView != null) {
                fieldViewMap.put(fieldName, fieldView);
            }
        }

        view.setTag(R.id.ID_VIEW_BINDER_TAG_KEY, new ViewTag(layoutId, fieldViewMap));
        return view;
    }

    private void update(T aItem, View aView) {
        ViewTag tag = (ViewTag) aView.getTag(R.id.ID_VIEW_BINDER_TAG_KEY);
        HashMap<String, View> fieldViewMap = tag.getFieldViewMap();
        for (Map.Entry<String, View> entry : fieldViewMap.entrySet()) {
            IField<T> field = mFieldMap.get(entry.getKey());
            if (field != null) {
                field.bindView(aItem, entry.getValue());
            } else {
                Logger.e(TAG, "Unsupported Field (" + entry.getKey() + ") found");
            }
        }
    }
}
