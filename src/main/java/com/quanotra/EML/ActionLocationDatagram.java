/*
 * Java handle for a native datagram that pairs a location with an action; its state lives behind
 * mNativeID, and every operation apart from construction and finalize calls into native code.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Searching.SearchResult;

public final class ActionLocationDatagram implements ReferenceCountable
{

   public enum Action
   {
      LOCATION_ACTION_DEFAULT,
      LOCATION_ACTION_URL
   }

   /**
    * checkRelease runs before the handle is zeroed, so the native check still sees the real ID.
    */
   protected void finalize()
   {
      checkRelease();
     mNativeID = 0;
   }

   public ActionLocationDatagram()
   {
      nativeConstructor();
   }

   static { initIDs(); }
   /**
    * Runs once at class load, from the static initializer, before any instance exists.
    */
   private static native void initIDs();

   public static native String getDatagramType();

   /**
    * Takes an existing native ID without calling nativeConstructor.
    */
   private ActionLocationDatagram(int nativeID)
   {
      mNativeID = nativeID;
   }

   // ReferenceCountable overrides
   public native void retain();
   public native void release();
   public native void logRefCount();

   public native boolean setFromBuffer(byte[] buffer);
   public native boolean setFromLocationAndAction(Location location, Action action);
   public native byte[] getBuffer();
   public native Location getLocation(LocationResolver resolver);
   public native SearchResult getSearchResult(LocationResolver resolver);
   public native Action getAction();

   public native boolean isSameAs(ActionLocationDatagram otherValue);

   private native void nativeConstructor();

   private native void checkRelease();

   private int mNativeID;
}
