/*
 * Shows the item's fuel_price formatted together with its fuel_price_unit, hiding the view when no
 * price is present.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.UnitFormat;

public class FieldGasPrice implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldGasPrice";

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        // Becomes true only when a price was found and shown; a missing price leaves it false.
        boolean result = false;
        Float gasPrice = DataUtils.getFloat(contentItem, "fuel_price");
        if (null == gasPrice) {
            // make invisible...
            view.setVisibility(View.INVISIBLE);
        } else {
            view.setVisibility(View.VISIBLE);
            ((TextView) view).setText(UnitFormat.stringForGasPrice(gasPrice, DataUtils.getString(contentItem, "fuel_price_unit")));
            result = true;
        }

        return result;
    }
}
