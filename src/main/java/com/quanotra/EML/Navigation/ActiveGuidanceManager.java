package com.quanotra.EML.Navigation;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.EML.Location;
import com.quanotra.mutable.MutableBoolean;
import com.quanotra.mutable.MutableEnum;
import com.quanotra.mutable.MutableLong;
import com.quanotra.mutable.MutableShort;

import java.util.List;

/**
 * Manages active guidance and provides information on the current location along the active
 * route.
 */
public final class ActiveGuidanceManager {

    /**
     * Native handle. This class has no finalizer and is not ReferenceCountable, so it releases
     * nothing from Java.
     */
    private int mNativeID;

    static {
        // Runs once, before any native method of this class can be used.
        initIDs();
    }

    /**
     * This is the only constructor, and it is private, so instances cannot be created with new
     * from outside.
     */
    private ActiveGuidanceManager(int nativeID) {
        mNativeID = nativeID;
    }

    /**
     * Adds a guidance listener.
     * 
     * @param listener
     *            the listener
     */
    public void addListener(IActiveGuidanceListener listener) {
        // A null listener throws NullPointerException here, before any native call.
        addListener(listener.getNativeAdapter());
    }

    /**
     * Removes a guidance listener.
     * 
     * @param listener
     *            the listener
     */
    public void removeListener(IActiveGuidanceListener listener) {
        // Removal matches by the adapter from getNativeAdapter, so the listener must return the
        // same adapter it returned when it was added.
        removeListener(listener.getNativeAdapter());
    }

    /**
     * Receives the adapter rather than the listener. The adapter must not be destroyed while it is
     * still registered.
     */
    private native void addListener(IActiveGuidanceListener.NativeAdapter listener);

    private static native void initIDs();

    private native void removeListener(IActiveGuidanceListener.NativeAdapter listener);

    public native boolean acceptTrafficDetour();

    /**
     * Takes a square id, the same kind of id the ignoreSquareId lists below use.
     */
    public native void addRouteExclusion(long squareID);

    public native void addRouteManeuverExclusion(long maneuverId);

    /**
     * Same as the one-argument overload, with an added flag for exit exclusions.
     */
    public native void addRouteManeuverExclusion(long maneuverId, boolean isExit2Exclusion);

    /**
     * The distance is a plain long, with no range check in Java.
     */
    public native RouteExclusion calculateDistanceExclusion(long distance);

    public native boolean canSkipNextDestination();

    public native RouteDirector getActive();

    public native Config getConfig();

    public native void getGuidanceInfo(GuidanceInfo guidanceInfo);

    /**
     * The overloads add ignoreSquareId, factors and timeEstimate in turn. Each longer form extends
     * the shorter one.
     */
    public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> events);

    public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> events, List<Long> ignoreSquareId);

    public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> events, List<Long> ignoreSquareId, List<Float> factors);

    /**
     * timeEstimate is a holder object, so pass an existing MutableLong rather than null if the
     * estimate is to be read.
     */
    public native RouteDirector getMergedTrafficAlongLeg(List<TrafficEvent> events, List<Long> ignoreSquareId, List<Float> factors, MutableLong timeEstimate);

    /**
     * The value comes back through the MutableShort holder. The return value is a separate
     * boolean.
     */
    public native boolean getProgress(MutableShort progress);

    public native State getState();

    public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> events);

    public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> events, List<Long> ignoreSquareId);

    public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> events, List<Long> ignoreSquareId, List<Float> factors);

    public native RouteDirector getTrafficAlongLeg(List<TrafficEvent> events, List<Long> ignoreSquareId, List<Float> factors, MutableLong timeEstimate);

    public native RouteResult getTrafficDetour();

    public native boolean isDynamicGuidanceActive();

    public native boolean isSameAs(ActiveGuidanceManager other);

    public native void pause();

    public native boolean rejectTrafficDetour();

    public native DynamicGuidance.RepeatInstructionResult repeatLastVoiceInstruction();

    public native void resume();

    /**
     * Makes the given route director the active one. It can be read back with getActive.
     */
    public native void setActive(RouteDirector route);

    public native void setConfig(Config config);

    public native void setShowArchiveJunctionViews(boolean show);

    public native void setSpeakLandmark(boolean speakLandmark);

    public native void setSpeakRoadName(boolean speakRoadName);

    /**
     * Sets the same two flags that Config holds as mAutoRegisterTrafficDetours and
     * mCalculateTrafficDetours.
     */
    public native void setTrafficSettings(boolean autoRegisterTrafficDetours, boolean calculateTrafficDetours);

    public native RouteDirector skipNextDestination();

    /**
     * Returns a RouteDirector for the recalculation, built from the given preferences.
     */
    public native RouteDirector startRecalcWithPrefs(RouteUserPreferences prefs);

    /**
     * flags is a short and is passed as is; its bits are not interpreted in Java.
     */
    public native RouteDirector startRecalcWithPrefs(RouteUserPreferences prefs, short flags);

    public native void update();

    /**
     * Fills the caller's GuidanceInfo. The no-argument update returns nothing to read.
     */
    public native void update(GuidanceInfo guidance);

    /**
     * Represents the state of active guidance.
     */
    public enum State {
        /**
         * Route guidance is not active.
         */
        STATE_INACTIVE,
        /**
         * Route guidance is calculating.
         */
        STATE_CALCULATING,
        /**
         * Route guidance is paused.
         */
        STATE_PAUSED,
        /**
         * Route guidance is normal.
         */
        STATE_NORMAL,
        /**
         * A via point has been reached.
         */
        STATE_VIA_POINT_REACHED,
        /**
         * The destination has been reached.
         */
        STATE_DESTINATION_REACHED,
        /**
         * The current road location is not known.
         */
        STATE_LOCATION_UNKNOWN,
        /**
         * A U-turn is required.
         */
        STATE_UTURN_REQUIRED,
        /**
         * The user has left the route.
         */
        STATE_LEFT_ROUTE,
        /**
         * The user has returned to the route.
         */
        STATE_BACK_ON_TRACK,
        /**
         * A traffic detour has been recommended, accept or reject the detour.
         */
        STATE_TRAFFIC_DETOUR
    }

    /**
     * Guidance configuration information.
     */
    public static final class Config {

        static {
            initIDs();
        }

        /**
         * Builds a fresh native-backed config, whose field values are set by the native side.
         */
        public Config() {
            nativeConstructor();
        }

        /**
         * Only null can be passed for a Void parameter, so jniShare is always null unless
         * reflection is used.
         */
        private Config(Void jniShare, int nid) {
            nativeConstructor(jniShare, nid);
        }

        private static native void initIDs();

        private native void nativeConstructor();

        private native void nativeConstructor(Void jniShare, int nid);

        /**
         * Indicates whether active guidance is allowed.
         */
        public boolean mActiveGuidanceAllowed;
        
        /**
         * Indicates whether traffic detours should be registered automatically.
         */
        public boolean mAutoRegisterTrafficDetours;

        /**
         * Indicates whether traffic detours should be calculated automatically.
         */
        public boolean mCalculateTrafficDetours;
        
        /**
         * Specifies the delay when attempting recalculation following a failed
         * back-on-track calculation.
         */
        public float mFailedBOTDelay;

        /**
         * Specifies the delay when attempting a recalculation for a traffic
         * detour following a failed calculation.
         */
        public float mFailedTrafficDetourDelay;
        
        /**
         * Specifies the maximum distance to be considered for the signpost
         * display.
         */
        public long mMaxSignpostDisplayDistance;
        
        /**
         * Specifies the max number of unforced back-on-track calcs allowed.
         */
        public long mMaxUnforcedBOTCount;

        /**
         * Specifies the minimum time to attempt back-on-track calculation.
         */
        public float mMinBOTTime;

        /**
         * Specifies the minimum leg time for a traffic detour to be considered.
         */
        public long mMinTrafficDetourLegTime;
        
        /**
         * Specifies the minimum time difference expected with a traffic detour for it to be considered acceptable.
         */
        public long mMinTrafficDetourTimeDifferenceBetter;
        
        /**
         * Specifies the minimum delay on leg time, to be considered worthy of triggering traffic detour calculation.
         */
        public long mMinTrafficImpactOnLeg;
        
        /**
         * Specifies the minimum improvement on leg time that must be displayed by the traffic detour to be considered acceptable.
         */
        public long mMinTrafficImprovementOnLeg;

        /**
         * Specifies the interval after re-calc that another re-calc is
         * required.
         */
        public float mRecalculateRouteInterval;

        /**
         * Specifies whether the route should be recalculated on error.
         */
        public boolean mRecalculateRouteOnError;

        /**
         * Specifies the time allowance for a U-turn.
         */
        public float mUTurnTimeAllowance;

        /**
         * Specifies the amount of time for which a back-on-track calc result
         * must be visible.
         */
        public float mVisibleBOTTime;
    }

    /**
     * Reference-counted snapshot of guidance state. Instance methods read it through mNativeID.
     */
    public static final class GuidanceInfo implements ReferenceCountable {

        private int mNativeID;

        static {
            initIDs();
        }

        /**
         * Wraps an existing native id without creating a new native object.
         */
        private GuidanceInfo(int nativeID) {
            mNativeID = nativeID;
        }

        /**
         * The id is cleared only after checkRelease, which still needs it.
         */
        @Override
        protected void finalize() {
            checkRelease();
            mNativeID = 0;
        }

        /**
         * Creates an empty native GuidanceInfo that update(GuidanceInfo) or reset can fill.
         */
        public GuidanceInfo() {
            nativeConstructor();
        }

        private native void checkRelease();

        private static native void initIDs();

        private native void nativeConstructor();

        /**
         * The index should lie below getDestinationCount(); it is not checked in Java.
         */
        public native Location getDestination(long inDestinationIx);

        public native long getDestinationCount();

        public native List<Location> getDestinations();

        public native List<Location> getDestinations(long inDestinationIx);

        /**
         * The index should lie below getInstructionCount(); it is not checked in Java.
         */
        public native GuidanceInstruction getInstruction(long inInstructionIx);

        /**
         * Use the same inUseOriginalInstructions value for getInstructionCount,
         * getNextInstructionIx and getInstruction, so that the indices refer to one list.
         */
        public native GuidanceInstruction getInstruction(long inInstructionIx, boolean inUseOriginalInstructions);

        public native long getInstructionCount();

        public native long getInstructionCount(boolean inUseOriginalInstructions);

        public native JunctionViewInfo getJunctionViewInfo();

        public native String getMileMarkerName();

        public native long getNextDestinationIx();

        public native long getNextInstructionIx();

        public native long getNextInstructionIx(boolean inUseOriginalInstructions);

        public native List<Location> getOrigDestinations();

        public native List<Location> getOrigDestinations(long inDestinationIx);

        public native RouteResult getRouteResult();

        public native SignsInfo getSignsInfo();

        public native State getState();

        /**
         * The results are written into the supplied holders. The method itself returns nothing.
         */
        public native void getTimeAndDistanceToEnd(MutableLong timeEstimate);

        public native void getTimeAndDistanceToEnd(MutableLong timeEstimate, MutableLong outDistance);

        public native void getTimeAndDistanceToInstruction(long inInstructionIx, MutableLong timeEstimate);

        public native void getTimeAndDistanceToInstruction(long inInstructionIx, MutableLong timeEstimate, MutableLong outDistance);

        public native void getTimeAndDistanceToInstruction(long inInstructionIx, MutableLong timeEstimate, MutableLong outDistance, boolean inUseOriginalInstructions);

        public native void getTimeAndDistanceToNextDestination(MutableLong timeEstimate);

        public native void getTimeAndDistanceToNextDestination(MutableLong timeEstimate, MutableLong outDistance);

        public native void getTimeToNextAlert(MutableLong timeEstimate);

        public native void getTimeToNextAlert(MutableLong timeEstimate, MutableEnum alertType);

        public native long getTrafficDelayToNextDest(MutableBoolean isQuantified);

        public native boolean hasUpcomingAJV();

        /**
         * The two-argument form also takes updatePriority; here it is left to the native side.
         */
        public native void highlightInstruction(int highlightId);

        public native void highlightInstruction(int highlightId, boolean updatePriority);

        public native boolean isSameAs(GuidanceInfo other);

        @Override
        public native void logRefCount();

        @Override
        public native void release();

        /**
         * Replaces the state and the route result in one call.
         */
        public native void reset(State state, RouteResult routeResult);

        @Override
        public native void retain();

        /**
         * Compares results, whereas isSameAs compares the native objects themselves.
         */
        public native boolean sameResultAs(GuidanceInfo other);

    }

}
