/*
 * Holds a maximum rating read once from the shared field config and exposes it through
 * getMaxRating.
 */
package com.quanotra.SmartEco.ContentTemplate.Field;

import android.view.View;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public class FieldRating implements IField<IDataWrapper>
{
	public static final String FIELD_ID = "FieldRating";

	private static final String CONFIG_KEY_MAX_RATING = "MaxRating";

	private final float mMaxRating;

	/**
	 * Reads the "MaxRating" float from the config. A null config or a missing key both give 0.0f,
	 * and the value is final after construction.
	 */
	public FieldRating(CommonConfig commonConfig)
	{
		if (commonConfig != null)
		{
			mMaxRating = commonConfig.getFloat(CONFIG_KEY_MAX_RATING, 0.0f);
		}
		else
		{
			mMaxRating = 0.0f;
		}
	}

	@Override
	public boolean bindView(IDataWrapper dataWrapper, View view)
	{
		return false;
	}

	public float getMaxRating()
	{
		return mMaxRating;
	}
}
