/*
 * Plain holder of device, map, storage and app details in public mutable fields, all strings
 * except the GPS first-fix value; getFullModelName is its only behaviour.
 */
package com.quanotra.SmartEco.Util;

/**
 * Class containing information about device
 */
public class DeviceProfile {
    public String mSerialNumber;
    public String mMapsafePNDToken;
    public String mIsSmartGPS;
    public String mMapsafeServerType;
    public String mHybridServerType;
    public String mSoftwareID;
    public String mMapsafeUserToken;
    public String mModelName;
    public String mModelNumber;
    public String mMapVersion;  
    public String [] mMaps;
    public String mMapDataPath;
    public String mDevFreeSpace;
    public String mSDFreeSize;
    public String mDevMapsSize;
    public String mSDMapsSize;
    public String mHybridDataPath;
    public String mCMAPIkey;
    public String mapsafeDataPath;
    public String mAppVersionCode;
    public String mAppVersionName;
    public String mPhantomAlertVer;
    public String mPhantomAlertPremiumVer;
    public long mGPSFirstFix;

    /**
     * Joins name and number with a space; a null field prints as "null", e.g. name "X" with no
     * number gives "X null".
     */
    public String getFullModelName() {
        return mModelName + " " + mModelNumber;
    }
}
