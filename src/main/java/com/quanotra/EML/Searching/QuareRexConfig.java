/*
 * Settings for QuareRex-backed search and storage, read field by field by QuareRexResources when
 * it builds its device, hybrid client and Mapsafe objects. The public constructor runs a native
 * no-argument initializer.
 */
package com.quanotra.EML.Searching;

import java.util.List;

//-------------------------------------------------------------------------------------------------
public final class QuareRexConfig {


    static {
        initIDs();
    }


   private QuareRexConfig(
        Void nativeCtor,
        int nativeCtorArg0) {
        nativeConstructor(nativeCtor, nativeCtorArg0);
    }
    private native void nativeConstructor(Void nativeCtor, int nativeCtorArg0);
    

    public QuareRexConfig() {
        nativeConstructor();
    }
    private native void nativeConstructor();
    

    /**
     * True makes QuareRexResources build DeviceInstance, HybridClient and Mapsafe; false builds
     * only a MapsafeWrapper.
     */
    public boolean  mUseLegacyMapsafeApi;
    /**
     * On the legacy path this id goes to both DeviceInstance and Mapsafe, and on the other path to
     * MapsafeWrapper.identify().
     */
    public String   mDeviceID;
    public String   mDeviceToken;
    public String   mApiKey;
    /**
     * QuareRexResources skips the hybrid client when this equals "Online" exactly and otherwise
     * parses it through QuareRexConfigUtils.
     */
    public String   mHybridServerType;
    public String   mHybridDir;
    public String   mMapsafeServerType;
    public String   mMapsafeUserId;
    /**
     * On the non-legacy path the database file is placed directly in this directory, and its files
     * may be deleted when that file is missing.
     */
    public String   mMapsafeDir;
    public String   mMapsafeServer;
    public String   mAuthenticationServer;
    public String   mSmartDataServer;
    public String   mSmartDataDataLocation;
    public String   mCacheSizeMb;
    public List<String>
            mLightLayers;
    public List<String>
            mHeavyLayers;


    private static native void initIDs(); /* this should be called at static setup. */


}
