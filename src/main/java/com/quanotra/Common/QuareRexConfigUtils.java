/*
 * Builds, copies and compares QuareRexConfig objects. configFromInputStream loads XML properties
 * and passes them to configFromProperties, which copies the keys into fields, splits the layer
 * lists and then fills the server URLs through populateConfigServers. configToBundle and
 * configFromBundle carry the settings through an Android Bundle, with server URLs refilled on the
 * way back rather than stored. The two parse methods map the CMSERVER_ names to hybrid or Mapsafe
 * server constants, and areConfigsEqual compares two configs field by field.
 */
package com.quanotra.Common;

import android.os.Bundle;
import android.util.Log;

import com.quarerex.mapsafe.api.ServerType;
import com.cm.jni.CMTHybrid.CMTHybridConstants;
import com.quanotra.AppUtils.ServerURLProvider;
import com.quanotra.EML.Searching.QuareRexConfig;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.InvalidPropertiesFormatException;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

/**
 * Utility methods for QuareRexConfig objects
 */
public class QuareRexConfigUtils
{
    private final static String LOG_TAG = QuareRexConfigUtils.class.getName();

    /**
     * Names matched exactly and case-sensitively by parseHybridServerType and
     * parseMapsafeServerType.
     */
    public static final String CMSERVER_NONE = "None";
    public static final String CMSERVER_ONLINE = "Online";
    public static final String CMSERVER_QA_LOCAL = "QA_Local";
    public static final String CMSERVER_QA_STAGING = "QA_Staging";
    public static final String CMSERVER_STAGING = "Staging";
    public static final String CMSERVER_PRODUCTION = "Production";

    public static QuareRexConfig configFromProperties(Properties inProperties, String inDeviceID)
    {
        QuareRexConfig ret = new QuareRexConfig();

        // Properties.get skips any defaults table and returns null for an absent key, so each
        // missing string setting becomes null; only cacheSizeMb uses getProperty, which also
        // consults defaults.
        ret.mApiKey = (String)inProperties.get("apiKey");

        ret.mDeviceID = inDeviceID;

        ret.mHybridDir = (String)inProperties.get("hybridDir");
        ret.mCacheSizeMb = inProperties.getProperty("cacheSizeMb");
        ret.mMapsafeDir = (String)inProperties.get("mapsafeDir");

        ret.mHybridServerType = (String) inProperties.get("hybridServerType");
        ret.mMapsafeServerType = (String) inProperties.get("mapsafeServerType");

        ret.mSmartDataDataLocation = (String)inProperties.get("smartdataDataDir");

        // The Mapsafe user ID is not needed here, so it is cleared.
        ret.mMapsafeUserId = "";

        String lightLayersCSV = (String)inProperties.get("lightLayers");
        if ((lightLayersCSV != null) && (!lightLayersCSV.isEmpty() == true))
        {
            // Split on commas without trimming and with trailing empty entries dropped: "a, b,"
            // gives ["a", " b"]. Arrays.asList returns a fixed-size list backed by the split
            // array.
            List<String> lightLayers = Arrays.asList(lightLayersCSV.split(","));
            ret.mLightLayers = lightLayers;
        }
        else
        {
            Log.e(LOG_TAG, "Missing lightLayers configuration");
            // An absent or empty value yields an empty list rather than null, so configToBundle
            // and areConfigsEqual can call toArray on it.
            ret.mLightLayers = Collections.emptyList();
        }

        String heavyLayersCSV = (String)inProperties.get("heavyLayers");
        if ((heavyLayersCSV != null) && (!heavyLayersCSV.isEmpty() == true))
        {
            List<String> heavyLayers = Arrays.asList(heavyLayersCSV.split(","));
            ret.mHeavyLayers = heavyLayers;
        }
        else
        {
            Log.e(LOG_TAG, "Missing heavyLayers configuration");
            ret.mHeavyLayers = Collections.emptyList();
        }

        // Server URLs come from ServerURLProvider, not from the properties, and are filled before
        // the log line so it shows them.
        populateConfigServers(ret);

        // The API key itself is not written to the log
        Log.i(LOG_TAG, String.format(Locale.US,
            "apiKey=[%s], hybridDir=[%s], cacheSizeMb [%s], mapsafeDir=[%s], hybridServerType=[%s], mapsafeServerType=[%s], lightLayers=[%s], heavyLayers=[%s], authenticationServer=[%s], mSmartDataServer=[%s], mSmartDataDataLocation=[%s]",
                (ret.mApiKey != null ? "***" : null), ret.mHybridDir, ret.mCacheSizeMb, ret.mMapsafeDir, ret.mHybridServerType, ret.mMapsafeServerType, ret.mLightLayers, ret.mHeavyLayers, ret.mAuthenticationServer, ret.mSmartDataServer, ret.mSmartDataDataLocation));

        return ret;
    }

    /**
     * Parses the supplied server type name and returns the correct constant for
     * the hybrid server.
     *
     * @param inServerType The name of the server type.
     * @return The correct constant for the hybrid server, or CM_CMT_HYBRID_SERVER_NONE
     *    if the supplied server name is not recognised.
     */
    public static String parseHybridServerType(String inServerType)
    {
        // Unknown names also fall back to NONE, but only after an error is logged; Online and None
        // map to NONE silently.
        final String NOT_FOUND = CMTHybridConstants.CM_CMT_HYBRID_SERVER_NONE;

        String hybridServerType = NOT_FOUND;

        // inServerType must be non-null, since equals is called on it; matching is exact and
        // case-sensitive, so "production" counts as unknown.
        if (inServerType.equals(CMSERVER_PRODUCTION))
        {
            hybridServerType = CMTHybridConstants.CM_CMT_HYBRID_SERVER_PRODUCTION;
        }
        else if (inServerType.equals(CMSERVER_STAGING))
        {
            hybridServerType = CMTHybridConstants.CM_CMT_HYBRID_SERVER_STAGING;
        }
        else if (inServerType.equals(CMSERVER_QA_STAGING))
        {
            hybridServerType = CMTHybridConstants.CM_CMT_HYBRID_SERVER_QA_STAGING;
        }
        else if (inServerType.equals(CMSERVER_QA_LOCAL))
        {
            hybridServerType = CMTHybridConstants.CM_CMT_HYBRID_SERVER_QA_LOCAL;
        }
        else if (inServerType.equals(CMSERVER_ONLINE))
        {
            hybridServerType = CMTHybridConstants.CM_CMT_HYBRID_SERVER_NONE;
        }
        else if (inServerType.equals(CMSERVER_NONE))
        {
            hybridServerType = CMTHybridConstants.CM_CMT_HYBRID_SERVER_NONE;
        }
        else
        {
            Log.e(LOG_TAG, "No hybrid server constant for specified server type '" + inServerType + "', using type NONE");
        }

        return hybridServerType;
    }

    public static void populateConfigServers(QuareRexConfig inConfig)
    {
        // Overwrites the three server URLs from ServerURLProvider regardless of the config's
        // server type strings; nothing else in the config is read or changed.
        inConfig.mAuthenticationServer = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.AuthServer);
        inConfig.mSmartDataServer = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.SmartDataServer);

        inConfig.mMapsafeServer = ServerURLProvider.getServerURL(ServerURLProvider.ServerType.MapsafeServer);
    }

    /**
     * Parses the supplied server type name and returns the correct constant for
     * the Mapsafe server.
     *
     * @param inServerType The name of the server type.
     * @return The correct constant for the mapsafe server, or NULL
     *    if the supplied server name is not recognised.
     */
    public static ServerType parseMapsafeServerType(String inServerType)
    {
        // We generate a warning if there is no match found, but it is
        // still legal, so we return NULL
        ServerType result = null;

        if (inServerType.equals(CMSERVER_PRODUCTION))
        {
            result = ServerType.Production;
        }
        else if (inServerType.equals(CMSERVER_STAGING))
        {
            result = ServerType.Staging;
        }
        else if (inServerType.equals(CMSERVER_QA_STAGING))
        {
            result = ServerType.QAStaging;
        }
        else if (inServerType.equals(CMSERVER_QA_LOCAL))
        {
            result = ServerType.QALocal;
        }
        else if (inServerType.equals(CMSERVER_NONE))
        {
            // We don't need to generate a warning if no Mapsafe
            // server is explicitly specified.
        }
        else
        {
            // Online has no branch here, so it lands in this else and logs an error, unlike in
            // parseHybridServerType.
            Log.e(LOG_TAG, "No mapsafe server constant for specified server type '" + inServerType + "', using type NONE");
        }

        // Callers get null for None, Online and any unrecognised or differently cased name.
        return result;
    }

    public static QuareRexConfig configFromInputStream(InputStream inStream, String inDeviceID)
    {
        Properties properties = new Properties();
        try
        {
            // A null stream or a load failure only logs; the config is still built from the
            // properties object as it stands, so the result then has null settings and empty layer
            // lists instead of an exception.
            if (inStream != null)
            {
                properties.loadFromXML(inStream);
            }
            else
            {
                Log.e(LOG_TAG, "No resource for QuareRex config");
            }
        }
        catch (InvalidPropertiesFormatException e)
        {
            Log.e(LOG_TAG, "Malformed QuareRex config properties", e);
        }
        catch (IOException e)
        {
            Log.e(LOG_TAG, "Error reading QuareRex config properties", e);
        }

        QuareRexConfig ret = configFromProperties(properties, inDeviceID);
        return ret;
    }

    public static Bundle configToBundle(QuareRexConfig inConfig)
    {
        Bundle ret = new Bundle();

        // Device ID, SmartData data location and server URLs are not written; configFromBundle
        // refills the URLs but leaves the other two unset.
        ret.putString("apiKey", inConfig.mApiKey);
        ret.putString("hybridDir", inConfig.mHybridDir);
        ret.putString("cacheSizeMb", inConfig.mCacheSizeMb);
        ret.putString("mapsafeDir", inConfig.mMapsafeDir);
        ret.putString("hybridServerType", inConfig.mHybridServerType);
        ret.putString("mapsafeServerType", inConfig.mMapsafeServerType);
        ret.putString("mapsafeUserId", inConfig.mMapsafeUserId);
        // Layer lists must be non-null; configFromProperties always sets them, at worst to empty
        // lists.
        ret.putStringArray("lightLayers", inConfig.mLightLayers.toArray(new String[inConfig.mLightLayers.size()]));
        ret.putStringArray("heavyLayers", inConfig.mHeavyLayers.toArray(new String[inConfig.mHeavyLayers.size()]));

        return ret;
    }

    public static QuareRexConfig configFromBundle(Bundle inBundle)
    {
        QuareRexConfig ret = new QuareRexConfig();

        // Reads back the keys written by configToBundle; getString returns null for any key that
        // is absent.
        ret.mApiKey = inBundle.getString("apiKey");
        ret.mHybridDir = inBundle.getString("hybridDir");
        ret.mCacheSizeMb = inBundle.getString("cacheSizeMb");
        ret.mMapsafeDir = inBundle.getString("mapsafeDir");

        ret.mHybridServerType = inBundle.getString("hybridServerType");
        ret.mMapsafeServerType = inBundle.getString("mapsafeServerType");

        ret.mMapsafeUserId = inBundle.getString("mapsafeUserId");

        // Both layer arrays must be present: a missing key gives a null array, and Arrays.asList
        // throws NullPointerException on it.
        ret.mLightLayers = Arrays.asList(inBundle.getStringArray("lightLayers"));
        ret.mHeavyLayers = Arrays.asList(inBundle.getStringArray("heavyLayers"));

        populateConfigServers(ret);

        return ret;
    }

    public static boolean areConfigsEqual(QuareRexConfig inConfigA, QuareRexConfig inConfigB)
    {
        boolean ret = true;
        // Identical references, including two nulls, are equal; exactly one null is unequal.
        if (inConfigA != inConfigB) // Deal with both null or inConfigA == inConfigB
        {
            ret = (inConfigA != null) && (inConfigB != null);
            if (ret)
            {
                // Each string field of inConfigA must be non-null, as equals is called on it; a
                // null in inConfigB just makes the result false. Device ID, SmartData location and
                // server URLs are not compared, and the && chain stops at the first mismatch.
                ret = ret && (inConfigA.mApiKey.equals(inConfigB.mApiKey) == true);

                ret = ret && (inConfigA.mHybridDir.equals(inConfigB.mHybridDir) == true);
                ret = ret && (inConfigA.mCacheSizeMb.equals(inConfigB.mCacheSizeMb) == true);
                ret = ret && (inConfigA.mMapsafeDir.equals(inConfigB.mMapsafeDir) == true);

                ret = ret && (inConfigA.mHybridServerType.equals(inConfigB.mHybridServerType) == true);
                ret = ret && (inConfigA.mMapsafeServerType.equals(inConfigB.mMapsafeServerType) == true);

                ret = ret && (inConfigA.mMapsafeUserId.equals(inConfigB.mMapsafeUserId) == true);

                // Layer lists are compared element by element in order, so ["a", "b"] and ["b",
                // "a"] differ.
                ret = ret && (Arrays.equals(inConfigA.mLightLayers.toArray(), inConfigB.mLightLayers.toArray()));
                ret = ret && (Arrays.equals(inConfigA.mHeavyLayers.toArray(), inConfigB.mHeavyLayers.toArray()));
            }
        }
        return ret;
    }

}
