/*
 * Binds the buttons of a simulation controls view group to the engine's location provider, so the
 * user can start, pause, resume, step, speed up, reset and hide a route simulation. The
 * constructor gives every direct child one shared click listener and syncs the speed label and
 * start toggle with the provider's current state. Each click fetches the provider from the engine
 * again and dispatches on the clicked view's id. Speed changes go through setReplaySpeedFactor,
 * which acts only while a simulation is running. Hiding is stored in the default shared
 * preferences and announced by broadcasting ACTION_HIDE_VIEW.
 */
package com.melvera.SmartGPS;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ToggleButton;

import com.quanotra.EML.Engine;
import com.quanotra.EML.LocationProvider;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

public final class SimulationControlsManager {
    /**
     * Intent action strings that receivers match on; the hide button below broadcasts
     * ACTION_HIDE_VIEW.
     */
    public static final String ACTION_SHOW_VIEW = "com.melvera.SmartGPS.Util.SimulationControlsManager.SHOW_VIEW";
    public static final String ACTION_HIDE_VIEW = "com.melvera.SmartGPS.Util.SimulationControlsManager.HIDE_VIEW";

    private static final String TAG = "SimulationControlsManager";

    /**
     * The speed button doubles the factor on each press: 1, 2, 4, 8, 16, 32. The next press gives
     * 64, which is above the maximum, so it wraps back to 1.
     */
    private static final int SPEED_FACTOR_DEFAULT = 1;
    private static final int SPEED_FACTOR_MAXIMUM = 32;

    private final Engine mEngine;

    private final Button mSpeedFactorButton;
    private final ToggleButton mStartSimulationButton;

    private final ViewGroup mSimulationControlsViewGroup;

    public SimulationControlsManager(ViewGroup simulationControlsView, Engine engine) {
        Assert.assertNotNull(simulationControlsView);
        Assert.assertNotNull(engine);
        mEngine = engine;

        // Only direct children get the listener; a child whose id matches no case in the switch is
        // clicked without effect.
        for(int i = 0; i < simulationControlsView.getChildCount(); i++) {
            simulationControlsView.getChildAt(i).setOnClickListener(mControlsClickListener);
        }

        LocationProvider locationProvider = engine.getLocationProvider();

        mSpeedFactorButton = (Button) simulationControlsView.findViewById(R.id.replaySpeedFactorButton);
        // The provider's factor is a float and the cast truncates it, so 2.5 would be shown as
        // "2x".
        String speedFactorText = String.format("%dx", (int)locationProvider.getSimulationSpeedFactor());
        mSpeedFactorButton.setText(speedFactorText);

        mStartSimulationButton = (ToggleButton) simulationControlsView.findViewById(R.id.startToggleButton);
        // Start the toggle in the provider's simulating state so the button agrees with the
        // simulation when the view is created.
        mStartSimulationButton.setChecked(locationProvider.isSimulating());

        mSimulationControlsViewGroup = simulationControlsView;
    }

    public ViewGroup getViewGroup() {
        return mSimulationControlsViewGroup;
    }

    /**
     * Does nothing when no simulation is running, so both the label and the provider factor stay
     * unchanged in that case.
     */
    private void setReplaySpeedFactor(LocationProvider locationProvider, int speedFactor) {
        if(locationProvider.isSimulating()) {
            mSpeedFactorButton.setText(String.format("%dx", speedFactor));
            locationProvider.setSimulationSpeedFactor(speedFactor);
            Logger.d(TAG, "Simulation: set speed factor " + locationProvider.getSimulationSpeedFactor());
        }
    }

    private final View.OnClickListener mControlsClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // The provider is read from the engine on every click rather than kept from the
            // constructor.
            LocationProvider locationProvider = mEngine.getLocationProvider();
            int controlId = view.getId();
            switch(controlId) {
                case R.id.startToggleButton:
                {
                    // A ToggleButton flips its checked state before the click listener runs, so
                    // checked here means the user has just switched it on.
                    if (mStartSimulationButton.isChecked()) {
                        if (locationProvider.isSimulating()) {
                            // If the simulation has previous activity, toggle it on.
                            locationProvider.toggleSimulation(false);
                            Logger.i(TAG, "Simulation resumed");
                        } else {
                            // No simulation running yet, start a new one.
                            locationProvider.startSimulation(false);
                            Logger.i(TAG, "Simulation started");
                        }
                    } else {
                        // User chose to stop.
                        locationProvider.toggleSimulation(true);
                        Logger.i(TAG, "Simulation paused");
                    }

                    break;
                }
                case R.id.previousInstructionButton:
                {
                    if (locationProvider.isSimulating()) {
                        // The index steps back by one and is clamped at 0. For example, a next
                        // instruction of 3 gives 2, and a next instruction of 0 gives -1, which is
                        // clamped to 0.
                        long index = locationProvider.getNextSimulationInstruction() - 1;
                        if (index < 0) {
                            index = 0;
                        }
                        Logger.d(TAG, "Simulation: prev instruction " + index);
                        locationProvider.setNextSimulationInstruction(index);
                    }
                    break;
                }
                case R.id.nextInstructionButton:
                {
                    // Unlike the previous button, this case has no isSimulating check. The log
                    // shows the index before the skip.
                    Logger.d(TAG, "Simulation: next instruction " + locationProvider.getNextSimulationInstruction());
                    locationProvider.skipToNextSimulationInstruction();
                    break;
                }
                case R.id.replaySpeedFactorButton:
                {
                    // For example, 16 doubles to 32, which is not above the maximum, so 32 is
                    // applied. 32 doubles to 64, which is above it, so the factor is set to the
                    // default of 1.
                    float speedFactor = locationProvider.getSimulationSpeedFactor() * 2;
                    setReplaySpeedFactor(locationProvider, (speedFactor > (float) SPEED_FACTOR_MAXIMUM) ? SPEED_FACTOR_DEFAULT : (int) speedFactor);
                    break;
                }
                case R.id.resetButton:
                {
                    // The speed is reset before stopSimulation because setReplaySpeedFactor only
                    // acts while the provider is still simulating.
                    setReplaySpeedFactor(locationProvider, SPEED_FACTOR_DEFAULT);
                    locationProvider.setSimulationProgress(0.0f);
                    locationProvider.setNextSimulationInstruction(0);

                    // setChecked does not fire the click listener, so unchecking here does not
                    // re-enter the start toggle case.
                    mStartSimulationButton.setChecked(false);
                    locationProvider.stopSimulation();

                    // The active route director must be released after use; the finally block
                    // releases it even if recalculate throws.
                    RouteDirector routeDirector = mEngine.getActiveGuidanceManager().getActive();
                    if (routeDirector != null) {
                        try {
                            routeDirector.recalculate();
                        } finally {
                            routeDirector.release();
                        }
                    }

                    Logger.i(TAG, "Simulation stopped");
                    break;
                }

                case R.id.hideButton:
                {
                    // Saves false under the simulation-controls preference key, recording that the
                    // controls are switched off.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(view.getContext());
                    String key = view.getContext().getResources().getString(R.string.PREF_KEY_SIMULATION_CONTROLS);
                    prefs.edit().putBoolean(key, false).apply();
                    // Hide the view through a broadcast instead of triggering the update directly.
                    view.getContext().sendBroadcast(new Intent(ACTION_HIDE_VIEW));
                    break;
                }
            }
        }
    };
}
