/*
 * Common parent of the content presenters: each subclass names its template type and, while
 * building its fields, pulls per-field sub-configurations through a lookup that tolerates a
 * missing base configuration.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.ContentTemplate.ViewBinder;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;

public abstract class ContentPresenterBase extends ViewBinder<IDataWrapper> {
    public abstract String getContentTemplateType();


    public ContentPresenterBase(Context context){
        super(context);
    }
    /**
     * Returns null when no base configuration was given, so fields receive null instead of this
     * lookup failing.
     */
    protected CommonConfig getConfig(CommonConfig baseConfig, String fieldName) {
        if (baseConfig != null) {
            return baseConfig.getConfig(fieldName);
        }
        return null;
    }

}
