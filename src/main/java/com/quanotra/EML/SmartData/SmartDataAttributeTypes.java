/*
 * Collects the value types shared with this package's event builders. There are enums, of which
 * RoutePresets, RoadTypes, PowerSources and NetworkTypes appear as builder setter arguments. There
 * are also six static nested holder classes, each exposing one public data field and built by
 * native constructors. The outer class follows the builders' pattern: an int mNativeID, retain and
 * release reference counting, and a finalize that calls checkRelease before clearing the ID.
 */
package com.quanotra.EML.SmartData;

import com.quanotra.Common.ReferenceCountable;

public final class SmartDataAttributeTypes implements ReferenceCountable
{
    /**
     * Stays 0, Java's int default, unless the private int constructor or native code sets it;
     * finalize returns it to 0.
     */
    private int mNativeID;
    private static native void initIDs();
    static { initIDs(); }

    private SmartDataAttributeTypes(int id) { mNativeID = id; }
    public native boolean isSameAs(SmartDataAttributeTypes x);
    public native void release();
    public native void retain();
    private native void checkRelease();
    protected void finalize()
    {
        checkRelease();
        mNativeID = 0;
    }
    public native void logRefCount();

    private native void nativeConstructor();
    /**
     * Unlike the builders, construction needs no Engine; all setup is left to nativeConstructor.
     */
    public SmartDataAttributeTypes()
    {
        nativeConstructor();
    }


    // public inner classes
    public enum SquareInteractions
    {
        TAP,
        ROLL_UP,
        ROLL_DOWN
    }

    public enum SearchLocationReferences
    {
        SEARCH_LOC_REF_NEARBY,
        SEARCH_LOC_REF_NEAR,
        SEARCH_LOC_REF_ALONG_ROUTE,
        SEARCH_LOC_REF_DESTINATION
    }

    /**
     * Ordinals follow declaration order: ROUTE_PRESET_FASTEST is 0, ROUTE_PRESET_BICYCLE is 5 and
     * ROUTE_PRESET_AVOID_FREEWAYS is 7. Inserting or reordering constants shifts the ordinal of
     * every constant after the change.
     */
    public enum RoutePresets
    {
        ROUTE_PRESET_FASTEST,
        ROUTE_PRESET_SHORTEST,
        ROUTE_PRESET_EASIEST,
        ROUTE_PRESET_ECONOMICAL,
        ROUTE_PRESET_PEDESTRIAN,
        ROUTE_PRESET_BICYCLE,
        ROUTE_PRESET_PREFER_FREEWAYS,
        ROUTE_PRESET_AVOID_FREEWAYS
    }

    /**
     * Holds 23 constants, so ordinals run from 0 for ROAD_TYPE_OFFROAD to 22 for ROAD_TYPE_OTHER.
     */
    public enum RoadTypes
    {
        ROAD_TYPE_OFFROAD,
        ROAD_TYPE_FREEWAY,
        ROAD_TYPE_FERRY,
        ROAD_TYPE_BRIDGE,
        ROAD_TYPE_TUNNEL,
        ROAD_TYPE_PEDESTRIAN,
        ROAD_TYPE_MULTI_CARRIAGEWAY,
        ROAD_TYPE_SINGLE_CARRIAGEWAY,
        ROAD_TYPE_ROUNDABOUT,
        ROAD_TYPE_PARKING,
        ROAD_TYPE_GARAGE,
        ROAD_TYPE_UNSTRUCTURED,
        ROAD_TYPE_SLIP_PARALLEL,
        ROAD_TYPE_SERVICE,
        ROAD_TYPE_ENTR_EXIT_CAR_PARK,
        ROAD_TYPE_TRAFFIC_FIGURE,
        ROAD_TYPE_AUTHORITIES,
        ROAD_TYPE_CONNECTOR,
        ROAD_TYPE_CUL_DE_SAC,
        ROAD_TYPE_SLIP_GRADE_SEPARATED,
        ROAD_TYPE_SLIP_CROSSING_AT_GRADE,
        ROAD_TYPE_SLIP_MAJOR_MINOR,
        ROAD_TYPE_OTHER
    }

    public enum PowerSources
    {
        POWER_SOURCE_AC,
        POWER_SOURCE_USB,
        POWER_SOURCE_BATTERY,
        POWER_SOURCE_OTHER
    }

    public enum NetworkTypes
    {
        NETWORK_TYPE_WIFI,
        NETWORK_TYPE_BLUETOOTH,
        NETWORK_TYPE_MOBILE,
        NETWORK_TYPE_NONE
    }













    /**
     * Within SmartDataAttributeTypes this class shadows java.lang.String. Each unqualified String
     * in the enclosing body therefore means this nested class, including the parameter of
     * String(String x), the field mString and Geometry's members. Code outside names it
     * SmartDataAttributeTypes.String.
     */
    public static final class String
    {
        /**
         * Each nested holder runs its own initIDs when that class is first loaded, separately from
         * the outer class's initializer.
         */
        private static native void initIDs();
        static { initIDs(); }

        private native void nativeConstructor();
        public String()
        {
            nativeConstructor();
        }

        private native void nativeConstructor(String x);
        public String(String x)
        {
            nativeConstructor(x);
        }

        private native void nativeConstructor(Void ignore, int id);
        /**
         * Void admits only null, so ignore is always null. The extra leading parameter keeps this
         * overload's signature apart from the public one-argument constructors, such as
         * Integer(int x) and Boolean(int i).
         */
        private String(Void ignore, int id)
        {
            nativeConstructor(ignore, id);
        }

        // public data fields
        public String mString;
    }







    /**
     * The value is an int in mBoolean rather than a Java boolean. Like its siblings, this holder
     * has no mNativeID, retain or release.
     */
    public static final class Boolean
    {
        private static native void initIDs();
        static { initIDs(); }

        private native void nativeConstructor();
        public Boolean()
        {
            nativeConstructor();
        }

        private native void nativeConstructor(int i);
        public Boolean(int i)
        {
            nativeConstructor(i);
        }

        private native void nativeConstructor(Void ignore, int id);
        private Boolean(Void ignore, int id)
        {
            nativeConstructor(ignore, id);
        }

        // public data fields
        public int mBoolean;
    }








    public static final class Integer
    {
        private static native void initIDs();
        static { initIDs(); }

        private native void nativeConstructor();
        public Integer()
        {
            nativeConstructor();
        }

        private native void nativeConstructor(int x);
        public Integer(int x)
        {
            nativeConstructor(x);
        }

        private native void nativeConstructor(Void ignore, int id);
        private Integer(Void ignore, int id)
        {
            nativeConstructor(ignore, id);
        }

        // public data fields
        public int mInteger;
    }






    /**
     * The constructors hand the double to native code and never assign mFloating in Java, so the
     * field's content comes from the native side.
     */
    public static final class Floating
    {
        private static native void initIDs();
        static { initIDs(); }

        private native void nativeConstructor();
        public Floating()
        {
            nativeConstructor();
        }

        private native void nativeConstructor(double x);
        public Floating(double x)
        {
            nativeConstructor(x);
        }

        private native void nativeConstructor(Void ignore, int id);
        private Floating(Void ignore, int id)
        {
            nativeConstructor(ignore, id);
        }

        // public data fields
        public double mFloating;
    }








    public static final class Binary
    {
        private static native void initIDs();
        static { initIDs(); }

        private native void nativeConstructor();
        public Binary()
        {
            nativeConstructor();
        }

        private native void nativeConstructor(byte[] x);
        public Binary(byte[] x)
        {
            nativeConstructor(x);
        }

        private native void nativeConstructor(Void ignore, int id);
        private Binary(Void ignore, int id)
        {
            nativeConstructor(ignore, id);
        }

        // public data fields
        public byte[] mBinary;
    }








    /**
     * Because of the shadowing, a Geometry's value is a SmartDataAttributeTypes.String holder, and
     * Geometry(String x) must be given one rather than text.
     */
    public static final class Geometry
    {
        private static native void initIDs();
        static { initIDs(); }

        private native void nativeConstructor();
        public Geometry()
        {
            nativeConstructor();
        }

        private native void nativeConstructor(String x);
        public Geometry(String x)
        {
            nativeConstructor(x);
        }

        private native void nativeConstructor(Void ignore, int id);
        private Geometry(Void ignore, int id)
        {
            nativeConstructor(ignore, id);
        }

        // public data fields
        public String mGeometry;
    }
}
