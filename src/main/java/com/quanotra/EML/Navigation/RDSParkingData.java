/*
 * Public record of parking information held as six short fields. The public constructor fills it
 * through a new native object, while the private constructor takes a Void placeholder and an
 * existing native ID.
 */
package com.quanotra.EML.Navigation;

public final class RDSParkingData {
  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  public RDSParkingData() { nativeConstructor(); } 
  private native void nativeConstructor();
  /**
   * The Void argument is only a placeholder; the native ID is forwarded unchanged.
   */
  private RDSParkingData(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
  private native void nativeConstructor(Void dummy, int nativeID);
  
  static { initIDs(); }
  
  public short mVendorID;  ///< Identifies parking information vendor ID. 
  public short mParkID;    ///< Identifies parking ID. 
  public short mVacancy;   ///< Vacancy. 
  public short mAvailable; ///< Availability. 
  public short mChargeType;///< Charge type. 
  public short mPrice;     ///< Price. 
}
