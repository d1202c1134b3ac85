/*
 * Runs the full-screen turn-by-turn guidance screen: a guidance bar with a cancel button and a
 * turn-list shortcut, a control bar with pause/resume, a selectable navigation-info readout and
 * settings, and map paddings that follow the sliding drawer. Views are wired in onCreate.
 * Engine-dependent setup waits for onEngineReady: the arrival controller, the listener for the
 * navigation-info preference, the simulation-controls receiver and the first poll of route cache
 * download progress. onResume restarts that poll and a 500 ms refresh of the info readout, both of
 * which stop once the activity is no longer resumed. A GuidanceController lives from onStart to
 * onStop, and its state listener swaps the pause/resume icon and closes the screen when guidance
 * becomes inactive.
 */
package com.melvera.SmartGPS;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.melvera.SmartGPS.DistributedRoute.DistributedRouteActivity.CancelSharedRouteDialog;
import com.melvera.SmartGPS.GuidanceController.GuidanceStateListener;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.Settings.SettingsActivity;
import com.melvera.SmartGPS.Settings.SkuSpecific;
import com.melvera.SmartGPS.TurnList.TurnListActivity;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.melvera.SmartGPS.Widget.ControlBar.Alignment;
import com.melvera.SmartGPS.Widget.GuidanceBar;
import com.melvera.SmartGPS.Widget.RoutingOptionProgressBar;
import com.melvera.SmartGPS.Widget.SlidingDrawer;
import com.melvera.SmartGPS.Widget.SpeedLimitWidget;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.ActiveGuidanceManager.State;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteResult;
import com.quanotra.EML.Navigation.RouteUserPreferences.Preset;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.UI.Rolodex;

import java.util.ArrayList;

/**
 * Activity that is launched during active guidance representing turn by turn guidance
 * that is taking place. Appears as a full screen map that displays route information guidance
 * instructions arrival information on top and actions menus at the bottom of the screen.
 */
public final class NavigationActivity extends BaseMapWithSquaresActivity implements
        ActionMenuFragment.ActionMenuListener {

    /**
     * Tag the action menu is shown under. updateNavigationInfo finds the open menu by this same
     * tag, so the two uses must stay equal.
     */
    private static final String NAVIGATION_MENU = "menu";
    /**
     * Milliseconds between passes of the self-reposting refresh in updateNavigationInfo.
     */
    private static final int NAVIGATION_ICONS_UPDATE_DELAY = 500;

    private ImageView mCancelRouteBtn;

    private GuidanceController mGuidanceController;
    private ArrivalScreenController mArrivalScreenController;

    private GuidanceBar mGuidanceBar;
    private ControlBar mControlBar;

    /**
     * Ids returned by ControlBar.addAction, kept so updateAction can change that button's text or
     * icon later.
     */
    private int mGuidanceInfoButtonId;
    /**
     * Id of the centre action in the open action menu's own control bar. It is set in
     * onCreateActionMenu and is only used while that menu exists.
     */
    private int mGuidanceBottomIcon;
    private int mRoutePauseButtonId;

    /**
     * Selected info readout. It stays null until onEngineReady reads it from preferences.
     */
    private NavigationInfo mCurrentNavigationInfoType;

    /**
     * Held in a field because SharedPreferences keeps registered listeners only weakly, so an
     * unreferenced listener could stop receiving changes.
     */
    private OnSharedPreferenceChangeListener mNavigationInfoPrefListener;

    private RoutingOptionProgressBar mDownloadProgressBar;

    /**
     * Runs the delayed polling loops for download progress and the info readout.
     */
    private Handler mHandler;

    private StoreInstance mStoreInstance;

    // BroadcastReceiver to receive SimulationControls actions.
    private BroadcastReceiver mSimulationControlsReceiver;

    // Simulation Controls (for testing with the simulation engine).
    private SimulationControlsManager mSimulationControlsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Created on the UI thread, so runnables posted to it run there and may touch views.
        mHandler = new Handler();
        setContentView(R.layout.activity_navigation);

        final SlidingDrawer slidingDrawer = (SlidingDrawer) findViewById(R.id.slidingDrawer);
        // The callback reads mGuidanceBar, which is only assigned a few lines below.
        slidingDrawer.setOnDrawerSizeChangedListener(new SlidingDrawer.OnDrawerSizeChangedListener() {
            @Override
            public void onDrawerSizeChanged(int width, boolean isAnimation, int visibleDrawerSize) {
                // The sliding drawer size in pixels is passed on to the map to move the current location
                // leftwards to center based on the visibility of the sliding drawer internals (square drawable)
                if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mGuidanceBar.getLayoutParams();
                    layout.rightMargin = visibleDrawerSize;
                    mGuidanceBar.setLayoutParams(layout);
                    getMapFragment().setMapPaddings(0, visibleDrawerSize, mGuidanceBar.getBottom(), 0);
                } else {
                    getMapFragment().setMapPaddings(0, 0, mGuidanceBar.getBottom(), visibleDrawerSize);
                }
            }
        });

        mGuidanceBar = (GuidanceBar) findViewById(R.id.guidanceBar);
        // The margin starts at 0. Only the landscape branch of the drawer listener widens it.
        RelativeLayout.LayoutParams layout = (RelativeLayout.LayoutParams) mGuidanceBar.getLayoutParams();
        layout.rightMargin = 0;
        mGuidanceBar.setLayoutParams(layout);

        mDownloadProgressBar = (RoutingOptionProgressBar) findViewById(R.id.downloadProgress);

        this.mCancelRouteBtn = mGuidanceBar.getCancelButton();
        mCancelRouteBtn.setOnClickListener(new OnClickListener() {
            /**
             * {@inheritDoc}
             */
            @Override
            public void onClick(View v) {
                showCancelRouteDialog();
            }
        });

        // Handle turn list when user selects the icon during active guidance
        mGuidanceBar.getImageView().setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The turn list opens only when guidance is not paused. Taps while paused do
                // nothing.
                if (getEngine().getActiveGuidanceManager()
                        .getState() != State.STATE_PAUSED) {
                    final Intent intent = new Intent(NavigationActivity.this,
                            TurnListActivity.class);
                    startActivity(intent);
                }
            }
        });

        mControlBar = (ControlBar) findViewById(R.id.handleControlBar);

        // Handle pause and resume when user selects this icon during active guidance
        mRoutePauseButtonId = mControlBar.addAction(R.drawable.adp_navigationactivity_pause_bton,
                Alignment.LEFT,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        final ActiveGuidanceManager guidanceManager =
                                getEngine().getActiveGuidanceManager();
                        // Toggles the engine state only. The button icon is swapped later by
                        // mGuidanceStateListener when the state change is reported.
                        if(guidanceManager.getState() == State.STATE_PAUSED) {
                            guidanceManager.resume();
                        } else {
                            guidanceManager.pause();
                        }

                    }
                });

        // Starts with empty text and no icon. updateNavigationInfoType and updateNavigationInfo
        // fill in the current readout.
        mGuidanceInfoButtonId = mControlBar.addAction("", 0, Alignment.CENTRE, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // This activity implements ActionMenuFragment.ActionMenuListener, and its
                // onCreateActionMenu fills the menu with one row per NavigationInfo.
                ActionMenuFragment.show(getSupportFragmentManager(),
                        R.id.rootLayout,
                        NAVIGATION_MENU,
                        true);
            }
        });

        mControlBar.addAction(R.drawable.adp_controlbar_settings_bton,
                Alignment.RIGHT,
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        FlowHandler.startActivityOnClick(NavigationActivity.this,
                                new Intent(NavigationActivity.this, SettingsActivity.class));
                    }
                });

        setMapFragment((MapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.mapFragment));

        // Read again in onResume to decide on a store refresh and on safety alerts.
        mStoreInstance = getMainApp().getStoreInstance();
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        // The steps below need getEngine(), so they run here rather than in onCreate.
        setupSimulationControls();

        mArrivalScreenController = new ArrivalScreenController(this);

        final String navigationInfoPrefKey = getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE);
        // Fallback passed to NavigationInfo.get when the preference gives no usable value.
        final NavigationInfo defafultNavigationInfo = NavigationInfo.HEADING;

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        mNavigationInfoPrefListener = new OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // The listener is called for every preference key, so changes to other settings
                // are filtered out here.
                if(key.equals(navigationInfoPrefKey)) {
                    updateNavigationInfoType(NavigationInfo.get(sharedPreferences.getString(key, null), defafultNavigationInfo));
                }
            }
        };
        prefs.registerOnSharedPreferenceChangeListener(mNavigationInfoPrefListener);

        // The listener only reports later changes, so the starting value is read once directly.
        mCurrentNavigationInfoType = NavigationInfo.get(prefs.getString(navigationInfoPrefKey, null), defafultNavigationInfo);

        // Starts the first download-progress poll now that the engine and its guidance manager
        // exist.
        showCacheDownloadProgress();
    }

    /**
     * Called from the preference listener and from menu item clicks, so it both stores the new
     * type and redraws the main centre button at once.
     */
    private void updateNavigationInfoType(NavigationInfo newType) {
        mCurrentNavigationInfoType = newType;
        mControlBar.updateAction(mGuidanceInfoButtonId, mCurrentNavigationInfoType.formatInfo(NavigationActivity.this, getEngine(), mControlBar.getIsVerticalOrientation()), mCurrentNavigationInfoType.getWhiteIcon());
    }

    private void setupSimulationControls() {
        // Create simulation controls manager.
        if (getPrefs().getBoolean(getString(R.string.PREF_KEY_SIMULATION_CONTROLS), false)) {
            final ViewStub stub = (ViewStub) findViewById(R.id.simulationControlsStub);
            mSimulationControlsManager = new SimulationControlsManager((ViewGroup) stub.inflate(),
                    getEngine());
        }

        // Listen for broadcasts to show or hide the simulation controls.
        mSimulationControlsReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                final String action = intent.getAction();
                if (action.equals("com.melvera.SmartGPS.Util.SimulationControlsManager.SHOW_VIEW")) {
                    // A ViewStub can be inflated only once, so the manager is created at most once
                    // and reused by later SHOW_VIEW broadcasts.
                    if (mSimulationControlsManager == null) {
                        final ViewStub stub = (ViewStub) findViewById(R.id.simulationControlsStub);
                        mSimulationControlsManager =
                                new SimulationControlsManager((ViewGroup) stub.inflate(), getEngine());
                    }

                    mSimulationControlsManager.getViewGroup().setVisibility(View.VISIBLE);
                } else if (action.equals("com.melvera.SmartGPS.Util.SimulationControlsManager.HIDE_VIEW")
                        && mSimulationControlsManager != null) {
                    // Reached only when the controls were already inflated. A HIDE_VIEW before
                    // that is ignored.
                    mSimulationControlsManager.getViewGroup().setVisibility(View.GONE);
                }
            }
        };
        final IntentFilter simulationControlsIntentFilter = new IntentFilter();
        simulationControlsIntentFilter.addAction("com.melvera.SmartGPS.Util.SimulationControlsManager.HIDE_VIEW");
        simulationControlsIntentFilter.addAction("com.melvera.SmartGPS.Util.SimulationControlsManager.SHOW_VIEW");
        // The receiver is unregistered in onDestroy.
        registerReceiver(mSimulationControlsReceiver, simulationControlsIntentFilter);
    }

    @Override
    protected void onDestroy() {
        // Null when onEngineReady never ran, in which case nothing was registered.
        if (mSimulationControlsReceiver != null) {
            unregisterReceiver(mSimulationControlsReceiver);
        }

        super.onDestroy();
    }

    private void showCacheDownloadProgress() {
        final ActiveGuidanceManager activeGuidanceManager =
                getEngine().getActiveGuidanceManager();

        // The first check runs right away on the caller's thread. Later checks repost this same
        // instance to mHandler every 150 ms.
        new Runnable() {

            @Override
            public void run() {
                // Polling ends once the activity is no longer resumed. onResume calls
                // showCacheDownloadProgress again to restart it.
                if (getResumed()) {
                    if (activeGuidanceManager.getState() == State.STATE_CALCULATING) {
                        // keep checking for the calculation to finish so we can post the
                        // cache download progress
                        mHandler.postDelayed(this, 150);
                    } else {
                        // A route has been calculated
                        final RouteDirector routeDirector = activeGuidanceManager.getActive();
                        // The route director and route result are each released in a finally
                        // block, so they are released even when a later call throws.
                        if (routeDirector != null) {
                            try {
                                final RouteResult routeResult = routeDirector.getRegistered();
                                if (routeResult != null) {
                                    try {
                                        // check the progress and report
                                        double progress = routeResult.getDownloadProgress();
                                        // Progress is a fraction. For example, 0.4 shows the bar
                                        // at 0.4 and polls again 150 ms later, while 1.0 hides the
                                        // bar and ends polling.
                                        setDownloadProgress(routeResult.getUserPrefs().mPreset, progress);
                                        // if the route is still downloading, check again
                                        if (progress < 1.0) {
                                            mHandler.postDelayed(this, 150);
                                        }
                                    } finally {
                                        routeResult.release();
                                    }
                                }
                            } finally {
                                routeDirector.release();
                            }
                        }
                    }
                }
            }
        }.run();

    }

    /**
     * Colours the bar by route preset. Every preset except shortest and avoid-freeways gets the
     * fastest colour.
     */
    private void setDownloadProgress(Preset routeType, double progress) {
        // Progress of 1.0 or more hides the bar. A missing bar view skips both branches.
        if (progress < 1.0 && mDownloadProgressBar != null) {
            switch (routeType) {
                case PRESET_CAR_SHORTEST:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(
                            R.color.routing_option_background_shortest));
                    break;
                case PRESET_AVOID_FREEWAYS:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(
                            R.color.routing_option_background_leastfreeway));
                    break;
                default:
                    mDownloadProgressBar.setBackgroundColor(getResources().getColor(
                            R.color.routing_option_background_fastest));
                    break;
            }

            mDownloadProgressBar.setProgress((float) progress);
            mDownloadProgressBar.setVisibility(View.VISIBLE);
        } else if (mDownloadProgressBar != null) {
            mDownloadProgressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Refreshes the readout on the main centre button and in any open menu. It then reposts itself
     * every NAVIGATION_ICONS_UPDATE_DELAY ms while resumed.
     */
    private void updateNavigationInfo() {
        mControlBar.updateAction(mGuidanceInfoButtonId, mCurrentNavigationInfoType.formatInfo(NavigationActivity.this, getEngine(), mControlBar.getIsVerticalOrientation()), mCurrentNavigationInfoType.getWhiteIcon());

        ActionMenuFragment menu = (ActionMenuFragment) getSupportFragmentManager().findFragmentByTag(NAVIGATION_MENU);
        if(menu != null) {
            menu.getControlBar().updateAction(mGuidanceBottomIcon, mCurrentNavigationInfoType.formatInfo(NavigationActivity.this, getEngine(), mControlBar.getIsVerticalOrientation()), mCurrentNavigationInfoType.getWhiteIcon());

            // Positions follow NavigationInfo.values() order, the same order onCreateActionMenu
            // used to add the items.
            int position = 0;
            for(NavigationInfo info : NavigationInfo.values()) {
                menu.updateItem(position++, info.formatInfo(getBaseContext(), getEngine(), false));
            }
            menu.notifyDataSetChanged();
        }

        if(getResumed()) {
            mHandler.postDelayed(new Runnable() {

                @Override
                public void run() {
                    updateNavigationInfo();
                }
            }, NAVIGATION_ICONS_UPDATE_DELAY);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Null until onEngineReady has created it.
        if(mArrivalScreenController != null) {
            mArrivalScreenController.startUpdate();
        }

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The store is refreshed only once it is initialised. The dirty flag is cleared only then,
        // so it stays set for a later resume.
        boolean inAppStoreDirty = preferences.getBoolean(getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), false);
        if (mStoreInstance.isInitialised() && inAppStoreDirty) {
            mStoreInstance.refresh();
            preferences.edit().putBoolean(getString(R.string.PREF_KEY_INAPPSTORE_DIRTY), false).commit();
        }
        // Safety alerts follow whether the current SKU and store allow the feature. This is
        // checked again on every resume.
        getMainApp().enableSafetyAlerts(SkuSpecific.isSafetyAlertsFeatureAvailable(this, mStoreInstance));

        // The engine may not be ready yet on the first resume. The poll and refresh then start
        // from onEngineReady instead.
        if(getEngine() != null) {
            showCacheDownloadProgress();

            updateNavigationInfo();

            // Close the navigation activity when guidance is inactive, unless the view
            // cycler is running.
            if (!isViewCyclerRunning() &&
                    (getEngine().getActiveGuidanceManager().getState() == State.STATE_INACTIVE)) {
                finish();
            }
        }



        SpeedLimitWidget speedLimitWidget = (SpeedLimitWidget)findViewById(R.id.speedLimitIndicationWidget);
        // Paired with destroySpeedLimitWidgetRunnable in onPause.
        createSpeedLimitWidgetRunnable(speedLimitWidget);
    }

    @Override
    protected void onPause() {
    	
        destroySpeedLimitWidgetRunnable();
        
        // Stops the arrival updates started in onResume.
        if(mArrivalScreenController != null) {
            mArrivalScreenController.stopUpdate();
        }

        super.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // A new controller is built on every start and destroyed in onStop, so the listener
        // registration is also redone each time.
        mGuidanceController = new GuidanceController(this, mGuidanceBar);
        mGuidanceController.addListener(mGuidanceStateListener);

        // The next future instruction is shown only in portrait.
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGuidanceController.enableNextFutureInstruction(true);
        }
    }

    @Override
    protected void onStop() {

        // Removes the listener before destroy and clears the field, so a stopped activity holds no
        // controller.
        if(mGuidanceController != null) {
            mGuidanceController.removeListener(mGuidanceStateListener);
            mGuidanceController.destroy();
            mGuidanceController = null;
        }

        super.onStop();
    }
    
    @Override
    public void onBackPressed() {
        // Back does not leave directly. It asks for confirmation through the same dialog as the
        // cancel button.
        showCancelRouteDialog();
    }

    private void showCancelRouteDialog() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // Users taking part in a shared route get the shared-route cancel dialog. Everyone else
        // gets CancelRouteDialog.
        boolean shouldParticipate = prefs.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE_IS_PARTICIPATING), false);

        if (shouldParticipate) {
            new CancelSharedRouteDialog().show(getSupportFragmentManager(), null);
        } else {
            new CancelRouteDialog().show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Guidance state listener for tracking state changes of the route guidance.
     */
    private GuidanceStateListener mGuidanceStateListener = new GuidanceStateListener() {
        @Override
        public void onGuidanceStateChanged(final State newState) {
            final int icon;

            switch (newState) {
                case STATE_PAUSED:
                    icon = R.drawable.adp_navigationactivity_resume_bton;
                    break;
                // Guidance has ended, so the screen closes. The return skips the icon update.
                case STATE_INACTIVE:
                    finish();
                    return;
                default:
                    icon = R.drawable.adp_navigationactivity_pause_bton;
                    break;
            }

            // The pause button shows the resume icon while paused and the pause icon in every
            // other active state.
            mControlBar.updateAction(mRoutePauseButtonId, null, icon);
        }
    };

    /**
     * Confirmation dialog to give option to cancel navigation or resume to map.
     */
    public static class CancelRouteDialog extends DialogFragment {


        /**
         * Public and static so the fragment framework can recreate it. For the same reason it
         * reaches the engine through the EngineManager singleton rather than through an activity
         * field.
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the Builder class for convenient dialog construction
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

            builder.setTitle(R.string.ID_NAVIGATION_CANCEL_TITLE);
            builder.setMessage(R.string.ID_NAVIGATION_CANCEL_MESSAGE);
            // A null listener means the negative button only dismisses the dialog.
            builder.setNegativeButton(R.string.ID_COMMON_CANCEL_BUTTON, null);
            builder.setPositiveButton(R.string.ID_COMMON_OKAY_BUTTON, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // User clicked OK button - cancel route guidance
                    EngineManager.getEngineManager().getEngine()
                            .getActiveGuidanceManager().setActive(null);
                    ((MainApplication)getActivity().getApplication()).getDistributedRouteManager().participate(false);
                }
            });

            return builder.create();
        }
    }

    @Override
    protected void initRolodexViews(ArrayList<Rolodex> rolodexContainer) {
        // Registers the search and alert rolodex views under fixed names in the container the base
        // class supplies.
        Rolodex rolodex = (Rolodex) findViewById(R.id.rolodex_aggregated_search);
        rolodex.setName("AGGREGATED_SEARCH");
        rolodexContainer.add(rolodex);

        rolodex = (Rolodex) findViewById(R.id.rolodex_aggregated_alert);
        rolodex.setName("AGGREGATED_ALERT");
        rolodexContainer.add(rolodex);
    }

    @Override
    protected String getSquaresOrderString() {
        // The square order for this screen comes from a string resource specific to navigation.
        return getResources().getString(R.string.ID_DEFAULT_SQUARES_NAVIGATION);
    }

    @Override
    public void onCreateActionMenu(final ActionMenuFragment menu) {
        ControlBar bottomControlBarMenuOpened = menu.getControlBar();
        // The id is stored so updateNavigationInfo can keep this menu's centre button current.
        mGuidanceBottomIcon = bottomControlBarMenuOpened.addAction("", 0, Alignment.CENTRE, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Tapping the centre button closes the menu, mirroring the main bar's centre
                // button that opened it.
                menu.dismiss();
            }
        });

        bottomControlBarMenuOpened.updateAction(mGuidanceBottomIcon, mCurrentNavigationInfoType.formatInfo(NavigationActivity.this, getEngine(), mControlBar.getIsVerticalOrientation()), mCurrentNavigationInfoType.getWhiteIcon());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        final String navigationInfoPrefKey = getString(R.string.PREF_KEY_NAVIGATION_INFO_TYPE);

        // Adds one row per NavigationInfo in enum order. updateNavigationInfo relies on that order
        // when it updates rows by position.
        for(final NavigationInfo info : NavigationInfo.values()) {
            OnClickListener listener = new OnClickListener() {
                private final NavigationInfo mInfo = info;

                @Override
                public void onClick(View v) {
                    updateNavigationInfoType(mInfo);

                    Editor mutablePrefs = prefs.edit();
                    // Stored as toString(), the form NavigationInfo.get parses when the value is
                    // read back.
                    mutablePrefs.putString(navigationInfoPrefKey, mInfo.toString());
                    // commit writes synchronously and notifies mNavigationInfoPrefListener, which
                    // applies the same type a second time.
                    mutablePrefs.commit();

                }
            };

            menu.addItem(info.getBlackIcon(), info.formatInfo(getBaseContext(), getEngine(), false), listener);
        }
    }
}
