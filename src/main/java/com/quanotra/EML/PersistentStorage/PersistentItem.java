/*
 * Generic stored item behind a native handle, with a type, location, name, safe, sync state, UUID
 * and modification time. It defines the Type and SyncState enums that the route and reminder
 * classes also return. The nested timestampLess is separately reference counted and, unlike the
 * outer class, has a public constructor.
 */
package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;

public final class PersistentItem
  implements ReferenceCountable
{
  private static native void initIDs();

  /**
   * Private, so Java code outside the class cannot create items directly.
   */
  private PersistentItem(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  public native Type getType();

  public native Location getAsLocation();

  public native String getName();

  public native long getModificationTimestampInMilis();

  public native PersistentStorage.SafeID getSafe();

  public native SyncState getSyncState();

  public native void setSyncState(SyncState p_SyncState);

  public native String getUUID();

  public native void setUUID(String p_UUID);

  public native void setName(String p_Name);

  public native void setModificationTimestamp(UnixTime p_ModificationTimestamp);

  public native void setModificationTimestampToNow();

  public native boolean isSameAs(PersistentItem p_Other);

  public native void retain();

  public native void release();

  private native void checkRelease();

  public native void logRefCount();

  /**
   * checkRelease runs before the handle is zeroed.
   */
  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }
  /**
   * Native-backed object exposing only identity and reference counting in Java.
   */
  public static final class timestampLess implements ReferenceCountable {
    private static native void initIDs();

    private native void nativeConstructor();

    private timestampLess(int p_NativePtr) {
      mNativeID = p_NativePtr;
    }

    /**
     * Assigns nothing itself, so mNativeID stays 0 unless nativeConstructor sets it.
     */
    public timestampLess() {
      nativeConstructor();
    }

    public native boolean isSameAs(timestampLess p_Other);

    public native void retain();

    public native void release();

    private native void checkRelease();

    public native void logRefCount();

    /**
     * Same release order as the outer class: check first, then clear.
     */
    protected void finalize() {
      checkRelease();
      mNativeID = 0;
    }

    static {
      initIDs();
    }

    private int mNativeID;
  }

  /**
   * Ordinals run from SYNCING as 0 to NOTSYNCED as 4, in declaration order.
   */
  public static enum SyncState
  {
    SYNCING, 
    ADDED, 
    UPDATED, 
    SYNCED, 
    NOTSYNCED;
  }

  /**
   * TYPE_COUNT comes last, so its ordinal, 7, equals the number of constants before it. That holds
   * only while new types go before it.
   */
  public static enum Type
  {
    CONTACT, 
    LOCATION, 
    ONETOUCH, 
    SEARCH, 
    TRIP, 
    ACTIVE_ROUTE, 
    REMINDER, 
    TYPE_COUNT;
  }

  static
  {
    initIDs();
  }

  private int mNativeID;
}
