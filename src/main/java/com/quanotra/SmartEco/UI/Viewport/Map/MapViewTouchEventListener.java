/*
 * Turns raw map touches into viewport changes and map interaction callbacks. onTouchEvent passes
 * each event to ScaleRotateGestureDetector first, then to the platform gesture detector, and last
 * to interpretEvent. Both detectors call back into this class, so their flags and the
 * trailing-finger timer are already up to date when interpretEvent runs. Every viewport change is
 * queued through MapViewInternalState.postViewportOperation as a closure that captures copied
 * coordinates, while camera mode checks and changes happen under the CameraModeState lock.
 * mLastHandleX/Y is shared by the drag path, the detector callbacks and the tap tests, and the tap
 * tests overwrite it with the tapped position.
 */
package com.quanotra.SmartEco.UI.Viewport.Map;

import android.content.Context;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.MotionEvent;

import com.quanotra.Common.GeographicCoord;
import com.quanotra.EML.MapViewport;
import com.quanotra.EML.ScreenDebug;
import com.quanotra.SmartEco.Util.Logger;
import com.quanotra.mutable.MutableFloat;

import java.util.ArrayList;

final class MapViewTouchEventListener extends GestureDetector.SimpleOnGestureListener implements ScaleRotateGestureDetector.OnScaleRotateGestureListener
{
    /**
     * Tap radius around the vehicle's screen position, in pixels; hits are tested against the
     * squared value so no square root is needed.
     */
    private static final int CAR_ICON_BUTTON_RADIUS = 30;
    private static final int CAR_ICON_BUTTON_RADIUS_SQ = CAR_ICON_BUTTON_RADIUS * CAR_ICON_BUTTON_RADIUS;

    /**
     * Larger tap radius for map icons: a tap 20 px right of and 30 px below an icon gives 400 +
     * 900 = 1300, which hits here (under 1600) but misses under the car radius (900).
     */
    private static final int POI_ICON_BUTTON_RADIUS = 40;
    private static final int POI_ICON_BUTTON_RADIUS_SQ = POI_ICON_BUTTON_RADIUS * POI_ICON_BUTTON_RADIUS;

    // Vertical offset added to the reported press position when POI icons are tested
    private static final int POI_ICON_BUTTON_OFFSET = 35;

    // Single finger movement switches to explore mode only once
    // the movement dead zone has been passed
    private static final int DRAG_DEAD_ZONE_SIZE = 10;
    /**
     * Compared with the squared distance from the gesture origin: a move from (100,100) to
     * (106,108) gives 36 + 64 = 100, which is not greater than 100, so the camera keeps its mode.
     */
    private static final int DRAG_DEAD_ZONE_SIZE_SQ = DRAG_DEAD_ZONE_SIZE * DRAG_DEAD_ZONE_SIZE;

    // Whether tap events are logged, for debugging
    private static final boolean LOG_TAP_EVENTS = false;

    private static final String LOG_TAG = "MapViewTouchEventListener";

    private final MapController mMapController;
    /**
     * Receives tap callbacks; it may be null or be replaced later through
     * setMapInteractionListener, and the tap and long-press callbacks are skipped while it is
     * null.
     */
    private MapInteractionListener mInteractionListener;
    private final MapViewInternalState mState;
    private final ScaleRotateGestureDetector mRotateScaleDetector;
    private final GestureDetectorCompat mGestureDetector;
    private final ExploreTimerListener mExploreTimerListener;

    /**
     * Origin of the current single-finger or two-finger gesture, read only by the dead-zone test
     * in ACTION_MOVE.
     */
    private float mStartX;
    private float mStartY;

    /**
     * Always applied squared, so a two-finger tap scales by 3.24 and a double tap by 1 / 3.24.
     */
    private final float ZOOM_INCREASE = 1.8f;
    /**
     * Set by onDoubleTap, which the gesture detector reports on the second press before
     * interpretEvent sees that press. While it is set, the press and moves of the second tap are
     * not turned into drags, and the next up or cancel clears it.
     */
    private boolean mDoubleTap = false;
    /**
     * Last position handed to the viewport drag; each move sends its delta from here, and the tap
     * tests overwrite it with the tapped point.
     */
    private float mLastHandleX;
    private float mLastHandleY;

    /**
     * True while a single finger drives dragging; it is cleared when a second finger lands and set
     * again when the detector ends a scale-rotate gesture.
     */
    private boolean mSingleFingerEvent;

    public MapViewTouchEventListener(Context context, MapController mapController,
                                     MapViewInternalState state, MapInteractionListener interactionListener,
                                     ExploreTimerListener exploreTimerListener)
    {
        mMapController = mapController;
        mInteractionListener = interactionListener;
        mState = state;
        mExploreTimerListener = exploreTimerListener;
        // Double-tap callbacks are routed to this same object, which is how onDoubleTap and
        // onSingleTapConfirmed are reached.
        mGestureDetector = new GestureDetectorCompat(context, this);
        mGestureDetector.setOnDoubleTapListener(this);
        mRotateScaleDetector = new ScaleRotateGestureDetector(this);
    }

    /**
     * The order matters: the scale-rotate detector updates its touches and trailing timer, and the
     * gesture detector may set mDoubleTap, before interpretEvent reads both. The event is always
     * claimed.
     */
    public boolean onTouchEvent(MotionEvent event)
    {
        mRotateScaleDetector.onTouchEvent(event);
        mGestureDetector.onTouchEvent(event);
        interpretEvent(event);
        return true;
    }

    /**
     * A two-finger tap counts only if a finger lifts within this time of the second finger
     * landing.
     */
    private static final long DOUBLE_POINTER_TAP_INTERVAL = 500L; // milliseconds
    /**
     * Event time of the last press that brought the count to two pointers; -1 until the first such
     * press.
     */
    private long mLastPointer2DownTime = -1L;
    /**
     * Whether onScaleRotate has run since the last onScaleRotateBegin, so that a two-finger press
     * that scaled or rotated is not taken as a tap.
     */
    private boolean mLastScaleRotateMoved;

    /*package*/ void interpretEvent(MotionEvent event)
    {
        // Drives camera mode and drag state from the raw event stream, after both detectors have
        // already seen the event.
        switch (event.getActionMasked())
        {
            case MotionEvent.ACTION_DOWN:
                if (!mDoubleTap)
                {
                    mSingleFingerEvent = true;
                    mLastHandleX = event.getX();
                    mLastHandleY = event.getY();
                    mStartX = mLastHandleX;
                    mStartY = mLastHandleY;
                    // Final copies are captured by the queued operation, because the fields may
                    // change before it runs.
                    final float lastHandleX = mLastHandleX;
                    final float lastHandleY = mLastHandleY;

                    boolean disableSyncAfterInteraction = false;

                    // The mode is read under the lock, but the viewport operation is posted after
                    // unlocking, with the decision carried out in a local.
                    CameraModeState cameraState = mState.getCameraModeState();
                    cameraState.lock();
                    try
                    {
                        if (cameraState.getMode() == CameraMode.EXPLORE)
                        {
                            // Briefly stop idle timer
                            cameraState.stopExploreTimer();
                            disableSyncAfterInteraction = true;
                        }
                    }
                    finally
                    {
                        cameraState.unlock();
                    }

                    // A press while in explore restarts the drag at the press point, so the map
                    // follows the finger from here.
                    if (disableSyncAfterInteraction)
                    {
                        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
                            {
                                @Override
                                public void run(MapViewport viewport)
                                {
                                    viewport.startDragManipulation(lastHandleX, lastHandleY);
                                }
                            });
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // Only the press that brings the count to two opens the two-finger tap window; a
                // third finger does not move it.
                if (event.getPointerCount() == 2)
                {
                    mLastPointer2DownTime = event.getEventTime();
                }
                mSingleFingerEvent = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (!mDoubleTap)
                {
                    float x, y;

                    if (mSingleFingerEvent)
                    {
                        // Moves are followed only while pointer index 0 is the finger the detector
                        // holds first; otherwise the event is dropped without updating the handle.
                        if (event.getPointerId(0) != mRotateScaleDetector.getFirstFingerId())
                        {
                            break;
                        }
                        x = event.getX();
                        y = event.getY();

                        // Ignore moves while the trailing finger timer is running
                        if (mRotateScaleDetector.filterSingleFingerMoves())
                        {
                            // The handle still tracks the finger, so
                            // onPostScaleRotateSingleFingerHeld resumes the drag from where the
                            // finger is now.
                            mLastHandleX = x;
                            mLastHandleY = y;
                            break;
                        }
                    }
                    else
                    {
                        // With two or more fingers, the detector's focal point (the midpoint of
                        // the first two) drives the drag.
                        x = mRotateScaleDetector.getFocusX();
                        y = mRotateScaleDetector.getFocusY();
                    }
                    boolean startDrag = false;

                    CameraModeState cameraState = mState.getCameraModeState();
                    cameraState.lock();
                    try
                    {
                        // Leaving the dead zone around the gesture origin switches any other mode
                        // to explore; once in explore, every move drags.
                        if (cameraState.getMode() != CameraMode.EXPLORE)
                        {
                            float movedDistance = (mStartX - x) * (mStartX - x) + (mStartY - y) * (mStartY - y);
                            if (movedDistance > DRAG_DEAD_ZONE_SIZE_SQ)
                            {
                                cameraState.explore(mExploreTimerListener);
                            }
                        }
                        if (cameraState.getMode() == CameraMode.EXPLORE)
                        {
                            startDrag = true;
                        }
                    }
                    finally
                    {
                        cameraState.unlock();
                    }
                    if (startDrag)
                    {
                        final float lastHandleX = mLastHandleX;
                        final float lastHandleY = mLastHandleY;
                        // Each move restarts the drag at the previous handle and applies only the
                        // delta since then; for example, handle (100,100) and finger (104,97) give
                        // a drag of (4,-3).
                        final float deltaX = x - mLastHandleX;
                        final float deltaY = y - mLastHandleY;
                        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
                        {
                            @Override
                            public void run(MapViewport viewport)
                            {
                                viewport.startDragManipulation(lastHandleX, lastHandleY);
                                viewport.manipulateDrag(deltaX, deltaY);
                            }
                        });
                    }

                    // Updated even when no drag was posted, so the first drag after leaving the
                    // dead zone starts from the previous move rather than from the origin.
                    mLastHandleX = x;
                    mLastHandleY = y;
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // The event still counts the lifting finger, so 2 means one of two fingers is
                // going up. The detector has already handled this event, and when that ended a
                // two-finger gesture it started its trailing timer, so the tap then also requires
                // that no scale or rotate update was made.
                if (event.getPointerCount() == 2 && event.getEventTime() - mLastPointer2DownTime < DOUBLE_POINTER_TAP_INTERVAL && (!mLastScaleRotateMoved || !mRotateScaleDetector.filterSingleFingerMoves()))
                {
                    mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
                    {
                        @Override
                        public void run(MapViewport viewport)
                        {
                            // Camera mode is checked under the lock inside the operation, when the
                            // viewport runs it; only SHOW is switched to explore.
                            viewport.manipulateMapScale(ZOOM_INCREASE * ZOOM_INCREASE);
                            CameraModeState cameraState = mState.getCameraModeState();
                            cameraState.lock();
                            try
                            {
                                if (cameraState.getMode() == CameraMode.SHOW)
                                {
                                    cameraState.explore(mExploreTimerListener);
                                }
                            }
                            finally
                            {
                                cameraState.unlock();
                            }
                        }
                    });
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // A normal release always posts the drag finish, even if no drag was started.
                if (!mDoubleTap)
                {
                    mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
                        {
                            @Override
                            public void run(MapViewport viewport)
                            {
                                viewport.finishDragManipulation();
                            }
                        });

                    CameraModeState cameraState = mState.getCameraModeState();
                    cameraState.lock();
                    try
                    {
                        if (cameraState.getMode() == CameraMode.EXPLORE)
                        {
                            // Releasing in explore resets the explore timer that was stopped on
                            // the press.
                            cameraState.resetExploreTimer();
                        }
                    }
                    finally
                    {
                        cameraState.unlock();
                    }
                }
                else
                {
                    // The up or cancel that ends a double tap only clears the flag and posts no
                    // drag finish.
                    mDoubleTap = false;
                }
        }
    }

    /**
     * Ends any single-finger drag and restarts it at the midpoint of the two fingers, and makes
     * that midpoint the new origin for the dead-zone test.
     */
    @Override
    public boolean onScaleRotateBegin(ScaleRotateGestureDetector detector)
    {
        mLastScaleRotateMoved = false;
        final float focusX = detector.getFocusX();
        final float focusY = detector.getFocusY();
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
            {
                @Override
                public void run(MapViewport viewport)
                {
                    viewport.finishDragManipulation();
                    viewport.startDragManipulation(focusX, focusY);
                }
            });
        mSingleFingerEvent = false;
        mLastHandleX = detector.getFocusX();
        mLastHandleY = detector.getFocusY();
        mStartX = mLastHandleX;
        mStartY = mLastHandleY;
        return true;
    }

    /**
     * Applies the detector's change since the last accepted update; the rotation is negated before
     * it becomes a heading change.
     */
    @Override
    public boolean onScaleRotate(ScaleRotateGestureDetector detector)
    {
        mLastScaleRotateMoved = true;
        final float headingDelta = -detector.getRotationDelta();
        final float scaleFactor = detector.getScaleFactor();
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
            {
                @Override
                public void run(MapViewport viewport)
                {
                    viewport.manipulateHeading(headingDelta);
                    viewport.manipulateMapScale(scaleFactor);
                }
            });
        return true;
    }

    /**
     * The detector has moved its focal point to the remaining finger, so single-finger tracking
     * resumes from there; the viewport drag stays finished until the trailing timer fires.
     */
    @Override
    public void onScaleRotateEnd(ScaleRotateGestureDetector detector)
    {
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
            {
                @Override
                public void run(MapViewport viewport)
                {
                    viewport.finishDragManipulation();
                }
            });
        mLastHandleX = detector.getFocusX();
        mLastHandleY = detector.getFocusY();
        mSingleFingerEvent = true;
    }

    /**
     * Called when the trailing timer expires; restarts the drag at the handle that single-finger
     * moves kept updating in the meantime.
     */
    @Override
    public void onPostScaleRotateSingleFingerHeld(ScaleRotateGestureDetector detector)
    {
        final float lastHandleX = mLastHandleX;
        final float lastHandleY = mLastHandleY;
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
        {
            @Override
            public void run(MapViewport viewport)
            {
                viewport.startDragManipulation(lastHandleX, lastHandleY);
            }
        });
    }

    /**
     * Scales by 1 / 3.24 and, as with a two-finger tap, switches SHOW to explore inside the queued
     * operation.
     */
    @Override
    public boolean onDoubleTap(MotionEvent e)
    {
        mDoubleTap = true;
        mState.postViewportOperation(new MapViewInternalState.ViewportOperation()
            {
                @Override
                public void run(MapViewport viewport)
                {
                    viewport.manipulateMapScale(1.0f / (ZOOM_INCREASE * ZOOM_INCREASE));
                    CameraModeState cameraState = mState.getCameraModeState();
                    cameraState.lock();
                    try
                    {
                        if (cameraState.getMode() == CameraMode.SHOW)
                        {
                            cameraState.explore(mExploreTimerListener);
                        }
                    }
                    finally
                    {
                        cameraState.unlock();
                    }
                }
            });
        return true;
    }

    /**
     * The vehicle is tested first, with no offset. Failing that, icons are scanned from the end of
     * the list back to the start, and the first hit wins. A tap that hits nothing is reported at
     * mLastHandleX/Y: when icons exist, the last test set this to the tap point plus 35 px down;
     * when there are none, it is the plain tap point. The tap is always consumed.
     */
    @Override
    public boolean onSingleTapConfirmed(MotionEvent e)
    {
        if (mInteractionListener != null)
        {
            if (doesEventBelongToPosition(e, mMapController.getVehiclePosition(), CAR_ICON_BUTTON_RADIUS_SQ, 0))
            {
                ScreenDebug.addMessage(2.0f, "Detected that the car icon was pressed");
                mInteractionListener.onCarIconPress();
            }
            else
            {
                ArrayList<MapIcon> mapIcons = mMapController.getAddedIcons();
                for (int i = mapIcons.size() - 1; i >= 0; --i)
                {
                    if (doesEventBelongToPosition(e, mapIcons.get(i).getPosition(), POI_ICON_BUTTON_RADIUS_SQ, POI_ICON_BUTTON_OFFSET))
                    {
                        mInteractionListener.onMapIconPress(mapIcons.get(i));
                        return true;
                    }
                }
                mInteractionListener.onPress(mLastHandleX, mLastHandleY);
                return true;
            }
        }
        return true;
    }

    @Override
    public boolean onDown(MotionEvent e)
    {
        return true;
    }

    /**
     * Reports the long press at the last handle position, as set by the most recent press or move.
     */
    @Override
    public void onLongPress(MotionEvent e)
    {
        if (mInteractionListener != null)
        {
            mInteractionListener.onLongPress(mLastHandleX, mLastHandleY);
        }
    }

    public void setMapInteractionListener(MapInteractionListener interactionListener)
    {
        mInteractionListener = interactionListener;
    }

    /**
     * Converts under the viewport lock. Returns false and logs a warning when there is no
     * viewport, leaving x and y untouched.
     */
    private boolean convertCoordinates(GeographicCoord coordinates, MutableFloat x, MutableFloat y)
    {
        mState.lockViewport();
        try
        {
            MapViewport vp = mState.getViewport();
            if (vp != null)
            {
                vp.convertWorldToScreen(coordinates, x, y);
                return true;
            }
            else
            {
                Logger.w(LOG_TAG, "convertWorldToScreen couldn't be called because there was no viewport");
            }
        }
        finally
        {
            mState.unlockViewport();
        }
        return false;
    }

    /**
     * Also stores the tap, shifted down by buttonOffset, as the handle position, even when the
     * result is false. The hit test itself uses the unshifted tap and is strict, so a squared
     * distance equal to the radius squared misses. A null position or a missing viewport gives
     * false.
     */
    private boolean doesEventBelongToPosition(MotionEvent e, GeographicCoord position, int buttonRadiusSq, int buttonOffset)
    {
        mLastHandleX = e.getX();
        mLastHandleY = e.getY() + buttonOffset;

        MutableFloat vehicleX = new MutableFloat();
        MutableFloat vehicleY = new MutableFloat();
        if (position != null)
        {
            if (convertCoordinates(position, vehicleX, vehicleY))
            {
                float dx = vehicleX.mValue - e.getX();
                float dy = vehicleY.mValue - e.getY();
                if (dx * dx + dy * dy < buttonRadiusSq)
                {
                    return true;
                }
            }
        }
        return false;
    }
}
