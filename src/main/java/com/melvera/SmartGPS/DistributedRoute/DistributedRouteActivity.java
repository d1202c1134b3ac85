/*
 * Shows one standalone shared-route dialog at a time, each built as a dialog fragment: a prompt to
 * resume navigation on foot or by car, and a prompt to accept a newly received route; a third
 * fragment offers to stop navigation or delete the shared route. Callers use the static helpers,
 * which post a StartDialogRunner to the main looper with a 500 ms delay. The runner starts this
 * activity with the dialog type and, for a new route, the long id under which the route was stored
 * in the application's reference-countable drop. startDialog reads those extras, builds the
 * fragment and keeps it in mDialog, which is saved and restored through the fragment manager. Each
 * dialog finishes the activity when dismissed, so the activity lasts only as long as its dialog.
 */
package com.melvera.SmartGPS.DistributedRoute;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.view.ContextThemeWrapper;

import com.melvera.SmartGPS.Activity.BaseActivity;
import com.melvera.SmartGPS.GuidanceUtility;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.quanotra.EML.Engine;
import com.quanotra.EML.Location;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;
import com.quanotra.EML.Navigation.RouteDirector;
import com.quanotra.EML.Navigation.RouteUserPreferences;
import com.quanotra.EML.Navigation.RouteUserPreferencesVector;
import com.quanotra.EML.Navigation.Routing;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.Util.Assert;
import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

/**
 * Activity that shows the standalone dialogs for shared routes.
 */
public class DistributedRouteActivity extends BaseActivity {

    /**
     * Key for the extra for the type of dialog to start.
     */
    public static final String KEY_TYPE_OF_DIALOG_TO_START =
            "DistributedRouteActivity.TypeOfDialogToStart";

    /**
     * Key for storing the dialog fragment instance.
     */
    private static final String KEY_PERSISTENT_DIALOG_INSTANCE =
            "DistributedRouteActivity.PersistentDialogInstance";

    /**
     * Key for the extra for the route id for the current shared route.
     */
    private static final String KEY_PERSISTENT_SHARED_ROUTE_ID =
            "DistributedRouteActivity.PersistentSharedRouteId";

    private static String LOG_TAG = "DistributedRouteActivity";

    /**
     * Dialog used to notify user that they have just resumed a route, which they can choose
     * to change the traversal or resume it.
     */
    public static class ResumeNavigationDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MainApplication app = (MainApplication) getActivity().getApplication();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
            builder.setMessage(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_MESSAGE_TEXT);

            // The negative button means walking: a route already in pedestrian mode is only
            // resumed, and any other route is rebuilt to the same destinations with the pedestrian
            // preset.
            builder.setNegativeButton(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_WALK_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Engine engine = EngineManager.getEngineManager().getEngine();
                            ActiveGuidanceManager activeGuidanceManager =
                                     engine.getActiveGuidanceManager();
                            // The reference from getActive() is released in the finally block,
                            // whichever branch runs or throws.
                            RouteDirector routeDirector = activeGuidanceManager.getActive();
                            if (routeDirector != null) {
                                try {
                                    if (routeDirector.isInPedestrianMode()) {
                                        activeGuidanceManager.resume();
                                    } else {
                                        changeActiveRoutePreset(app, routeDirector,
                                                RouteUserPreferences.Preset.PRESET_PEDESTRIAN);
                                    }
                                } finally {
                                    routeDirector.release();
                                }
                            } else {
                                Logger.w(LOG_TAG, "ResumeNavigationDialog: has no active route");
                            }
                        }
                    });

            // The positive button means driving: a pedestrian route is rebuilt with the preset
            // stored in the user's shared preferences, and any other route is only resumed.
            builder.setPositiveButton(R.string.ID_SHARED_ROUTE_RESUME_NAVIGATION_DRIVE_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Engine engine = EngineManager.getEngineManager().getEngine();
                            ActiveGuidanceManager activeGuidanceManager =
                                    engine.getActiveGuidanceManager();
                            RouteDirector routeDirector = activeGuidanceManager.getActive();
                            if (routeDirector != null) {
                                try {
                                    if (routeDirector.isInPedestrianMode()) {
                                        SharedPreferences sharedPrefs =
                                                PreferenceManager.getDefaultSharedPreferences(app);
                                        RouteUserPreferences newPrefs = GuidanceUtility.getRouteUserPreferences(
                                                sharedPrefs,
                                                app
                                        );
                                        changeActiveRoutePreset(app, routeDirector,
                                                newPrefs.mPreset);
                                    } else {
                                        activeGuidanceManager.resume();
                                    }
                                } finally {
                                    routeDirector.release();
                                }
                            } else {
                                Logger.w(LOG_TAG, "ResumeNavigationDialog: has no active route");
                            }
                        }
                    });

            Dialog dialog = builder.create();
            // Touching outside cancels the dialog, which reaches onCancel below as well as
            // onDismiss.
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }

        /**
         * Only cancelling, by the back key or a touch outside, withdraws from the shared route;
         * clicking either button leaves participation as it is.
         */
        @Override
        public void onCancel(DialogInterface dialog) {
            // User has escaped the navigation resume dialog
            MainApplication app = (MainApplication) getActivity().getApplication();
            app.getDistributedRouteManager().participate(false);

            super.onCancel(dialog);
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            // Dismissing the dialog ends its host activity; getActivity() is null once the
            // fragment is detached, hence the check.
            if (getActivity() != null) {
                getActivity().finish();
            }
            super.onDismiss(dialog);
        }

        /**
         * Makes a new route to the same destinations with the given preset the active one; the
         * director passed in is still released by the caller.
         */
        private void changeActiveRoutePreset(
                Context context,
                RouteDirector routeDirector,
                RouteUserPreferences.Preset preset)
        {
            Engine engine = EngineManager.getEngineManager().getEngine();
            RouteDirector newRoute = null;

            List<Location> destinations = null;

            try {
                // Recreate the route to the current destinations with the new preset
                // and make it the active one.
                destinations =
                        routeDirector.getDestinations(true, Routing.CalcType.CALC_TYPE_REGISTERED);
                // createRouteDirector starts from the user's stored route preferences and
                // overrides only the preset.
                newRoute = createRouteDirector(context, destinations, preset);
                engine.getActiveGuidanceManager().setActive(newRoute);
            } finally {
                // The local references to the new route and to each destination are released here
                // even if creation or setActive throws.
                if (newRoute != null) {
                    newRoute.release();
                }
                if (destinations != null) {
                    for (Location loc : destinations) {
                        loc.release();
                    }
                }
            }
        }
    }

    /**
     * Lets the user stop navigation or delete the current shared route.
     */
    public static class CancelSharedRouteDialog extends DialogFragment {
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            final MainApplication app = (MainApplication) getActivity().getApplication();
            AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
            builder.setMessage(R.string.ID_SHARED_ROUTE_CANCEL_TITLE);

            // Stop navigation clears the active route and withdraws participation without calling
            // completeRoute.
            builder.setNegativeButton(
                    R.string.ID_SHARED_ROUTE_CANCEL_STOP_NAVIGATION_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            stopNavigation(app);
                        }
                    });

            // Delete first marks the shared route complete, then stops navigation the same way as
            // the other button.
            builder.setPositiveButton(
                    R.string.ID_SHARED_ROUTE_CANCEL_DELETE_SHARED_ROUTE_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            app.getDistributedRouteManager().completeRoute();
                            stopNavigation(app);
                        }
                    });

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (getActivity() != null) {
                getActivity().finish();
            }

            super.onDismiss(dialog);
        }
    }

    /**
     * User is informed that they have received a new shared route.
     */
    public static class NewRouteReceivedDialog extends DialogFragment
    {
        /**
         * Route retrieved from the drop in onCreateDialog; released in onDestroy.
         */
        private RouteDirector mRoute;

        /**
         * Id under which onSaveInstanceState last stored mRoute in the drop; 0 means no stored
         * entry is waiting to be taken back.
         */
        private long mSavedRouteId;

        @Override
        public void onStart() {
            super.onStart();
            // Returning without recreation: take back the reference stored in the last save.
            if (mSavedRouteId != 0) {
                // As in onCreateDialog, a retrieved route is treated as an owned reference, so it
                // is released at once, leaving mRoute's own reference for onDestroy.
                RouteDirector saved = (RouteDirector) ((MainApplication) getActivity()
                        .getApplication()).getReferenceCountableDrop().retrieve(mSavedRouteId);
                // Cleared so a later onStart does nothing unless another save stores the route
                // again.
                mSavedRouteId = 0;
                if (saved != null) {
                    saved.release();
                }
            }
        }

        /**
         * Each save stores mRoute again and writes the new id to the bundle, so a recreated
         * fragment can retrieve the route in onCreateDialog.
         */
        @Override
        public void onSaveInstanceState(Bundle savedInstanceState) {
            // Save quantities for restoring the dialog state if needed
            long routeId = ((MainApplication) getActivity().getApplication()).
                    getReferenceCountableDrop().store(mRoute);
            mSavedRouteId = routeId;
            savedInstanceState.putLong(
                    KEY_PERSISTENT_SHARED_ROUTE_ID,
                    routeId);
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {

            // A fresh dialog reads the id from the arguments set in startDialog; a recreated one
            // reads the id written by onSaveInstanceState.
            if (savedInstanceState == null) {
                savedInstanceState = getArguments();
            }
            Assert.assertNotNull(savedInstanceState);

            // Retrieve quantities saved for restoring the dialog state
            long routeId = savedInstanceState.getLong(KEY_PERSISTENT_SHARED_ROUTE_ID);
            // startDialog already refuses -1, the default it uses when the intent has no id.
            Assert.assertFalse(routeId < 0);

            final MainApplication app = (MainApplication) getActivity().getApplication();

            // The retrieved reference becomes mRoute and is released in onDestroy.
            mRoute = (RouteDirector) app.getReferenceCountableDrop().retrieve(routeId);

            AlertDialog.Builder builder = new AlertDialog.Builder(getContextThemeWrapper(this));
            builder.setMessage(R.string.ID_SHARED_ROUTE_NEW_ROUTE_MESSAGE_TEXT);

            // Ignore has no listener; it only dismisses the dialog, and onDismiss then finishes
            // the activity.
            builder.setNegativeButton(
                    R.string.ID_SHARED_ROUTE_NEW_ROUTE_IGNORE_BUTTON_TEXT, null);

            builder.setPositiveButton(
                    R.string.ID_SHARED_ROUTE_NEW_ROUTE_ACCEPT_BUTTON_TEXT,
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // Accepting hands the route to DistributedRouteListener; this dialog
                            // still releases its own reference in onDestroy.
                            DistributedRouteListener.processNewSharedRoute(app, mRoute);
                        }
                    });

            Dialog dialog = builder.create();
            dialog.setCanceledOnTouchOutside(true);

            return dialog;
        }

        @Override
        public void onDismiss(DialogInterface dialog) {
            if (getActivity() != null) {
                getActivity().finish();
            }
            super.onDismiss(dialog);
        }

        @Override
        public void onDestroy() {
            // Releases the reference taken in onCreateDialog; nulling it keeps a second call from
            // releasing it again.
            if (mRoute != null) {
                mRoute.release();
                mRoute = null;
            }
            super.onDestroy();
        }
    }

    /**
     * Travels as a Serializable intent extra under KEY_TYPE_OF_DIALOG_TO_START and selects the
     * fragment in startDialog.
     */
    public enum DialogToStart { ON_RESUME_DIALOG, ON_NEW_ROUTE_DIALOG }

    /**
     * This is a helper method which starts this activity after a short delay
     * to show a standalone dialog.
     *
     * @param context The Context in which the activity is started.
     * @param route The route to be saved into the persistent object and used in the dialog.
     *              This parameter can be null (e.g. for cases, when there is no any shared route
     *              to save in a persistent object).
     */
    public static void startOnNewSharedRouteReceivedDialog(
            Context context,
            RouteDirector route)
    {
        // The runner retains route at once, so it stays alive through the delay until run stores
        // it.
        StartDialogRunner onNewSharedRouteDialogStarter =
                new StartDialogRunner(context, route, DialogToStart.ON_NEW_ROUTE_DIALOG);

        Handler handler = new Handler(context.getMainLooper());
        // Example: called at time t from any thread, the activity is started at about t + 500 ms
        // on the main thread.
        handler.postDelayed(onNewSharedRouteDialogStarter, 500);
    }

    /**
     * This is a helper method which starts this activity after a short delay
     * to show a standalone dialog.
     *
     * @param context The Context in which the activity is started.
     */
    public static void startOnResumeRouteNavigationDialog(Context context) {
        // No route is passed, so the intent carries only the dialog type.
        StartDialogRunner onNewSharedRouteDialogStarter =
                new StartDialogRunner(context, null, DialogToStart.ON_RESUME_DIALOG);

        Handler handler = new Handler(context.getMainLooper());
        handler.postDelayed(onNewSharedRouteDialogStarter, 500);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only a fresh start creates a dialog; after recreation the fragment manager restores the
        // old fragment and mDialog is pointed back at it.
        if (savedInstanceState == null) {
            startDialog();
        } else {
            // Restore value of members from saved state
            mDialog = (DialogFragment) getSupportFragmentManager().getFragment(
                    savedInstanceState,
                    KEY_PERSISTENT_DIALOG_INSTANCE);
        }
    }

    /** Wraps the dialog's activity in the theme used for the dialogs. */
    private static ContextThemeWrapper getContextThemeWrapper(DialogFragment dialogFragment) {
        // The dialog builders use this wrapper so every dialog takes R.style.Theme_Navman_Day.
        return new ContextThemeWrapper(
                dialogFragment.getActivity(),
                R.style.Theme_Navman_Day);
    }

    /**
     * Clearing the active route ends guidance, then participation in the shared route is
     * withdrawn.
     */
    private static void stopNavigation(Context context) {
        MainApplication app = (MainApplication) context.getApplicationContext();
        app.getEngine().getActiveGuidanceManager().setActive(null);
        app.getDistributedRouteManager().participate(false);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Records the dialog fragment so onCreate can find it again through getFragment after
        // recreation.
        getSupportFragmentManager().putFragment(
                outState,
                KEY_PERSISTENT_DIALOG_INSTANCE,
                mDialog);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (mDialog != null) {
            // Replacing the dialog must not finish the activity through onDismiss.
            if (mDialog.getDialog() != null) {
                // getDialog() is null before the fragment has created its dialog, hence the check.
                mDialog.getDialog().setOnDismissListener(null);
            }
            mDialog.dismiss();
            // Must be null before startDialog runs, because it asserts so.
            mDialog = null;
        }

        // startDialog reads its extras from getIntent(), so the new intent has to replace the old
        // one first.
        setIntent(intent);

        startDialog();
    }

    /**
     * Builds a one-entry preference vector from the user's stored route preferences with only the
     * preset replaced and asks the engine for a route to destinations; the caller releases the
     * returned route.
     */
    private static RouteDirector createRouteDirector(
            Context context,
            List<Location> destinations,
            RouteUserPreferences.Preset preset)
    {
        MainApplication app = (MainApplication) context.getApplicationContext();
        Assert.assertNotNull(app);

        RouteUserPreferencesVector prefs = new RouteUserPreferencesVector();
        RouteUserPreferences newPrefs = GuidanceUtility.getRouteUserPreferences(PreferenceManager.getDefaultSharedPreferences(context), context);
        newPrefs.mPreset = preset;
        prefs.add(newPrefs);

        RouteDirector route = EngineManager.getEngineManager().getEngine().
                createRouteDirector(destinations, prefs, (short) 0, null);

        return route;
    }

    private void startDialog() {
        Assert.assertNull(mDialog);

        // Written by StartDialogRunner.run.
        DialogToStart dialogTo = (DialogToStart) getIntent().getSerializableExtra(
                KEY_TYPE_OF_DIALOG_TO_START);

        switch (dialogTo) {
            case ON_NEW_ROUTE_DIALOG:
                // -1 marks a missing id, since the runner adds this extra only when it was given a
                // route.
                long routeId = getIntent().getLongExtra(KEY_PERSISTENT_SHARED_ROUTE_ID, -1);
                if (routeId < 0) {
                    Logger.e(LOG_TAG, "No persistent shared route received to create the activity. Abort");
                    finish();
                    return;
                }
                // The fragment receives only the id and retrieves the route itself in
                // onCreateDialog.
                mDialog = new NewRouteReceivedDialog();
                Bundle bundle = new Bundle();
                bundle.putLong(KEY_PERSISTENT_SHARED_ROUTE_ID, routeId);
                mDialog.setArguments(bundle);
                mDialog.show(getSupportFragmentManager(), null);
                break;

            case ON_RESUME_DIALOG:
                mDialog = new ResumeNavigationDialog();
                mDialog.show(getSupportFragmentManager(), null);
                break;

            default:
                break;
        }
    }

    /**
     * The fragment currently shown; null from its dismissal in onNewIntent until startDialog sets
     * the next one.
     */
    private DialogFragment mDialog;

    private static class StartDialogRunner implements Runnable {

        private Context mContext;
        /**
         * Retained in the constructor and released in run once stored in the drop.
         */
        private RouteDirector mRoute;
        private DialogToStart mDialogType;

        StartDialogRunner(Context context, RouteDirector route, DialogToStart whatToStart) {
            mContext = context;
            mRoute = route;

            if (mRoute != null) {
                mRoute.retain();
            }

            mDialogType = whatToStart;
        }

        @Override
        public void run() {
            Intent intentForThisActivity = new Intent(mContext, DistributedRouteActivity.class);
            // Starting an activity from a context that is not an activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            intentForThisActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            MainApplication app = (MainApplication) mContext.getApplicationContext();
            intentForThisActivity.putExtra(KEY_TYPE_OF_DIALOG_TO_START, mDialogType);
            if (mRoute != null) {
                // The route travels as the long id from the drop; the runner's own reference is
                // released once it is stored, and NewRouteReceivedDialog retrieves the route by
                // that id.
                long routeId = app.getReferenceCountableDrop().store(mRoute);
                intentForThisActivity.putExtra(KEY_PERSISTENT_SHARED_ROUTE_ID, routeId);
                mRoute.release();
            }
            mContext.startActivity(intentForThisActivity);
        }
    }
}
