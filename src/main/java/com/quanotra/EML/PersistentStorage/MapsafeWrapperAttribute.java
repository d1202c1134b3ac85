/*
 * Key/value attribute record with an identifier, metadata and a value-type string. Construction
 * runs through a native constructor.
 */
package com.quanotra.EML.PersistentStorage;

public final class MapsafeWrapperAttribute
{
  private static native void initIDs();

  private native void nativeConstructor();

  private native void nativeConstructor(Void paramVoid, int paramInt);

  public MapsafeWrapperAttribute()
  {
    nativeConstructor();
  }

  /**
   * Private and uncalled from Java here. It forwards the Void and the pointer unchanged.
   */
  private MapsafeWrapperAttribute(Void p_This, int p_NativePtr) {
    nativeConstructor(p_This, p_NativePtr);
  }

  static
  {
    initIDs();
  }

  public String mId;
  public String mKey;
  public String mMetadata;
  public String mValue;
  public String mValueType;
}
