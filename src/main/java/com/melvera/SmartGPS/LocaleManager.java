/*
 * Forces the app resources to a supported language, falling back to English with a configured
 * default country. The constructor builds an ISO3-to-ISO2 country map and a set of two-letter
 * supported languages. updateLocale, called with each new Configuration, changes the process
 * default locale and the base context resources only when the requested locale differs from the
 * one applied last.
 */
package com.melvera.SmartGPS;

import android.content.Context;
import android.content.res.Configuration;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class LocaleManager {

  private String mDefaultLanguage;
  private String mDefaultCountry;
  private Context mBaseContext;

  private Map<String, String> mCoutryMap;
  private Set<String> mLanguages;
  private Locale mCurrentLocale;

  public LocaleManager(Context baseContext) {
    initCountryMapping();
    initSupportedLanguages(baseContext.getResources().getStringArray(R.array.ID_SUPPORTED_LANGUAGES));

    mBaseContext = baseContext;
    mDefaultLanguage = Locale.ENGLISH.getLanguage();
    // The resource must hold an uppercase three-letter code, since it is looked up in the ISO3
    // map; for example "USA" yields "US".
    mDefaultCountry = mCoutryMap.get(baseContext.getString(R.string.ID_DEFAULT_COUNTRY_CODE));
  }

  public void updateLocale(Configuration config) {
    if (mCurrentLocale == null || !mCurrentLocale.equals(config.locale)) {
      // Only the language is kept, so "fr_CA" with "fr" supported becomes plain "fr". English
      // requests take the default branch and get the configured country.
      if (mLanguages.contains(config.locale.getLanguage()) && !mDefaultLanguage.equals(config.locale.getLanguage())) {
        mCurrentLocale = new Locale(config.locale.getLanguage());
      }
      else {
        mCurrentLocale = new Locale(mDefaultLanguage, mDefaultCountry);
      }
      Locale.setDefault(mCurrentLocale);
      Configuration newConfig = new Configuration(config);
      newConfig.locale = mCurrentLocale;
      mBaseContext.getResources().updateConfiguration(newConfig, mBaseContext.getResources().getDisplayMetrics());
    }
  }

  /* Maps ISO3 country codes to ISO2 country codes. */
  private void initCountryMapping() {
    final String[] countries = Locale.getISOCountries();
    mCoutryMap = new HashMap<String, String>(countries.length);
    for (String country : countries) {
      final Locale locale = new Locale("", country);
      mCoutryMap.put(locale.getISO3Country().toUpperCase(), locale.getCountry());
    }
  }

  private void initSupportedLanguages(String[] languages) {
    mLanguages = new HashSet<String>();
    for (String language : languages) {
      // Only the first two characters are kept, so "pt-BR" counts as "pt"; an entry shorter than
      // two characters throws.
      mLanguages.add(language.substring(0, 2));
    }
  }

}
