/*
 * Binds a data item's formatted address, joined from its detail fields, into a TextView, clearing
 * the text when the item has no location or no address.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldAddress implements IField<IDataWrapper> {
    public static final String FIELD_ID = "FieldAddress";

    @Override
    public boolean bindView(IDataWrapper contentItem, View view) {

        // Set the address strings
        Location location = contentItem.getLocation();
        try {
            // Nested finally blocks release the address before the location, each only when it was
            // obtained, even if setText throws.
            FormattedAddress address = location == null ? null : location.getFormattedAddress(false);
            try {
                TextView textView = (TextView) view;
                textView.setText(address == null ? null : address.joinDetailFields());
            } finally {
                if (address != null) {
                    address.release();
                }
            }
        } finally {
            if (location != null) {
                location.release();
            }
        }
        // Reports false whatever the outcome, unlike most sibling fields, which return true.
        return false;
    }
}
