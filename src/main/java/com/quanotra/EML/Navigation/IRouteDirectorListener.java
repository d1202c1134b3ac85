/*
 * Callback interface for route calculation events, each tagged with a Routing.CalcType and a
 * preset index. The nested NativeAdapter registers a listener as a native stub, and implementers
 * supply that adapter from getNativeAdapter.
 */
package com.quanotra.EML.Navigation;

public interface IRouteDirectorListener {
  public static class NativeAdapter {
    public NativeAdapter(IRouteDirectorListener callback) {
      createNativeStub(callback);
    }
    // Destroys and frees the callback stub. The owner is responsible for this.
    public native void destroy();
    private static native void initIDs();
    private native int createNativeStub(IRouteDirectorListener callback);
  
    static { initIDs(); }
    
    private int mNativeID;
  }
  void onRouteCalcStart(Routing.CalcType calcType, short preset_idx);

  void onPathReady(Routing.CalcType calcType, short preset_idx);

  void onFirstGuidanceReady(Routing.CalcType calcType, short preset_idx);

  void onRouteCalcProgress(Routing.CalcType calcType, short preset_idx, short progress_percent);

  /**
   * Carries the index of the best preset rather than the preset that just progressed.
   */
  void onRouteCalcFinished(Routing.CalcType calcType, short best_preset_idx);

  NativeAdapter getNativeAdapter();
}
