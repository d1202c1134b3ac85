/*
 * Tracks fingers on the view and turns the first two into a combined scale and rotation gesture,
 * reported to a single listener. onTouchEvent keeps an ordered list of touches keyed by pointer
 * id. A second finger starts the gesture; moves past a shared dead zone then refresh two Event
 * snapshots holding angle, negated separation and time, and the listener reads deltas between the
 * snapshots through the getters. When one of the pair lifts, a short Handler message acts as a
 * trailing timer: while it is pending, filterSingleFingerMoves reports true, and when it fires,
 * the listener is told the remaining finger is held. Every event must be fed in order, on a thread
 * with a Looper.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

import java.util.Vector;

final class ScaleRotateGestureDetector implements Handler.Callback {

	// Used for tracking the first finger after another finger was released
	public static final int TRAILING_FINGER_MESSAGE_ID = 0;
	/**
	 * Delay of the trailing timer that starts when a gesture finger lifts.
	 */
	public static final long TRAILING_FINGER_DEAD_TIME = 10; // milliseconds

	public static final boolean LOG_TRAILING_FINGER = false;
	public static final String LOG_TAG = "ScaleRotateGestureDetector";

	/**
	 * The return value of begin decides whether the gesture is in progress; the return value of
	 * onScaleRotate decides whether the next update swaps snapshots or keeps the current baseline.
	 */
	public interface OnScaleRotateGestureListener {
		public boolean onScaleRotateBegin(ScaleRotateGestureDetector detector);
		public boolean onScaleRotate(ScaleRotateGestureDetector detector);
		public void onScaleRotateEnd(ScaleRotateGestureDetector detector);
		public void onPostScaleRotateSingleFingerHeld(ScaleRotateGestureDetector detector);
	}

	class SimpleOnRotateGestureListener implements OnScaleRotateGestureListener {

		public boolean onScaleRotateBegin(ScaleRotateGestureDetector detector) {
			return true;
		}

		public boolean onScaleRotate(ScaleRotateGestureDetector detector) {
			return false;
		}

		public void onScaleRotateEnd(ScaleRotateGestureDetector detector) {
			// Do nothing, overriden implementations may use the various
			// gesture properties
		}

		@Override
		public void onPostScaleRotateSingleFingerHeld(ScaleRotateGestureDetector detector)
		{
			// Do nothing, overriden implementations can use various gesture properties
		}
	}

	protected static class Point {
		Point() {
			mX = 0.0f;
			mY = 0.0f;
		}

		void fromEvent(MotionEvent ev, int pointerIdx) {
			mX = ev.getX(pointerIdx);
			mY = ev.getY(pointerIdx);
		}

		void setHalfWay(Point p0, Point p1) {
			mX = (p0.mX + p1.mX) * 0.5f;
			mY = (p0.mY + p1.mY) * 0.5f;
		}

		void setFrom(Point p) {
			mX = p.mX;
			mY = p.mY;
		}

		/**
		 * Angle in radians of the vector from this point to p, in the range -pi to pi.
		 */
		float rotationTo(Point p) {
			float dx = p.mX - mX;
			float dy = p.mY - mY;
			return (float) Math.atan2(dy, dx);
		}

		float distanceTo(Point p) {
			return (float) Math.sqrt(squareDistanceTo(p));
		}

		float squareDistanceTo(Point p) {
			float dx = p.mX - mX;
			float dy = p.mY - mY;
			return (dx * dx + dy * dy);
		}

		float mX;
		float mY;
	};

	/**
	 * Squared 10 px threshold that a tracked finger must exceed before any finger positions are
	 * updated during moves.
	 */
	private static final int DRAG_DEAD_ZONE_SIZE = 10;
	private static final int DRAG_DEAD_ZONE_SIZE_SQ = DRAG_DEAD_ZONE_SIZE * DRAG_DEAD_ZONE_SIZE;
	protected static class Touch {

		/**
		 * Lookup key for Vector.indexOf, which calls equals on the key with each stored Touch, so
		 * touches are found by pointer id alone.
		 */
		public static class FingerIdKey {

			public FingerIdKey(int fingerId) {
				mFingerId = fingerId;
			}

			boolean equalsTouch(Touch t) {
				return t.mFingerId == mFingerId;
			}

			@Override
			public boolean equals(Object obj) {
				if (obj.getClass() == Touch.class) {
					return equalsTouch((Touch)obj);
				}
				return false;
			}

			int mFingerId;
		}

		Touch() {
			mFingerId = 0;
		}

		Touch(MotionEvent ev, int pointerIdx) {
			fromEvent(ev, pointerIdx);
		}

		/**
		 * Compares the event position with the stored position, which stays fixed until the dead
		 * zone is passed.
		 */
		boolean hasLeftDeadzone(MotionEvent ev, int pointerIndex)
		{
			Point newPoint = new Point();
			newPoint.fromEvent(ev, pointerIndex);
			return newPoint.squareDistanceTo(mPos) > DRAG_DEAD_ZONE_SIZE_SQ;
		}

		void fromEvent(MotionEvent ev, int pointerIdx) {
			mPos.fromEvent(ev, pointerIdx);
			mFingerId = ev.getPointerId(pointerIdx);
		}

		Point mPos = new Point();
		int mFingerId;
	}


	/**
	 * Snapshot of the pair: the angle from the second finger to the first, and the separation
	 * stored as a negative distance, with -1 meaning nothing measured yet.
	 */
	protected class Event {
		public float mSeparation;
		public float mRotation;
		public long  mTime;

		Event() {
			mSeparation = -1.0f;
			mRotation = 0.0f;
			mTime = 0L;
		}
	}

	private OnScaleRotateGestureListener mListener;

	/**
	 * The previous and current snapshots are two objects that are swapped in place rather than
	 * reallocated.
	 */
	private Event mPrevEvent;
	private Event mCurrentEvent;

	private Point mFocalPoint;

	private boolean mInProgress;

	/**
	 * Touches in the order they landed; the first two form the gesture pair.
	 */
	private Vector<Touch> mTouches;

	/**
	 * Handler(Callback) posts to the constructing thread's Looper and routes the messages to
	 * handleMessage.
	 */
	private final Handler mTrailingHandler;

	/**
	 * False when the listener declined the last update; the next update then overwrites the
	 * current snapshot and keeps the previous one, so deltas build up from the last accepted
	 * update.
	 */
	private boolean mLastEventHandled;

	/**
	 * Shared by all fingers: reset when the second finger lands, and latched once any tracked
	 * finger leaves the dead zone.
	 */
	private boolean mDeadZonePassed;

	public float getCurrentRotation() {
		return mCurrentEvent.mRotation;
	}

	public long getEventTime() {
		return mCurrentEvent.mTime;
	}

	public float getFocusX() {
		return mFocalPoint.mX;
	}

	public float getFocusY() {
		return mFocalPoint.mY;
	}

	public float getPreviousRotation() {
		return mPrevEvent.mRotation;
	}

	/**
	 * In radians; zero right after the gesture begins, because both snapshots start out equal.
	 */
	public float getRotationDelta() {
		return mCurrentEvent.mRotation - mPrevEvent.mRotation;
	}

	public long getTimeDelta() {
		return mCurrentEvent.mTime - mPrevEvent.mTime;
	}

	public boolean isInProgress() {
		return mInProgress;
	}

	public ScaleRotateGestureDetector(OnScaleRotateGestureListener listener) {

		mCurrentEvent = new Event();
		mPrevEvent = new Event();
		mFocalPoint = new Point();
		mTouches = new Vector<Touch>();
		mInProgress = false;

		mListener = listener;

		mLastEventHandled = false;

		mTrailingHandler = new Handler(this);
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch (msg.what) {
		case TRAILING_FINGER_MESSAGE_ID:
			trailingTouchFinished();
			return true;
		default:
			assert(false);
			return false;
		}
	}

	/**
	 * Posts a delayed message that calls trailingTouchFinished after 10 ms, unless the next first
	 * press, release or cancel removes it.
	 */
	protected void startTrailingTouchTimer() {
		mTrailingHandler.
		sendMessageDelayed(Message.obtain(mTrailingHandler, TRAILING_FINGER_MESSAGE_ID),
						   TRAILING_FINGER_DEAD_TIME);
	}

	protected void trailingTouchFinished() {
		mListener.onPostScaleRotateSingleFingerHeld(this);
	}

	protected void cancelTrailingTouchTimer() {
		mTrailingHandler.removeMessages(TRAILING_FINGER_MESSAGE_ID);
	}

	/**
	 * True from the moment a gesture finger lifts until the timer fires or is cancelled.
	 */
	protected boolean trailingTouchActive() {
		return mTrailingHandler.hasMessages(TRAILING_FINGER_MESSAGE_ID);
	}

	/**
	 * Returns null when the pointer id is not tracked.
	 */
	protected Touch getTouch(MotionEvent ev, int idx) {
		int foundIndex = mTouches.indexOf(new Touch.FingerIdKey(ev.getPointerId(idx)));
		if (foundIndex >= 0) {
			return mTouches.elementAt(foundIndex);
		}
		return null;
	}

	protected boolean removeTouch(MotionEvent ev, int idx) {
		int foundIndex = mTouches.indexOf(new Touch.FingerIdKey(ev.getPointerId(idx)));
		if (foundIndex >= 0) {
			mTouches.removeElementAt(foundIndex);
			return true;
		}
		return false;
	}

	protected void swapEvents() {
		Event temp = mPrevEvent;
		mPrevEvent = mCurrentEvent;
		mCurrentEvent = temp;
	}

	/**
	 * Needs at least two touches and uses only the first two. When mLastEventHandled is true, the
	 * old current snapshot becomes the previous one before recomputing, and the focal point
	 * becomes the midpoint of the pair.
	 */
	protected void updateEvents(long time) {
		if (mLastEventHandled) {
			swapEvents();
		}
		Touch t1 = mTouches.firstElement();
		Touch t2 = mTouches.elementAt(1);
		mCurrentEvent.mRotation = t2.mPos.rotationTo(t1.mPos);
		mCurrentEvent.mSeparation = -t2.mPos.distanceTo(t1.mPos);
		mCurrentEvent.mTime = time;
		mFocalPoint.setHalfWay(t1.mPos, t2.mPos);
	}

	public boolean onTouchEvent(MotionEvent event) {
		final int action = event.getActionMasked();
		final int actionIdx = event.getActionIndex();
		int foundTouch = -1;

		switch (action) {
		case MotionEvent.ACTION_DOWN:
			mTouches.add(new Touch(event, 0));
			mFocalPoint.setFrom(mTouches.firstElement().mPos);
			cancelTrailingTouchTimer();
			break;
		case MotionEvent.ACTION_POINTER_DOWN:
			mTouches.add(new Touch(event, actionIdx));
			if (2 == mTouches.size()) {
				mDeadZonePassed = false;
				mLastEventHandled = true;
				// Called twice with the flag set so that both snapshots end up equal, giving a
				// rotation delta of 0 and a scale factor of 1 when the gesture begins.
				updateEvents(event.getEventTime());
				updateEvents(event.getEventTime());
				mInProgress = mListener.onScaleRotateBegin(this);
			}
			break;
		case MotionEvent.ACTION_MOVE: {
			boolean effectsTracked = false;
			// Positions stay frozen until the dead zone is passed; after that, every tracked
			// finger is updated on each move.
			for (int idx = 0; idx < event.getPointerCount(); ++idx) {
				Touch t = getTouch(event, idx);
				if (t != null) {
					if(!mDeadZonePassed) {
						mDeadZonePassed = t.hasLeftDeadzone(event, idx);
					}
					if (mDeadZonePassed) {
						effectsTracked = true;
						t.fromEvent(event, idx);
					}
				}
				else {
					assert(false);
				}
			}
			if (effectsTracked) {
				if (mInProgress) {
					updateEvents(event.getEventTime());
					mLastEventHandled = mListener.onScaleRotate(this);
				} else {
					// Without a gesture in progress, the focal point simply follows the first
					// finger.
					mFocalPoint.setFrom(mTouches.firstElement().mPos);
				}
			}
		} break;
		case MotionEvent.ACTION_POINTER_UP: {
			// The position in the touch list decides the outcome: lifting one of the first two
			// fingers ends the gesture, moves the focus to the finger that is now first and starts
			// the trailing timer, while lifting any later finger only drops it.
			if (mInProgress) {
				foundTouch = mTouches.indexOf(new Touch.FingerIdKey(event.getPointerId(actionIdx)));
				mTouches.removeElementAt(foundTouch);
				if (0 == foundTouch || 1 == foundTouch) {
					mInProgress = false;
					mFocalPoint.setFrom(mTouches.firstElement().mPos);
					startTrailingTouchTimer();
					mListener.onScaleRotateEnd(this);
				}
			} else {
				removeTouch(event, actionIdx);
			}
		} break;
		case MotionEvent.ACTION_UP: {
			if (0 == mTouches.size()) {
				// This should not have happened normally but the touch to the screen may not have been registered
				cancelTrailingTouchTimer();
			} else {
				// The first touch takes the release position, so that onScaleRotateEnd sees the
				// final focus.
				mTouches.firstElement().fromEvent(event, 0);
				if (mInProgress) {
					mInProgress = false;
					mFocalPoint.setFrom(mTouches.firstElement().mPos);
					mListener.onScaleRotateEnd(this);
				}
				cancelTrailingTouchTimer();
				mTouches.clear();
			}
		} break;
		// Drops all touches and the timer, ending any gesture without updating positions.
		case MotionEvent.ACTION_CANCEL:
			if (mInProgress) {
				mInProgress = false;
				mListener.onScaleRotateEnd(this);
			}
			cancelTrailingTouchTimer();
			mTouches.clear();
			break;
		}
		return true;
	}

	public int getFingerDownCount() {
		return mTouches.size();
	}

	/**
	 * Returns -1 when no finger is tracked, which never matches a pointer id since those are
	 * non-negative.
	 */
	public int getFirstFingerId() {
		return mTouches.isEmpty() ? -1 : mTouches.firstElement().mFingerId;
	}

	/**
	 * Both separations are negative, so the ratio is positive: fingers going from 100 px to 200 px
	 * apart give -100 / -200 = 0.5, and pinching them together gives a value above 1.
	 */
	public float getScaleFactor() {
		return mPrevEvent.mSeparation / mCurrentEvent.mSeparation;
	}

	/**
	 * True while the trailing timer is pending, which tells the caller to ignore single-finger
	 * moves.
	 */
	public boolean filterSingleFingerMoves() {
		return trailingTouchActive();
	}
}
