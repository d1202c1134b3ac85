/*
 * Keeps a manual reference count that starts at one for the creator. retain adds a reference, and
 * release drops one and reports whether any remain. Both refuse to act once the count has reached
 * zero: they log through the project Logger under "Referencing" and then throw
 * IllegalStateException. Finalization logs an error if references were never fully released.
 */
package com.quanotra.SmartEco.Persistence;

import com.quanotra.SmartEco.Util.Logger;

import java.util.List;

public final class ReferenceCount {
	private static final boolean REFERENCE_BACKTRACES_ENABLED = false;
	/**
	 * Starts at one so the creator holds the first reference without calling retain.
	 */
	private int mRefCount = 1;
	private final List<ReferenceEvent> mReferenceEvents = null;

	private static class ReferenceEvent {

		ReferenceEvent(StackTraceElement[] stackTrace, boolean isRetain) {
			mStackTrace = stackTrace;
			mIsRetain = isRetain;
		}

		StackTraceElement[] mStackTrace;
		boolean mIsRetain;
	}

	private static synchronized void logReferencingError(String errorString,
	        List<ReferenceEvent> referenceEvents) {
	    Logger.e("Referencing", errorString);

		Logger.e("Referencing", "retain()/release() calls were:");

		for (ReferenceEvent referenceEvent : referenceEvents) {
    		Logger.e("Referencing", (referenceEvent.mIsRetain ? "  Retain call:" : "  Release call:"));

			for (StackTraceElement stackTraceElement : referenceEvent.mStackTrace) {
    			Logger.e("Referencing", "    " + stackTraceElement.toString());
			}
		}

		Logger.e("Referencing", "  End of dump.");
	}

	private void logReferencingError(String errorString) {
		Logger.e("Referencing", errorString);
		Logger.e("Referencing", "  REFERENCE_BACKTRACES_ENABLED not enabled - backtraces not available.");
	}

	@Override
	protected void finalize() {
		if (mRefCount != 0) {
			logReferencingError("Reference count was not zero at finalization.");
		}
	}

	public final void retain() {
		if (mRefCount == 0) {
			logReferencingError("Reference count was zero and retain was requested.");
			throw new IllegalStateException();
		}

		mRefCount++;
	}

	public final boolean release() {
		if (mRefCount == 0) {
			logReferencingError("Reference count was zero and release was requested.");
			throw new IllegalStateException();
		}

		mRefCount--;

		// With a count of 2, release leaves 1 and returns true; a second release leaves 0 and
		// returns false, telling the caller the last reference is gone.
		if (mRefCount > 0) {
			return true;
		} else {
			return false;
		}
	}

	public final void logRefCount() {
	}
}
