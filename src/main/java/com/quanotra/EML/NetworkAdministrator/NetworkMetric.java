/*
 * Native-backed view of one network's properties: type, priority, proxy host and port, and the
 * active, expensive and slow flags. It is reference counted through retain and release.
 */
package com.quanotra.EML.NetworkAdministrator;

import com.quanotra.Common.ReferenceCountable;

public final class NetworkMetric
  implements ReferenceCountable
{
  private static native void initIDs();

  private NetworkMetric(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  public native NetworkType getNetworkType();

  public native int getPriority();

  public native String getProxyHost();

  public native String getProxyPort();

  public native boolean isActive();

  public native boolean isExpensive();

  public native boolean isSlow();

  public native boolean isSameAs(NetworkMetric p_NetworkMetric);

  public native void retain();

  public native void release();

  private native void checkRelease();

  public native void logRefCount();

  /**
   * checkRelease runs before the handle is zeroed, so it still sees the live handle.
   */
  protected void finalize() {
    checkRelease();
    mNativeID = 0;
  }

  static {
    initIDs();
  }

  /**
   * Ordinals follow declaration order, from NETWORK_WIFI as 0 to NETWORK_NONE as 5, so reordering
   * changes them.
   */
  public static enum NetworkType
  {
    NETWORK_WIFI, 
    NETWORK_WIFI_RESTRICTED, 
    NETWORK_BT, 
    NETWORK_BLE, 
    NETWORK_MOBILE, 
    NETWORK_NONE;
  }

  private int mNativeID;
}
