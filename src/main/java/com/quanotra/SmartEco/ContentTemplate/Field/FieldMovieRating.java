/*
 * Writes the wrapper's "MPAARating" value into a TextView as plain text.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldMovieRating implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldMovieRating";

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		// Read under the "MPAARating" key; a missing value is passed to setText unchanged.
		String doubleRating = dataWrapper.getValueForKey("MPAARating");
		((TextView) view).setText(doubleRating);
		return true;
	}
}
