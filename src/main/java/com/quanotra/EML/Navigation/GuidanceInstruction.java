package com.quanotra.EML.Navigation;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.BitmapSurface;
import com.quanotra.EML.Location;

/**
 * Manages lifetime of a guidance instruction.
 */
public final class GuidanceInstruction implements ReferenceCountable {

    /**
     * Handle to the native instruction. Instances come back from calls such as
     * GuidanceInfo.getInstruction.
     */
    private int mNativeID;

    static {
        initIDs();
    }

    /**
     * This is the only constructor, and it is private, so Java code outside this class cannot
     * create an instruction.
     */
    private GuidanceInstruction(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * checkRelease runs while the id is still set, then the id is cleared.
     */
    @Override
    protected void finalize() {
        checkRelease();
        mNativeID = 0;
    }

    private native void checkRelease();

    private static native void initIDs();

    /**
     * The boolean return reports the draw result. The same holds for drawVisualLaneGuidance.
     */
    public native boolean drawTurnPictorial(BitmapSurface surface, IconTheme theme);

    public native boolean drawVisualLaneGuidance(BitmapSurface surface, IconTheme theme);

    public native Location getDestination();

    public native String getInstructionString();

    public native Direction getDirection();

    public native GeographicCoord getLatLong();

    public native String getPostfix();

    public native String getPrefix();

    public native boolean hasTurnPictorial();

    public native boolean hasVisualLaneGuidance();

    public native boolean isAvoidable();

    public native boolean isMajorManeuver();

    public native boolean isSameAs(GuidanceInstruction other);

    @Override
    public native void logRefCount();

    public native Type getType();

    @Override
    public native void release();

    @Override
    public native void retain();

    /**
     * Returned by getDirection.
     */
    public enum Direction {
        /**
         * The instruction is to the left.
         */
        DIRECTION_LEFT,
        /**
         * The instruction is to the right.
         */
        DIRECTION_RIGHT,
        /**
         * The instruction is straight on.
         */
        DIRECTION_CENTER
    }

    /**
     * Returned by getType.
     */
    public enum Type {
        /**
         * Continue straight and keep on the current road.
         */
        TYPE_STRAIGHT,
        /**
         * Take a slight turn at a junction.
         */
        TYPE_SLIGHT_TURN,
        /**
         * Take a turn at a junction.
         */
        TYPE_TURN,
        /**
         * Take a sharp turn at a junction.
         */
        TYPE_HARD_TURN,
        /**
         * Make a 180 degree turn.
         */
        TYPE_U_TURN,
        /**
         * Merge onto another road.
         */
        TYPE_MERGE,
        /**
         * Take an exit onto another road.
         */
        TYPE_EXIT,
        /**
         * Enter and exit a roundabout.
         */
        TYPE_ROUNDABOUT,
        /**
         * Proceed to a road.
         */
        TYPE_PROCEED_TO_ROAD,
        /**
         * Exit to off-road.
         */
        TYPE_EXIT_TO_OFFROAD,
        /**
         * Via point.
         */
        TYPE_WAYPOINT,
        /**
         * Final destination.
         */
        TYPE_DESTINATION
    }

    /**
     * Icon theme information for junction pictorials and lane guidance
     */
    public static final class IconTheme {

        static {
            initIDs();
        }

        public IconTheme() {
            nativeConstructor();
        }

        private static native void initIDs();

        private native void nativeConstructor();

        /**
         * Plain public fields, set directly by the caller before the theme is passed to the draw
         * methods.
         */
        public boolean mCardinalOnly;
        public boolean mPremultiplyAlpha;
        /**
         * The colours are held as long values and are not interpreted in Java.
         */
        public long mRoadHighlightColour;
        public long mRoadBgColour;
        public long mBgColour;
        public long mArrowColour;
        public long mOutlineColour;

    }

}
