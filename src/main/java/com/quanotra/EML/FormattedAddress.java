/*
 * Read-only Java view of a native formatted address held by an integer id: its fields, delimiter,
 * title and joined forms all come from native getters. The nested AddressComponentLocation holds a
 * component type, a HowPresent value and three ints for field index, start and length, and each of
 * its constructors is native. Lifetime follows ReferenceCountable, and finalize calls checkRelease
 * before the id is cleared.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

import java.util.List;

public final class FormattedAddress implements ReferenceCountable {

    public static final class AddressComponentLocation {

        public static enum HowPresent {
            EXACTLY,
            APPROXIMATELY,
        }

        public HowPresent mHowPresent;
        public INameAndAddress.AddressComponentType mComponentType;

        public int mFieldIndex;
        public int mStartIndex;
        public int mLength;

        private native void nativeConstructor();
        private native void nativeConstructor(Void dummy, int nativeID);
        private static native void initIDs();

        public AddressComponentLocation() {
            nativeConstructor();
        }

        /**
         * A Void argument can only be null, so dummy carries no data; it only makes this signature
         * distinct from the public no-argument constructor.
         */
        private AddressComponentLocation(Void dummy, int nativeID) {
            nativeConstructor(dummy, nativeID);
        }

        static {
            initIDs();
        }

    }

    private int mNativeID;

    private FormattedAddress(int nID) {
        mNativeID = nID;
    }

    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    public native boolean isSameAs(FormattedAddress b);
    public native String joinAllFields();
    public native String joinDetailFields();
    public native String getTitleField();
    public native int getTitleFieldIndex();
    public native String getDelimiter();
    public native List<String> getAllFields();
    public native List<AddressComponentLocation> getAddressComponentLocations();

    private static native void initIDs();

    @Override
    public native void logRefCount();

    @Override
    public native void retain();

    @Override
    public native void release();

    static {
        initIDs();
    }

}
