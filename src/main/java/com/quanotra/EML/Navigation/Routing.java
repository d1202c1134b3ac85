package com.quanotra.EML.Navigation;

/** "Enumerations related to route calculation."
  */
public class Routing
{
	/** "Warning generated during route calculation."
	  */
	public enum CalcWarning
	{
		/** "An intermediate destination lies on a restricted road"
		  */
		CALC_WARNING_RESTRICTED_INT_DEST,
		/** "The final destination lies on a restricted road"
		  */
		CALC_WARNING_RESTRICTED_FINAL_DEST,
		/** "All intermediate destinations had to be 'snapped' off the road in order to be reached"
		  */
		CALC_WARNING_SNAPPED_OFF_ROAD_INT_DESTS,
		/** "An intermediate destination lies off-road"
		  */
		CALC_WARNING_OFF_ROAD_INT_DEST,
		/** "Final destination lies off-road"
		  */
		CALC_WARNING_OFF_ROAD_FINAL_DEST,
		/** "An intermediate destination lies on a pedestrian area"
		  */
		CALC_WARNING_PEDESTRIAN_INT_DEST,
		/** "The final destination lies on a pedestrian area"
		  */
		CALC_WARNING_PEDESTRIAN_FINAL_DEST,
		/** "Route contains unsealed attributes"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_UNSEALED,
		/** "Route contains a toll"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL,
		/** "Route contains a time-restricted area"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_LOCAL_RESTRICTION,
		/** "Route contains a ferry crossing"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_FERRY,
		/** "Route contains a motorway"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_MOTORWAY,
		/** "Route contains an 'all wheel drive' only road"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_ALL_WHEEL,
		/** "Route contains U-turn instructions"
		  */
		CALC_WARNING_GUIDANCE_CONTAINS_U_TURN,
		/** "Route contains unavoidable toll road"
		  */
		CALC_WARNING_PATH_CONTAINS_ROAD_TYPE_TOLL_UNAVOIDABLE;

	};


	/** "Route calculation type. Different reasons for calculating routes."
	  */
	public enum CalcType
	{
		/** "Calculation which produces guidance - typically a full route calculation done when the user selects a destination."
		  */
		CALC_TYPE_FULL,
		/** "Calculation of a short distance route to get the user back on the original route."
		  */
		CALC_TYPE_BACK_ON_TRACK,
		/** "Calculation of a 'registered' route, which is a route calculated with a user-defined ID over the
		  * command interface."
		  */
		CALC_TYPE_REGISTERED,
		/** "A route calculation which is done in the background to obtain traffic data."
		  */
		CALC_TYPE_BACKGROUND_TRAFFIC,
		/** internal count
		  */
		CALC_TYPE_NUMBER
	}


	/** "Error code to indicate what went wrong during route calculation."
	  */
	public enum CalcError
	{
		/** "Error code has not been set"
		  */
		CALC_ERROR_NOT_SET,
		/** "Internal error during route calculation"
		  */
		CALC_ERROR_INTERNAL,
		/** "Out of memory."
		  */
		CALC_ERROR_OUT_OF_MEMORY,
		/** "Start location cannot be found on a road (too far from nearest road)."
		  */
		CALC_ERROR_BAD_START_LOCATION,
		/** "Destination location cannot be found on a road (too far from nearest road)."
		  */
		CALC_ERROR_BAD_DESTINATION,
		/** "The destination is inaccessible because all routes to it contain prohibited or restricted roads."
		  */
		CALC_ERROR_PROHIBITED,
		/** "Could not route because destination is too far from the start position (i.e. would create a 'ghost' route)."
		  */
		CALC_ERROR_DISTANCE_TOO_BIG,
		/** "No route found (e.g. inappropriate map or data)."
		  */
		CALC_ERROR_ROUTE_NOT_FOUND,
		/** "Guidance calculation failed."
		  */
		CALC_ERROR_GUIDANCE_CALC_FAILED,
		/** "Could not calculate route because of server connection problems but offline calculation is not allowed."
		  */
		CALC_ERROR_SERVER_CONNECTION,
		/** "Number of CalcError enums."
		  */
		CALC_ERROR_COUNT
	}


}
