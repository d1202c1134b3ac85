/*
 * Native-backed record of one downloadable file that belongs to a product: its name, download URL,
 * local path, GUID, expected size and whether it lives in the VFS. It also tracks download
 * progress and licence progress as two separate enums. Reads and writes go to native code through
 * mNativeID, and releaseVolume is a further native operation on the same object.
 */
package com.quanotra.AppUtils.InAppStore;

import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableLong;

public final class ProductDataFile
{
    private static native void initIDs();
    
    static
    {
        initIDs();
    }
    
    /**
     * Constants run from unlicensed, through queued and licensing, to licensed.
     */
    public enum LicenseState
    {
        lsUnlicensed,
        lsQueued,
        lsLicensing,
        lsLicensed
    }
    
    /**
     * Constants run from idle, through queued and downloading, to downloaded.
     */
    public enum DownloadState
    {
        dsIdle,
        dsQueued,
        dsDownloading,
        dsDownloaded
    }

    private int mNativeID;
    

    private ProductDataFile( int nativeID )
    {
        mNativeID = nativeID;
    }

    public native String getName();
    public native String getDownloadURL();
    public native String getLocalFile();
    /**
     * The required flag is written into the MutableBoolean argument; the boolean returned is a
     * separate result.
     */
    public native boolean getRequired(MutableBoolean required);
    public native long getExpectedSize();
    public native String getGUID();
    public native boolean getInVFS();
    public native DownloadState getDownloadState();
    public native LicenseState getLicenseState();

    public native void setDownloadURL(String value);
    public native void setLocalFile(String value);
    /**
     * Takes a MutableLong wrapper, unlike getExpectedSize, which returns a plain long.
     */
    public native void setExpectedSize(MutableLong value);
    public native void setInVFS(boolean value);
    public native void setDownloadState(DownloadState value);
    public native void setLicenseState(LicenseState value);
    
    public native void releaseVolume();

    public native boolean isSameAs(ProductDataFile other);
}
