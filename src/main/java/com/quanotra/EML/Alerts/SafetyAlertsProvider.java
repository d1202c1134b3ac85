package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkUsageMode;

import java.util.Set;

/**
Implements a safety alerts provider engine component.

<EMLOptional />

User must call the configureUpdate() function to configure its 
operation to support fetching of their collection of alert types.

If alert types overlap by provider and they are enabled then they will be
doubled up.

@see ISafetyAlertsProvider, SafetyAlertsManager

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class SafetyAlertsProvider implements ISafetyAlertsProvider
{
	/* Internal data. */
	private int mNativeID;

	/**
	 * Private, so instances come from a factory's getSafetyAlertsProvider(), such as
	 * POIAlertsProviderFactory's.
	 */
	private SafetyAlertsProvider(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	/**
	Release all resources associated to this provider handle.

	This function should be called once when you're finished with this provider
	handle.
	*/
	@Override
	protected void finalize()
	{
		// checkRelease() runs while mNativeID still holds the handle, and only then is the handle
		// cleared.
		checkRelease();
		mNativeID = 0;
	}

	private native void checkRelease();

	//------------------------------------------------------------------------
	// ISafetyAlertsProvider implementation.
	
	static
	{
		// Runs before any constructor or static method of the class, so native setup precedes
		// every native call.
		initIDs();
	}

	private static native void initIDs();

	/**
	 * ReferenceCountable is not listed on this class. It comes through ISafetyAlertsProvider,
	 * which extends it, so retain() and release() below still implement that interface.
	 */
	@Override
	public native int getTimeSinceDbLastUpdated();
	@Override
	public native boolean updateTimeDbLastUpdated();
	@Override
	public native void configureUpdate(SafetyAlert.Type eCategory, boolean bEnable);
	@Override
	public native void setRouteAndPosition(RouteResult route, GeographicCoord geoCurrentPos);
	@Override
	public native void setNetworkUsageMode(NetworkUsageMode networkUsageMode);
	@Override
	public native SafetyAlert getSafetyAlert(long lAlertID);
	@Override
	public native Set<SafetyAlert.Type> getSupportedAlertTypes();
	
	//----------------------------------------------------------------------------
	// IReferenceCountable implementation.
	
	/**
	Increment the strong reference count of this provider handle by 1.
	
	This ensures that the internal data associated to the provider is retained
	in memory (i.e. will not be deleted to free memory resources).
	
	@see	release()
	*/
	@Override
	public native void retain();
	
	
	/**
	Decrement the strong reference count of this provider handle by 1.
	
	If the reference count reaches 0, the internal data associated to the 
	provider may (at some later time) be deleted to free memory resources.
	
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

	public native boolean isSameAs(SafetyAlertsProvider otherProvider);
};

/* -EML_CPP_END- */
