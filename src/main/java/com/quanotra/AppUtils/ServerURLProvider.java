package com.quanotra.AppUtils;

import com.quanotra.Common.ReferenceCountable;

public final class ServerURLProvider implements ReferenceCountable
{
    private int mNativeID;
    
    public enum ServerType
    {
        AuthServer,
        UnifiedSearchServer,
        LicensingServer,
        ResourcesServer,
        TrafficTANAServer,
        TrafficNVNAServer,
        TrafficOCServer,
        OffboardServer,
        GeocodingServer,
        NetsuiteServer,
        MapsafeServer,
        SmartDataServer,
        RedboxServer,
        TrapsterServer,
        OTAServer,
    }

    /**
     * Use this constructor when you have already created the native object and 
     * want to operate on it. Specifying mNativeID == nullPtr would be a bad idea.
     */
    private ServerURLProvider(int nativeID)
    {
        mNativeID = nativeID;
    }
    
    /**
     * The static methods need no instance.
     */
    public static native String getServerURL(ServerType serverType);
    
    public static native String getServerURLWithKey(String key);
    
    public static native boolean useStagingApiKey();
    
    /**
     * Returns whether the thumbprint XML was accepted.
     */
    public static native boolean init(String serverThumbprint_xml);
    
    public ServerURLProvider()
    {
        nativeConstructor();
    }
    
    private native void nativeConstructor();
    public native void release();
    public native void retain();
    public native boolean isSameAs(ServerURLProvider other);
    public native void logRefCount();
    
 // doesn't delete object. deletes only the underlying implementation
    private native void checkRelease();
    
    private static native void initIDs();
    
    static
    {
        initIDs();
    }
    
    @Override
    protected void finalize()
    {
        checkRelease();
        // Zeroed after release so that no later native call sees the old handle.
        mNativeID = 0;
    }
}
