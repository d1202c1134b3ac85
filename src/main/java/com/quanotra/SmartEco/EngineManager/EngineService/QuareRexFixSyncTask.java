package com.quanotra.SmartEco.EngineManager.EngineService;

import android.os.AsyncTask;

import com.cm.cmt.hybrid.HybridClient;
import com.quanotra.EML.Searching.QuareRexResources;
import com.quanotra.SmartEco.EngineManager.EngineManager;
import com.quanotra.SmartEco.SingletonObjectRegistry;
import com.quanotra.SmartEco.Util.Logger;

import java.lang.ref.WeakReference;

/**
 * Tries to repair the QuareRex sync state in the background: recover first, then reset, then give
 * up. The EngineManager is told when this starts and ends.
 */
public class QuareRexFixSyncTask extends AsyncTask<Void, Void, Void> {
	
	/**
	 * Weak so the task does not keep the EngineManager alive; if it is gone, notifications are
	 * skipped.
	 */
	private final WeakReference<EngineManager> mEngineManager;
	
	private static int MAX_TRY_COUNT = 10;
	
	private QuareRexFixSyncTask.FixMethodState fixSyncMethod = new QuareRexFixSyncTask.RecoverSyncState();
	
	public QuareRexFixSyncTask(final EngineManager engineManager) {
		mEngineManager = new WeakReference<EngineManager>(engineManager);
	}
	
	@Override
	protected Void doInBackground(Void... v) {
		// Read once so the started and complete notifications go to the same instance, or to
		// neither.
		EngineManager engineManager = mEngineManager.get();
		if (engineManager != null) {
			engineManager.notifyQuareRexValidationStarted();
		}
		try {
			SingletonObjectRegistry objectRegistry = SingletonObjectRegistry.getInstance();
			QuareRexResources cmResources = objectRegistry.getObjectWait(QuareRexResources.class);
			// The finally block still reports completion on this early return.
			if(cmResources == null)
			{
				Logger.e(getClass().getName(), "Can not attempt to fix the sync state because no QuareRexResources can be found");
				return null;
			}
			boolean syncStateFixed = false;
			// Recover, then Reset, then Abort, whose canAttemptFixSync is false, so at most two
			// strategies are tried.
			while (!syncStateFixed && fixSyncMethod.canAttemptFixSync()) {
				syncStateFixed = fixSyncMethod.attemptToFixSync(cmResources.getHybridClient());
				if (syncStateFixed) {
					Logger.i(getClass().getName(), "Fixed the sync state.");
				} else {
					fixSyncMethod.logFailure();
					fixSyncMethod = fixSyncMethod.getNextState();
				}
			}
		} finally {
			if (engineManager != null) {
				engineManager.notifyQuareRexInitialisationComplete();
			}
		}
		return null;
	}
	
	/**
	 * The QuareRex fix sync methods that we can try.
	 */
	private interface FixMethodState {
		
		/**
		 * Attempt to fix the sync state.
		 * @param hybridClient The HybridClient.
		 * @return True if the method might have fixed it, else false.
		 */
		public boolean attemptToFixSync(final HybridClient hybridClient);
		
		/**
		 * Can this method run to try to fix the sync state.
		 * @return True if this method can be run.
		 */
		public boolean canAttemptFixSync();
		
		/**
		 * Get the next fix sync state.
		 * @return The next FixMethodState.
		 */
		public FixMethodState getNextState();
		
		/**
		 * Log to record that the method has failed.
		 */
		public void logFailure();
	}
	
	/**
	 * Try to recover the sync state.
	 */
	private class RecoverSyncState implements FixMethodState {

		@Override
		public boolean attemptToFixSync(final HybridClient hybridClient) {
			boolean returnValue = false;
			boolean done = false;
			int tryCount = MAX_TRY_COUNT;
			// Up to MAX_TRY_COUNT calls, 10 here, retried at once with no delay and only on
			// BusyError. A false result also ends this loop, and the caller moves to the next
			// state.
			while (!done && tryCount-- > 0) {
				try {
					Logger.i(getClass().getName(), "Attempting to recover the sync state");
					returnValue = hybridClient.fixSyncState(false);
					done = true;
				} catch (HybridClient.BusyError e) {
					Logger.w(getClass().getName(), "Can not fix the sync state because the hybrid client is busy.");
				}
			}
			return returnValue;
		}

		@Override
		public boolean canAttemptFixSync() {
			return true;
		}
		
		@Override
		public FixMethodState getNextState() {
			return new QuareRexFixSyncTask.ResetSyncState();
		}
		
		@Override
		public void logFailure() {
			Logger.w(getClass().getName(), "Could not recover the sync state.");
		}
	}
	
	/**
	 * Try to reset the sync state.
	 */
	private class ResetSyncState implements FixMethodState {

		@Override
		public boolean attemptToFixSync(final HybridClient hybridClient) {
			boolean returnValue = false;
			boolean done = false;
			int tryCount = MAX_TRY_COUNT;
			while (!done && tryCount-- > 0) {
				try {
					Logger.i(getClass().getName(), "Attempting to reset the sync state");
					returnValue = hybridClient.fixSyncState(true);
					done = true;
				} catch (HybridClient.BusyError e) {
					Logger.w(getClass().getName(), "Can not fix the sync state because the hybrid client is busy.");
				}
			}
			return returnValue;
		}

		@Override
		public boolean canAttemptFixSync() {
			return true;
		}
		
		@Override
		public FixMethodState getNextState() {
			return new QuareRexFixSyncTask.AbortState();
		}
		
		@Override
		public void logFailure() {
			Logger.e(getClass().getName(), "Could not reset the sync state.");
		}
		
	}
	
	/**
	 * Abort.
	 */
	private class AbortState implements FixMethodState {

		@Override
		public boolean attemptToFixSync(final HybridClient hybridClient) {
			Logger.e(getClass().getName(), "Can not fix the sync state.  Ran out of options.");
			return false;
		}

		@Override
		public boolean canAttemptFixSync() {
			return false;
		}
		
		@Override
		public FixMethodState getNextState() {
			// No other options :-(
			return this;
		}
		
		@Override
		public void logFailure() {
			Logger.e(getClass().getName(), "Unable to recover or reset the sync state.  There's nothing else we can do.");
		}
	}
}
