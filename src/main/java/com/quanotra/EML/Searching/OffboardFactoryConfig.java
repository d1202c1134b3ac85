/*
 * Settings holder for offboard searches whose four public fields are request format strings. The
 * public constructor runs a native no-argument initializer and a static block sets up native IDs
 * when the class loads.
 */
package com.quanotra.EML.Searching;

//-------------------------------------------------------------------------------------------------
public final class OffboardFactoryConfig {


    static {
        initIDs();
    }


    /**
     * This private overload passes its Void and int arguments straight to the matching native
     * constructor.
     */
    private OffboardFactoryConfig(
        Void nativeCtor,
        int nativeCtorArg0) {
        nativeConstructor(nativeCtor, nativeCtorArg0);
    }
    private native void nativeConstructor(Void nativeCtor, int nativeCtorArg0);
    

    public OffboardFactoryConfig() {
        nativeConstructor();
    }
    private native void nativeConstructor();
    

    public String                           mReverseGeocodeRequestFormat;
    public String                           mBatchReverseGeocodeRequestFormat;
    public String                           mKeywordRequestFormat;
    public String                           mPoiCategoryRequestFormat;


    private static native void initIDs(); /* this should be called at static setup. */


}
