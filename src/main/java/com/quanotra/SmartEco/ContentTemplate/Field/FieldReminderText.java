/*
 * Writes the wrapper's "reminderText" value into a TextView as plain text.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldReminderText implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldReminderText";

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		((TextView) view).setText(dataWrapper.getValueForKey("reminderText"));
		return true;
	}
}
