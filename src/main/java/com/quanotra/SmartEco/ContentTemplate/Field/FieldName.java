/*
 * Writes the wrapper's name, taken from getName rather than a keyed value, into a TextView.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldName implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldName";

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		((TextView) view).setText(dataWrapper.getName());
		return true;
	}

}
