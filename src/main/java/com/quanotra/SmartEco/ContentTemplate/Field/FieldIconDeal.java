/*
 * Shows a configured icon only on items that carry a deals key and hides the view otherwise. The
 * drawable is resolved by name from the configuration's Icon entry on the first bind of a deal
 * item, then cached in the field. Every later view therefore gets the same Drawable instance.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.DynamicResourceProvider;

public class FieldIconDeal implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldIconDeal";
    private static final String CONFIG_KEY_ICON_RESOURCE = "Icon";
    private String mIconResourceName;
    private Drawable mIcon;

    public FieldIconDeal(CommonConfig config) {
        if (config != null) {
            mIconResourceName = config.getString(CONFIG_KEY_ICON_RESOURCE, null);
        }
    }

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        if (contentItem.hasKey("deals")) {
            // Clearing the name once the lookup completes stops it from running again, even when
            // it produced no icon.
            if (mIcon == null && mIconResourceName != null) {
                mIcon = view.getContext().getResources().getDrawable(
                        DynamicResourceProvider.getResourceIDByName(view.getContext(),
                                DynamicResourceProvider.ResourceType.Drawable, mIconResourceName)
                );
                mIconResourceName = null;
            }

            if (mIcon != null) {
                ((ImageView) view).setImageDrawable(mIcon);
                view.setVisibility(View.VISIBLE);
                return true;
            }
        }

        view.setVisibility(View.INVISIBLE);
        return true;
    }
}
