package com.quanotra.EML.Navigation;

/** Controls calculation of routes. */
public class RouteCalcPreferences {
	// ---------------------------------------------------------------------------
	private static native void initIDs();

	/**
	 * mRerouteType has no Java initialiser, so it is null unless nativeConstructor sets it.
	 */
	public RouteCalcPreferences() {
		nativeConstructor();
	}

	private native void nativeConstructor();

	static {
		initIDs();
	}

	/**
	 * Ordinals are NO_REROUTE 0, FORCE_FULL_REROUTE 1 and TRY_QUICK_REROUTE 2. Reordering changes
	 * them.
	 */
	public enum RerouteType {
		NO_REROUTE, ///< No rerouting should be done. 
    FORCE_FULL_REROUTE, ///< Force a full rerouting. 
    TRY_QUICK_REROUTE ///< Try a quick reroute back to the remainder of the route. 
	};
	
	/** defines the manner in which the route gets updated */
	public RerouteType mRerouteType;

	/** indicates that any calculated route must avoid a U-turn at the start */
	public boolean mAvoidUTurnAtStart;
}
