/*
 * Shows the item's total_checkin value as text in a TextView; a missing value is passed as null to
 * setText.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldCheckins implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldCheckins";

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {
        TextView textView = (TextView) view;
        textView.setText(contentItem.getValueForKey("total_checkin"));
        return true;
    }
}
