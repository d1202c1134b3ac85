package com.quanotra.EML.Navigation;

/** "Timings for route calculation."
  */
public final class RteCalcTiming
{
	static
	{
		initIDs();
	}


	/** "Constructor with default values: all times set to 0, queue sizes set to 0."
	  */
	public RteCalcTiming()
	{
		// Every long field already holds 0 by Java default before this call runs.
		nativeConstructor();
	}

	/**
	 * This constructor is private and has no Java caller in this class. The Void argument can only
	 * be null and only keeps this signature apart from the public constructor.
	 */
	private RteCalcTiming(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id)
	{
		nativeConstructor(zero_args, native_id);
	}


	/**
	 * Static, because the static block calls it before any instance exists.
	 */
	private static native void initIDs();

	private native void nativeConstructor();

	private native void nativeConstructor(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id);


	/** "Total time spent on the client (milliseconds)."
	  */
	public long  mTotalClientTime;

	/** "Total time spent on the server (milliseconds)."
	  */
	public long  mTotalServerTime;

	/** "Time spent retrieving route data (milliseconds)."
	  */
	public long  mRouteTime;

	/** "Time spent retrieving maneuver data (milliseconds)."
	  */
	public long  mManeuverTime;

	/** "Time spent retrieving highlight data (milliseconds)."
	  */
	public long  mHighlightTime;

	/** "The size of the calculation queue (local)."
	  */
	public long  mCalcQueueSize;

	/** "The time that the last request spent in the calculation queue. Units: milliseconds."
	  */
	public long  mCalcQueueWaitTime;

	/** "The size of the request queue (remote)."
	  */
	public long  mBackendQueueSize;

	/** "The time that the last request spent in the backend queue. Units: milliseconds."
	  */
	public long  mBackendQueueWaitTime;
}
