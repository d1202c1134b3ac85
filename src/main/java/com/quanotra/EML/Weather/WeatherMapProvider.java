package com.quanotra.EML.Weather;

/**
 * The constructor is private, so instances come only from native code. There is no finalize or
 * release here.
 */
public final class WeatherMapProvider {

    private static native void initIDs();

    static {
        initIDs();
    }

    private int mNativeID;

    //Do not create manually, instances are created by native code
    private WeatherMapProvider(int nativeID) {
        this.mNativeID = nativeID;
    }

    /**
     * Updates the weather cache data.
     */
    public native void updateData();

    public native boolean isSameAs(WeatherMapProvider weatherMapProvider);
}
