/*
 * Native-backed stored route holding a name, location, preset, waypoints, a completed-waypoint
 * counter, a safe, a sync state, a UUID and a modification time. Most accessors and setters work
 * on the native object. Reference counting uses retain and release, and finalize calls
 * checkRelease before it clears the handle.
 */
package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;

import java.util.List;

public final class PersistentActiveRoute
  implements ReferenceCountable
{
  private static native void initIDs();

  /**
   * Private, so Java code outside the class cannot build one. The handle is stored as given.
   */
  private PersistentActiveRoute(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  public native PersistentItem.Type getType();

  public native String getName();

  public native Location getAsLocation();

  public native int getCompletedWaypoints();

  /**
   * A plain int goes straight to native code; Java applies no range check.
   */
  public native void setCompletedWaypoints(int p_CompletedWaypoints);

  public native RouteUserPreferences.Preset getPreset();

  public native List<Location> getWaypoints();

  public native PersistentStorage.SafeID getSafe();

  public native PersistentItem.SyncState getSyncState();

  public native void setSyncState(PersistentItem.SyncState p_SyncState);

  public native String getUUID();

  public native void setUUID(String p_UUID);

  public native void setName(String p_Name);

  /**
   * The getter returns milliseconds as a long, but the setter below takes a UnixTime.
   */
  public native long getModificationTimestampInMilis();

  public native void setModificationTimestamp(UnixTime p_ModificationTimestamp);

  /**
   * Touches the timestamp without the caller having to build a UnixTime.
   */
  public native void setModificationTimestampToNow();

  public native boolean isSameAs(PersistentActiveRoute p_Other);

  public native void retain();

  public native void release();

  private native void checkRelease();

  public native void logRefCount();

  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }

  static {
    initIDs();
  }

  private int mNativeID;
}
