package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.NetworkUsageMode;

import java.util.Set;

/**
Acts as a generic interface for many safety alerts providers.

A safety alerts provider should implement concrete functions to:

(1) Return the list of alert types this provider supports.
(2) Return the alert data structure corresponding to a specified alert ID
    handle.
(3) Configure/enable/disable updates for a specific alert type.
(4) Set the current route and its position (optional).
(5) Set the network usage mode.
(6) Retrieve the time since the last database update.
(7) Update the time since the last database update.

@see	SafetyAlertsManager

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public interface ISafetyAlertsProvider extends ReferenceCountable
{
	/**
	Retrieve number of seconds passed since the last time a database update was 
	performed for this provider.
	
	@return	Number of seconds since the database was last updated for this 
			provider.
	*/
	public int getTimeSinceDbLastUpdated();
	
	/**
	Update the database timestamp recording the last database update time for this
	provider to the current time.
	
	@return	true if the time was successfully stored, false otherwise.
	*/
	public boolean updateTimeDbLastUpdated();
	
	/**
	Set whether the provider should update the alert categories.
	
	@param  eCategory: The alert categories whose enable state needs to be changed.
	@param	bEnable: true if the provider should be refreshed, false otherwise.
	*/
	public void configureUpdate(SafetyAlert.Type eCategory, boolean bEnable);
	
	/**
	Notify the provider of the current vehicle position and route.
	
	@param	route: Reference to the current route (only necessary if the
					provider will generate alerts in relation to the route).
	@param	geovehiclePosition: The current vehicle position.
	*/
	public void setRouteAndPosition(RouteResult route, GeographicCoord geovehiclePosition);
	
	/**
	Notify the provider of the current network usage mode.
	
	@param	networkUsageMode: The current network usage mode.
	*/
	public void setNetworkUsageMode(NetworkUsageMode networkUsageMode);

	/**
	Retrieve handle to specified safety alert.
	
	If the safety alert database does not currently contain the specified
	alert ID then a null handle is returned.
	
	@param	alertID: Alert ID of the alert to retrieve a handle for.
	
	@return	Handle to alert with corresponding alert ID (or a null handle if no 
			alert exists in the database with the specified alert ID).
	*/
	public SafetyAlert getSafetyAlert(long alertID);
	
	/**
	Retrieve the set of alert types which this instance of the provider is able
	to provide.
	
	@return Set of all alert types this provider is able to provide.
	*/
	public Set<SafetyAlert.Type> getSupportedAlertTypes();
};

/* -EML_CPP_END- */
