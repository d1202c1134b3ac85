/*
 * Keeps the active content template string in step with two inputs: the country reported by a
 * CountryProvider, and the per-country template map pushed through setCurrentTemplates. The
 * constructor stores the fixed fallback map and the provider's default country, then registers a
 * listener. Each country change or template push re-runs updateContentTemplateManager. That method
 * picks one template by a fallback chain and forwards it to the ContentTemplateManager singleton
 * only when it differs from the last one sent. Until the first country callback arrives, the
 * current country code is null.
 */
package com.quanotra.SmartEco.ContentTemplate;

import com.quanotra.SmartEco.Location.CountryProvider;
import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

public class ContentTemplateReceiver {
    private static final String TAG = ContentTemplateReceiver.class.getSimpleName();

    // current country
    private String mCurrentCountryCode;
    private String mDefaultCountryCode;
    /**
     * Registered in the constructor; it stores the new code before recomputing so the lookup uses
     * the new country.
     */
    private final CountryProvider.CountryChangedListener mCountryListener =
            new CountryProvider.CountryChangedListener() {
                @Override
                public void onCountryChanged(String countryCode, CountryProvider countryProvider) {
                    Logger.d(TAG, "Received country update from " + mCurrentCountryCode + " to " + countryCode);
                    mCurrentCountryCode = countryCode;
                    updateContentTemplateManager();
                }
            };

    private Map<String, String> mCurrentTemplates = new HashMap<>();
    /**
     * Last template handed to the manager; compared against each new pick to suppress repeat
     * updates with identical content.
     */
    private String mCurrentContent;
    private final Map<String, String> mDefaultTemplates;

    public ContentTemplateReceiver(Map<String, String> mCountryTemplates, CountryProvider countryProvider) {
        mDefaultTemplates = mCountryTemplates;
        mDefaultCountryCode = countryProvider.getDefaultCountry();
        countryProvider.addListener(mCountryListener);
    }

    public void setCurrentTemplates(Map<String, String> templates) {
        Logger.d(TAG, "Received current template list update ");
        mCurrentTemplates = templates;
        updateContentTemplateManager();
    }

    private void updateContentTemplateManager() {
        // Any non-empty pushed map wins over the fallback map: with no entry for the current
        // country, the first value in the map's iteration order is taken. So the fixed map is
        // reached only when the pushed map is empty or that value is null.
        String content = mCurrentTemplates.get(mCurrentCountryCode);
        if (content == null && mCurrentTemplates.values().size() > 0) {
            content = mCurrentTemplates.values().iterator().next();
        }

        if (content == null) {
            content = mDefaultTemplates.get(mCurrentCountryCode);
            if (content == null) {
                content = mCurrentTemplates.get(mDefaultCountryCode);
                if (content == null) {
                    content = mDefaultTemplates.get(mDefaultCountryCode);
                }
            }

            if (content == null) {
                Logger.e(TAG, "Unable to get content templates for country code: " + mCurrentCountryCode);
            }
        }

        // Pushes only on change; for example, a country switch that resolves to the same string as
        // before sends nothing to the manager.
        if (content != null && (mCurrentContent == null || mCurrentContent.length() != content.length()
                || (!mCurrentContent.equals(content)))) {
            Logger.d(TAG, "Templates updated: Providers for country " + mCurrentCountryCode + " now used.");

            mCurrentContent = content;
            ContentTemplateManager.getInstance().updateContent(content);
        }
    }
}
