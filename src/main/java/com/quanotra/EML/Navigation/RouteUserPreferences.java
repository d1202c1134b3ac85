package com.quanotra.EML.Navigation;

import java.util.List;

/** "This class more or less mirrors cz_dictionary::RouteUserPreferences. It represents the user's preferences when calculating
  * routes. A route calculation command is made up of a destination and information about various modes to do with routing, and
  * one or more objects of this class should be included.
  */
public final class RouteUserPreferences
{
	/** "Routing preset. Decides how to treat various road types when calculating route."
	  */
	public enum Preset
	{
		/** "Route calculation is optimised so that the estimated time of arrival is as early as possible."
		  */
		PRESET_CAR_FASTEST,
		/** "Route calculation is optimised so that the route length is as short as possible (rather than the fastest time)"
		  */
		PRESET_CAR_SHORTEST,
		/** "The easiest way to drive."
		  */
		PRESET_CAR_EASIEST,
		/** "Route calculation is optimised to minimise fuel consumption"
		  */
		PRESET_CAR_ECONOMICAL,
		/** "Preset for pedestrian calculation."
		  */
		PRESET_PEDESTRIAN,
		/** "Vehicle using cycle paths."
		  */
		PRESET_BIKE,
		/** "The easiest way to drive, preferring freeways."
		  */
		PRESET_PREFER_FREEWAYS,
		/** "Routes will be calculated to avoid freeways."
		  */
		PRESET_AVOID_FREEWAYS,
		/** internal count
		  */
		PRESET_COUNT
	}


	/**
	 * The static block runs once, when the class is first initialised. The language guarantees
	 * this happens before any constructor or native method of this class is entered from Java.
	 */
	static
	{
		// If this call throws, class initialisation fails and every later use of the class fails
		// with NoClassDefFoundError; it is not retried.
		initIDs();
	}


	/** "Construct a new object with default values. By default, travelling mode is set to driving a car on roads and preset type
	  * is set to Fastest."
	  */
	public RouteUserPreferences()
	{
		// The Java body assigns no field. Any field the native call leaves untouched keeps its
		// Java default: null for the enum, object and list fields, and false for the booleans.
		nativeConstructor();
	}

	/**
	 * This constructor is private and no Java code in this class calls it, so only reflective or
	 * native code can construct through it. The Void parameter can only ever be null. It exists
	 * solely so this signature differs from the public no-argument constructor.
	 */
	private RouteUserPreferences(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id)
	{
		// native_id is passed through unchanged; the Java side neither checks nor stores it.
		nativeConstructor(zero_args, native_id);
	}


	/**
	 * Must stay static, because the static block calls it before any instance exists.
	 */
	private static native void initIDs();

	/**
	 * This overload is used by the public constructor. A native method is bound by its name and
	 * parameter types, so changing either here without matching native code gives
	 * UnsatisfiedLinkError at the first call.
	 */
	private native void nativeConstructor();

	/**
	 * Differs from the overload above only by its parameters; keep Void first and int second so
	 * the binding still matches.
	 */
	private native void nativeConstructor(
		Void  zero_args,  // distinguish from public zero-args constructor
		int   native_id);


	/** "Tests whether route calculation should be done in a pedestrian mode. If the preset is Pedestrian or Bike, then this
	  * function returns true."
	  * 
	  * @return a boolean to represent pedestrian mode for this preference.
	  */
	public native boolean isInPedestrianMode();

	/** "Tests whether the vehicle type to be used will avoid routes containing the given road type."
	  * 
	  * @param road_type - road type to query
	  * 
	  * @return a boolean to represent whether this vehicle type will avoid the given road type.
	  */
	public native boolean isAvoid(
		RoadType  road_type);

	/** "Tests whether the vehicle type to be used will warn when starting a route containing the given road type."
	  * 
	  * @param road_type - road type to query
	  * 
	  * @return a boolean to represent whether this vehicle type will warn when starting a route containing the given road type.
	  */
	public native boolean isWarn(
		RoadType  road_type);


	/** "Route calculation preset. By default, travelling mode is set to driving a car on roads and preset type is set to
	  * Fastest."
	  */
	public Preset  mPreset;

	/** "If set to true, the map's own vehicle profile will be used for route calculation (if present)."
	  */
	public boolean  mUseVehicleProfile;

	/** "Vehicle profile (a list of vehicle attributes which are used instead of default values). Note that vehicle
	  * attributes within this profile are currently only used for routing and not driver information."
	  */
	public VehicleProfile  mVehicleProfile;

	/** "Access type for routing. By default, this is set to access on road for cars."
	  */
	public AccessType  mAccessType;

	/** "The speed, size, weight and other attributes of the vehicle."
	  */
	public VehicleProfileRules  mVehicleProfileRules;

	/** "Road type preferences. By default, these follow the defaults for the travelling mode."
	  */
	public PrefType[]  mRoadTypePrefs;

	/** "Whether traffic data should be used in route calculation."
	  */
	public boolean  mUseTraffic;

	/** "Whether historical traffic data should be used in route calculation."
	  */
	public boolean  mUseHistoricalTraffic;

	/** "Whether to avoid U-turns in guidance."
	  */
	public boolean  mAvoidUTurns;

	/** "Whether to use time-of-day restrictions when calculating routes."
	  */
	public boolean  mUseTodRestrictions;

	/** "POIs (represented as unique IDs) to use when calculating a landmark-based guidance instruction."
	  */
	public List<Integer>  mLandmarkPOIs;


	/** "Road type preferences for route calculation. Indicates whether a route should be avoided or warned about if it contains
	  * a given road type."
	  */
	public enum PrefType
	{
		/** "Allow road type in route and never give a warning."
		  */
		PREF_TYPE_ALLOW,
		/** "Allow road type in route but give a warning when it is encountered."
		  */
		PREF_TYPE_ALLOW_WARN,
		/** "Try to avoid this road type where suitable alternate routes exist."
		  */
		PREF_TYPE_TRY_AVOID,
		/** "Avoid this road type in all cases (where possible)."
		  */
		PREF_TYPE_AVOID,
		/** "Preferred for routing even if length and time to destination are slightly increased."
		  */
		PREF_TYPE_PREFER,
		/** internal count
		  */
		PREFERENCE_TYPE_COUNT
	}


	/** "Road type. Each road type can be associated with a preference for a vehicle type."
	  */
	public enum RoadType
	{
		/** "Unsealed road."
		  */
		ROAD_TYPE_UNSEALED,
		/** "Toll road."
		  */
		ROAD_TYPE_TOLL,
		/** "Time-restricted area (e.g. Zone Piétonne)"
		  */
		ROAD_TYPE_LOCAL_RESTRICTION,
		/** "Ferry. It is recommended that this is always avoided, because disabling this route preference can result in significant
		  * route disconnections and consequently no route found."
		  */
		ROAD_TYPE_FERRY,
		/** "Motorway"
		  */
		ROAD_TYPE_MOTORWAY,
		/** "All wheel drive. This is a combined road type: it's true if any of the road types (within the bit-mask) are included in
		  * the route. The individual road type preferences are always checked. This is so that automatic off-road routing can be
		  * controlled for 'car' type vehicles. For other vehicle types, this preference is ignored."
		  */
		ROAD_TYPE_ALL_WHEEL,
		/** internal count
		  */
		ROAD_TYPE_COUNT
	}


	/** "Road access type. Used to choose which data to use during road network traversal, in order to mimic the access
	  * restrictions imposed on different travelling modes."
	  */
	public enum AccessType
	{
		/** "Cars and other passenger cars (not trucks or buses)."
		  */
		ACCESS_TYPE_AUTO,
		/** "Pedestrian."
		  */
		ACCESS_TYPE_PEDEST,
		/** "Trucks"
		  */
		ACCESS_TYPE_TRUCKS,
		/** "Delivery vehicles"
		  */
		ACCESS_TYPE_DELIVERY,
		/** "Buses"
		  */
		ACCESS_TYPE_BUS,
		/** "Taxis"
		  */
		ACCESS_TYPE_TAXIS,
		/** "Carpool vehicles in car pool lane"
		  */
		ACCESS_TYPE_CARPOOL,
		/** "Emergency vehicles"
		  */
		ACCESS_TYPE_EMERVEH,
		/** "Motorbikes"
		  */
		ACCESS_TYPE_MOTOR,
		/** "Bicycles"
		  */
		ACCESS_TYPE_BICYCLE,
		/** "Mountainbikes"
		  */
		ACCESS_TYPE_MTB,
		/** "Any vehicle"
		  */
		ACCESS_TYPE_ANY
	}


	/** "Landmark guidance POI types. Can be used when requesting a landmark-based guidance instruction."
	  */
	public enum LandmarkGuidancePOIType
	{
		/** "Bank"
		  */
		LANDMARK_BANK,
		/** "Cafe or Pub"
		  */
		LANDMARK_CAFE_OR_PUB,
		/** "Car Dealer"
		  */
		LANDMARK_CAR_DEALER,
		/** "Church"
		  */
		LANDMARK_CHURCH,
		/** "Fire Brigade"
		  */
		LANDMARK_FIRE_BRIGADE,
		/** "Golf Course"
		  */
		LANDMARK_GOLF_COURSE,
		/** "Hotel or Motel"
		  */
		LANDMARK_HOTEL_OR_MOTEL,
		/** "Mosque"
		  */
		LANDMARK_MOSQUE,
		/** "Museum"
		  */
		LANDMARK_MUSEUM,
		/** "Parking Garage"
		  */
		LANDMARK_PARKING_GARAGE,
		/** "Park and Recreational Area"
		  */
		LANDMARK_PARK_AND_RECREATIONAL_AREA,
		/** "Petrol Station"
		  */
		LANDMARK_PETROL_STATION,
		/** "Pharmacy"
		  */
		LANDMARK_PHARMACY,
		/** "Police Station"
		  */
		LANDMARK_POLICE_STATION,
		/** "Railway Station"
		  */
		LANDMARK_RAILWAY_STATION,
		/** "Restaurant"
		  */
		LANDMARK_RESTAURANT,
		/** "School"
		  */
		LANDMARK_SCHOOL,
		/** "Shop"
		  */
		LANDMARK_SHOP,
		/** "Synagogue"
		  */
		LANDMARK_SYNAGOGUE;

	};
}
