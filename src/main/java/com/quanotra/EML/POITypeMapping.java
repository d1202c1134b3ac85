package com.quanotra.EML;

/**
 * Native-backed mapping from POI type ID lists to names. The constructor is private, so instances
 * come only from native calls.
 */
public final class POITypeMapping
{
    private static native void initIDs();

    private int mNativeID;

	static {
		initIDs();
	}


    private POITypeMapping(int nativeID)
    {
        mNativeID = nativeID;
    }

    public native boolean isSameAs(POITypeMapping poitm); ///< Tests for equality with an existing mapping.

    public native String getName(java.util.List<Integer> a_poiTypeID); ///< Gets a string representation of a POI including subcategories.

    public native java.util.List<String> getMNemonicNames(java.util.List<Integer> a_poiTypeID); ///< Gets a string representation (as per getName)

    /**
     * Names returned by getName and getMNemonicNames come from whichever file was set last.
     */
    public native void setPOITypeNamesFile(String a_NamesFile); ///< Changes the file path used to lookup localised POI names (used to perform POI ID-to-Name mapping).

}
