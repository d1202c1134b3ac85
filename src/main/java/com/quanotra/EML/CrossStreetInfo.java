package com.quanotra.EML;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;

/**
 * Reference-counted wrapper over native cross-street data. Instances only come from a native ID.
 */
public final class CrossStreetInfo implements ReferenceCountable
{
	/**
	 * Names of the cross street
	 */
	public native String getName();
	
	/**
	 * Position of the junction
	 */
	public native GeographicCoord getPosition();

	/**
	 * Approx distance to the junction from the position the cross streets were queried for
	 */
	public native long getDistance();
	
  public native boolean isSameAs(CrossStreetInfo other);
  
	static { initIDs(); }
	private static final native void initIDs();
	
	private CrossStreetInfo(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	/**
	 * The release check runs before the native ID is cleared, so it still refers to this object.
	 */
	protected void finalize()
	{
		checkRelease();
		mNativeID = 0;
	}

	// ReferenceCountable overrides
	public native void retain();
	public native void release();
  public native void logRefCount();

	private native void checkRelease();

	private int mNativeID;
	
}
