/*
 * Writes the telephone component of the wrapper's Location into a TextView, releasing the Location
 * afterwards.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.TextView;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldPhone implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldPhone";

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		Location location = dataWrapper.getLocation();

		// With no location the text is set to null. release() sits in finally, so the Location is
		// released even if the lookup or setText throws.
		try
		{
			((TextView) view).setText(location == null ? null : location
					.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE));
		}
		finally
		{
			if (location != null)
			{
				location.release();
			}
		}

		return true;
	}

}
