package com.quanotra.EML.Navigation;

/** Represents weather information for a given region. */
public final class RDSWeatherData {
  // ---------------------------------------------------------------------------
  private static native void initIDs();
  
  public RDSWeatherData() { nativeConstructor(); } 
  private native void nativeConstructor();
  /**
   * dummy can only be null, since Void has no instances.
   */
  private RDSWeatherData(Void dummy, int nativeID) { nativeConstructor(dummy, nativeID); }
  private native void nativeConstructor(Void dummy, int nativeID);
  
  static { initIDs(); }
  public short mAreaID; ///< Area number. 
  public short mSubArea; ///< Subarea number. 
  public short mDay; ///< Day. 
  public short mWeatherType; ///< Weather type. 
  public short mTravelArea; ///< Travel area. 
  public short mWeather; ///< Weather. 
  public short mPercentage; ///< Percentage. 
  /**
   * The field order puts the end temperature before the start temperature.
   */
  public short mEndTmp; ///< End temperature. 
  public short mStartTmp; ///< Start temperature. 
  public short mUVI; ///< Ultra violet index. 
}
