/*
 * Adds gas-station keys (brand, logo, price) on top of the base binder, which receives every key
 * not handled here. The brand text falls back to the point's name, the logo comes from the
 * resource provider, and the price view is hidden when the point has no price.
 */
package com.quanotra.SmartEco.ContentTemplate.ToRemove;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.Map;

/**
 * Binds gas station fields (brand, logo, fuel price) to views; other fields go to the base binder.
 */

public class ViewBinderGas extends ViewBinderBase
{
	public static final String FIELD_BRAND = "brand";
	public static final String FIELD_GASLOGO = "gaslogo";
	public static final String FIELD_PRICE = "fuel_price";
	public static final String FIELD_PRICE_UNIT = "fuel_price_unit";

	/**
	 * Supplies the drawable id for a brand's logo.
	 */
	private final IResourceProvider mProvider;

	public ViewBinderGas(IResourceProvider provider, Context context, int layoutid, Map<String, Integer> fields)
	{
		super(context, layoutid, fields);
		mProvider = provider;
	}

	@Override
	public void bindView(SearchDataPoint data, View view, String initializer)
	{
		if (initializer.equalsIgnoreCase(FIELD_BRAND))
		{
			// The brand falls back to the point name when it is missing, empty or exactly
			// "Unbranded"; for example, a point named "Main St Fuel" with brand "Unbranded" shows
			// "Main St Fuel".
			String fuelBrand = DataUtils.getString(data, "brand");
			if (fuelBrand == null || fuelBrand.equals("Unbranded") || fuelBrand.isEmpty())
				fuelBrand = data.getName();
			((TextView) view).setText(fuelBrand);
		}
		else if (initializer.equalsIgnoreCase(FIELD_GASLOGO))
		{
			// The raw brand string goes to the provider with no fallback, so null or "Unbranded"
			// is passed through for the provider to map to an icon.
			String fuelLogoId = DataUtils.getString(data, "brand");
			int logoid = mProvider.getGasLogoDrawableIconId(fuelLogoId);
			((ImageView) view).setImageResource(logoid);
		}
		else if (initializer.equalsIgnoreCase(FIELD_PRICE))
		{
			// A point without a fuel_price value hides the view, as FieldGasPrice does.
			Float price = DataUtils.getFloat(data, "fuel_price");
			// The unit string may be null; it goes to the formatter together with the price.
			String priceUnit = DataUtils.getString(data, "fuel_price_unit");
			if (price == null)
			{
				// INVISIBLE keeps the view's space in the layout, so the row layout does not shift
				// when a price is missing.
				view.setVisibility(View.INVISIBLE);
			}
			else
			{
				// Visibility is set explicitly here so that a view hidden by an earlier binding
				// with no price shows again.
				view.setVisibility(View.VISIBLE);
				((TextView) view).setText(UnitFormat.stringForGasPrice(price.floatValue(), priceUnit));
			}
		}
		else
		{
			// Title, distance, distance unit and address keys are handled by the base binder.
			super.bindView(data, view, initializer);
		}
	}
}
