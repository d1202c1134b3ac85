/*
 * Native-backed route meant for sharing, holding waypoints, a parallel list of integer waypoint
 * flags, a sequence number and a completed-waypoint counter, along with the usual name, safe, sync
 * state, UUID and timestamp. New instances come only from the static create overloads, since the
 * constructor is private. Reference counting uses retain and release, and finalize calls
 * checkRelease before it clears the handle.
 */
package com.quanotra.EML.PersistentStorage;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.Common.UnixTime;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;

import java.util.List;

public final class PersistentSharedRoute
  implements ReferenceCountable
{
  private static native void initIDs();

  private PersistentSharedRoute(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  public native PersistentItem.Type getType();

  public native String getName();

  public native Location getAsLocation();

  public native int getCompletedWaypoints();

  public native void setCompletedWaypoints(int p_CompletedWaypoints);

  /**
   * Read-only in Java; it can be set only through create.
   */
  public native int getSequenceNumber();

  public native RouteUserPreferences.Preset getPreset();

  public native List<Location> getWaypoints();

  /**
   * Flags are kept as a List of Integer next to the waypoints rather than on each Location.
   */
  public native List<Integer> getWaypointFlags();

  public native PersistentStorage.SafeID getSafe();

  public native PersistentItem.SyncState getSyncState();

  public native void setSyncState(PersistentItem.SyncState p_SyncState);

  public native String getUUID();

  public native void setUUID(String p_UUID);

  public native void setName(String p_Name);

  /**
   * Returns milliseconds, while setModificationTimestamp takes a UnixTime.
   */
  public native long getModificationTimestampInMilis();

  public native void setModificationTimestamp(UnixTime p_ModificationTimestamp);

  public native void setModificationTimestampToNow();

  public native boolean isSameAs(PersistentSharedRoute p_Other);

  public native void retain();

  public native void release();

  private native void checkRelease();

  public native void logRefCount();

  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }

  /**
   * Builds without a preset argument; the overload below adds one.
   */
  public static native PersistentSharedRoute create(List<Location> p_Waypoints, List<Integer> p_WaypointFlags, int p_SequenceNumber, int p_CompletedWaypoints);

  /**
   * Same as the overload above, but with an explicit RouteUserPreferences preset.
   */
  public static native PersistentSharedRoute create(List<Location> p_Waypoints, List<Integer> p_WaypointFlags, int p_SequenceNumber, int p_CompletedWaypoints, RouteUserPreferences.Preset p_Preset);

  static
  {
    initIDs();
  }

  private int mNativeID;
}
