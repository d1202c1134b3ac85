/*
 * Shows the remaining turns of the active route as a list next to a map that draws the route, and
 * lets the user cancel the route. Once the engine is ready, onEngineReady sets up the map fragment
 * and the controls, then starts mUpdateTurnList on a main-thread handler. Each run copies the
 * engine's guidance state into the shared mGuidanceInfo, draws the route until setupMapView
 * succeeds, rebuilds mTurnList through populateTurnList and posts itself again. The list is
 * refreshed every second until it ends at a destination instruction and every five seconds after
 * that, and the activity finishes when guidance becomes inactive. TurnListAdapter keeps its own
 * copy of the rows and binds each FieldName to a view in the row layout.
 */
package com.melvera.SmartGPS.TurnList;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvera.SmartGPS.Activity.BaseActivityWithEngine;
import com.melvera.SmartGPS.DistributedRoute.DistributedRouteActivity;
import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.MapFragment;
import com.melvera.SmartGPS.NavigationActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.SlidingDrawer;
import com.melvera.SmartGPS.Widget.TwoColourListView;
import com.quanotra.Common.GeographicCoord;
import com.quanotra.Common.GeographicRect;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.GPSLocation;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.GuidanceInstruction;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Viewport.Map.CameraMode;
import com.quanotra.SmartEco.UI.Viewport.Map.MapController;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.BaseBindingAdapter;
import com.quanotra.mutable.MutableLong;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class TurnListActivity extends BaseActivityWithEngine {
    /**
     * Refresh period once the list is complete, meaning its last entry is a destination;
     * mUpdateTurnList chooses between this and the next constant.
     */
    private static final long TURN_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS = 5_000L;
    /**
     * Refresh period while the list is still incomplete, for example while the route is being
     * calculated.
     */
    private static final long TURN_LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MS = 1_000L;

    public static final String TAG = TurnListActivity.class.getName();

    /**
     * Keys of the field map built in populateControls; each maps to a view id in the row layout,
     * and bindView fills that view for each key.
     */
    public enum FieldName {
        FIELD_TITLE,
        FIELD_DISTANCE_DIGITS,
        FIELD_DISTANCE_UNITS,
        FIELD_ICON
    }

    /**
     * Set in onEngineReady; mUpdateTurnList and setupMapView read it, so neither may run before
     * the engine is ready.
     */
    private ActiveGuidanceManager mActiveGuidanceManager;

    /**
     * Cleared and rebuilt on every populateTurnList call, then copied into the adapter.
     */
    private final List<TurnListItemInfo> mTurnList = new ArrayList<>();
    private TurnListAdapter mTurnListAdapter;

    private Handler mHandler;
    private MapFragment mMapFragment;
    /**
     * Created in onCreate so that onBackPressed can read its state before the engine is ready. It
     * is refilled from the engine on each update run and released in onDestroy.
     */
    private ActiveGuidanceManager.GuidanceInfo mGuidanceInfo;

    /**
     * Set once setupMapView has drawn the active route, so the route is added to the map
     * only once.
     */
    private boolean mHasAddedRoute = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGuidanceInfo = new ActiveGuidanceManager.GuidanceInfo();
        setContentView(R.layout.activity_turnlist);
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();
        mActiveGuidanceManager = ((MainApplication)getApplication()).getEngine().getActiveGuidanceManager();

        mMapFragment = (MapFragment)getSupportFragmentManager().findFragmentById(R.id.turnListMapFragment);
        mMapFragment.onEngineReady(
                ((MainApplication)getApplication()).getEngine(),
                EngineManager.getEngineManager().getLocationListener()
        );

        // populateControls attaches click listeners to mMapFragment, so the fragment must be
        // looked up before this call.
        populateControls();

        // The first update runs as soon as the main looper reaches it; every later run is posted
        // by the runnable itself.
        mHandler = new Handler(getMainLooper());
        mHandler.post(mUpdateTurnList);
    }

    /**
     * Draws the active route, its destinations and a camera view that fits the route. Returns true
     * only once the route has been drawn. Every engine object taken
     * here is released by this method in a finally block.
     */
    private boolean setupMapView() {
        boolean result = false;
        RouteDirector tempActive = mActiveGuidanceManager.getActive();
        if (tempActive != null) {
            RouteResult tempRouteResult = null;
            try {
                tempRouteResult = tempActive.getRegistered();
                // Without a registered result that has guidance, nothing is drawn and false is
                // returned, so the next update run tries again.
                if (tempRouteResult != null && tempRouteResult.hasFirstGuidance()) {
                    result = true;
                    mMapFragment.getMapController().addRouteWithManeuvers(
                            tempRouteResult,
                            MapController.RouteType.MainRoute,
                            false
                    );

                    SmartList<Location> destinations = new SmartList<>();
                    try {
                        destinations.addAllNonRetained(tempRouteResult.getDestinations());
                        mMapFragment.getMapController().setDestinations(destinations);
                    } finally {
                        destinations.release();
                    }

                    // The camera is fitted only when a location is known. The method still returns
                    // true without one, so later runs do not attempt the fit.
                    GPSLocation lastSeenLocation = ((MainApplication) getApplication()).getEngine().getLocationProvider().getLocation();
                    if (lastSeenLocation != null) {
                        try {
                            GeographicRect viewRect = new GeographicRect();
                            // Path points are taken from the current position, so the rectangle
                            // grows to cover only the part of the route that lies ahead.
                            for (GeographicCoord point : tempRouteResult.getPathPoints(lastSeenLocation.getPosition())) {
                                viewRect.expandToIncludeCoord(point);
                            }
                            mMapFragment.setDefaultCameraMode(CameraMode.SHOW, viewRect);
                            mMapFragment.resetCameraMode();
                        } finally {
                            lastSeenLocation.release();
                        }
                    }
                }
            } finally {
                if (tempRouteResult != null) {
                    tempRouteResult.release();
                }
                tempActive.release();
            }
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // A back press leaves normally unless guidance is paused; in that state the user is asked
        // about cancelling the route instead.
        if (mGuidanceInfo.getState() != ActiveGuidanceManager.State.STATE_PAUSED) {
            super.onBackPressed();
        } else {
            showCancelRouteDialog();
        }
    }

    private void populateControls() {
        ControlBar topControlBar = (ControlBar)findViewById(R.id.topControlBar);
        topControlBar.setTitle(getString(R.string.ID_TURNLIST_TITLE));
        topControlBar.addAction(
                R.drawable.adp_global_cancel_bton,
                ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCancelRouteDialog();
                    }
                }
        );

        final TwoColourListView turnListView = (TwoColourListView)findViewById(R.id.turnListTurnList);
        // Each key's view inside R.layout.view_turnlist_item is filled by
        // TurnListAdapter.bindView.
        final Map<FieldName, Integer> fieldMap = new HashMap<>();
        fieldMap.put(FieldName.FIELD_TITLE, R.id.turnListItemText);
        fieldMap.put(FieldName.FIELD_DISTANCE_DIGITS, R.id.turnListItemDistanceDigits);
        fieldMap.put(FieldName.FIELD_DISTANCE_UNITS, R.id.turnListItemDistanceUnits);
        fieldMap.put(FieldName.FIELD_ICON, R.id.turnListItemIcon);

        mTurnListAdapter = new TurnListAdapter(this, R.layout.view_turnlist_item, fieldMap);
        turnListView.setAdapter(mTurnListAdapter);

        final SlidingDrawer slidingDrawer = (SlidingDrawer)findViewById(R.id.turnListSlidingDrawer);

        // Tapping a row opens the drawer, zooms the map to that turn and highlights its
        // instruction. The stored index is a long and is narrowed to int for highlightInstruction.
        turnListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                slidingDrawer.animateOpenDrawer();
                TurnListItemInfo turnInfo = mTurnListAdapter.getItem(position);

                mMapFragment.getMapController().zoomTo(turnInfo.getPosition());
                mGuidanceInfo.highlightInstruction((int)turnInfo.getInstructionIndex());
            }
        });

        ControlBar bottomControlBar = (ControlBar)findViewById(R.id.turnListSlidingDrawerHandle);
        bottomControlBar.setTitle(getString(R.string.ID_TURNLIST_ROUTE_OVERVIEW));
        bottomControlBar.addAction(
                R.drawable.adp_controlbar_settings_bton,
                ControlBar.Alignment.RIGHT,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        startActivity(new Intent(TurnListActivity.this, SettingsActivity.class));
                    }
                }
        );

        // The first map tap unregisters this listener and opens the drawer unless it is already
        // fully open. The size listener below registers it again once the drawer settles in any
        // state other than open.
        final View.OnClickListener slidingDrawerOpeningListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                TurnListActivity.this.mMapFragment.setOnClickListener(null);
                if(!slidingDrawer.isFullyOpened()){
                    slidingDrawer.animateOpenDrawer();
                }
            }
        };

        mMapFragment.setOnClickListener(slidingDrawerOpeningListener);
        slidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
            @Override
            public void onDrawerSizeChanged(int openState, boolean atPosition, int mapViewHeight) {
                if(atPosition){
                    // Settled anywhere but open, the drawer re-arms the tap listener; open, map
                    // taps do nothing.
                    if (openState != SlidingDrawer.STATE_DRAWER_OPEN) {
                        mMapFragment.setOnClickListener(slidingDrawerOpeningListener);
                    }else{
                        mMapFragment.setOnClickListener(null);
                    }
                }

                // Runs on every size change, not only when the drawer settles. The list takes the
                // height left after the top bar and the map: a root of 1800 with a 150 bar and a
                // 600 map leaves 1050 for the list.
                RelativeLayout rootView = (RelativeLayout)findViewById(R.id.turnListActivity);
                int twolistheight = rootView.getHeight()
                        - topControlBar.getHeight() - mapViewHeight;

                ViewGroup.LayoutParams lp = turnListView.getLayoutParams();
                lp.height = twolistheight;
                turnListView.setLayoutParams(lp);
            }
        });
    }

    private void showCancelRouteDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // A participant in a shared route gets the shared-route cancel dialog. The flag defaults
        // to false, so without the preference the plain cancel dialog is shown.
        if (prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false)) {
            (new DistributedRouteActivity.CancelSharedRouteDialog()).show(getSupportFragmentManager(), null);
        } else {
            (new NavigationActivity.CancelRouteDialog()).show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Update loop that posts itself again after each run until guidance is inactive; onDestroy
     * removes any pending post.
     */
    private final Runnable mUpdateTurnList = new Runnable() {

        // Becomes true the first time populateTurnList reports a list ending at a destination, and
        // is never set back, which moves the loop to the five-second interval.
        private boolean mIsTurnListComplete;

        @Override
        public void run() {
            // Refreshed first because populateTurnList reads the state and instructions from this
            // object.
            mActiveGuidanceManager.getGuidanceInfo(mGuidanceInfo);

            // Tried again on each run until it returns true.
            if(!mHasAddedRoute){
                mHasAddedRoute = setupMapView();
            }

            if(!mIsTurnListComplete){
                mIsTurnListComplete = populateTurnList();
                // When guidance ends, the loop stops by finishing the activity instead of posting
                // again.
                if (mActiveGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_INACTIVE) {
                    finish();
                }else{
                    mHandler.postDelayed(mUpdateTurnList, TURN_LIST_UPDATE_INTERVAL_WHEN_CALCULATED_MS);
                }
            }else{
                if (mActiveGuidanceManager.getState() == ActiveGuidanceManager.State.STATE_INACTIVE) {
                    finish();
                }else{
                    // In the complete phase the return value is ignored; the rows are simply
                    // rebuilt every five seconds as the position advances.
                    populateTurnList();
                    mHandler.postDelayed(mUpdateTurnList, TURN_LIST_UPDATE_INTERVAL_WHILE_DRIVING_MS);
                }
            }

        }
    };

    /**
     * Rebuilds the rows from the next instruction through the last one and hands them to the
     * adapter. It returns true only when the last non-null instruction processed is a destination;
     * otherwise, including while guidance is calculating, a calculating placeholder row is
     * appended.
     */
    private boolean populateTurnList() {

        mTurnList.clear();

        boolean isTurnListComplete = false;
        if(mGuidanceInfo != null && mGuidanceInfo.getState() != ActiveGuidanceManager.State.STATE_CALCULATING) {


            long manoeuverIndex = mGuidanceInfo.getNextInstructionIx();
            // An index at or above Integer.MAX_VALUE is replaced by 1, so the list then starts at
            // instruction 1.
            if (manoeuverIndex >= Integer.MAX_VALUE){
                manoeuverIndex = 1;
            }

            // Running totals of the previous row. The engine reports cumulative time and distance,
            // so subtracting the previous totals gives per-leg values: totals of 200, 500 and 1200
            // give rows of 200, 300 and 700.
            long time_to_there = 0;
            long distance_to_there = 0;


            for (long i = manoeuverIndex; i < mGuidanceInfo.getInstructionCount(); ++i) {
                GuidanceInstruction tempManoeuver = mGuidanceInfo.getInstruction(i);
                // A missing instruction is skipped and leaves the running totals unchanged.
                if (tempManoeuver != null) {
                    try {
                        MutableLong distance = new MutableLong();
                        MutableLong time = new MutableLong();

                        mGuidanceInfo.getTimeAndDistanceToInstruction(i, time, distance);

                        TurnListItemInfo listItem = new TurnListItemInfo(
                                tempManoeuver,
                                i,
                                (time.mValue - time_to_there),
                                (distance.mValue - distance_to_there),
                                this
                        );

                        mTurnList.add(listItem);

                        distance_to_there = distance.mValue;
                        time_to_there = time.mValue;
                        // Overwritten on every instruction, so only the last one processed decides
                        // whether the list is complete.
                        if(tempManoeuver.getType() == GuidanceInstruction.Type.TYPE_DESTINATION){
                            isTurnListComplete = true;
                        }else
                        {
                            isTurnListComplete = false;
                        }

                    } finally {
                        // The row copies what it needs in its constructor, so the instruction can
                        // be released at once.
                        tempManoeuver.release();
                    }
                }
            }
        }
        if(!isTurnListComplete){
            mTurnList.add(
                    new TurnListItemInfo(
                            getString(R.string.ID_MYROUTE_TURN_TEXT_CALCULATING),
                            TurnListActivity.this
                    )
            );
        }
        // The adapter copies the list, so clearing mTurnList on the next call does not empty the
        // visible rows.
        mTurnListAdapter.changeList(mTurnList);

        return isTurnListComplete;
    }

    @Override
    protected void onDestroy() {
        // Pending update runs are removed first, so none can run against the guidance info
        // released below.
        if(mHandler != null){
            mHandler.removeCallbacksAndMessages(null);
        }
        if (mGuidanceInfo != null) {
            mGuidanceInfo.release();
            mGuidanceInfo = null;
        }
        super.onDestroy();
    }

    public final class TurnListAdapter extends BaseBindingAdapter<TurnListItemInfo, FieldName> {

        /**
         * Hides the activity's mTurnList; this is the adapter's own copy of the rows.
         */
        private final ArrayList<TurnListItemInfo> mTurnList = new ArrayList<>();

        public TurnListAdapter(
                final Context context,
                final int layoutId,
                final Map<FieldName, Integer> fieldIds
        ) {
            super(context, layoutId, fieldIds);
        }

        /**
         * Replaces the rows with a copy of list. Passing the adapter's own list keeps its rows,
         * and null empties them. The view is notified in every case.
         */
        public void changeList(final List<TurnListItemInfo> list) {
            if (mTurnList != list) {
                mTurnList.clear();

                if (list != null) {
                    mTurnList.addAll(list);
                }
            }

            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mTurnList.size();
        }

        @Override
        public TurnListItemInfo getItem(final int index) {
            // Asserts that the index is in range before reading.
            Assert.assertFalse(index < 0 || index >= mTurnList.size());
            return mTurnList.get(index);
        }

        @Override
        public long getItemId(final int index) {
            Assert.assertFalse(index < 0 || index >= mTurnList.size());
            // A row's id is its position.
            return index;
        }

        @Override
        protected void bindView(
                final int position,
                final View view,
                final FieldName fieldName,
                final TurnListItemInfo info) {

            switch (fieldName) {
                case FIELD_TITLE:
                    ((TextView) view).setText(info.getName());
                    break;

                case FIELD_DISTANCE_DIGITS:
                    // The trailing space keeps the digits apart from the unit text in the
                    // neighbouring view.
                    final String distanceDigits = GuidanceUtility.getDistanceText(info.getDistance()) + " ";
                    ((TextView) view).setText(distanceDigits);
                    break;
                case FIELD_DISTANCE_UNITS:
                    final String distanceUnit = GuidanceUtility.getDistanceUnit(info.getDistance());
                    ((TextView) view).setText(distanceUnit);
                    break;

                case FIELD_ICON:
                    final int icon = GuidanceUtility.getInstructionTurnIcon(
                            info.getType(),
                            info.getDirection(),
                            GuidanceUtility.TurnIconGroup.SMALL
                    );
                    // A resource id of zero means there is no icon, so the view is hidden rather
                    // than left showing an earlier image.
                    if (icon != 0) {
                        view.setVisibility(View.VISIBLE);
                        ((ImageView) view).setImageResource(icon);
                    } else {
                        view.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }
}
