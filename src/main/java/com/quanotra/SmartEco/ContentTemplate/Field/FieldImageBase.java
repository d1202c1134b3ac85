/*
 * Base image field that shows a drawable named by one configuration key and ignores the bound
 * item's data. The name is read in the constructor and resolved to a Drawable on the first bind.
 * After that the name is cleared and the same cached Drawable is set on every bound ImageView;
 * with no configured name, the view is hidden.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.DynamicResourceProvider;

public class FieldImageBase implements IField<IDataWrapper> {

    private String mImageResource;
    private Drawable mImage;

    /**
     * imageConfigKey selects which configuration entry supplies the drawable name; a null config
     * leaves the field without an image.
     */
    public FieldImageBase(CommonConfig config, String imageConfigKey) {
        if (config != null) {
            mImageResource = config.getString(imageConfigKey, null);
        }
    }

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        if (mImageResource != null) {
            mImage = view.getResources().getDrawable(DynamicResourceProvider.getResourceIDByName(
                            view.getContext(), DynamicResourceProvider.ResourceType.Drawable, mImageResource));
            mImageResource = null;
        }

        if (mImage != null) {
            ((ImageView) view).setImageDrawable(mImage);
            ((ImageView) view).setVisibility(View.VISIBLE);
        } else {
            ((ImageView) view).setVisibility(View.INVISIBLE);
        }
        return true;
    }
}
