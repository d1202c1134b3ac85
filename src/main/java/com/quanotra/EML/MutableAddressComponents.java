/*
 * Editable map from address component type to string value, stored natively and reached through an
 * integer handle. A second handle serves its IAddressComponents view. Callers either construct an
 * empty instance natively or get one built around existing handles. They then fill it with
 * addComponent or clear it, and read it back through the IAddressComponents queries.
 * Retain/release counting governs lifetime.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

import java.util.Map;

public final class MutableAddressComponents implements IAddressComponents, ReferenceCountable {
    private int mNativeID;

    /**
     * The constructor is private, so an instance is made only from a main handle and an
     * IAddressComponents view handle that already exist.
     */
    private MutableAddressComponents(int aNativeID, int aNativeID_IAddressComponents) {
        mNativeID = aNativeID;
        mNativeID_IAddressComponents = aNativeID_IAddressComponents;
    }

    /** Returns the internal native identifier of the native address components object.
     *
     * @return The internal native identifier.
     */
    public int getNativeID() {
        return mNativeID;
    }

    private int mNativeID_IAddressComponents;

    /**
     * Finalize runs the native release check and zeroes only the main handle. The view handle is
     * left unchanged.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    public MutableAddressComponents() {
        nativeConstructor();
    }

    private native void nativeConstructor();

    private static native void initIDs();

    static {
        initIDs();
    }

    // IAddressComponents implementation
    public int getNativeID_IAddressComponents() {
        return mNativeID_IAddressComponents;
    }

    public native boolean empty();

    public native long size();

    public native boolean hasComponent(INameAndAddress.AddressComponentType componentType);

    public native String getComponent(INameAndAddress.AddressComponentType componentType);

    /**
     * Returns the whole contents at once as a java.util.Map keyed by component type, rather than
     * one lookup per type.
     */
    public native Map<INameAndAddress.AddressComponentType, String> getComponents();

    // ReferenceCountable
    public native void logRefCount();

    public native void release();

    public native void retain();

    public native boolean isSameAs(MutableAddressComponents source);

    /**
     * Entries are added through native code. A value added here is read back through getComponent
     * or hasComponent with the same type.
     */
    public native void addComponent(INameAndAddress.AddressComponentType componentType,
                                    String value);
    public native void clear();
}
