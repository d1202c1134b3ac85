package com.melvera.SmartGPS.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.melvera.SmartGPS.EngineLoadActivity;
import com.melvera.SmartGPS.MainApplication;
import com.melvera.SmartGPS.R;
import com.melvera.SmartGPS.Util.DialogActivity;
import com.quanotra.SmartEco.UI.ObjectSaver;

import java.util.LinkedList;
import java.util.Queue;

/**
 * An Activity class that can work with engine. Since engine initialization can be slow,
 * for some subclasses of {@link BaseActivityWithEngine},
 * it is preferred that user interface creation/update can happen before engine is ready. But
 * other operations, such as starting any navigation to destination(s) would definitely need
 * to happen after engine is successfully initialized. In this case, subclasses can register such
 * navigation tasks with {@link #runWhenEngineReady(Runnable)}.
 */
public class BaseActivityWithEngine extends BaseActivity {

    /**
     * Marks the EngineLoadActivity result in onActivityResult, where every other request code goes
     * to super. Subclasses must not reuse 666 for their own requests.
     */
    protected static final int REQUEST_CODE_LOAD_ENGINE = 666;
    private static final String SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE = "WAITING_FOR_ENGINE";
    /**
     * Holds actions deferred while the engine load is pending. They are drained in FIFO order by
     * onEngineReady.
     */
    private Queue<Runnable> mActions = new LinkedList<>();
    private boolean mEngineReady;
    private Handler mHandler;
    private boolean mEngineInitializationPending;
    private boolean mCallOnEngineReady;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // runWhenEngineReady and onEngineReady post through this handler. Neither may be reached
        // before this line, including from object savers during super.onCreate.
        mHandler = new Handler(getMainLooper());

        switch (((MainApplication) getApplication()).getEngineLoadState()) {

            case NONE:

                // External storage may be unavailable, in which case the path is null.
                if (getExternalFilesDir(null) == null) {
                    DialogActivity.show(this, R.string.ID_STARTUP_MISSING_STORAGE,
                            R.string.ID_STARTUP_MISSING_STORAGE_EXT);
                    // Nothing is started and no engine load is requested on this path.
                    finish();
                    break;
                }
                // Engine is not yet initialized. If saved instance data has saved information
                // of whether EngineLoadActivity was started for this activity, then do
                // not start that activity again.
                if (savedInstanceState != null) {
                    // After recreation the pending EngineLoadActivity result is delivered to the
                    // new instance. Restoring the flag keeps a second EngineLoadActivity from
                    // being launched.
                    mEngineInitializationPending =
                            savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE);
                }

                // Start activity for loading engine.
                if (!mEngineInitializationPending) {
                    mEngineInitializationPending = true;
                    // Calls the base implementation directly, so a subclass override of
                    // startActivityForResult is bypassed.
                    super.startActivityForResult(new Intent(this, EngineLoadActivity.class),
                            REQUEST_CODE_LOAD_ENGINE);
                }
                break;

            case FAILURE:
                // Engine failed to initialize, this activity should exit.
                finish();
                break;

            case SUCCESS:
                // Engine is already initialized. Unless we are restored while still waiting
                // for the engine load result, call onEngineReady() in onStart().
                if (savedInstanceState == null
                        || !savedInstanceState.getBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE)) {
                    // Deferred to onStart so onEngineReady runs after the subclass has finished
                    // its own onCreate.
                    mCallOnEngineReady = true;
                }
        }
    }

    @Override
    protected void onStart() {
        // The flag is cleared after the call, so later onStart calls after returning from the
        // background do not repeat onEngineReady.
        if (mCallOnEngineReady) {
            onEngineReady();
            mCallOnEngineReady = false;
        }
        super.onStart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Save whether we are waiting for the result from the EngineLoadActivity.
        outState.putBoolean(SAVED_INSTANCE_STATE_KEY_WAITING_FOR_ENGINE, mEngineInitializationPending);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Check to see if it was launched the load engine dialog.
        if (requestCode == REQUEST_CODE_LOAD_ENGINE)
        {
            // Cleared before onEngineReady, so actions registered from inside onEngineReady are
            // posted directly instead of sitting in the already drained queue. On failure the
            // activity finishes and queued actions are never run.
            mEngineInitializationPending = false;

            // If load engine succeeded, notify that the engine is ready, otherwise exit.
            if (resultCode == RESULT_OK)
            {
                onEngineReady();
            }
            else
            {
                finish();
            }
        }
        else
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    protected final boolean isEngineReady() {
        return mEngineReady;
    }

    /**
     * Called once the engine is ready. Posts the actions registered with
     * {@link #runWhenEngineReady(Runnable)} and notifies the object savers.
     */
    protected void onEngineReady() {
        mEngineReady = true;

        // Run any pending actions.
        while (mActions.peek() != null) {
            // Posted rather than run inline, so actions run after onEngineReady returns and keep
            // their registration order.
            mHandler.post(mActions.poll());
        }

        for (ObjectSaver objectSaver : mObjectSavers) {
            objectSaver.onEngineReady(this);
        }
    }

    public void runWhenEngineReady(Runnable action) {
        // Only a pending load queues actions. With the engine already loaded they are posted at
        // once, even before onEngineReady has run in onStart.
        if (mEngineInitializationPending) {
            mActions.offer(action);
        } else {
            mHandler.post(action);
        }
    }
}
