/*
 * Shows a movie's disc format as an icon in an ImageView, based on the wrapper's "format" value. A
 * case-insensitive match on "DVD" picks the DVD icon, and any other value, including a missing
 * one, picks the Blu-ray icon. Each drawable is looked up by resource name the first time it is
 * needed and then cached in this instance.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.DynamicResourceProvider;
import com.quanotra.SmartEco.Util.DynamicResourceProvider.ResourceType;

public class FieldMovieMediaType implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldMovieMediaType";

	private static final String ICON_BLUERAY = "redbox_format_blueray";
	private static final String ICON_DVD = "redbox_format_dvd";

	private Drawable mBlueRayIcon;
	private Drawable mDvdIcon;

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		String format = dataWrapper.getValueForKey("format");

		Drawable icon = null;

		// equalsIgnoreCase is called on the literal, so a null format is safe and falls to the
		// Blu-ray branch; "dvd" and "Dvd" both select the DVD icon.
		if ("DVD".equalsIgnoreCase(format))
		{
			if (mDvdIcon == null)
			{
				mDvdIcon = view.getContext().getResources()
						.getDrawable(
								DynamicResourceProvider.getResourceIDByName(view
										.getContext(),
										ResourceType.Drawable, ICON_DVD));
			}

			icon = mDvdIcon;
		}
		else
		{
			if(mBlueRayIcon == null){
				mBlueRayIcon = view.getContext()
						.getResources()
						.getDrawable(
								DynamicResourceProvider.getResourceIDByName(view
										.getContext(),
										ResourceType.Drawable, ICON_BLUERAY));
			}
			
			icon = mBlueRayIcon;
		}
			
		((ImageView)view).setImageDrawable(icon);
		
		// A null drawable hides the view with INVISIBLE, which keeps its layout space; otherwise
		// the view is shown.
		if (icon != null)
		{
			view.setVisibility(View.VISIBLE);
		}
		else{
			view.setVisibility(View.INVISIBLE);
		}
		
		return true;
	}

}
