package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/** A reference to a junction view. */
public final class JunctionViewInfo implements ReferenceCountable {
  // ---------------------------------------------------------------------------
  private int mNativeID;
  
  private static native void initIDs();
  
  static { initIDs(); }
  
  private native void checkRelease();
  
  /**
   * This is the only constructor and it is private, so Java code cannot create instances directly.
   */
  private JunctionViewInfo(int nativeID) { mNativeID = nativeID; }
  
  /**
   * checkRelease sees the handle before it is cleared. Zeroing first would hide it.
   */
  @Override protected void finalize() { checkRelease(); mNativeID = 0; }
  
  /** Returns the junction view ID. */
  public native int getID();

  /** Is this an archive junction view? */
  public native boolean isArchiveJunctionView();

  /** Returns whether it can be rendered. */
  public native boolean isRenderable();

  public native boolean isSameAs(JunctionViewInfo other);
  @Override public native void retain();
  @Override public native void release();
  @Override public native void logRefCount();
}
