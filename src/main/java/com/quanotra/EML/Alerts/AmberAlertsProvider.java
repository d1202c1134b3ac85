package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkUsageMode;

import java.util.Set;

/**
Implements Amber Alert safety alerts provider engine component.

<EMLOptional />

User must call the configureUpdate() function to configure which alert types
this data provider should be used to fetch, falling entirely on the user to avoid overlap 
with other valid providers.

@see ISafetyAlertsProvider, SafetyAlertsManager

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class AmberAlertsProvider implements ISafetyAlertsProvider, ReferenceCountable
{
	/* Internal data. */
	private int mNativeID;

	/**
	 * Private, so instances come from AmberAlertsProviderFactory.getSafetyAlertsProvider(). This
	 * is not a SafetyAlertsProvider, so register it through the
	 * SafetyAlertsManager.addProvider(AmberAlertsProvider) overload.
	 */
	private AmberAlertsProvider(int nativeID)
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
	Do a search for the configured set of safety alerts (see configureUpdate()).
	*/
	public native void doSearch();
	
	/**
	 * The methods from here to getSupportedAlertTypes() implement ISafetyAlertsProvider.
	 * doSearch() above is not part of that interface, so code holding only the interface cannot
	 * start a search.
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

	public native boolean isSameAs(AmberAlertsProvider otherProvider);
};

/* -EML_CPP_END- */
