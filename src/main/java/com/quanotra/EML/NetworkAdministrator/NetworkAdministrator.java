/*
 * Java face of a native network manager, keyed by the handle in mNativeID, with every query and
 * update going to native methods. The constructor is private and no Java code in this class calls
 * it. Register and unregister each pass whatever the listener's getNativeAdapter returns at that
 * call.
 */
package com.quanotra.EML.NetworkAdministrator;

public final class NetworkAdministrator
{
  private static native void initIDs();

  private NetworkAdministrator(int p_NativeID) {
    mNativeID = p_NativeID;
  }

  public native NetworkMetric getNetworkMetrics(NetworkMetric.NetworkType p_NetworkType);

  public native NetworkMetric getNetworkToUse();

  public native void setActive(NetworkMetric.NetworkType p_NetworkType, boolean p_Active, String p_ProxyHost, String p_ProxyPort);

  public native boolean isSameAs(NetworkAdministrator p_NetworkAdministrator);

  /**
   * Unwraps the listener to its adapter before the native registration.
   */
  public void registerListener(INetworkAdministratorListener p_Listener) {
    registerListener(p_Listener.getNativeAdapter());
  }

  private native void registerListener(INetworkAdministratorListener.NativeAdapter p_NativeAdapter);

  public void unregisterListener(INetworkAdministratorListener p_Listener) {
    unregisterListener(p_Listener.getNativeAdapter());
  }

  private native void unregisterListener(INetworkAdministratorListener.NativeAdapter p_NativeAdapter);

  static {
    // Runs once when the class loads, before any native method of this class can be reached.
    initIDs();
  }

  /**
   * Handle assigned only in the constructor and never changed in Java.
   */
  private int mNativeID;
}
