package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

/**
 * Implements both interfaces, so it is accepted by TW6AManager.addProvider and by the matching
 * TrafficManager.addProvider overload.
 */
public final class TW6AProvider implements ITrafficProvider, ReferenceCountable
{
	private TW6AProvider(int nativeId) { mNativeID = nativeId; }

	private native static void initIDs();

	native public boolean isSameAs(TW6AProvider tw6aProvider);

	@Override
	native public void enableNewEvents(boolean enable);

	@Override
	native public void setProperty(String key, String value);
	
	@Override
	native public void retain();
	
	@Override
	native public void release();

	@Override
	native public void logRefCount();

	private native void checkRelease();

	/**
	 * checkRelease sees the handle before it is zeroed, the same order as the other wrappers.
	 */
	protected void finalize() { checkRelease(); mNativeID = 0; }

	// [FOR C++ USAGE]
	// Pointer to the corresponding native object
	@SuppressWarnings("unused")
	private int				mNativeID;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
