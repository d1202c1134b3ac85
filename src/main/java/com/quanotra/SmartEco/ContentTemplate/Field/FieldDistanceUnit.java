/*
 * Writes the unit label for the item's distance into a TextView, passing UnitFormat the same long
 * value as FieldDistance so number and unit agree.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.UnitFormat;

public class FieldDistanceUnit implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldDistanceUnit";
    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        TextView textView = (TextView) view;
        textView.setText(UnitFormat.stringForDistanceUnit(contentItem.getDistance().longValue()));
        return true;
    }
}
