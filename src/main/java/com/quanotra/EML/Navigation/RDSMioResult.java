package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;

/** Represents result of a Location query. */
public final class RDSMioResult {
  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  /**
   * This is the only constructor. Unlike the other RDS data classes, there is no private form
   * taking a native handle.
   */
  public RDSMioResult() { nativeConstructor(); } 
  private native void nativeConstructor();
  
  static { initIDs(); }
  /**
   * mType is a byte, range -128..127.
   */
  public byte mType;///< Represents type of the result. 
  public String mAddress;///< Address. 
  public String mHouse;///< House number. 
  public String mStreet;///< Street name. 
  public String mSettlement;///< Settlement name. 
  public String mCity;///< City name. 
  public String mZip;///< ZIP or postal code. 
  public String mState;///< State name. 
  public String mCountry;///< Country name. 
  public String mName;///< Name of the result. 
  public String mPhone;///< Phone number. 
  public GeographicCoord mPt;///< Geocoordinates of a result. 
}
