/*
 * Adds POI keys (review count, deals, image, phone, type icon) to the base binder and passes every
 * other key up to it. The review count and image URL are read from the point's data under the same
 * strings used as field keys. Deals and image views are shown or removed with GONE depending on
 * whether the data is present.
 */
package com.quanotra.SmartEco.ContentTemplate.ToRemove;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.EML.INameAndAddress;
import com.quanotra.SmartEco.LocalDataPoint.Data.DataUtils;
import com.quanotra.SmartEco.LocalDataPoint.SearchDataPoint;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.RemoteImageView;

import java.util.Map;

/**
 * Binds POI fields (reviews, deals, image, phone, POI type icon) to views; other fields go to the base binder.
 */

public class ViewBinderPoi extends ViewBinderBase
{
	public static final String FIELD_POITYPE = "poitype";
	/**
	 * This string is both the layout field key and the data key read in bindView, so it must match
	 * the data point's key.
	 */
	public static final String FIELD_COMMENTS = "total_reviews";
	public static final String FIELD_DEALS = "deals";
	public static final String FIELD_IMAGE = "image";
	public static final String FIELD_PHONE = "phone";

	protected final IResourceProvider mResourceProvider;

	public ViewBinderPoi(IResourceProvider provider, Context context, int layoutid, Map<String, Integer> fields)
	{
		super(context, layoutid, fields);
		mResourceProvider = provider;
	}

	@Override
	public void bindView(SearchDataPoint data, View view, String initializer)
	{
		if (initializer.equalsIgnoreCase(FIELD_COMMENTS))
		{
			((TextView) view).setText(DataUtils.getString(data, FIELD_COMMENTS));
		}
		else if (initializer.equalsIgnoreCase(FIELD_DEALS))
		{
			// Only the presence of the deals key matters; its value is never read. GONE also
			// removes the view's space from the layout.
			view.setVisibility(data.doesKeyExist(FIELD_DEALS) ? View.VISIBLE : View.GONE);
		}
		else if (initializer.equalsIgnoreCase(FIELD_IMAGE))
		{
			// A missing image key yields null and removes the view. Any URL, including an empty
			// one, is handed to the RemoteImageView to load.
			String url = DataUtils.getString(data, FIELD_IMAGE);
			if (url != null)
			{
				view.setVisibility(View.VISIBLE);
				((RemoteImageView) view).setUrl(url);
			}
			else
				view.setVisibility(View.GONE);
		}
		else if (initializer.equalsIgnoreCase(FIELD_PHONE))
		{
			// The phone number comes from the point's address components, not from the key/value
			// data used above.
			String phone = data.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_TELEPHONE);
			((TextView) view).setText(phone);
		}
		else if (initializer.equalsIgnoreCase(FIELD_POITYPE))
		{
			// The square icon is chosen from the whole list of POI type ids, which the provider
			// turns into a single drawable id.
			int iconid = mResourceProvider.getSquareIcon(data.getPOITypeIDs());
			((ImageView) view).setImageResource(iconid);
		}
		else
		{
			// Keys not handled here, such as title or distance, go to the base binder.
			super.bindView(data, view, initializer);
		}
	}
}
