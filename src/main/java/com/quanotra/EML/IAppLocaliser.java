/*
 * Contract an application implements to supply localised text: country names, fixed strings picked
 * by LocalisedStringID, and bearing, speed-limit and distance phrases for voice. An implementation
 * reaches native code by being wrapped in a NativeAdapter, whose constructor passes the localiser
 * to createNativeStub and whose finalize calls destroy. DistanceAndUnits is a pair of strings
 * fixed at construction, returned by getLocalisedVoiceDistanceAndUnits.
 */
package com.quanotra.EML;

public interface IAppLocaliser {

    /**
     * Ids for every localisable string. Ordinals follow declaration order, so inserting, removing
     * or reordering a constant shifts the ordinal of every later one; keep that in mind wherever
     * ids are stored or exchanged by number.
     */
    public enum LocalisedStringID {
        STRING_ID_TURN_AROUND,
        STRING_ID_RAMP,
        STRING_ID_UNNAMED_ROAD,
        STRING_ID_EXIT_NB,
        STRING_ID_EXIT,
        STRING_ID_ENTER,
        STRING_ID_NORTH,
        STRING_ID_NORTH_EAST,
        STRING_ID_EAST,
        STRING_ID_SOUTH_EAST,
        STRING_ID_SOUTH,
        STRING_ID_SOUTH_WEST,
        STRING_ID_WEST,
        STRING_ID_NORTH_WEST,
        STRING_ID_START,
        STRING_ID_TOLL_ROAD,
        STRING_ID_PROCEED_TO,
        STRING_ID_NEAR_TO_STREET_ABBREVIATED,
        STRING_ID_NEAR_TO_ADDRESS_ABBREVIATED,
        STRING_ID_LEAVE_MAJOR_ROAD,
        STRING_ID_HIGHLIGHTED_ROUTE,
        STRING_ID_ROUNDABOUT,
        STRING_ID_BOAT_FERRY,
        STRING_ID_FREEWAY,
        STRING_ID_CIRCLE,
        STRING_ID_WRONGWAY,
        STRING_ID_DEADEND,
        STRING_ID_ACCESS,
        STRING_ID_GUIDANCE_NEXT_DEST,
        STRING_ID_GUIDANCE_TRAFFIC_IMPROVED,
        STRING_ID_GUIDANCE_TRAFFIC_DETERIORATED,
        STRING_ID_GUIDANCE_TRAFFIC_CHANGED,
        STRING_ID_GUIDANCE_ROAD_CLOSURE_AHEAD,
        STRING_ID_GUIDANCE_ACCIDENT_AHEAD,
        STRING_ID_GUIDANCE_LANE_RESTRICTION_AHEAD,
        STRING_ID_GUIDANCE_ROAD_WORK_AHEAD,
        STRING_ID_GUIDANCE_WEATHER_AHEAD,
        STRING_ID_GUIDANCE_CONGESTION_AHEAD,
        STRING_ID_GUIDANCE_BETTER_ROUTE_FOUND,
        STRING_ID_GUIDANCE_OFFROAD_DEST_IN_DISTANCE,
        STRING_ID_GUIDANCE_ROUTE_CHANGED,
        STRING_ID_SPEED_LIMIT_CHANGED,
        STRING_ID_VOLUME_TEST,
        STRING_ID_ALERT_RED_LIGHT,
        STRING_ID_ALERT_RED_LIGHT_AND_SPEED,
        STRING_ID_ALERT_SPEED_FIXED,
        STRING_ID_ALERT_SPEED_MOBILE,
        STRING_ID_ALERT_SPEED_KNOWN_MOBILE,
        STRING_ID_ALERT_SPEED_COP_CAR,
        STRING_ID_ALERT_SPEED_COP_MOTORCYCLE,
        STRING_ID_ALERT_SPEED_LIVE_POLICE,
        STRING_ID_ALERT_SPEED_KNOWN_ENFORCEMENT,
        STRING_ID_ALERT_SPEED_TRAP_SCHOOL_ZONE,
        STRING_ID_ALERT_SPEED_TRAP_CONSTRUCTION,
        STRING_ID_ALERT_SPEED_AVERAGE,
        STRING_ID_ALERT_SPEED_CHECK,
        STRING_ID_ALERT_RAILROAD_CROSSING,
        STRING_ID_ALERT_ACCIDENT_BLACKSPOT,
        STRING_ID_ALERT_DANGEROUS_CURVE,
        STRING_ID_ALERT_SCHOOL_ZONE,
        STRING_ID_ALERT_SCHOOL_ZONE_POINT,
        STRING_ID_ALERT_SPEED_BUMP,
        STRING_ID_ALERT_EV_CHARGING,
        STRING_ID_ALERT_ROAD_HAZARD,
        STRING_ID_ALERT_CHILDREN_PLAYING,
        STRING_ID_ALERT_ACCIDENT,
        STRING_ID_ALERT_TRAFFIC_JAM,
        STRING_ID_ALERT_CONSTRUCTION_ZONE,
        STRING_ID_ALERT_BUSH_FIRE,
        STRING_ID_ALERT_FLOODED_ROAD,
        STRING_ID_ALERT_ICE_HAZARD,
        STRING_ID_ALERT_NARROW_BRIDGE,
        STRING_ID_ALERT_ROAD_CLOSED,
        STRING_ID_ALERT_ROAD_KILL,
        STRING_ID_ALERT_TOLL_BOOTH,
        STRING_ID_ALERT_AMBER_ALERT,
        STRING_ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING,
        STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING,
        STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE,
        STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_RIGHT,
        STRING_ID_ALERT_TRAFFIC_SIGN_PROTECTED_OVERTAKING_EXTRA_LANE_LEFT,
        STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_RIGHT,
        STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_LEFT,
        STRING_ID_ALERT_TRAFFIC_SIGN_LANE_MERGE_CENTRE,
        STRING_ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_PROTECTED,
        STRING_ID_ALERT_TRAFFIC_SIGN_RAILWAY_CROSSING_UNPROTECTED,
        STRING_ID_ALERT_TRAFFIC_SIGN_ROAD_NARROWS,
        STRING_ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_LEFT,
        STRING_ID_ALERT_TRAFFIC_SIGN_SHARP_CURVE_RIGHT,
        STRING_ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_LEFT,
        STRING_ID_ALERT_TRAFFIC_SIGN_WINDING_ROAD_STARTING_RIGHT,
        STRING_ID_ALERT_TRAFFIC_SIGN_START_OF_NO_OVERTAKING_TRUCKS,
        STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_OVERTAKING_TRUCKS,
        STRING_ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_UPWARDS,
        STRING_ID_ALERT_TRAFFIC_SIGN_STEEP_HILL_DOWNWARDS,
        STRING_ID_ALERT_TRAFFIC_SIGN_STOP_SIGN,
        STRING_ID_ALERT_TRAFFIC_SIGN_LATERAL_WIND,
        STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_WARNING,
        STRING_ID_ALERT_TRAFFIC_SIGN_RISK_OF_GROUNDING,
        STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_CURVE,
        STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_ALL_RESTRICTIONS,
        STRING_ID_ALERT_TRAFFIC_SIGN_GENERAL_HILL,
        STRING_ID_ALERT_TRAFFIC_SIGN_ANIMAL_CROSSING,
        STRING_ID_ALERT_TRAFFIC_SIGN_ICY_CONDITIONS,
        STRING_ID_ALERT_TRAFFIC_SIGN_SLIPPERY_ROAD,
        STRING_ID_ALERT_TRAFFIC_SIGN_FALLING_ROCKS,
        STRING_ID_ALERT_TRAFFIC_SIGN_SCHOOL_ZONE,
        STRING_ID_ALERT_TRAFFIC_SIGN_TRAMWAY_CROSSING,
        STRING_ID_ALERT_TRAFFIC_SIGN_CONGESTION_HAZARD,
        STRING_ID_ALERT_TRAFFIC_SIGN_ACCIDENT_HAZARD,
        STRING_ID_ALERT_TRAFFIC_SIGN_PRIORITY_OVER_ONCOMING_TRAFFIC,
        STRING_ID_ALERT_TRAFFIC_SIGN_YIELD_TO_ONCOMING_TRAFFIC,
        STRING_ID_ALERT_TRAFFIC_SIGN_CROSSING_WITH_PRIORITY_FROM_THE_RIGHT,
        STRING_ID_ALERT_TRAFFIC_SIGN_PEDESTRIAN_CROSSING,
        STRING_ID_ALERT_TRAFFIC_SIGN_YIELD,
        STRING_ID_ALERT_TRAFFIC_SIGN_NO_ENGINE_BRAKE,
        STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_NO_ENGINE_BRAKE,
        STRING_ID_ALERT_TRAFFIC_SIGN_NO_IDLING,
        STRING_ID_ALERT_TRAFFIC_SIGN_TRUCK_ROLLOVER,
        STRING_ID_ALERT_TRAFFIC_SIGN_LOW_GEAR,
        STRING_ID_ALERT_TRAFFIC_SIGN_END_OF_LOW_GEAR,
        STRING_ID_ALERT_TRUCK_TOLL_BOOTH,
        STRING_ID_ALERT_TRUCK_WEIGH_STATION,
        // weather
        STRING_ID_ALERT_WEATHER_FLOOD,
        STRING_ID_ALERT_WEATHER_TROPICAL,
        STRING_ID_ALERT_WEATHER_WINTER,
        STRING_ID_ALERT_WEATHER_MARINE,
        STRING_ID_ALERT_WEATHER_HIGH_WIND,
        // alerts - square signs
        STRING_ID_ALERT_SQUARE_RED_LIGHT,
        STRING_ID_ALERT_SQUARE_RED_LIGHT_AND_SPEED,
        STRING_ID_ALERT_SQUARE_SPEED_FIXED,
        STRING_ID_ALERT_SQUARE_SPEED_MOBILE,
        STRING_ID_ALERT_SQUARE_SPEED_KNOWN_MOBILE,
        STRING_ID_ALERT_SQUARE_SPEED_COP_CAR,
        STRING_ID_ALERT_SQUARE_SPEED_COP_MOTORCYCLE,
        STRING_ID_ALERT_SQUARE_SPEED_LIVE_POLICE,
        STRING_ID_ALERT_SQUARE_SPEED_KNOWN_ENFORCEMENT,
        STRING_ID_ALERT_SQUARE_SPEED_TRAP_SCHOOL_ZONE,
        STRING_ID_ALERT_SQUARE_SPEED_TRAP_CONSTRUCTION,
        STRING_ID_ALERT_SQUARE_SPEED_AVERAGE,
        STRING_ID_ALERT_SQUARE_SPEED_CHECK,
        STRING_ID_ALERT_SQUARE_RAILROAD_CROSSING,
        STRING_ID_ALERT_SQUARE_ACCIDENT_BLACKSPOT,
        STRING_ID_ALERT_SQUARE_DANGEROUS_CURVE,
        STRING_ID_ALERT_SQUARE_SCHOOL_ZONE,
        STRING_ID_ALERT_SQUARE_SCHOOL_ZONE_POINT,
        STRING_ID_ALERT_SQUARE_SPEED_BUMP,
        STRING_ID_ALERT_SQUARE_EV_CHARGING,
        STRING_ID_ALERT_SQUARE_ROAD_HAZARD,
        STRING_ID_ALERT_SQUARE_CHILDREN_PLAYING,
        STRING_ID_ALERT_SQUARE_ACCIDENT,
        STRING_ID_ALERT_SQUARE_TRAFFIC_JAM,
        STRING_ID_ALERT_SQUARE_CONSTRUCTION_ZONE,
        STRING_ID_ALERT_SQUARE_BUSH_FIRE,
        STRING_ID_ALERT_SQUARE_FLOODED_ROAD,
        STRING_ID_ALERT_SQUARE_ICE_HAZARD,
        STRING_ID_ALERT_SQUARE_NARROW_BRIDGE,
        STRING_ID_ALERT_SQUARE_ROAD_CLOSED,
        STRING_ID_ALERT_SQUARE_ROAD_KILL,
        STRING_ID_ALERT_SQUARE_TOLL_BOOTH,
        /**
         * From here on the ids are no longer square-sign alerts: road directions, abbreviated
         * compass points, then unit names in full and abbreviated form.
         */
        STRING_ID_ROAD_LEFT,
        STRING_ID_ROAD_AHEAD,
        STRING_ID_ROAD_RIGHT,
        STRING_ID_NORTH_ABBREVIATED,
        STRING_ID_SOUTH_ABBREVIATED,
        STRING_ID_EAST_ABBREVIATED,
        STRING_ID_WEST_ABBREVIATED,
        /**
         * Unit ids come in two runs, full names then _ABBREVIATED forms, in the same order of
         * time, distance and speed, except for an extra HOURS_MINS entry among the abbreviated
         * times.
         */
        STRING_ID_UNIT_TIME_SECONDS,
        STRING_ID_UNIT_TIME_MINUTES,
        STRING_ID_UNIT_TIME_HOURS,
        STRING_ID_UNIT_DISTANCE_METERS,
        STRING_ID_UNIT_DISTANCE_KILOMETERS,
        STRING_ID_UNIT_DISTANCE_FEET,
        STRING_ID_UNIT_DISTANCE_YARDS,
        STRING_ID_UNIT_DISTANCE_MILES,
        STRING_ID_UNIT_SPEED_METERS_PER_SECOND,
        STRING_ID_UNIT_SPEED_KILOMETERS_PER_HOUR,
        STRING_ID_UNIT_SPEED_MILES_PER_HOUR,
        STRING_ID_UNIT_TIME_SECONDS_ABBREVIATED,
        STRING_ID_UNIT_TIME_MINUTES_ABBREVIATED,
        STRING_ID_UNIT_TIME_HOURS_MINS_ABBREVIATED,
        STRING_ID_UNIT_TIME_HOURS_ABBREVIATED,
        STRING_ID_UNIT_DISTANCE_METERS_ABBREVIATED,
        STRING_ID_UNIT_DISTANCE_KILOMETERS_ABBREVIATED,
        STRING_ID_UNIT_DISTANCE_FEET_ABBREVIATED,
        STRING_ID_UNIT_DISTANCE_YARDS_ABBREVIATED,
        STRING_ID_UNIT_DISTANCE_MILES_ABBREVIATED,
        STRING_ID_UNIT_SPEED_METERS_PER_SECOND_ABBREVIATED,
        STRING_ID_UNIT_SPEED_KILOMETERS_PER_HOUR_ABBREVIATED,
        STRING_ID_UNIT_SPEED_MILES_PER_HOUR_ABBREVIATED,
        /**
         * Kept last, so its ordinal equals the number of ids declared above it; adding an id after
         * it would break that equality.
         */
        STRING_ID_MAX
    }

    String getLocalisedCountryForISOCode(String sCountryCode);

    /**
     * This and getLocalisedVoiceString take the same id, so each id can have a spoken form
     * separate from its displayed form.
     */
    String getLocalisedString(LocalisedStringID msgID);
    String getLocalisedVoiceString(LocalisedStringID msgID);
    /**
     * Takes two angles and a road name; this interface fixes no units or ranges for the floats, so
     * callers and implementations must agree on them.
     */
    String getLocalisedBearingString(float fNorthBearing, float fHeading, String sRoadName);
    /**
     * cSpeed is a signed byte, so only values from -128 to 127 fit; a speed such as 130 cast to
     * byte arrives here as -126.
     */
    String getLocalisedVoiceSpeedLimit(byte cSpeed, boolean bIsMetric);
    /**
     * Returns one string, while getLocalisedVoiceDistanceAndUnits takes the same float and returns
     * distance and unit as separate strings in a DistanceAndUnits.
     */
    String getLocalisedVoiceDistance(float fDistance);
    DistanceAndUnits getLocalisedVoiceDistanceAndUnits(float fDistance);

    /**
     * An implementation can build this as new NativeAdapter(this), which hands itself to
     * createNativeStub.
     */
    NativeAdapter getNativeAdapter();

    /**
     * Member classes of an interface are implicitly public and static, so this needs no outer
     * instance. Both fields are set only by the constructor and have no setters, so the pair never
     * changes after creation; null inputs are stored and returned as null.
     */
    public class DistanceAndUnits {

        private String mDistance;
        private String mUnits;

        public DistanceAndUnits(String distance, String units) {
            mDistance = distance;
            mUnits = units;
        }

        public String getDistance() {
            return mDistance;
        }

        public String getUnits() {
            return mUnits;
        }
    }

    /**
     * Bridges an IAppLocaliser to native code: construction passes the localiser to
     * createNativeStub, and finalize calls destroy when the collector reclaims the adapter.
     * initIDs runs once at class initialization, so it precedes both.
     */
    public static class NativeAdapter {

        private int mNativeID;

        public NativeAdapter(IAppLocaliser pAppLocaliser) {
            createNativeStub(pAppLocaliser);
        }

        /**
         * The JVM runs finalize at most once per object and only when the collector gets to it, so
         * this destroy may come long after the adapter becomes unreachable.
         */
        @Override
        protected void finalize() {
            destroy();
        }

        private native int createNativeStub(IAppLocaliser pAppLocaliser);

        /**
         * destroy is public, so it can also be called directly before collection, not only from
         * finalize.
         */
        public native void destroy();

        private static native void initIDs();

        static {
            initIDs();
        }

    }

}
