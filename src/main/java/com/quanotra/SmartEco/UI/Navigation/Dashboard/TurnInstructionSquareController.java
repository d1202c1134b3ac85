/*
 * Drives a dashboard Rolodex square that lists the upcoming turn instructions of active route
 * guidance, and falls back to the current street and compass heading while no instructions exist.
 * Guidance callbacks through onActiveRouteChange switch between two self-requeuing runnables
 * queued on InteractivityMediator: one refreshes the instruction list, the other refreshes the
 * direction view until instructions appear. updateList either shrinks the distances of the cached
 * entries or rebuilds the list from GuidanceInfo, renumbering the adapter so the entry on screen
 * stays put and then rolling toward the first real instruction. Roll callbacks drop leading
 * placeholder entries and schedule a timed roll back to the start. destroy undoes every
 * registration and queued update made by the constructor.
 */
package com.quanotra.SmartEco.UI.Navigation.Dashboard;

import android.content.SharedPreferences;
import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.quanotra.AppUtils.Strings.DistanceFormatter;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.DistanceRounder;
import com.quanotra.EML.Engine;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.INameAndAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.IActiveGuidanceListener;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.EML.RoundedDistance;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.InteractivityMediator.InteractivityMediator;
import com.quanotra.SmartEco.InteractivityMediator.RolodexUpdateQueue;
import com.quanotra.SmartEco.InteractivityMediator.RolodexUpdateRunnable;
import com.quanotra.SmartEco.SmartData.RecordSmartDataEvent;
import com.quanotra.SmartEco.UI.IResourceProvider;
import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.RolodexListener;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.mutable.MutableEnum;
import com.quanotra.mutable.MutableLong;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class TurnInstructionSquareController implements IActiveGuidanceListener, RolodexListener, DashboardSquareController, SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Host-side hooks: the controller never creates views or strings itself, it asks this
     * interface for inflated containers and the resource provider, and reports taps back through
     * it.
     */
    public interface AppInterface
    {
        class InstructionViewContainer
        {
            public View mInstructionView;
            public ImageView mInstructionTypeIconView;
            public TextView mInstructionRoadNameView;
            public TextView mInstructionDistanceAwayView;
            public TextView mInstructionDistanceAwayUnitView;
        }

        class DirectionContainer
        {
            public View mView;
            public TextView mStreetView;
            public TextView mDirectionView;
            /**
             * When true, updateDirectionView also hides the direction text without GPS and starts
             * the no-GPS drawable as a frame animation, so that drawable is cast to
             * AnimationDrawable.
             */
            public boolean  mAnimateNoGPSView;
            public ImageView mNoGPSView;
            public ImageView mVPIView;
        }

        void onInstructionTapped(long id, GeographicCoord location);
        void onCurrentLocationTapped();
        DirectionContainer inflateDirectionContainer();
        InstructionViewContainer inflateInsructionView(ViewGroup parent);
        IResourceProvider getResourceProvider();
    }

    /**
     * One entry of the square's list. Non-negative ids are instruction indices from GuidanceInfo;
     * the negative ids below mark placeholder or stale entries, which findFirstTargetIdx,
     * onRollCompleted and updateListDistances all treat as not real.
     */
    interface TurnInstructionProvider
    {
        long ID_ROUTE_CALCULATING = -2L;
        long ID_ROUTE_PAUSED = -3L;
        long ID_STALE_INSTRUCTION = -4L;

        String getDestinationString();
        long getDistance();
        int getIconDrawableID();
        long getId();
        GeographicCoord getLocation();
        /**
         * Lowers the distance shown for this entry; updateListDistances uses it for travel
         * progress and to push passed entries below zero.
         */
        void reduceDistance(long distance);
        void setStaleID();
    }

    private static final String LOG_TAG = "ManSquare";
    private static final int UPDATE_INTERVAL = 500;
    private static final int UPDATE_INTERVAL_DIRECTION = 1000;
    private static final int RETURN_TO_START_TIMEOUT = 5000;
    private static final boolean LOG_MESSAGES = false;

    /**
     * Used for the periodic refresh runnables; the return-to-start runnable uses the no-dedupe
     * inserter instead, after explicitly removing any earlier copy.
     */
    private static RolodexUpdateQueue.DupeDetectorInserter ROLODEX_QUEUE_DEDUPE_INSERTER = new RolodexUpdateQueue.DupeDetectorInserter(RolodexUpdateQueue.ANY_IN_QUEUE_DUPLICATES);
    private static RolodexUpdateQueue.DupeDetectorInserter ROLODEX_QUEUE_INSERTER_NO_DEDUPE = new RolodexUpdateQueue.DupeDetectorInserter(RolodexUpdateQueue.NO_DUPLICATES);

    /**
     * List refresh loop: each run requeues itself, so it keeps running until onActiveRouteChange
     * or destroy removes it from the mediator.
     */
    private final BaseUpdateRunnable mUpdateSelfRunable = new BaseUpdateRunnable() {
        @Override
        public void run() {
            InteractivityMediator.getInstance().setUpdatedRolodexVisible(mVisible);
            updateList(false);
            InteractivityMediator.getInstance().queueRolodexUpdateDelayed(this, ROLODEX_QUEUE_DEDUPE_INSERTER, UPDATE_INTERVAL);
        }
    };

    /**
     * Fires after the timeout scheduled in onRollCompleted and rolls back to the first real
     * instruction; onRollStarted cancels it whenever another roll begins.
     */
    private final BaseUpdateRunnable mReturnToStartRunable = new BaseUpdateRunnable() {
        @Override
        public void run() {
            InteractivityMediator.getInstance().setUpdatedRolodexVisible(mVisible);
            mSquare.roll(false, findFirstTargetIdx());
            mIsRolledAwayFromStart = false;
        }
    };

    /**
     * Direction refresh loop used while guidance has no instructions; as soon as instructions
     * exist it hands over to onActiveRouteChange, which removes this runnable and starts the list
     * loop, instead of requeuing itself.
     */
    private final BaseUpdateRunnable mUpdateDirectionRunable = new BaseUpdateRunnable() {
        @Override
        public void run() {
            InteractivityMediator.getInstance().setUpdatedRolodexVisible(mVisible);
            updateDirectionSquare();

            if (guidanceInstructionAvailable())
                onActiveRouteChange();
            else
                InteractivityMediator.getInstance().queueRolodexUpdateDelayed(this, ROLODEX_QUEUE_DEDUPE_INSERTER, UPDATE_INTERVAL_DIRECTION);
        }
    };

    /**
     * Read by position from the adapter, so any insert or removal at the front must be followed by
     * adapterRenumbered to keep the visible entry under the viewer.
     */
    private List<TurnInstructionProvider> mTurnInstructions = new LinkedList<>();
    /**
     * Set by every route change and consumed by the next updateList, forcing a full rebuild
     * instead of a distance-only update.
     */
    private final AtomicBoolean mRouteChangeForceUpdate = new AtomicBoolean(false);
    /**
     * Starts true so the first list build ignores whatever position the square reports; set again
     * whenever guidance has no instructions.
     */
    private final AtomicBoolean mHasBeenOffRouteSinceListUpdate = new AtomicBoolean(true);
    private final AppInterface mAppInterface;

    /**
     * Distance to the route end at the last rebuild or distance update; -1 means there are no
     * distances to decrement, which forces updateList down the rebuild path.
     */
    private long mLastDistanceToDestination;
    private final IActiveGuidanceListener.NativeAdapter mActiveGuidanceListenerAdapter;

    protected Rolodex mSquare;
    protected boolean mVisible = true;
    protected final AppInterface.DirectionContainer mDirectionContainer;
    /**
     * True while a return-to-start roll is pending; updateList then leaves a real instruction the
     * user has rolled to on screen.
     */
    protected boolean mIsRolledAwayFromStart;
    private final SharedPreferences mSettings;
    private final String mSquareIdentifier;
    private LocationResolveTask mLocationResolveTask;

    protected final Roller mRoller = new Roller();
    private final RefreshAction mRefreshAction = new RefreshAction();

    /**
     * Entry built from one GuidanceInstruction, holding its type, direction, text, icon, location
     * and the distance from the previous entry.
     */
    static class RealTurnInstruction implements TurnInstructionProvider
    {
        GuidanceInstruction.Type mType = GuidanceInstruction.Type.TYPE_HARD_TURN;
        GuidanceInstruction.Direction mDirection = GuidanceInstruction.Direction.DIRECTION_RIGHT;
        String mDestString;
        long mDistance;
        long mId;
        GeographicCoord mLocation;
        int mPictorial;

        RealTurnInstruction(GuidanceInstruction instruction, long distanceToNext, long idx, IResourceProvider resourceProvider)
        {
            mType = instruction.getType();
            mDirection = instruction.getDirection();
            mDestString = resourceProvider.getTurnInstructionString(instruction);
            mDistance = distanceToNext;
            mId = idx;
            mLocation = instruction.getLatLong();
            mPictorial = resourceProvider.getTurnIconIdForInstruction(instruction);
        }

        /**
         * Compares maneuver, location and text but not distance or id, so after a rebuild the same
         * maneuver matches the old entry even if its index moved; populateTurnInstructions relies
         * on this to find the entry on screen.
         */
        @Override
        public boolean equals(Object object) {
            if (RealTurnInstruction.class.isInstance(object))
            {
                RealTurnInstruction that = (RealTurnInstruction)object;
                return (that.mDirection == mDirection) && (that.mType == mType) && that.mLocation.equals(mLocation) && that.mDestString.equals(mDestString);
            }
            return false;
        }

        @Override
        public int hashCode() {
            // Since + binds tighter than ^, this is (type + direction) ^ location ^ text, using
            // only fields that equals compares.
            return mType.ordinal() + mDirection.ordinal() ^ mLocation.hashCode() ^ mDestString.hashCode();
        }

        @Override
        public int getIconDrawableID() {
            return mPictorial;
        }

        @Override
        public String getDestinationString() {
            return mDestString;
        }

        @Override
        public long getDistance() {
            return mDistance;
        }

        @Override
        public long getId() {
            return mId;
        }

        @Override
        public GeographicCoord getLocation()
        {
            return mLocation;
        }

        @Override
        public void setStaleID() {
            mId = ID_STALE_INSTRUCTION;
        }

        @Override
        public void reduceDistance(long distance) {
            // The result can go below zero; updateListDistances subtracts distance + 1 from passed
            // entries to land on -1, which hides the distance view.
            mDistance -= distance;
        }
    }

    /**
     * Placeholder entries: -1 for icon and distance makes InstructionViewWrapper hide both views,
     * and equality goes by id alone, so two paused placeholders are equal.
     */
    abstract static class FakeTurnInstruction implements TurnInstructionProvider
    {
        @Override
        public boolean equals(Object object) {
            return TurnInstructionProvider.class.isInstance(object) && getId() == ((TurnInstructionProvider)object).getId();
        }

        @Override
        public int getIconDrawableID() {
            return -1;
        }

        @Override
        public long getDistance() {
            return -1;
        }

        @Override
        public void reduceDistance(long distance)
        {
        }

        @Override
        public void setStaleID()
        {
        }

        /**
         * NaN latitude and longitude, handed to onInstructionTapped when a placeholder is tapped.
         */
        static final GeographicCoord mInvalidGeoCoord;
        static
        {
            mInvalidGeoCoord = new GeographicCoord();
            mInvalidGeoCoord.setLatitude(Double.NaN);
            mInvalidGeoCoord.setLongitude(Double.NaN);
        }

        @Override
        public GeographicCoord getLocation()
        {
            return mInvalidGeoCoord;
        }
    }

    /**
     * Inner class because its text comes from the controller's resource provider, looked up each
     * time the view is bound.
     */
    class PausedTurnInstruction extends FakeTurnInstruction
    {
        @Override
        public String getDestinationString() {
            return mAppInterface.getResourceProvider().getPausedRouteString();
        }

        @Override
        public long getId() {
            return ID_ROUTE_PAUSED;
        }
    }


    /**
     * Shared base for the three runnables: same queue identifier and priority, and each is tied to
     * this controller's square.
     */
    private abstract class BaseUpdateRunnable implements RolodexUpdateRunnable
    {
        @Override
        public String getQueueIdentifier() {
            return "TURN_INSTRUCTION";
        }

        @Override
        public int getPriority()
        {
            return 0;
        }

        @Override
        public Rolodex getRolodex() {
            return mSquare;
        }
    }

    /**
     * Kept as the tag of each inflated instruction view; it caches what is on screen so each
     * setter only touches a view when its value changes.
     */
    private static class InstructionViewWrapper
    {
        final AppInterface.InstructionViewContainer mViewContainer;
        int mCurrentIconId;
        String mRoadName;
        long mDistanceInMetres;
        RoundedDistance mRoundedDistance;

        /**
         * All parts start invisible with sentinel cache values, so the first setter call with a
         * valid value shows its view.
         */
        InstructionViewWrapper(AppInterface.InstructionViewContainer viewContainer)
        {
            mViewContainer = viewContainer;
            mCurrentIconId = -1;
            mRoadName = null;
            mDistanceInMetres = -1L;
            mRoundedDistance = null;

            mViewContainer.mInstructionTypeIconView.setVisibility(View.INVISIBLE);
            mViewContainer.mInstructionTypeIconView.setVisibility(View.INVISIBLE);
            mViewContainer.mInstructionRoadNameView.setVisibility(View.INVISIBLE);
            mViewContainer.mInstructionDistanceAwayView.setVisibility(View.INVISIBLE);
            mViewContainer.mInstructionDistanceAwayUnitView.setVisibility(View.INVISIBLE);
        }

        /**
         * A negative id hides the icon; any other id is set as the image resource and shown.
         */
        public void setInstructionDrawableID(int eventTypeDrawableID)
        {
            if(mCurrentIconId != eventTypeDrawableID)
            {
                mCurrentIconId = eventTypeDrawableID;
                if(mCurrentIconId < 0)
                {
                    mViewContainer.mInstructionTypeIconView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mViewContainer.mInstructionTypeIconView.setImageResource(mCurrentIconId);
                    mViewContainer.mInstructionTypeIconView.setVisibility(View.VISIBLE);
                }
            }
        }

        public void setInstructionRoadName(String roadName)
        {
            // Null-safe change test: the view is updated when exactly one of the old and new names
            // is null, or both are set and differ.
            if(((roadName == null) && (mRoadName != null)) ||
               ((roadName != null) && ((mRoadName == null) || !roadName.equals(mRoadName))))
            {
                mRoadName = roadName;
                if(roadName == null)
                {
                    mViewContainer.mInstructionRoadNameView.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mViewContainer.mInstructionRoadNameView.setText(roadName);
                    mViewContainer.mInstructionRoadNameView.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * force skips the metre comparison, but the view text is still only rewritten when the
         * rounded result differs, for example after a units change alters mUnit.
         */
        public void setInstructionDistanceAway(long distanceInMetres, Engine engine, boolean force)
        {
            // All negative inputs collapse to -1 so they compare equal to the cached value and
            // hide the views once.
            if(distanceInMetres < 0)
                distanceInMetres = -1L;

            if((distanceInMetres != mDistanceInMetres) || force)
            {
                mDistanceInMetres = distanceInMetres;
                if(distanceInMetres >= 0)
                {
                    // We want to round values of 10k and above to the nearest 1k
                    if((engine.getUnits() == Engine.Units.UNITS_METRIC) && (distanceInMetres >= 10000))
                    {
                        // Integer division rounds half up to whole kilometres: 12,345 becomes
                        // (12,845 / 1000) * 1000 = 12,000, and 12,600 becomes 13,000.
                        distanceInMetres = ((distanceInMetres + 500) / 1000) * 1000;
                    }
                    DistanceRounder distanceRounder = engine.getDistanceRounder();
                    RoundedDistance roundedDistance = new RoundedDistance();
                    distanceRounder.round(distanceInMetres, DistanceRounder.convertUnitToStyle(engine.getUnits()), roundedDistance);

                    // If the new rounded distance result is different than current rounded distance, update the view
                    if((mRoundedDistance == null) ||
                            (roundedDistance.mUnit != mRoundedDistance.mUnit) ||
                            (roundedDistance.mWholePart != mRoundedDistance.mWholePart) ||
                            (roundedDistance.mDecimalPart != mRoundedDistance.mDecimalPart) ||
                            (roundedDistance.mFraction != mRoundedDistance.mFraction))
                    {
                        mViewContainer.mInstructionDistanceAwayView.setVisibility(View.VISIBLE);
                        mViewContainer.mInstructionDistanceAwayUnitView.setVisibility(View.VISIBLE);
                        mRoundedDistance = roundedDistance;
                        // Formats the value already rounded above; the formatter is released in
                        // the finally block even if setting the text throws.
                        DistanceFormatter distanceFormatter = new DistanceFormatter(engine, distanceInMetres);
                        try
                        {
                            mViewContainer.mInstructionDistanceAwayView.setText(distanceFormatter.getValueText());
                            mViewContainer.mInstructionDistanceAwayUnitView.setText(distanceFormatter.getUnitText());
                        }
                        finally
                        {
                            distanceFormatter.release();
                        }
                        mViewContainer.mInstructionDistanceAwayView.setVisibility(View.VISIBLE);
                        mViewContainer.mInstructionDistanceAwayUnitView.setVisibility(View.VISIBLE);
                    }
                }
                else if(mRoundedDistance != null)
                {
                    mRoundedDistance = null;
                    mViewContainer.mInstructionDistanceAwayView.setVisibility(View.INVISIBLE);
                    mViewContainer.mInstructionDistanceAwayUnitView.setVisibility(View.INVISIBLE);
                }
            }
        }

        public void setInstruction(TurnInstructionProvider instruction, Engine engine)
        {
            setInstructionDrawableID(instruction.getIconDrawableID());
            setInstructionRoadName(instruction.getDestinationString());
            setInstructionDistanceAway(instruction.getDistance(), engine, true);
        }
    }

    /**
     * Item ids are the entries' ids, so placeholder and stale entries report negative ids to the
     * square.
     */
    private class TurnInstructionAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mTurnInstructions.size();
        }

        @Override
        public Object getItem(int position) {
            return mTurnInstructions.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mTurnInstructions.get(position).getId();
        }

        @Override
        public boolean isEmpty() {
            return mTurnInstructions.isEmpty();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // New views get a wrapper stored as their tag; recycled views reuse theirs, and
            // setInstruction forces the distance path since the cached metres may belong to a
            // different entry.
            if (convertView == null) {
                AppInterface.InstructionViewContainer viewContainer = mAppInterface.inflateInsructionView(parent);
                convertView = viewContainer.mInstructionView;
                convertView.setTag(new InstructionViewWrapper(viewContainer));
            }
            InstructionViewWrapper viewsContainer = (InstructionViewWrapper)convertView.getTag();

            TurnInstructionProvider turnInstruction = mTurnInstructions.get(position);
            viewsContainer.setInstruction(turnInstruction, EngineManager.getEngineManager().getEngine());
            return convertView;
        }
    }

    /**
     * Order matters: the direction container becomes the empty view before the adapter is set, so
     * an empty list shows street and heading; the direction loop is queued first since no
     * instructions are known yet.
     */
    public TurnInstructionSquareController(Rolodex square, AppInterface appInterface, String squareIdentifier, SharedPreferences settings) {
        mSquare = square;
        mAppInterface = appInterface;
        mSettings = settings;
        mSquareIdentifier = squareIdentifier;

        mDirectionContainer = appInterface.inflateDirectionContainer();
        mSquare.setEmptyView(mDirectionContainer.mView);

        mSquare.setInfinite(false);

        TurnInstructionAdapter adapter = new TurnInstructionAdapter();
        square.addListener(this);
        square.setAdapter(adapter);
        // Built before registering with the guidance manager so getNativeAdapter has a value from
        // then on.
        mActiveGuidanceListenerAdapter = new IActiveGuidanceListener.NativeAdapter(this);
        EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().addListener(this);
        InteractivityMediator.getInstance().queueRolodexUpdate(mUpdateDirectionRunable, ROLODEX_QUEUE_DEDUPE_INSERTER);

        mSettings.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * The RouteDirector is only checked for null and released straight away; a negative index or
     * no active route counts as a tap on the current location, anything else reports the entry at
     * that index.
     */
    @Override
    public void onTap(int currentIndex)
    {
        RecordSmartDataEvent.recordSquareInteractionEvent(EngineManager.getEngineManager().getEngine(), mSquareIdentifier, null, RolodexMotion.TAP);

        Engine engine = EngineManager.getEngineManager().getEngine();
        ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
        RouteDirector routeDirector = activeGuidanceManager.getActive();
        boolean currentLocationTapped = (currentIndex < 0) || (routeDirector == null);
        if (routeDirector != null)
        {
            routeDirector.release();
        }
        if(currentLocationTapped)
        {
            // The current location portion of the square has been tapped
            mAppInterface.onCurrentLocationTapped();
        }
        else
        {
            TurnInstructionProvider instruction = mTurnInstructions.get(currentIndex);
            mAppInterface.onInstructionTapped(instruction.getId(), instruction.getLocation());
        }
    }

    /**
     * Removes leading placeholder entries the roll has passed. Example: list [stale, 3, 4] rolled
     * to position 1 removes the stale entry and renumbers by -1; position 1 is not greater than 1
     * removed, so no return timer. Rolling to position 2 instead leaves the user one real entry
     * past the first, so the timer is set.
     */
    @Override
    public void onRollCompleted(int currentPosition, boolean initiatedByUser)
    {
        int removed = 0;
        while (!mTurnInstructions.isEmpty() && removed < currentPosition) {
            if (mTurnInstructions.get(0).getId() < 0) {
                mTurnInstructions.remove(0);
                ++removed;
            }
            else
                break;
        }
        if (removed > 0) {
            mSquare.adapterRenumbered(-removed, false);
        }

        if (currentPosition > removed) {
            /* Rolled away from the first instruction: schedule a roll back to it after a timeout */
            InteractivityMediator.getInstance().removeRolodexUpdate(mReturnToStartRunable);
            InteractivityMediator.getInstance().queueRolodexUpdateDelayed(mReturnToStartRunable, ROLODEX_QUEUE_INSERTER_NO_DEDUPE, RETURN_TO_START_TIMEOUT);
            mIsRolledAwayFromStart = true;
        }

    }

    /**
     * Any roll, user-made or programmatic, cancels the pending return to start; only user-made
     * rolls are recorded.
     */
    @Override
    public void onRollStarted(int toIndex, boolean initiatedByUser, RolodexMotion rolodexMotion)
    {
        if (initiatedByUser)
        {
            RecordSmartDataEvent.recordSquareInteractionEvent(EngineManager.getEngineManager().getEngine(), mSquareIdentifier, null, rolodexMotion);
        }

        InteractivityMediator.getInstance().removeRolodexUpdate(mReturnToStartRunable);
        mIsRolledAwayFromStart = false;
    }

    /**
     * Also called by the direction runnable once instructions appear. Both loops are removed and
     * exactly one is queued again, so the two never run together.
     */
    @Override
    public void onActiveRouteChange() {
        mRouteChangeForceUpdate.set(true);
        InteractivityMediator.getInstance().removeRolodexUpdate(mUpdateSelfRunable);
        InteractivityMediator.getInstance().removeRolodexUpdate(mUpdateDirectionRunable);

        if (guidanceInstructionAvailable())
            InteractivityMediator.getInstance().queueRolodexUpdate(mUpdateSelfRunable, ROLODEX_QUEUE_DEDUPE_INSERTER);
        else
        {
            // With no instructions the old on-screen entry cannot be trusted, so the next
            // updateList ignores the square's position.
            mHasBeenOffRouteSinceListUpdate.set(true);
            InteractivityMediator.getInstance().queueRolodexUpdate(mUpdateDirectionRunable, ROLODEX_QUEUE_DEDUPE_INSERTER);
        }
    }

    @Override
    public void notifyCalculationFailure(RouteDirector route, Routing.CalcType calcType, Routing.CalcError errorType) {
        // Not implemented
    }

    @Override
    public IActiveGuidanceListener.NativeAdapter getNativeAdapter() {
        return mActiveGuidanceListenerAdapter;
    }

    /**
     * Rebuilds the list from GuidanceInfo and returns the index of the entry matching lastData, or
     * -1 if there is none. It also resets mLastDistanceToDestination, which stays -1 unless
     * guidance has instructions.
     */
    private int populateTurnInstructions(TurnInstructionProvider lastData)
    {
        LinkedList<TurnInstructionProvider> newInstructions = new LinkedList<>();
        Engine engine = EngineManager.getEngineManager().getEngine();
        ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
        mLastDistanceToDestination = -1L;

        int newIndex = -1;
        ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        try
        {
            activeGuidanceManager.getGuidanceInfo(guidanceInfo);
            switch (guidanceInfo.getState())
            {
                case STATE_INACTIVE:
                    /* If there's no active guidance, clear the instructions */
                    lastData = null;
                    break;

                // Keeps an existing calculating placeholder; any other lastData falls through to
                // the stale handling below.
                case STATE_CALCULATING:
                    /* If we're waiting for a new route, don't change anything */
                    if (lastData != null && lastData.getId() == TurnInstructionProvider.ID_ROUTE_CALCULATING)
                    {
                        newInstructions.add(lastData);
                        newIndex = 0;
                    }
                    break;

                // Example: lastData is a real instruction while paused, so a new paused
                // placeholder is added and the old entry is put in front as stale, giving [stale,
                // paused] with index 0; findFirstTargetIdx then picks 1.
                case STATE_PAUSED:
                    if (lastData != null && lastData.getId() == TurnInstructionProvider.ID_ROUTE_PAUSED)
                    {
                        newInstructions.add(lastData);
                        newIndex = 0;
                    }
                    else
                        newInstructions.add(new PausedTurnInstruction());
                    break;

                default:
                    long count = guidanceInfo.getInstructionCount();
                    MutableLong distance = new MutableLong();
                    guidanceInfo.getTimeAndDistanceToEnd(null, distance);
                    mLastDistanceToDestination = distance.mValue;

                    // Loop through all instructions except the first one
                    long lastDistance = 0;
                    // Instruction index 0 is skipped. GuidanceInfo gives cumulative distances, so
                    // each entry stores the difference from the previous one: cumulative 200, 500,
                    // 1200 become 200, 300, 700, the first measured from the vehicle since
                    // lastDistance starts at 0.
                    for(long i = guidanceInfo.getNextInstructionIx(); (i < count); i++)
                    {
                        if(i != 0)
                        {
                            GuidanceInstruction instruction = guidanceInfo.getInstruction(i);
                            guidanceInfo.getTimeAndDistanceToInstruction(i, null, distance);
                            RealTurnInstruction newInstruction = new RealTurnInstruction(instruction, distance.mValue - lastDistance, i, mAppInterface.getResourceProvider());
                            lastDistance = distance.mValue;
                            if (lastData != null && lastData.equals(newInstruction)) {
                                newIndex = newInstructions.size();
                            }
                            newInstructions.add(newInstruction);
                            // Released once the entry has read everything it needs from it.
                            instruction.release();
                        }
                    }
                    break;
            }
        }
        finally
        {
            guidanceInfo.release();
        }

        // The entry on screen vanished from the new list, so it is kept at the front with a stale
        // id; the view does not jump, and updateList then rolls on to the first real entry.
        if (lastData != null && newIndex == -1) {
            lastData.setStaleID();
            newInstructions.add(0, lastData);
            newIndex = 0;
        }

        mTurnInstructions = newInstructions;
        return newIndex;
    }

    /**
     * Applies the distance travelled since the last call and returns how many leading real entries
     * were passed. Example: end distance drops from 5000 to 4800, delta 200; list [3: 150, 4: 900]
     * with next instruction 4 turns entry 3 into -1 and stale, leaving delta 50, so entry 4
     * becomes 850 and 1 is returned.
     */
    private int updateListDistances() {

        Engine engine = EngineManager.getEngineManager().getEngine();
        ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
        int passedInstructions = 0;

        ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        try
        {
            activeGuidanceManager.getGuidanceInfo(guidanceInfo);
            switch (guidanceInfo.getState())
            {
                case STATE_INACTIVE:
                case STATE_CALCULATING:
                case STATE_PAUSED:
                    mLastDistanceToDestination = -1;
                    break;

                default:
                    // updateList only takes this path when the last end distance is known.
                    Assert.assertTrue(mLastDistanceToDestination >= 0);
                    MutableLong distance = new MutableLong();
                    guidanceInfo.getTimeAndDistanceToEnd(null, distance);
                    long nextInstruction = guidanceInfo.getNextInstructionIx();
                    long distanceDelta = mLastDistanceToDestination - distance.mValue;
                    // No progress, or moving away from the end, leaves the list and stored
                    // distance unchanged.
                    if (distanceDelta <= 0) {
                        break;
                    }
                    mLastDistanceToDestination = distance.mValue;

                    for (TurnInstructionProvider i : mTurnInstructions) {
                        if (i.getId() == nextInstruction) {
                            i.reduceDistance(distanceDelta);
                            break;
                        }
                        // Placeholders ahead of the next instruction are skipped; real ones are
                        // pushed to -1, marked stale and counted.
                        if (i.getId() >= 0) {
                            long dist = i.getDistance();
                            i.reduceDistance(dist + 1);
                            i.setStaleID();
                            ++passedInstructions;
                            distanceDelta -= dist;
                        }
                    }
                    break;
            }
        }
        finally
        {
            guidanceInfo.release();
        }
        return passedInstructions;
    }

    /**
     * Snaps to the nearest multiple of 45 degrees. Example: 100 gives 2 with diffs 10 and 35, so
     * E; 350 gives 7 with diffs 35 and 10, so 8, which the default maps back to N.
     */
    private static String headingToDirection(float heading) {

        int direction = (int)(heading / (float)(45.0));
        float diff1 = Math.abs(heading - (direction * 45.0F));
        float diff2 = Math.abs(heading - ((direction + 1) * 45.0F));
        String strDirection;

        if (diff2 < diff1) {
            direction++;
        }

        switch (direction) {
            case 0 : strDirection =  "N";
                     break;
            case 1 : strDirection =  "NE";
                     break;
            case 2 : strDirection =  "E";
                     break;
            case 3 : strDirection =  "SE";
                     break;
            case 4 : strDirection =  "S";
                     break;
            case 5 : strDirection =  "SW";
                     break;
            case 6 : strDirection =  "W";
                     break;
            case 7 : strDirection =  "NW";
                     break;
            default : strDirection =  "N";
                      break;
        }
        return strDirection;
    }

    /**
     * Runs on the UI thread from LocationResolveTask.onPostExecute; the location icon and no-GPS
     * icon are shown exclusively of each other.
     */
    private void updateDirectionView(boolean hasGPSSignal, String streetInfo, String strDirection) {

        mDirectionContainer.mVPIView.setVisibility(hasGPSSignal ? View.VISIBLE : View.GONE);
        mDirectionContainer.mNoGPSView.setVisibility(hasGPSSignal ? View.GONE : View.VISIBLE);
        mDirectionContainer.mStreetView.setText(streetInfo);
        mDirectionContainer.mDirectionView.setText(strDirection);
        if (mDirectionContainer.mAnimateNoGPSView) {
            mDirectionContainer.mDirectionView.setVisibility(hasGPSSignal ? View.VISIBLE : View.GONE);
            if (!hasGPSSignal) {
                final AnimationDrawable frameAnimation = (AnimationDrawable) mDirectionContainer.mNoGPSView.getDrawable();
                if (frameAnimation != null) {
                    mDirectionContainer.mNoGPSView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (frameAnimation != null) {
                                frameAnimation.start();
                            }
                        }
                    });
                }
            }
        }
    }


    /**
     * Called by the direction loop. Emptying the list lets the square show the empty view set in
     * the constructor.
     */
    private void updateDirectionSquare() {

        if (!mTurnInstructions.isEmpty()) {
            mTurnInstructions.clear();
            mSquare.roll(false, -2);
        }

        if (mVisible) {
            // Only one location resolve at a time
            if (mLocationResolveTask == null || mLocationResolveTask.getStatus() == AsyncTask.Status.FINISHED) {
                mLocationResolveTask = new LocationResolveTask();
                mLocationResolveTask.execute();
            }
        }
    }

    /**
     * Lets updateList choose how to move the square: a forced refresh jumps with flip, a normal
     * one animates with roll.
     */
    class Roller
    {
        boolean mForce;

        void setForce(boolean force) {
            mForce = force;
        }

        void roll(boolean forwards, int toIndex) {
            if (mForce) {
                mSquare.flip(toIndex);
            }
            else
                mSquare.roll(forwards, toIndex);
        }
    }

    /**
     * Index of the first entry with a non-negative id. With no real entry it falls back to the
     * last entry: [stale, paused] gives 1, [stale, 5, 6] gives 1, and an empty list gives 0.
     */
    private int findFirstTargetIdx() {
        int targetIdx = 0;
        for (TurnInstructionProvider p : mTurnInstructions)
        {
            if (0<=p.getId()) {
                break;
            }
            ++targetIdx;
        }

        if (0 < targetIdx && targetIdx >= mTurnInstructions.size())
            targetIdx = mTurnInstructions.size()-1;

        return targetIdx;
    }

    /**
     * Main refresh, driven by the list loop and, with force, by a units change. It takes the
     * distance-only path only with no route change since the last call, a known end distance and a
     * valid on-screen entry; otherwise it rebuilds.
     */
    private void updateList(boolean force) {
        mRoller.setForce(force);
        int oldSquareIdx = mSquare.getLastVisiblePosition();

        // if we've been off-route, then there's no way that the previous turn instruction will still be relevant or correct
        if(mHasBeenOffRouteSinceListUpdate.getAndSet(false))
            oldSquareIdx = -1;

        TurnInstructionProvider currentData = null;
        if (0 <= oldSquareIdx && oldSquareIdx < mTurnInstructions.size())
            currentData = mTurnInstructions.get(oldSquareIdx);
        else
            oldSquareIdx = -1;

        boolean rerouteSinceLastUpdate = mRouteChangeForceUpdate.getAndSet(false);
        boolean justUpdateDistance = !rerouteSinceLastUpdate && mLastDistanceToDestination >= 0;
        if (oldSquareIdx < 0)
            justUpdateDistance = false;

        // Distance path: when a real entry is on screen only that view's distance is rewritten,
        // and passed entries are cut from the front with a matching renumber; when a placeholder
        // is on screen the square rolls forward past the passed entries instead.
        if (justUpdateDistance)
        {
            int passedInstructions = updateListDistances();
            if (currentData.getId() >= 0) {
                View currentView = mSquare.getCurrentView();
                InstructionViewWrapper viewsContainer = (InstructionViewWrapper)currentView.getTag();
                viewsContainer.setInstructionDistanceAway(currentData.getDistance(), EngineManager.getEngineManager().getEngine(), force);
                if (passedInstructions > 0) {
                    mTurnInstructions.subList(0, passedInstructions).clear();
                    mSquare.adapterRenumbered(-passedInstructions, false);
                }
            }
            else if (passedInstructions > oldSquareIdx) {
                mRoller.roll(true, passedInstructions);
            }
        }
        else
        {
            int newSquareIdx = populateTurnInstructions(currentData);

            // Keeps the same entry under the viewer: if it moved from index 2 to 0 in the new
            // list, the adapter is renumbered by -2.
            if (newSquareIdx != oldSquareIdx && oldSquareIdx >= 0 && newSquareIdx >= 0) {
                mSquare.adapterRenumbered(newSquareIdx - oldSquareIdx, false);
            }

            // Don't roll away from a real instruction the user has rolled to
            if (currentData == null || currentData.getId() < 0 || !mIsRolledAwayFromStart){
                int iTargetIdx = findFirstTargetIdx();
                if (iTargetIdx != newSquareIdx)
                    mRoller.roll(iTargetIdx > newSquareIdx, iTargetIdx);
            }
        }
    }

    /**
     * Undoes each registration the constructor made and cancels every queued runnable and posted
     * refresh, so no callback touches the square afterwards.
     */
    @Override
    public void destroy() {
        mSquare.setAdapter(null);
        mSquare.removeListener(this);
        EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().removeListener(this);
        mSettings.unregisterOnSharedPreferenceChangeListener(this);

        InteractivityMediator.getInstance().removeRolodexUpdate(mUpdateSelfRunable);
        InteractivityMediator.getInstance().removeRolodexUpdate(mReturnToStartRunable);
        InteractivityMediator.getInstance().removeRolodexUpdate(mUpdateDirectionRunable);
        InteractivityMediator.getInstance().notifyRolodexIsInvisible(mSquare);

        mSquare.removeCallbacks(mRefreshAction);
    }

    @Override
    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    @Override
    public boolean getVisibility() {
        return mVisible;
    }

    @Override
    public Rolodex getRolodex()
    {
        return mSquare;
    }

    /**
     * Only a units change matters, and only while a route is active; the refresh is posted to the
     * square and run forced, so distances redraw in the new units.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {

        if (key.equals(mAppInterface.getResourceProvider().getUnitsSettingKey())) {

            Engine engine = EngineManager.getEngineManager().getEngine();
            ActiveGuidanceManager activeGuidanceManager = engine.getActiveGuidanceManager();
            RouteDirector routeDirector = activeGuidanceManager.getActive();
            if (routeDirector != null) {
                mSquare.post(mRefreshAction);
                routeDirector.release();
            }
        }
    }

    private class RefreshAction implements Runnable {

        @Override
        public void run() {
            updateList(true);
        }
    }

    /**
     * Reports whether guidance currently has any instructions; the GuidanceInfo is released even
     * if a call throws.
     */
    private boolean guidanceInstructionAvailable() {

        ActiveGuidanceManager.GuidanceInfo guidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        try
        {
            EngineManager.getEngineManager().getEngine().getActiveGuidanceManager().getGuidanceInfo(guidanceInfo);
            return guidanceInfo.getInstructionCount() > 0;
        }
        finally
        {
            guidanceInfo.release();
        }
    }

    /**
     * Resolves street and heading off the UI thread; the fields are written in doInBackground and
     * read by onPostExecute.
     */
    private class LocationResolveTask extends AsyncTask<Void, Void, Void> {

        private String mLocation;
        private String mDirection;
        private boolean mHasGPSSignal;


        @Override
        protected Void doInBackground(Void... params) {

            Engine.checkJNIThreadInit();
            Location location = null;
            Location closestLocation = null;
            GPSLocation gPSLocation = null;
            MutableEnum validity = new MutableEnum();

            Engine engine = EngineManager.getEngineManager().getEngine();
            try {
                gPSLocation = engine.getLocationProvider().getInterpolatedLocation(validity);
                // Only a current fix counts as a GPS signal; other valid fixes still yield street
                // and heading but show the no-GPS icon.
                mHasGPSSignal = validity.mValue == LocationProvider.Validity.CURRENT_LOCATION;

                if (validity.mValue != LocationProvider.Validity.INVALID_LOCATION) {

                    mDirection = headingToDirection(gPSLocation.getHeading());
                    location = engine.getLocationResolver().resolveLocation(gPSLocation);
                    closestLocation = engine.getLocationResolver().closestLocationOnMap(location, false);

                    // No map data near the fix: the heading is dropped and a fixed message
                    // replaces the street.
                    if (closestLocation == null) {
                        mDirection = null;
                        mLocation = mAppInterface.getResourceProvider().getNoMapDataForCurrentLocationString();
                    }
                    else {
                        mLocation = location.getAddressComponent(INameAndAddress.AddressComponentType.ADDRESS_COMPONENT_STREET);
                        // A null or empty street name means the fix is off the road network.
                        if (mLocation == null || mLocation.isEmpty())
                            mLocation = mAppInterface.getResourceProvider().getCurrentLocationOffRoadString();
                    }
                }
                else {
                    mLocation = mAppInterface.getResourceProvider().getNoGPSForCurrentLocationString();
                }
            }
            finally {
                // Each engine object obtained above is released, whichever branch ran or if one
                // threw.
                if (closestLocation != null)
                    closestLocation.release();
                if (location != null)
                    location.release();
                if (gPSLocation != null)
                    gPSLocation.release();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            updateDirectionView(mHasGPSSignal, mLocation, mDirection);
        }
    }

    @Override
    public void onInteractionStarted() {

    }

    @Override
    public String getSquareIdentifier() {
        return mSquareIdentifier;
    }
}
