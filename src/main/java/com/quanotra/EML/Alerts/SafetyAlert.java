/*
 * Holds one safety alert as plain public fields that native code fills in, with enums for the
 * alert's type, section position and enforcement time, and a nested speed-limit value. The class
 * and its nested SpeedLimit each register their native IDs in a static initializer before any
 * constructor runs. Java code cannot build a SafetyAlert itself, so instances come back from
 * native calls such as getSafetyAlert.
 */
package com.quanotra.EML.Alerts;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MutableKeyValuePairs;

/**
Contains fields for describing a safety alert entry.

<EMLTechnical />

<p>An information object published by the SafetyAlertsManager to
client code.</p>

*/
//----------------------------------------------------------------------
//.mitactag/* -EML_CPP_BEGIN- */

public final class SafetyAlert
{
	/**
	Type of alert.
	*/
	public enum Type
	{
		/**
		 * TYPE_UNKNOWN has ordinal 0, so every real alert type has an ordinal of at least 1.
		 */
		TYPE_UNKNOWN,
		
		TYPE_RED_LIGHT,
		TYPE_RED_LIGHT_AND_SPEED,
		TYPE_SPEED_FIXED,
		TYPE_SPEED_MOBILE,
		TYPE_SPEED_KNOWN_MOBILE,
		TYPE_SPEED_COP_CAR,
		TYPE_SPEED_COP_MOTORCYCLE,
		TYPE_SPEED_LIVE_POLICE,
		TYPE_SPEED_KNOWN_ENFORCEMENT,
		TYPE_SPEED_TRAP_SCHOOL_ZONE,
		TYPE_SPEED_TRAP_CONSTRUCTION,
		TYPE_SPEED_AVERAGE,
		TYPE_SPEED_CHECK,
		TYPE_DUI,
		
		TYPE_RAILROAD_CROSSING,
		TYPE_ACCIDENT_BLACKSPOT,
		TYPE_DANGEROUS_CURVE,
		TYPE_SCHOOL_ZONE,
		TYPE_SCHOOL_ZONE_POINT,
		TYPE_SPEED_BUMP,
		TYPE_EV_CHARGING,
		
		TYPE_ROAD_HAZARD,
		TYPE_CHILDREN_PLAYING,
		TYPE_ACCIDENT,
		TYPE_TRAFFIC_JAM,
		TYPE_CONSTRUCTION_ZONE,
		TYPE_BUSH_FIRE,
		TYPE_FLOODED_ROAD,
		TYPE_ICE_HAZARD,
		TYPE_NARROW_BRIDGE,
		TYPE_ROAD_CLOSED,
		TYPE_ROAD_KILL,
		
		TYPE_TOLL_BOOTH,
		
		TYPE_AMBER_ALERT,
		
		TYPE_TRAFFIC_SIGN_START_OF_NO_OVERTAKING,
		TYPE_TRAFFIC_SIGN_END_OF_NO_OVERTAKING,
		
		TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE,
		TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT,
		TYPE_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT,
		
		TYPE_TRAFFIC_SIGN_LANE_MERGE_RIGHT,
		TYPE_TRAFFIC_SIGN_LANE_MERGE_LEFT,
		TYPE_TRAFFIC_SIGN_LANE_MERGE_CENTRE,
		
		TYPE_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED,
		TYPE_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED,
		
		TYPE_TRAFFIC_SIGN_ROAD_NARROWS,
		
		TYPE_TRAFFIC_SIGN_SHARP_CURVE_LEFT,
		TYPE_TRAFFIC_SIGN_SHARP_CURVE_RIGHT,
		
		TYPE_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT,
		TYPE_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT,
		
		TYPE_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS,
		TYPE_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS,
		
		TYPE_TRAFFIC_SIGN_STEEP_HILL_UPWARDS,
		TYPE_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS,
		
		TYPE_TRAFFIC_SIGN_STOP_SIGN,
		TYPE_TRAFFIC_SIGN_LATERAL_WIND,
		TYPE_TRAFFIC_SIGN_GENERAL_WARNING,
		TYPE_TRAFFIC_SIGN_RISK_OF_GROUNDING,
		
		TYPE_TRAFFIC_SIGN_GENERAL_CURVE,
		TYPE_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS,
		TYPE_TRAFFIC_SIGN_GENERAL_HILL,
		TYPE_TRAFFIC_SIGN_ANIMAL_CROSSING,
		TYPE_TRAFFIC_SIGN_ICY_CONDITIONS,
		TYPE_TRAFFIC_SIGN_SLIPPERY_ROAD,
		
		TYPE_TRAFFIC_SIGN_FALLING_ROCKS,
		TYPE_TRAFFIC_SIGN_SCHOOL_ZONE,
		TYPE_TRAFFIC_SIGN_TRAMWAY_CROSSING,
		TYPE_TRAFFIC_SIGN_CONGESTION_HAZARD,
		TYPE_TRAFFIC_SIGN_ACCIDENT_HAZARD,
		
		TYPE_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC,
		TYPE_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC,
		
		TYPE_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT,
		TYPE_TRAFFIC_SIGN_PEDESTRIAN_CROSSING,
		TYPE_TRAFFIC_SIGN_YIELD,
		
		TYPE_TRAFFIC_SIGN_NO_ENGINE_BRAKE,
		TYPE_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE,
		
		TYPE_TRAFFIC_SIGN_NO_IDLING,
		TYPE_TRAFFIC_SIGN_TRUCK_ROLLOVER, 
		TYPE_TRAFFIC_SIGN_LOW_GEAR,
		TYPE_TRAFFIC_SIGN_END_OF_LOW_GEAR,
		
		TYPE_TRUCK_TOLL_BOOTH,
		TYPE_TRUCK_WEIGH_STATION,
		 
		TYPE_WEATHER_FLOOD,
		TYPE_WEATHER_TROPICAL,
		TYPE_WEATHER_WINTER,
		TYPE_WEATHER_MARINE,
		TYPE_WEATHER_HIGH_WIND,
		
		/**
		 * A count marker rather than an alert type: its ordinal equals the number of constants
		 * declared before it, TYPE_UNKNOWN included. Adding a constant above it raises that count
		 * and shifts the ordinals of every constant after the insertion point.
		 */
		TYPE_COUNT, // Including TYPE_UNKNOWN.
	};

	/**
	Alert section position.
	*/
	public enum SectionPosition
	{
		SECTION_NONE,
		SECTION_START,
		SECTION_END,
	};

	/**
	Alert enforcement time.
	*/
	public enum EnforcementTime
	{
		TIME_UNKOWN,
		TIME_ALWAYS,
		TIME_MORNING,
		TIME_EVENING,
		TIME_RUSH_HOUR,
		TIME_DAYTIME,

		/**
		 * Same counting scheme as TYPE_COUNT: six constants come before it, TIME_UNKOWN through
		 * TIME_DAYTIME, so its ordinal is 6.
		 */
		TIME_COUNT, // Including TIME_UNKOWN.
	};

	// Safety alert speed limit.
	public static final class SpeedLimit
	{
		/**
		 * The unit of this value depends on mKPH. For example, mSpeed 50 with mKPH true reads as
		 * 50 km/h.
		 */
		public short mSpeed;
		public boolean mKPH;

		/**
		 * Lets client code build a speed limit directly; the native side sets it up.
		 */
		public SpeedLimit()
		{
			nativeConstructor();
		}

		private native void nativeConstructor();

		/**
		 * Void has no instances, so this argument can only be null. It exists only to tell this
		 * native-wrapping overload apart from the public constructor.
		 */
		private SpeedLimit(Void dummy, int nativeID)
		{
			nativeConstructor(dummy, nativeID);
		}

		/**
		 * Runs once when the class is initialised, so the native IDs are registered before any
		 * constructor calls into native code.
		 */
		static
		{
			initIDs();
		}

		private static native void initIDs();

		private native void nativeConstructor(Void dummy, int nativeID);
	};

	/**
	 * The long alert ID that getSafetyAlert, queueAudioAlert and getDistanceAlongRoute take to
	 * look up this alert.
	 */
	public long mID;
	public long mUpdateTimeStamp;
	public Type mType;
	public short mQualityRating;
	public SectionPosition mSectionPosition;

	/**
	Alert position coordinate.
	*/
	public GeographicCoord mPos;

	// Optional.
	public short mHeading;

	// Optional.
	public EnforcementTime mEnforcementTime;

	// Optional.
	public SpeedLimit mSpeedLimit;

	// Optional.
	public String mRoadName;

	// Other alert fields specified in key-value pairs.
	public MutableKeyValuePairs mKeyValuePairs;

	/**
	 * This is the only constructor and it is private, so only native code creates SafetyAlert
	 * objects.
	 */
	private SafetyAlert(Void dummy, int nativeID)
	{
		nativeConstructor(dummy, nativeID);
	}

	static
	{
		initIDs();
	}

	private static native void initIDs();
	
	private native void nativeConstructor(Void dummy, int nativeID);
};

/* -EML_CPP_END- */
