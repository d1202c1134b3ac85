package com.quanotra.EML.Navigation;

import java.util.List;

/** Route statistics include one #LegStatistics for each leg of the route, and one which accumulates the values across all legs of the route. */
public final class RouteStatistics {
  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  public RouteStatistics() { nativeConstructor(); } 
  private native void nativeConstructor();
  /**
   * dummy can only be null, since Void has no instances.
   */
  private RouteStatistics(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
  private native void nativeConstructor(Void dummy, int nativeID);
  
  static { initIDs(); }
  public LegStatistics total; ///< Route statistics accumulated across all legs of the route. 
  /**
   * Neither total nor leg has a Java initialiser, so both are null unless set natively.
   */
  public List<LegStatistics> leg; ///< Route statistics for each individual leg of the route. 
  
  /** Reset all statistics to zero. */
  public native void reset();
}
