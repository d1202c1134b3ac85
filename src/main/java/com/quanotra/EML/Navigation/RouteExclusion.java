/*
 * Holds nothing but a native handle and has no public constructor, so instances come only through
 * the private constructor that adopts a handle. Identity is tested with isSameAs, since equals is
 * not overridden.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

// An opaque set of data defining something to exclude from calculated routes.
public final class RouteExclusion implements ReferenceCountable {
  // ---------------------------------------------------------------------------
  private int mNativeID;
  
  private static native void initIDs();
  
  static { initIDs(); }
  
  private native void checkRelease();
  
  private RouteExclusion(int nativeID) { mNativeID = nativeID; }
  
  /**
   * checkRelease runs before the handle is cleared, while mNativeID is still set.
   */
  @Override protected void finalize() { checkRelease(); mNativeID = 0; }
  
  public native boolean isSameAs(RouteExclusion other);
  @Override public native void retain();
  @Override public native void release();
  @Override public native void logRefCount();
}
