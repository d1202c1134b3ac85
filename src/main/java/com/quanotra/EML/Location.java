/*
 * Native-backed place record that acts at once as a position, a named address and a key-value
 * store, with every query answered by native code. It keeps a main handle plus a separate handle
 * for each interface view, and each handle is handed out through the matching getNativeID_
 * accessor. Lifetime follows the explicit retain/release counting of ReferenceCountable.
 */
package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class Location implements IPosition, INameAndAddress, IKeyValuePairs, ReferenceCountable {

    /**
     * The constructor is private, so an instance is built only from four existing handles: the
     * main one plus one each for the position, name-and-address and key-value views.
     */
    private Location(int aNativeID,
                     int aNativeID_IPosition,
                     int aNativeID_INameAndAddress,
                     int aNativeID_IKeyValuePairs) {
        mNativeID = aNativeID;
        mNativeID_IPosition = aNativeID_IPosition;
        mNativeID_INameAndAddress = aNativeID_INameAndAddress;
        mNativeID_IKeyValuePairs = aNativeID_IKeyValuePairs;
    }

    public int getNativeID() {
        return mNativeID;
    }

    private int mNativeID;
    private int mNativeID_IPosition;
    private int mNativeID_INameAndAddress;
    private int mNativeID_IKeyValuePairs;

    /**
     * Finalize runs the native release check but zeroes only the main handle. The three view
     * handles keep their values.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    static {
        initIDs();
    }

    // IPosition implementation
    public native GeographicCoord getPosition();

    public native float getAltitude();

    public native boolean isValid();

    public native long distanceTo(IPosition Other);

    public int getNativeID_IPosition() {
        return mNativeID_IPosition;
    }


    // INameAndAddress implementation
    public native String getName();

    public native List<Integer> getPOITypeIDs();

    public int getNativeID_INameAndAddress() {
        return mNativeID_INameAndAddress;
    }

    // abstract address components
    public native List<String> getAddressLines();
    public native String getAddressComponent(AddressComponentType addressComponentType);
    public native IAddressComponents getAddressComponents();

    public native boolean isRichPOI();


    // IKeyValuePairs implementation
    public int getNativeID_IKeyValuePairs() {
        return mNativeID_IKeyValuePairs;
    }

    public native boolean doesKeyExist(String key);

    public native void logRefCount();

    public native long numberOfKeys();

    public native String keyForIndex(long index);

    public native long numberOfValuesForKey(String key);

    public native String valueForKeyAtIndex(String key, long index);

    // ReferenceCountable
    public native void release();
    public native void retain();

    /**
     * The parameter is typed to Location rather than Object, so this is a separate overload and
     * does not override equals.
     */
    public native boolean isSameAs(Location source);

    // Misc.
    public native boolean isIntersection();

    /**
     * There are two formatting calls, one including the place name and one leaving it out. The
     * isShort flag picks the short or full form for each.
     */
    public native FormattedAddress getFormattedAddress(boolean isShort);

    public native FormattedAddress getFormattedAddressNoName(boolean isShort);
}
