package com.quanotra.EML.Navigation;

import java.util.ArrayList;

/** "Encapsulates a vector of RouteUserPreferences."
  */
public class RouteUserPreferencesVector extends ArrayList<RouteUserPreferences>
	{
public RouteUserPreferencesVector()
	{
		super();
	}
	public RouteUserPreferencesVector(int capacity)
	{
		super(capacity);
	}

	/** "Returns whether the routing is done in Pedestrian mode. Returns True if the first RouteUserPreferences object is set to
	  * use pedestrian mode (i.e. the preset is Pedestrian or Bike), otherwise returns False."
	  * 
	  * @return a boolean to represent pedestrian mode for this vector.
	  */
	public boolean isInPedestrianMode()
	{
		// An empty vector returns false without touching index 0. Otherwise only the first entry
		// is consulted, and a null first entry throws NullPointerException.
		return size() >= 1 && get(0).isInPedestrianMode();
	}
}
