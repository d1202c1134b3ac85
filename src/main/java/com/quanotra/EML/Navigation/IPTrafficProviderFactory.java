/*
 * Wraps a native traffic-provider factory behind the integer handle mNativeID and hands out the
 * TrafficProvider it creates. The public constructors pass the engine and application strings to a
 * native constructor, with or without the extra boolean flag, while the private constructor adopts
 * a handle that already exists. Lifetime follows ReferenceCountable retain and release calls.
 */
package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/** 
 * The class provides the means to its owner to create a #TrafficProvider instance which generates #TrafficEvent's over IP.
 */
public final class IPTrafficProviderFactory implements ReferenceCountable {
  // ---------------------------------------------------------------------------
  private int mNativeID;
  
  /**
   * Runs once from the static block when the class loads, so it completes before any constructor
   * or native method of an instance can run.
   */
  private static native void initIDs();
  
  static { initIDs(); }
  
  private native void checkRelease();
  
  private IPTrafficProviderFactory(int nativeID) { mNativeID = nativeID; }
  
  /**
   * checkRelease is called while mNativeID still holds the handle; the handle is cleared only
   * afterwards.
   */
  @Override protected void finalize() { checkRelease(); mNativeID = 0; }
  
  private native void nativeConstructor(Engine engine, String applicationName, String applicationVersion);
  
  private native void nativeConstructor(Engine engine, String applicationName, String applicationVersion, boolean severMode);

  public IPTrafficProviderFactory(Engine engine, String applicationName, String applicationVersion) { nativeConstructor(engine, applicationName, applicationVersion); }

  /**
   * The severMode flag is passed through unchanged; omitting it selects the three-argument native
   * overload instead.
   */
  public IPTrafficProviderFactory(Engine engine, String applicationName, String applicationVersion, boolean severMode) { nativeConstructor(engine, applicationName, applicationVersion, severMode); }
  
  /** Returns the #TrafficProvider instance created by this factory. */
  public native TrafficProvider getTrafficProvider();
  public native boolean isSameAs(IPTrafficProviderFactory other); 
  @Override public native void retain();
  @Override public native void release();
  @Override public native void logRefCount();
}
