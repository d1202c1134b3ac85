package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Engine;

/**
Allows creation of a QuareRexPhantomAlertsProvider.

<EMLOptional />

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class QuareRexPhantomAlertsProviderFactory implements ReferenceCountable
{
	/* Internal data. */
	private int mNativeID;

	/**
	 * Private. Outside code creates factories only through the public constructor that takes an
	 * Engine.
	 */
	private QuareRexPhantomAlertsProviderFactory(int nativeID)
	{
		mNativeID = nativeID;
	}

	/**
	Creates a new QuareRexPhantomAlertsProviderFactory instance.
	
	@param engine The engine to use.
	*/
	public QuareRexPhantomAlertsProviderFactory(Engine engine)
	{
		// Java code here never assigns mNativeID; any handle comes from nativeConstructor(). The
		// providers this factory returns are plain SafetyAlertsProvider objects, so they register
		// through SafetyAlertsManager.addProvider(SafetyAlertsProvider).
		nativeConstructor(engine);
	}

	private native void nativeConstructor(Engine engine);

	/**
	Release all resources associated to this factory handle.
	
	This function should be called once when you're finished with this factory
	handle.
	*/
	@Override
	protected void finalize()
	{
		// Check while the handle is still set, then clear it.
		checkRelease();
		mNativeID = 0;
	}

	private native void checkRelease();

	//------------------------------------------------------------------------
	
	/**
	Obtain a new QuareRexPhantomAlertsProvider instance.
	
	@return		Handle to a new QuareRexPhantomAlertsProvider.
	*/
	public native SafetyAlertsProvider getSafetyAlertsProvider();

	//------------------------------------------------------------------------
	// IReferenceCountable implementation.
	
	static
	{
		// Runs before any constructor or static method of the class, so native setup precedes
		// nativeConstructor().
		initIDs();
	}

	private static native void initIDs();

	/**
	Increment the strong reference count of this factory handle by 1.
	
	This ensures that the internal data associated to the provider factory is
	retained in memory (i.e. will not be deleted to free memory resources).
	
	@see	release()
	*/
	@Override
	public native void retain();
	
	
	/**
	Decrement the strong reference count of this factory handle by 1.
	
	If the reference count reaches 0, the internal data associated to the 
	provider factory may (at some later time) be deleted to free memory
	resources.
	
	@see	retain()
	*/
	@Override
	public native void release();
	
	
	/**
	Logs the current reference count (debug builds only).
	*/
	@Override
	public native void logRefCount();

	//----------------------------------------------------------------------------
	// Internal usage only.

	public native boolean isSameAs(QuareRexPhantomAlertsProviderFactory otherSafetyAlertsProviderFactory);
};

/* -EML_CPP_END- */
