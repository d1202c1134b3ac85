package com.quanotra.EML.Navigation;

/** "Sizes of received route data."
  */
public final class RteDataSizes
{
	static
	{
		initIDs();
	}


	/** "Constructor with default values: all sizes set to 0."
	  */
	public RteDataSizes()
	{
		// The three size fields already hold 0 by Java default before this call.
		nativeConstructor();
	}

	/**
	 * The Void argument is always null; it only keeps this signature distinct.
	 */
	private RteDataSizes(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id)
	{
		nativeConstructor(zero_args, native_id);
	}


	private static native void initIDs();

	private native void nativeConstructor();

	private native void nativeConstructor(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id);


	/** "Size of the route data in bytes."
	  */
	public long  mRouteSize;

	/** "Size of the maneuver data in bytes."
	  */
	public long  mManeuverSize;

	/** "Size of the highlight data in bytes."
	  */
	public long  mHighlightSize;
}
