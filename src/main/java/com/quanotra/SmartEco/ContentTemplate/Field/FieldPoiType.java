/*
 * Shows an icon for the wrapper's POI types in an ImageView.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;
import android.widget.ImageView;

import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.UI.IResourceProvider;

import java.util.List;

/**
 * The resource ID comes from the IResourceProvider passed in at construction.
 */
public class FieldPoiType implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldPoiType";

	private IResourceProvider mProvider;

	public FieldPoiType(IResourceProvider resourceProvider)
	{
		mProvider = resourceProvider;
	}

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		List<Integer> poiTypeIDs = dataWrapper.getPOITypeIDs();

		// The provider receives both the POI type ID list and the wrapper's own type, and the
		// returned ID is set directly on the view.
		int iconID = mProvider.getIcon(poiTypeIDs,
				dataWrapper.getType());

		((ImageView) view).setImageResource(iconID);

		return true;
	}
}
