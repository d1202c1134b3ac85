package com.quanotra.EML.Navigation;

/** Represents fuel information available at a RDS station. */
public final class RDSFuelData {
  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  public RDSFuelData() { nativeConstructor(); } 
  private native void nativeConstructor();
  /**
   * dummy can only be null, since Void has no instances. This constructor is private.
   */
  private RDSFuelData(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
  private native void nativeConstructor(Void dummy, int nativeID);
  
  static { initIDs(); }
  // Identifies fuel information vendor.
  public short mVendor;
  
  // Fuel prices.
  public short mPrice[];
  
}
