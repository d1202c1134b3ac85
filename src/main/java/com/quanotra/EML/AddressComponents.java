/*
 * Java view of native address components keyed by INameAndAddress.AddressComponentType; each
 * lookup and comparison calls into native code using mNativeID.
 */
package com.quanotra.EML;

import java.util.Map;

public final class AddressComponents implements IAddressComponents
{

   private AddressComponents(int nativeID)
   {
      mNativeID = nativeID;
   }

   public final int getNativeID()
   {
      return mNativeID;
   }

   /**
    * Returns the same ID as getNativeID, under the IAddressComponents-specific name.
    */
   public final int getNativeID_IAddressComponents()
   {
      return mNativeID;
   }

   static { initIDs(); }
   private static native void initIDs();

   public native long size();

   public native boolean hasComponent(INameAndAddress.AddressComponentType component);

   public native String getComponent(INameAndAddress.AddressComponentType component);

   public native Map<INameAndAddress.AddressComponentType, String> getComponents();

   public native boolean isSameAs(AddressComponents otherValue);

   private int mNativeID;
}
