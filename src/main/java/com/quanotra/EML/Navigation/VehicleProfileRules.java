package com.quanotra.EML.Navigation;

/**
 * Keeps no native handle and has no finalizer; the native constructor fills the flags.
 */
public final class VehicleProfileRules
{
	/**
	 * Void only sets this overload apart; null is its only possible value.
	 */
	private VehicleProfileRules(Void v, int nativeId) { nativeConstructor(v, nativeId); }
	private native static void initIDs();

	public VehicleProfileRules() { nativeConstructor(); }

	// Native initialization of the rules
	private native void nativeConstructor();
	private native void nativeConstructor(Void v, int nativeId);

	public boolean mUsePreferredRoutes;
	public boolean mConsiderLocalStreetsAsNoThroughTraffic;
	public boolean mPenalizeSharpTurns;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
