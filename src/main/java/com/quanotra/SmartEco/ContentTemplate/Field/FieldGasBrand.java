/*
 * Shows the station's brand in a TextView, falling back to the item's name when the brand is
 * missing, empty, or the literal Unbranded.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldGasBrand implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldGasBrand";

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        String name = DataUtils.getString(contentItem, "brand");
        // The null test runs first, so equals and isEmpty are never called on null.
        if (name == null || name.equals("Unbranded") || name.isEmpty())
            name = contentItem.getName();

        ((TextView) view).setText(name);
        return true;
    }
}
