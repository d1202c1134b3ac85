/*
 * Native-backed descriptive data for a store product: list and detail titles and text, a list of
 * screenshot URLs, an expiry time, a subscription interval and a hidden flag. Each getter and
 * setter is a native call on the object named by mNativeID. Unlike several sibling classes, it has
 * no retain, release or finalizer.
 */
package com.quanotra.AppUtils.InAppStore;

public final class ProdInfoBasic
{
    private static native void initIDs();
    
    static
    {
        initIDs();
    }

    private int mNativeID;

    /**
     * The only constructor is private, so instances come from this class or from JNI code.
     */
    private ProdInfoBasic( int nativeID )
    {
        mNativeID = nativeID;
    }
    
    public native String getListTitle();
    public native String getListSubtitle();
    public native String getDetailTitle();
    public native String getDetailText();
   
    public native long getScreenshotCount();
    /**
     * The index is a long to match the long returned by getScreenshotCount.
     */
    public native String getScreenshotURL( long index );
    public native long getExpiryTime();
    public native long getSubscriptionInterval();
    public native boolean getIsHidden();

    public native void setListTitle(String value);
    public native void setListSubtitle(String value);
    public native void setDetailTitle(String value);
    public native void setDetailText(String value);
    
    /**
     * Screenshots are appended one at a time; no method here replaces or clears the list.
     */
    public native void addScreenshot( String value );
    public native void setExpiryTime( long value );
    public native void setSubscriptionInterval( long value );
    public native void setIsHidden( boolean value );
    
    public native boolean isSameAs(ProdInfoBasic other);
}
