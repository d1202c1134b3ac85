/*
 * Read-only Java handle to a native name-and-address record. The name, address lines, components
 * and POI type IDs all come from native calls on the single handle mNativeID. initIDs runs once at
 * class initialization, and the private constructor leaves creation to native code.
 */
package com.quanotra.EML;

public final class NameAndAddress implements INameAndAddress
{
    private static native void initIDs();

    private int mNativeID;

	static
    {
		initIDs();
	}


    private NameAndAddress(int nativeID)
    {
        mNativeID = nativeID;
    }

    public int getNativeID()
    {
        return mNativeID;
    }

    /**
     * Returns the same handle as getNativeID, since one native ID serves both this class and its
     * INameAndAddress view.
     */
    public int getNativeID_INameAndAddress()
    {
        return mNativeID;
    }

    public native boolean isSameAs(NameAndAddress a_NameAndAddress);
    
    public native String getName(); ///< [INameAndAddress]
    public native IAddressComponents getAddressComponents(); ///< [INameAndAddress]
    public native java.util.List<String> getAddressLines(); ///< [INameAndAddress]
    public native java.util.List<Integer> getPOITypeIDs(); ///< [INameAndAddress]
    public native String getAddressComponent(INameAndAddress.AddressComponentType a_psComponentType); ///< [INameAndAddress]
    public native boolean isRichPOI(); ///< [INameAndAddress]
}
