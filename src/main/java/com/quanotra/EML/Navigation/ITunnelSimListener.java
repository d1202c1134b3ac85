package com.quanotra.EML.Navigation;

public interface ITunnelSimListener {
  /**
   * There is no finalize here, so the native stub stays until the owner calls destroy.
   */
  public static class NativeAdapter {
    public NativeAdapter(ITunnelSimListener callback) {
      createNativeStub(callback);
    }
    // Destroys and frees the callback stub. The owner is responsible for this.
    public native void destroy();
    private static native void initIDs();
    private native int createNativeStub(ITunnelSimListener callback);
  
    static { initIDs(); }
    
    private int mNativeID;
  }
  void onTunnelSimStart();
  void onTunnelSimEnd();
  void onEnteringTunnel();
  void onExitingTunnel();

  NativeAdapter getNativeAdapter();
}
