/*
 * Public holder for debug figures from a route calculation: overall path cost and segment count,
 * plus a list of LayerInfo entries, one per layer. The outer class and LayerInfo each run their
 * own initIDs on class load. Each has a public constructor that creates a new native object and a
 * private one that takes a Void placeholder and an existing native ID.
 */
package com.quanotra.EML.Navigation;

import java.util.List;

// Debug information collected about a route calculation, including per-layer information.

public final class RouteDebugStatistics {
  // ---------------------------------------------------------------------------
  public final static class LayerInfo {
    /**
     * Belongs to LayerInfo alone and runs when that nested class loads, independently of the outer
     * class's initIDs.
     */
    private static native void initIDs();
    
    public LayerInfo() { nativeConstructor(); } 
    private native void nativeConstructor();
    private LayerInfo(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
    private native void nativeConstructor(Void dummy, int nativeID);
    
    static { initIDs(); }
    
    public long length;
    /**
     * The only floating-point field; length and segmentCount are long.
     */
    public float  time;
    public long segmentCount;
  }

  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  public RouteDebugStatistics() { nativeConstructor(); } 
  private native void nativeConstructor();
  private RouteDebugStatistics(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
  private native void nativeConstructor(Void dummy, int nativeID);
  
  static { initIDs(); }
  
  public long pathCost;
  public long segmentCount;
  /**
   * Holds a generic list of LayerInfo objects rather than primitives.
   */
  public List<LayerInfo> layerInfos;
  
  // Reset all statistics to zero, including layer information.
  public native void reset();
}
