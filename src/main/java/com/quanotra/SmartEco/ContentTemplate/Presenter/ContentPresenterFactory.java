/*
 * Builds a content presenter from a configuration spec by matching a type name, ignoring case,
 * against four known kinds, and hands each one the context, resource provider and square status
 * held by this factory. A missing or unknown type, or a configuration error raised while the
 * presenter builds its fields, is logged and gives null instead of an exception, so callers must
 * check the result.
 */
package com.quanotra.SmartEco.ContentTemplate.Presenter;

import android.content.Context;

import com.quanotra.SmartEco.ContentTemplate.CommonConfig;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.SmartEco.Util.SquareStatus;

public final class ContentPresenterFactory {
    private static final String TAG = ContentPresenterFactory.class.getSimpleName();

    private final IResourceProvider mProvider;
    private final SquareStatus mStatus;
    private final Context mContext;

    public ContentPresenterFactory(IResourceProvider provider, SquareStatus status, Context context){
        mStatus = status;
        mProvider = provider;
        mContext = context;
    }

    public ContentPresenterBase create(CommonConfig spec){
        // Reads the kind from the spec's "Type" entry; spec must be non-null, and an absent entry
        // gives null, which the other overload logs and rejects.
        String type = spec.getString("Type", null);
        return create(type, spec);
    }

    /**
     * The type argument alone picks the class, even if it differs from the spec's own "Type"
     * entry; for example "movie" and "MOVIE" both produce a Movie presenter.
     */
    public ContentPresenterBase create(String type, CommonConfig spec){
        ContentPresenterBase result = null;
        if (type == null) {
            Logger.e(TAG, "ContentPresenter type undefined");
        } else {
            try {
                if (type.equalsIgnoreCase("Poi")) {
                    result = new ContentPresenterPoi(spec, mContext, mProvider, mStatus);
                } else if (type.equalsIgnoreCase("Gas")) {
                    result = new ContentPresenterGas(spec, mContext, mProvider, mStatus);
                } else if (type.equalsIgnoreCase("Movie")) {
                    result = new ContentPresenterMovie(spec, mContext, mProvider, mStatus);
                } else if (type.equalsIgnoreCase("Reminder")) {
                	result = new ContentPresenterReminder(spec, mContext, mProvider, mStatus);
                } else {
                    Logger.e(TAG, "Unknown ContentPresenter type: " + type);
                }
            } catch (CommonConfig.ConfigurationException e) {
                Logger.d(TAG, "Failed to configure ContentPresenter: " + type);
            }
        }
        return result;
    }
}
