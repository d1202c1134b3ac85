/*
 * Maps each layout field key to a text value taken from a search data point and writes it into
 * that field's TextView. The key arrives as the initializer argument and picks the branch, so the
 * key constants below must match the keys used in the field map passed to the constructor. A key
 * that matches no branch leaves the view unchanged. Subclasses handle their own keys first and
 * pass the rest here.
 */
package com.quanotra.SmartEco.ContentTemplate.ToRemove;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.quanotra.EML.FormattedAddress;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.Util.UnitFormat;
import com.quanotra.SmartEco.Util.ViewBinder;

import java.util.Map;

/**
 * Binds the common search result fields (title, distance, distance unit, address) to views.
 */

public class ViewBinderBase extends ViewBinder<SearchDataPoint, String>
{
	public static final String FIELD_TITLE = "title";
	public static final String FIELD_DISTANCE = "distance";
	public static final String FIELD_DISTANCEUNIT = "distanceunit";
	public static final String FIELD_ADDRESS = "address";

	public ViewBinderBase(Context context, int layoutid, Map<String, Integer> fields)
	{
		super(context, layoutid, fields);
	}

	@Override
	protected void bindView(SearchDataPoint data, View view, String initializer)
	{
		// Only the address key is compared case-sensitively; the other keys use equalsIgnoreCase.
		if (initializer.equals(FIELD_ADDRESS))
		{
			FormattedAddress formattedAddress = null;
			// If getFormattedAddress throws, formattedAddress stays null, so the finally block
			// skips release; otherwise the address is always released, even when setText fails.
			try
			{
				formattedAddress = data.getLocation().getFormattedAddress(false);
				((TextView) view).setText(formattedAddress.joinDetailFields());
			}
			finally
			{
				if (formattedAddress != null)
					formattedAddress.release();
			}
		}
		else if (initializer.equalsIgnoreCase(FIELD_DISTANCE))
		{
			// The distance value and its unit come from the same getDistance() result, so a layout
			// can show number and unit in separate views.
			String distanceText = UnitFormat.stringForDistanceValue(data.getDistance());
			((TextView) view).setText(distanceText);
		}
		else if (initializer.equalsIgnoreCase(FIELD_DISTANCEUNIT))
		{
			String distUnit = UnitFormat.stringForDistanceUnit(data.getDistance());
			((TextView) view).setText(distUnit);
		}
		else if (initializer.equalsIgnoreCase(FIELD_TITLE))
		{
			((TextView) view).setText(data.getName());
		}
	}
}
