/*
 * Resolves lists of POI type IDs to a display name, sort key, icon and icon type by delegating
 * every query to one POITypeMappingManager, built in the constructor from a locale-specific names
 * file, a sort-keys file and two icon mappings. The constructor records the default locale's
 * language and country. On each call, getName compares the current default locale with them and
 * points the manager at a new names file when either has changed. getPOITypeNamesFile picks that
 * file by scanning the poitypenames directory. destroy releases the native objects, after which
 * none of the methods may be used.
 */
package com.melvera.SmartGPS;

import com.quanotra.AppUtils.POITypes.Android.POIIconTypeToIconMapping;
import com.quanotra.AppUtils.POITypes.Android.POITypeIDToIconMapping;
import com.quanotra.AppUtils.POITypes.Android.POITypeMappingManager;
import com.quanotra.EML.POIIconType;
import com.quanotra.EML.POITypeMapping;
import com.quanotra.SmartEco.Searching.IPOITypeManager;
import com.quanotra.SmartEco.Util.Assert;

import java.io.File;
import java.io.FileFilter;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Provides search feature with POI type names and sort keys for POI type IDs.
 */
public final class POITypeManager implements IPOITypeManager {
    /**
     * POI type ID that isSpecialPOIType checks against when the caller asks about PARKING.
     */
    private static final int POI_TYPE_ID_PARKING = 6869;

    private final String mExternalFilesDir;
    private final POITypeMappingManager mMappingManager;
    private final POIIconTypeToIconMapping mIconMapping;
    private final POITypeIDToIconMapping mIconMappingOverride;

    /**
     * Language and country of the names file currently loaded; getName compares them with the
     * default locale to detect a locale change.
     */
    private String mLastLanguage;
    private String mLastCountry;

    /**
     * Initialise POI type manager, using the specified path for the external files directory.
     * @param externalFilesDir The path of the external files directory.
     */
    public POITypeManager(final String externalFilesDir) {
        Assert.assertNotNull(externalFilesDir);
        mExternalFilesDir = externalFilesDir;

        final Locale locale = Locale.getDefault();
        mLastLanguage = locale.getLanguage();
        mLastCountry = locale.getCountry();

        // Relies on mExternalFilesDir being assigned above; throws a RuntimeException, so
        // construction fails, if the directory has no matching files or none for the default
        // language.
        final String poiTypeNamesFile = getPOITypeNamesFile(mLastLanguage, mLastCountry);

        // Both icon mappings are handed to the mapping manager, so they must stay alive until
        // destroy releases the manager.
        mIconMapping = new POIIconTypeToIconMapping();
        mIconMappingOverride = new POITypeIDToIconMapping();
        mMappingManager = new POITypeMappingManager(poiTypeNamesFile,
                                                    mExternalFilesDir + "/resources/poitypenames/sort_keys.txt",
                                                    mIconMapping,
                                                    mIconMappingOverride);
    }

    /**
     * Clean up native resources. You must not use this object after calling this method.
     */
    public void destroy() {
        // The manager is released before the icon mappings it was given.
        mMappingManager.release();
        mIconMappingOverride.release();
        mIconMapping.release();
    }

    // Implementation details.
    //

    /* (non-Javadoc)
     * @see com.quanotra.SmartEco.Searching.IPOITypeManager#getName(java.util.List)
     */
    @Override
    public String getName(final List<Integer> poiTypeIDs) {
        final Locale locale = Locale.getDefault();
        final String language = locale.getLanguage();
        final String country = locale.getCountry();
        // For example, a switch from en_GB to en_US keeps the language but changes the country, so
        // the file is looked up again. If no en-rUS.txt exists, the first en region found is used
        // instead.
        if (!language.equals(mLastLanguage) ||
            !country.equals(mLastCountry)) {
            mLastLanguage = language;
            mLastCountry = country;
            mMappingManager.setPOITypeNamesFile(getPOITypeNamesFile(language, country));
        }

        return mMappingManager.getName(poiTypeIDs);
    }

    /* (non-Javadoc)
     * @see com.quanotra.SmartEco.Searching.IPOITypeManager#getSortKey(java.util.List)
     */
    @Override
    public int getSortKey(final List<Integer> poiTypeIDs) {
        return mMappingManager.getSortKey(poiTypeIDs);
    }

    /* (non-Javadoc)
     * @see com.quanotra.SmartEco.Searching.IPOITypeManager#getIcon(java.util.List)
     */
    @Override
    public int getIcon(final List<Integer> poiTypeIDs) {
        return mMappingManager.getIcon(poiTypeIDs);
    }

    /* (non-Javadoc)
     * @see com.quanotra.SmartEco.Searching.IPOITypeManager#getPOIIconType(java.util.List)
     */
    @Override
    public POIIconType getPOIIconType(final List<Integer> poiTypeIDs) {
        return mMappingManager.getPOIIconType(poiTypeIDs);
    }

    /* (non-Javadoc)
     * @see com.quanotra.SmartEco.Searching.IPOITypeManager#getPOITypeMapping()
     */
    @Override
    public POITypeMapping getPOITypeMapping() {
        return mMappingManager.getPOITypeMapping();
    }

    /* (non-Javadoc)
     * @see com.quanotra.SmartEco.Searching.IPOITypeManager#isSpecialPOIType(java.util.List, com.quanotra.SmartEco.Searching.IPOITypeManager.SpecialPOIType)
     */
    @Override
    public boolean isSpecialPOIType(List<Integer> poiTypeIDs, SpecialPOIType specialPOIType) {
        switch (specialPOIType) {
            case PARKING:
                return mMappingManager.isPOIType(poiTypeIDs, POI_TYPE_ID_PARKING);
            default:
                // Reached for any SpecialPOIType other than PARKING.
                throw new RuntimeException("Missing special POI type in switch statement");
        }
    }

    private String getPOITypeNamesFile(final String language, final String country) {
        Assert.assertNotNull(language);
        Assert.assertNotNull(country);
        final String defaultPath = mExternalFilesDir + "/resources/poitypenames/";
        final File root = new File(defaultPath);

        // Get list of supported language codes.
        final File[] list = root.listFiles(new FileFilter() {
            // Accept only <language>-r<region>.txt
            @Override
            public boolean accept(File pathname) {
                // Accepts names such as "de-rAT.txt": characters 0-1 are the language and 4-5 the
                // region, fixed positions the loop below depends on.
                return pathname.getName().matches("\\p{Lower}{2}-r\\p{Upper}{2}\\.txt");
            }
        });

        // Throw if required resources aren't found.
        final RuntimeException re =
            new RuntimeException("Default POI type names file not found - resources are probably missing");
        // listFiles returns null when the path is not a directory or cannot be read.
        if (list == null) {
            throw re;
        }

        // Build set of supported languages and their regions.
        final Map<String, Set<String>> supportedLanguages = new HashMap<>();
        for (final File file : list) {
            final String lang = file.getName().substring(0, 2);
            if (!supportedLanguages.containsKey(lang)) {
                // A LinkedHashSet keeps regions in the order listFiles returned them, so the
                // fallback region is the first one seen for that language.
                supportedLanguages.put(lang, new LinkedHashSet<String>());
            }
            // region is file.getName().substring(4, 6)
            supportedLanguages.get(lang).add(file.getName().substring(4, 6));
        }

        // If requested language is not supported, throw.
        if (!supportedLanguages.containsKey(language)) {
            // Also thrown when files exist but none are for this language, for example only fr
            // files while the language is "de".
            throw re;
        }

        // If requested region is not supported, use one for the given language.
        final String region = supportedLanguages.get(language).contains(country) ? country : supportedLanguages.get(language).iterator().next();

        // For language "fr" and country "CA" with only fr-rFR.txt present, region falls back to
        // "FR" and the path ends in "fr-rFR.txt".
        return defaultPath + language + "-r" + region + ".txt";
    }
}
