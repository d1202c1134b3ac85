/*
 * Writes the wrapper's "Title" value into a TextView as plain text.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldMovieTitle implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldMovieTitle";

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		// The key is case-sensitive as written and must match the wrapper's stored key.
		String title = dataWrapper.getValueForKey("Title");
		((TextView) view).setText(title);
		return true;
	}
}
