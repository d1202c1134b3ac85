/*
 * Safe record holding an identifier, a name, a description and a creation time. Construction runs
 * through a native constructor.
 */
package com.quanotra.EML.PersistentStorage;

public final class MapsafeWrapperSafe
{
  private static native void initIDs();

  private native void nativeConstructor();

  private native void nativeConstructor(Void paramVoid, int paramInt);

  public MapsafeWrapperSafe()
  {
    nativeConstructor();
  }

  /**
   * Private and uncalled from Java here. It forwards the Void and the pointer unchanged.
   */
  private MapsafeWrapperSafe(Void p_This, int p_NativePtr) {
    nativeConstructor(p_This, p_NativePtr);
  }

  static
  {
    initIDs();
  }

  public long mCreatedAt;
  public String mDescription;
  public String mId;
  public String mName;
}
