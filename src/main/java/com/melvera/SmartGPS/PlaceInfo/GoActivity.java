package com.melvera.SmartGPS.PlaceInfo;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.melvera.SmartGPS.FlowHandler;
import com.melvera.SmartGPS.InAppStore.StoreInstance;
import com.melvera.SmartGPS.MainActivity;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Registration.RegistrationDialog;
import com.melvera.SmartGPS.ResourceDownload.BundleVersionChecker;
import com.melvera.SmartGPS.SplitMap.RoutingSplitMapActivity;
import com.melvera.SmartGPS.Subscriptions.ProductListActivity;
import com.melvera.SmartGPS.Util.ViewCycler;
import com.melvera.SmartGPS.Widget.ControlBar;
import com.quanotra.Common.SmartList;
import com.quanotra.EML.FormattedAddress;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;
import com.quanotra.SmartEco.DistributedRoute.DistributedRouteUtils;
import com.quanotra.SmartEco.EngineManager.EngineService.EngineServiceParameters;
import com.quanotra.SmartEco.Persistence.DataStore;
import com.quanotra.SmartEco.UI.ObjectSaver;
import com.quanotra.SmartEco.Util.RouteCalcHandler;
import com.quanotra.SmartEco.Util.TimeFormat;
import com.quanotra.SmartEco.Util.UnitFormat;

import java.util.LinkedList;
import java.util.List;

/**
 * Endpoint for when a user selects a place to travel to from the map. They are granted an
 * ETA and button for initiating navigation.
 */
public final class GoActivity extends RoutingSplitMapActivity {
    /**
     * This activity expects a com.quanotra.EML.Location object as the intent extra identified
     * by this key that specifies the location of the place the user wants to travel to. The Location
     * object must be stored in the reference countable drop, with
     * its 64-bit identifier given as a long.
     */
    public static final String INTENT_EXTRA_LOCATION = "com.melvera.SmartGPS.PlaceInfo.GoActivity";

    /**
     * Identifies the "buy navigation" activity.
     * This is included so we can start navigation after the user has clicked the "buy
     * navigation" button and then successfully bought navigation.
     */
    private static final int REQUEST_CODE_BUY_PRODUCT = 1;

    /**
     * Identifies the registration activity.
     * This is included so we can start navigation immediately after registration, in the
     * case that the user wasn't registered and attempted to travel somewhere.
     */
    private static final int REQUEST_CODE_REGISTRATION = 2;

    /**
     * The location the user has selected to drive to.
     */
    private com.quanotra.EML.Location mLocation;

    /**
     * If true, onResume() should call startNavigationFlow().
     */
    private boolean mStartNavigationFlow;

    /**
     * The interface that describes the status of the user's purchase/registration
     * of the application.
     */
    private StoreInstance mStoreInstance;

    /**
     * Creates a new GoActivity.
     */
    public GoActivity() {
        // Passes the car route option together with its noActive() variant.
        super(RouteCalcHandler.RouteOptType.car(), RouteCalcHandler.RouteOptType.noActive(RouteCalcHandler.RouteOptType.car()));
    }

    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fallback location comes from the intent extra; the location is released in onDestroy().
        addObjectSaver("mLocation", new ObjectSaver.Client<Location>() {
            @Override
            public Location provideFallbackObject() {
                // 0 is passed to retrieve() when the extra is absent.
                final long locationID = getIntent().getLongExtra(GoActivity.INTENT_EXTRA_LOCATION, 0);
                return (Location) getMainApp().getReferenceCountableDrop().retrieve(locationID);
            }
            @Override
            public void onObjectDetermined(Location object) {
                // mLocation holds what addContentTemplateType returns, not the retrieved object
                // itself.
                mLocation = getMainApp().addContentTemplateType(object);
            }
        });
        // Content view is set before super.onCreate(); keep this order when editing.
        setContentViewId(R.layout.activity_go);

        super.onCreate(savedInstanceState);

        // mStoreInstance is only set when the view cycler isn't running; onEngineReady() skips UI
        // setup in that case too.
        if (isViewCyclerRunning()) {
            ViewCycler.setActivity(this);
        } else {
            mStoreInstance = getMainApp().getStoreInstance();
        }
    }

    @Override
    protected void onEngineReady() {
        super.onEngineReady();

        if (!isViewCyclerRunning()) {
            // Set up the place icon/name/address display
            ImageView placeTypeIconView = (ImageView) findViewById(R.id.goPlaceType);
            // The default search result type picks the icon when the POI type IDs alone don't
            // decide it.
            placeTypeIconView.setImageResource(getMainApp().getResourceProvider().getIcon(mLocation.getPOITypeIDs(), DataStore.getDefaultSearchResultType(mLocation)));
    
            TextView placeNameTextView = (TextView) findViewById(R.id.goPlaceName);
            // Area, street, intersection and address results show a generic label; only other
            // results show the location's own name.
            switch (DataStore.getDefaultSearchResultType(mLocation)){
                case SEARCH_RESULT_AREA:
                    placeNameTextView.setText(R.string.ID_PLACEINFO_CITY_CENTER);
                    break;
                case SEARCH_RESULT_STREET:
                    placeNameTextView.setText(R.string.ID_PLACEINFO_STREET);
                    break;
                case SEARCH_RESULT_INTERSECTION:
                    placeNameTextView.setText(R.string.ID_PLACEINFO_INTERSECTION);
                    break;
                case SEARCH_RESULT_HOUSE_NUMBER:
                case SEARCH_RESULT_HOUSE_NUMBER_NON_EXACT:
                    placeNameTextView.setText(R.string.ID_PLACEINFO_ADDRESS);
                    break;                
                default:
                    placeNameTextView.setText(mLocation.getName());
            }
    
            populateAddress();
    
            // Generate the initial route
            SmartList<Location> trips = new SmartList<Location>();
            // The list holds mLocation as its single destination and is released in the finally,
            // even if the restart throws.
            try {
                trips.add(mLocation);
                getRouteCalcHandler().restartRoutesIfRequired(trips, PreferenceManager.getDefaultSharedPreferences(this));
            } finally {
                trips.release();
            }
    
            // Called once directly so the ETA bar shows values before any route calculation update
            // arrives.
            onRouteCalculationUpdated();
    
            ControlBar topControlBar = (ControlBar) findViewById(R.id.topControlBar);
            topControlBar.setTitle(getString(R.string.ID_GO_TITLE));
            topControlBar.addAction(getString(R.string.ID_COMMON_CLOSE_BUTTON), ControlBar.Alignment.RIGHT,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            close();
                        }
                    });
    
            View navigationModeButton = findViewById(R.id.goNavigationModeButton);
            // The label is set before the listener so it matches the current mode from the start.
            updateNavigationModeButtonValue();
            navigationModeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleNavigationMode();
                }
            });
        }
    }

    /**
     * Exits this activity.
     */
    private void close() {
        finish();
        // Bring to foreground:
        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings the existing MainActivity forward and finishes activities above it,
        // instead of starting another one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Toggles between pedestrian/car routes.
     */
    private void toggleNavigationMode() {
        // The mode flips first so the label below reads the new mode.
        setPedestrianMode(!isPedestrianMode());

        updateNavigationModeButtonValue();
    }

    /**
     * Updates the label of the navigation mode button to specify the current navigation mode.
     */
    private void updateNavigationModeButtonValue() {
        TextView navigationModeButtonValue = (TextView) findViewById(R.id.goNavigationModeButtonValue);
        if (!isPedestrianMode()) {
            navigationModeButtonValue.setText(R.string.ID_GO_NAVIGATION_MODE_OPTION_DRIVING);
        } else {
            navigationModeButtonValue.setText(R.string.ID_GO_NAVIGATION_MODE_OPTION_WALKING);
        }
    }

    /**
     * Builds and displays the address of this activity's location above the ETA information.
     */
    private void populateAddress() {
        TextView addressTextView = (TextView) findViewById(R.id.goAddress);
        if (addressTextView != null) {
            // The formatted address is released in the finally, even if setText throws.
            FormattedAddress formattedAddress = mLocation.getFormattedAddressNoName(false);
            try {
                addressTextView.setText(formattedAddress.joinAllFields());
            } finally {
                formattedAddress.release();
            }
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onResume() {
        super.onResume();

        // Check if we should have an activity transistion
        if (mStartNavigationFlow) {
            // Cleared before starting so the flow runs only once per request.
            mStartNavigationFlow = false;
            startNavigationFlow();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onPause() {
        // A pending start not yet run in onResume() is dropped when the activity pauses.
        mStartNavigationFlow = false;
        super.onPause();
    };

    /** {@inheritDoc} */
    @Override
    protected void onDestroy() {
        // Release the location before allowing the activity to destroy
        if (mLocation != null) {
            // Nulled after release; mLocation can be null if no location was determined.
            mLocation.release();
            mLocation = null;
        }

        super.onDestroy();
    }

    /**
     * Called when the user clicks the "Go" button. Initiates navigation
     * in the navigation activity.
     */
    @Override
    public void onGoClicked() {
        // Navigation only starts when FlowHandler allows starting an activity.
        if (FlowHandler.canStartActivity()) {
            startNavigationFlow();
        }
    }

    /** {@inheritDoc} */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case REQUEST_CODE_BUY_PRODUCT:
            if (resultCode == RESULT_OK) {
                // A successful purchase starts the flow at once.
                startNavigationFlow();
            }
            break;

        case REQUEST_CODE_REGISTRATION:
            if (resultCode == RESULT_OK) {
                // A successful registration only sets the flag; onResume() then starts the flow.
                mStartNavigationFlow = true;
            }
            break;

        default:
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Initiates the navigation flow. If the user can navigate, immediately
     * transition into the navigation activity.
     */
    private void startNavigationFlow() {
        // If this is a developer build with free navigation, transition immediately
        if ((new BundleVersionChecker(this).isDeveloperBuild()) && EngineServiceParameters.getInstance().isAppDebugFlagSet("freeNavigation")) {
            // The developer override is checked first, then registration, then the licence.
            activateRoute();
        }
        // If the user is registered, check if the user actually bought navigation; otherwise, ask him to register.
        else if(mStoreInstance.isRegistered()){
            if (mStoreInstance.isLicensed(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST)) {
                activateRoute(); // Navigation is licensed, so we can go!
            } else {
                // Not licensed; ask to buy it
                NavigationActivationDialog newFragment = new NavigationActivationDialog();
                // Continuing from this dialog can activate the route without a licence.
                newFragment.show(getSupportFragmentManager(), null);
            }
        } else {
            // Not registered; show the registration dialog
            RegistrationDialog.newInstance(REQUEST_CODE_REGISTRATION).show(getSupportFragmentManager(), null);
        }
    }

    /**
     * Creates a shared route if it is enabled in the application options.
     */
    private void createSharedRouteIfEnabled() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        boolean createSharedRoute = preferences.getBoolean(getString(R.string.PREF_KEY_SHARE_ROUTE), false);
        if (createSharedRoute) {
            RouteUserPreferences.Preset routePreset = RouteCalcHandler.getPreset(getRouteCalcHandler().getCurrentOpt());
            // Car fastest is used when the current option maps to no preset.
            if (routePreset == null) {
                routePreset = RouteUserPreferences.Preset.PRESET_CAR_FASTEST;
            }

            List<Location> destinations = new LinkedList<Location>();
            destinations.add(mLocation);

            // route may be null; the finally only releases a non-null route.
            PersistentSharedRoute route = DistributedRouteUtils.createPersistentSharedRouteFromLocations(destinations, routePreset);
            try {
                getMainApp().getDistributedRouteManager().startNewRoute(route);
            } finally {
                if (route != null) {
                    route.release();
                }
            }
        }
    }

    /**
     * Activates the route and finishes this activity.
     */
    private void activateRoute() {
        // Force pause rendering to prevent flickering
        getViewportView().pauseRendering();

        // Order: pause rendering, activate the route, create the shared route, save the place,
        // then finish.
        getRouteCalcHandler().choosePresetAndActivate(getRouteCalcHandler().getCurrentOpt());

        createSharedRouteIfEnabled();

        // Save the selected location
        getMainApp().savePlace("RecentlySelected", mLocation, DataStore.getDefaultSearchResultType(mLocation), mLocation.valueForKeyAtIndex("provider", 0L), null);

        setResult(RESULT_OK);
        finishToNavigationActivity();
    }

    /**
     * Finishes this activity and launches the navigation activity.
     */
    private void finishToNavigationActivity() {
        finish();
        // Bring to foreground (so we don't open a new navigation activity!)
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * Updates the value of the displayed ETA and distance ETA bar.
     */
    @Override
    protected void onRouteCalculationUpdated() {
        super.onRouteCalculationUpdated();

        TextView etaDistanceView = (TextView) findViewById(R.id.goEtaBarDistance);
        TextView etaTimeView = (TextView) findViewById(R.id.goEtaBarTime);
        RouteCalcHandler rch = getRouteCalcHandler();

        // With no route handler, both ETA fields are cleared.
        if (rch == null) {
            // Clear the distance and time if there is an error
            etaDistanceView.setText(null);
            etaTimeView.setText(null);
        } else {
            final long distance = rch.getCurrentDistance();
            final long etaTime = rch.getCurrentETA();

            // A negative distance or ETA counts as an error and clears both fields.
            if (distance >= 0 && etaTime >= 0) {
                etaDistanceView.setText(UnitFormat.stringForDistance(distance));

                // Get the AM/PM value
                String amPmString = TimeFormat.stringForAmPm(this, etaTime).toLowerCase();
                // With an empty AM/PM string the ETA value is shown alone. Otherwise the
                // lowercased suffix is appended after a space.
                if (amPmString.isEmpty()) {
                    etaTimeView.setText(TimeFormat.stringForETAValue(this, etaTime));
                } else {
                    // Append the AM/PM suffix to the ETA time
                    etaTimeView.setText(TimeFormat.stringForETAValue(this, etaTime) + " " + amPmString);
                }
            } else {
                // Clear the distance and time if there is an error
                etaDistanceView.setText(null);
                etaTimeView.setText(null);
            }
        }
    }

    /**
     * A fragment that prompts the user as to whether or not they want to buy navigation.
     */
    public static class NavigationActivationDialog extends DialogFragment {

        /** {@inheritDoc} */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Build the dialog
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

           builder.setTitle(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_TITLE)
                  .setMessage(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_MESSAGE)
                  .setPositiveButton(R.string.ID_PLACEINFO_ACTIVATION_DIALOG_BUTTON_BUY, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Start the product list activity
                        Intent intent = new Intent(getActivity(), ProductListActivity.class);
                        // The product list passed here is the same array that isLicensed() checks
                        // in startNavigationFlow().
                        intent.putExtra("com.melvera.SmartGPS.ProductListActivity.Header", R.string.ID_SUBSCRIPTION_NAVIGATION_SCREEN);
                        intent.putExtra("com.melvera.SmartGPS.ProductListActivity.Icon", R.drawable.adp_settingsactivity_purchases_icon);
                        intent.putExtra("com.melvera.SmartGPS.ProductListActivity.ProductList", getResources().getStringArray(R.array.ID_NAVIGATION_FEATURE_PRODUCT_LIST));
                        // Started from the host activity, so the result arrives in
                        // GoActivity.onActivityResult() under REQUEST_CODE_BUY_PRODUCT.
                        getActivity().startActivityForResult(intent, REQUEST_CODE_BUY_PRODUCT);
                    }
                  })
                  .setNegativeButton(R.string.ID_COMMON_CONTINUE_BUTTON, new DialogInterface.OnClickListener() {
                    // Activates the route without a purchase; the cast means this dialog works
                    // only when hosted by GoActivity.
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Test drive; just activate the route
                        ((GoActivity) getActivity()).activateRoute();
                    }
                  });

            return builder.create();
        }
    }
}
