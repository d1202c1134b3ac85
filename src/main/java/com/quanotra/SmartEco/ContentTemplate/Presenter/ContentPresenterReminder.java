/*
 * Presenter for reminder content that registers five fields: square background, empty-square
 * background, reminder text, distance and distance unit. Only the two background fields take a
 * sub-configuration from the spec, and unlike the other presenters here it registers no square
 * status field.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistance;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldDistanceUnit;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldEmptySquareBackground;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldReminderText;
import com.quanotra.SmartEco.ContentTemplate.Field.FieldSquareBackground;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.SquareStatus;

public class ContentPresenterReminder extends ContentPresenterBase {

	public ContentPresenterReminder(CommonConfig config, Context context, IResourceProvider resourceProvider, SquareStatus squareStatus) throws CommonConfig.ConfigurationException {
		super(context);
        configure(config);
	}

	@Override
	public String getContentTemplateType() {
		return "Reminder";
	}
	
	/**
	 * A ConfigurationException from any registration step leaves the constructor, so the factory
	 * logs it and returns null.
	 */
	private void configure(CommonConfig config) throws CommonConfig.ConfigurationException{
		addField("FieldSquareBackground", new FieldSquareBackground(getConfig(config, "FieldSquareBackground")));
		addField("FieldEmptySquareBackground", new FieldEmptySquareBackground(getConfig(config, "FieldEmptySquareBackground")));
		addField("FieldReminderText", new FieldReminderText());
		addField("FieldDistanceUnit", new FieldDistanceUnit());
		addField("FieldDistance", new FieldDistance());
	}
}
