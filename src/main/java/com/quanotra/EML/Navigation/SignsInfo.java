package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;

public final class SignsInfo implements ReferenceCountable
{
	/**
	 * Private, so instances come only from native code, which passes the handle of the object
	 * being wrapped.
	 */
	private SignsInfo(int nativeID) { mNativeID = nativeID; }

	private native static void initIDs();

	native public boolean isSameAs(SignsInfo info);
	native public short getNumSigns();
	native public short getActiveSignIdx();
	native public Sign getSign(short index);

	// Reference counting controls
	
	// Increments the reference count and ties object lifetime to C++ layer
	native public void retain();
	
	// Decrements the reference count and unties object lifetime from C++ layer
	native public void release();
	
	// Logs the current reference count
	native public void logRefCount();

	// Garbage collection checker to clean up when the Java object is released
	private native void checkRelease();

	/**
	 * checkRelease runs while mNativeID still holds the handle, and only after that is the handle
	 * cleared.
	 */
	protected void finalize() { checkRelease(); mNativeID = 0; }

	// [FOR C++ USAGE]
	// Pointer to the corresponding native object
	@SuppressWarnings("unused")
	private int				mNativeID;

	// Static initialization of IDs for access to native class members from C++
	static { initIDs(); }
}
