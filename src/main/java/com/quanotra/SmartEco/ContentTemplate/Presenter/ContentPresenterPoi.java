/*
 * Presenter for point-of-interest content, the largest field set in this package: construction
 * registers sixteen named fields covering name, contact details, category, check-ins, images,
 * distance, deals, logos, backgrounds, square status and rating. Six of them receive a
 * sub-configuration looked up under the same name they are registered with; the category field
 * reads the resource provider and the status field the shared square status.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldAddress;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldAggregatedLogo;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldCheckins;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDetailedImage;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistance;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistanceUnit;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldEmptySquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldIconDeal;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldName;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldPhone;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldPoiType;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldRating;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareLogo;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareStatus;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldTextDeal;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

public class ContentPresenterPoi extends ContentPresenterBase {
	
	private final SquareStatus mSquareStatus;
	private final IResourceProvider mResourceProvider;

	public ContentPresenterPoi(CommonConfig config, Context context, IResourceProvider resourceProvider, SquareStatus squareStatus) throws CommonConfig.ConfigurationException {
		super(context);
		// Both members are stored before configure, which reads them for FieldPoiType and
		// FieldSquareStatus.
		mSquareStatus = squareStatus;
		mResourceProvider = resourceProvider;
		configure(config);
	}

	@Override
	public String getContentTemplateType() {
		return "Poi";
	}
	
	/**
	 * Each getConfig call uses the registration name as its lookup key, so changing one string
	 * without the other would leave that field with a null or wrong sub-configuration; for example
	 * FieldRating reads the "FieldRating" entry of config.
	 */
	private void configure(CommonConfig config) throws CommonConfig.ConfigurationException {
		addField("FieldName", new FieldName());
		addField("FieldAddress", new FieldAddress());
		addField("FieldPhone", new FieldPhone());
		addField("FieldPoiType", new FieldPoiType(mResourceProvider));
		addField("FieldCheckins", new FieldCheckins());
		addField("FieldDetailedImage", new FieldDetailedImage());
		addField("FieldDistance", new FieldDistance());
		addField("FieldDistanceUnit", new FieldDistanceUnit());
		addField("FieldTextDeal", new FieldTextDeal());
		addField("FieldIconDeal", new FieldIconDeal(getConfig(config, "FieldIconDeal")));
		addField("FieldSquareLogo", new FieldSquareLogo(getConfig(config, "FieldSquareLogo")));
		addField("FieldAggregatedLogo", new FieldAggregatedLogo());
		addField("FieldSquareBackground", new FieldSquareBackground(getConfig(config, "FieldSquareBackground")));
		addField("FieldEmptySquareBackground", new FieldEmptySquareBackground(getConfig(config, "FieldEmptySquareBackground")));
		addField("FieldSquareStatus", new FieldSquareStatus(mSquareStatus, getConfig(config, "FieldSquareStatus")));
		addField("FieldRating", new FieldRating(getConfig(config, "FieldRating")));
	}

}
