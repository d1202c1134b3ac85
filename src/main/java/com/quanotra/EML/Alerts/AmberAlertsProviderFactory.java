package com.quanotra.EML.Alerts;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.LocationResolver;
import com.quanotra.EML.Searching.QuareRexSearchFactory;

/**
Allows creation of an Amber Alerts safety alerts provider engine component.

<EMLOptional />

@see	AmberAlertsProvider, ISafetyAlertsProvider.

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class AmberAlertsProviderFactory implements ReferenceCountable
{
	/* Internal data. */
	private int mNativeID;

	/**
	 * Private. Outside code creates factories only through the public (search, resolver)
	 * constructor.
	 */
	private AmberAlertsProviderFactory(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	/**
	Creates a new Amber Alert safety alerts provider factory given a search and location 
	resolver instance.
	
	@param	search: The search module instance use in gathering Amber Alerts information.
	@param	resolver: The location resolver engine component to use.
	*/
	public AmberAlertsProviderFactory(QuareRexSearchFactory search, LocationResolver resolver)
	{
		// Java code on this path never assigns mNativeID. Any handle it holds afterwards comes
		// from nativeConstructor().
		nativeConstructor(search, resolver);
	}
	
	private native void nativeConstructor(QuareRexSearchFactory search, LocationResolver resolver);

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
	Obtain a new Amber Alert safety alerts provider instance.
	
	@return		Handle to a new Amber Alert safety alerts provider.
	*/
	public native AmberAlertsProvider getSafetyAlertsProvider();

	//------------------------------------------------------------------------
	// IReferenceCountable implementation.
	
	static
	{
		// Runs before any constructor or static method of the class, so native setup precedes
		// every native call, including nativeConstructor().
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
	AmberAlertsProviderFactory may (at some later time) be deleted to free memory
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

	public native boolean isSameAs(AmberAlertsProviderFactory otherSafetyAlertsProviderFactory);
};

/* -EML_CPP_END- */
