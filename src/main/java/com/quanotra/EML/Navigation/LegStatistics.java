/*
 * Public data holder for one route leg's statistics, populated through native constructors. The
 * public constructor starts a new native-backed object, while the private one takes a Void
 * placeholder and an existing native ID. Most fields are long totals, plus the boundsRect
 * rectangle.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicRect;

/** Statistics accumulated for a leg of a route. */
public final class LegStatistics {
  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  /**
   * initIDs in the static block below runs at class load, before this constructor can call into
   * native code.
   */
  public LegStatistics() { nativeConstructor(); } 
  private native void nativeConstructor();
  private LegStatistics(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
  private native void nativeConstructor(Void dummy, int nativeID);
  
  static { initIDs(); }
  
  public long length;
  public long travelTime;
  public long numTurns;
  public long ferryLength;
  public long tollRoadLength;
  public long residentialLength;
  public long freewayLength;
  public long scenicLength;
  public long localRestrictionLength;
  public long pedestrianLength;
  /**
   * Unlike the numeric fields, this is an object reference rather than a primitive.
   */
  public GeographicRect boundsRect; 

  public long allWheelDriveLength;

  public long nonPublicLength;

  public long unsealedLength;

  public long offroadLength;

  public long nonDrivableLength;

  /** Reset all statistics to zero. */
  public native void reset();
}
