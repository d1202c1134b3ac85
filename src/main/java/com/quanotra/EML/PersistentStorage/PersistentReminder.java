/*
 * Native-backed location reminder with a name, location, radius, entry-or-exit mode, text, safe,
 * sync state, UUID and modification time. Unlike the route classes, it can be built from Java
 * through a public constructor that delegates to native code. Reference counting uses retain and
 * release, and finalize calls checkRelease before it clears the handle.
 */
package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;

public final class PersistentReminder
  implements ReferenceCountable
{
  private static native void initIDs();

  /**
   * Takes an existing handle directly. Being private, it is unreachable from outside Java code.
   */
  private PersistentReminder(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  private native void nativeConstructor(String p_Name, Location p_LocationOfTheReminder, int p_Radius, ReminderMode p_Mode, String p_ReminderText, PersistentStorage.SafeID p_Safe);

  /**
   * Passes all six arguments unchanged to the native constructor. Java applies no validation to
   * the radius, mode or strings.
   */
  public PersistentReminder(String p_Name, Location p_LocationOfTheReminder, int p_Radius, ReminderMode p_Mode, String p_ReminderText, PersistentStorage.SafeID p_Safe)
  {
    nativeConstructor(p_Name, p_LocationOfTheReminder, p_Radius, p_Mode, p_ReminderText, p_Safe);
  }

  public native PersistentItem.Type getType();

  public native String getName();

  public native Location getAsLocation();

  public native int getRadius();

  /**
   * Returns one of the two ReminderMode values defined below.
   */
  public native ReminderMode getMode();

  public native String getReminderText();

  public native PersistentStorage.SafeID getSafe();

  public native long getModificationTimestampInMilis();

  public native PersistentItem.SyncState getSyncState();

  public native void setSyncState(PersistentItem.SyncState p_SyncState);

  public native String getUUID();

  public native void setUUID(String p_UUID);

  public native void setName(String p_Name);

  public native void setModificationTimestamp(UnixTime p_ModificationTimestamp);

  /**
   * Sets the time from the current moment, so no UnixTime has to be built.
   */
  public native void setModificationTimestampToNow();

  public native boolean isSameAs(PersistentReminder p_Other);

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

  static {
    initIDs();
  }

  /**
   * Only two modes exist, ENTRY with ordinal 0 and EXIT with ordinal 1.
   */
  public static enum ReminderMode
  {
    ENTRY, 
    EXIT;
  }

  private int mNativeID;
}
