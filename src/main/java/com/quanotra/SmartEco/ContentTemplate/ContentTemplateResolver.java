/*
 * Static helpers that map a data provider or data item to a content template type and a presenter,
 * and build a Location carrying that type. Type lookup asks ContentTemplateManager first and, for
 * data items, falls back to the item's own content.template.type value. Presenter lookup tries the
 * provider name first and then the type. createContentTemplateLocation copies a location's keys
 * into a fresh key-value set, adds the type when missing, and builds an unsnapped location through
 * the engine's LocationResolver.
 */
package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.EML.Location;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.MutableKeyValuePairs;
import com.quanotra.SmartEco.ContentTemplate.Presenter.ContentPresenterBase;
import com.quanotra.SmartEco.ContentTemplate.Presenter.ContentPresenterManager;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.LocalDataPoint.Data.IDataWrapper;
import com.quanotra.SmartEco.Util.Logger;

public final class ContentTemplateResolver {
    private static final String TAG = ContentTemplateResolver.class.getSimpleName();

    /**
     * Key under which the template type is stored on data items and on locations built here.
     */
    public static final String CONTENT_TEMPLATE_TYPE_KEY = "content.template.type";

    public static String getContentTemplateType(String provider) {
        return ContentTemplateManager.getInstance().getTemplateType(provider);
    }

    /**
     * Returns null, after logging, when neither the manager nor the item itself supplies a type.
     */
    public static String getContentTemplateType(IDataWrapper dataWrapper) {
        String templateType = getContentTemplateType(dataWrapper.getProvider());
        if (templateType == null) {
            templateType = dataWrapper.getValueForKey(CONTENT_TEMPLATE_TYPE_KEY);
        }
        if (templateType == null) {
            Logger.d(TAG, "Cannot find content template type for provider: " + dataWrapper.getProvider());
        }

        return templateType;
    }

    public static ContentPresenterBase getContentPresenter(String provider) {
        String templateType = getContentTemplateType(provider);
        return getContentPresenter(provider, templateType);
    }

    public static ContentPresenterBase getContentPresenter(IDataWrapper dataWrapper) {
        String provider = dataWrapper.getProvider();
        return getContentPresenter(provider, getContentTemplateType(dataWrapper));
    }

    public static Location createContentTemplateLocation(Location location, String provider) {
        // Passing null makes the overload look the type up from the provider, and only when the
        // location does not already carry one.
        return createContentTemplateLocation(location, provider, null);
    }

    public static Location createContentTemplateLocation(Location location, String provider, String templateType) {

        LocationResolver locationResolver = EngineManager.getEngineManager().getEngine().getLocationResolver();

        MutableKeyValuePairs combinedKVPs = MutableKeyValuePairs.create();
        try {
            // fill original location content
            long count = location.numberOfKeys();
            for (long i = 0; i < count; ++i) {
                String key = location.keyForIndex(i);
                // Only the value at index 0 of each key is copied, so a key holding several values
                // ends up with just its first.
                combinedKVPs.addValueForKey(location.valueForKeyAtIndex(key, 0), key);
            }

            // add template type.
            if (!location.doesKeyExist(CONTENT_TEMPLATE_TYPE_KEY)) {
                // An explicit type skips the manager lookup; if neither source yields a type, the
                // key is left out rather than stored as null.
                if (templateType == null) {
                    templateType = getContentTemplateType(provider);
                }
                if (templateType != null) {
                    combinedKVPs.addValueForKey(templateType, CONTENT_TEMPLATE_TYPE_KEY);
                }
            }
            return locationResolver.createUnsnappedLocation(location.getPosition(), location.getAddressComponents(),
                    combinedKVPs);

        } finally {
            // The pair set is released after createUnsnappedLocation has consumed it, on both the
            // normal and the exception path.
            combinedKVPs.release();
        }
    }

    /**
     * Provider-specific presenters take priority: a provider with its own presenter ignores the
     * type, while one without falls back to the presenter registered under its type name. Null is
     * returned, with a log line, when both miss.
     */
    private static ContentPresenterBase getContentPresenter(String provider, String templateType) {

        ContentPresenterBase contentPresenter = ContentPresenterManager.getInstance().getPresenter(provider);
        if (contentPresenter == null) {
            contentPresenter = ContentPresenterManager.getInstance().getPresenter(templateType);
            if (contentPresenter == null) {
                Logger.d(TAG, "Unable to find ContentPresenter (" + provider + ", " + templateType + ")");
            }
        }

        return contentPresenter;
    }
}
