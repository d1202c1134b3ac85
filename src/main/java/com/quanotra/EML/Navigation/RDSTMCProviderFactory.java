/*
 * Wraps a native handle for a factory that supplies the TW6A traffic provider for an engine. The
 * public constructor hands the engine to native code, and the private one adopts an existing
 * handle. Lifetime follows the ReferenceCountable retain and release calls.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/** Provides the means for obtaining traffic provider instances from a RDS supported device. */
public final class RDSTMCProviderFactory implements ReferenceCountable {
  // ---------------------------------------------------------------------------
  private int mNativeID;
  
  private static native void initIDs();
  
  static { initIDs(); }
  
  private native void checkRelease();
  
  private native void nativeConstructor(Engine engine);

  private RDSTMCProviderFactory(int nativeID) { mNativeID = nativeID; }
  
  /**
   * checkRelease is called while mNativeID is still set; the handle is cleared only afterwards.
   */
  @Override protected void finalize() { checkRelease(); mNativeID = 0; } 
  
  /**
   * The only public way to build a factory; the engine is forwarded to the native constructor
   * unchanged.
   */
  public RDSTMCProviderFactory(Engine engine) { nativeConstructor(engine); }
  
  /** Returns the TW6A traffic provider. */
  public native TW6AProvider getTW6ATrafficProvider();   
  
  public native boolean isSameAs(RDSTMCProviderFactory other);
  @Override public native void retain();
  @Override public native void release();
  @Override public native void logRefCount();
}
