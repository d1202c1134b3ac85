/*
 * Parameters for an online QuareRex search factory: a server URL plus API key, device token and
 * Mapsafe token strings. The public constructor runs a native no-argument initializer, and a
 * static block sets up native IDs when the class loads.
 */
package com.quanotra.EML.Searching;

//-------------------------------------------------------------------------------------------------
public final class QuareRexOnlineFactoryParams {


    static {
        initIDs();
    }


    /**
     * This private overload forwards its Void and int arguments unchanged to a matching native
     * constructor.
     */
    private QuareRexOnlineFactoryParams(
        Void nativeCtor,
        int nativeCtorArg0) {
        nativeConstructor(nativeCtor, nativeCtorArg0);
    }
    private native void nativeConstructor(Void nativeCtor, int nativeCtorArg0);
    

    public QuareRexOnlineFactoryParams() {
        nativeConstructor();
    }
    private native void nativeConstructor();
    

    public String                           mServerURL;
    public String                           mQuareRexAPIKey;
    public String                           mQuareRexDeviceToken;
    public String                           mMapsafeToken;
    public String                           mMapsafeTokenProvider;


    private static native void initIDs(); /* this should be called at static setup. */


}
