/*
 * Sets an ImageView to the gas brand logo chosen by the injected IResourceProvider, keyed by the
 * item's brand string.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.UI.IResourceProvider;

public class FieldGasLogo implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldGasLogo";
    private final IResourceProvider mProvider;

    public FieldGasLogo(IResourceProvider provider) {
        mProvider = provider;
    }

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        // The brand is lowercased before the lookup, so ABC and abc select the same drawable id.
        int logoResourceId = mProvider.getGasLogoDrawableIconId(
                DataUtils.getString(contentItem, "brand").toLowerCase());
        ((ImageView) view).setImageResource(logoResourceId);
        return true;
    }
}
