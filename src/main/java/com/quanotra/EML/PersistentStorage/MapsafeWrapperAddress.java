/*
 * Plain address record with eight public string fields. Both constructors hand their work to a
 * native constructor.
 */
package com.quanotra.EML.PersistentStorage;

public final class MapsafeWrapperAddress
{
  private static native void initIDs();

  private native void nativeConstructor();

  private native void nativeConstructor(Void paramVoid, int paramInt);

  public MapsafeWrapperAddress()
  {
    nativeConstructor();
  }

  /**
   * Private and not called from Java in this class. It forwards the Void and the pointer to the
   * matching native constructor.
   */
  private MapsafeWrapperAddress(Void p_This, int p_NativePtr) {
    nativeConstructor(p_This, p_NativePtr);
  }

  static
  {
    initIDs();
  }

  public String mCity;
  public String mCountry;
  public String mDistrict;
  public String mHouse;
  public String mRegion;
  public String mState;
  public String mStreet;
  public String mZip;
}
