package com.quanotra.EML.Navigation;

public final class TrafficProvider implements ITrafficProvider

{
	private TrafficProvider(int nativeId) { mNativeID = nativeId; }

	private native static void initIDs();

	native public boolean isSameAs(TrafficProvider trafficProvider);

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
	 * checkRelease runs while mNativeID still holds the handle, and only then is the handle
	 * zeroed.
	 */
	protected void finalize() { checkRelease(); mNativeID = 0; }

	// [FOR C++ USAGE]
	// Pointer to the corresponding native object
	@SuppressWarnings("unused")
	private int				mNativeID;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
