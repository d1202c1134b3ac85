/*
 * Implements a layout that slides a content child and a handle child along one axis between a
 * closed, an optional partially open and an open position. onSizeChanged derives all sizes and
 * positions from the content's measured extent and the configured ratios. Drags, flings, clicks
 * and animation frames all end in moveToPosition, which clamps the position, updates the open
 * state and content visibility, then requests a layout. In that layout onLayout shifts every
 * visible child so the handle's leading edge sits at mCurrentPosition. Animations run as timed
 * handler messages into doAnimation, and size changes reach a listener through posted runnables.
 */
package com.melvera.SmartGPS.Widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.os.SystemClock;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.RelativeLayout;

import com.melvera.SmartGPS.R;
import com.quanotra.SmartEco.Util.Assert;

public class SlidingDrawer extends RelativeLayout {
  private static final String TAG = SlidingDrawer.class.getSimpleName();
  public static final boolean LOG_TRANSITIONS = false;
  public static final boolean LOG_TOUCH_EVENTS = false;
  /**
   * Open-state codes are negative so moveToPosition can take them in place of a pixel position;
   * the lower-bound checks in tooClosed and tooOpen ignore values at or below STATE_DRAWER_CLOSED.
   */
  public static final int STATE_DRAWER_OPEN = -10002;
  public static final int STATE_DRAWER_CLOSED = -10001;
  public static final int STATE_DRAWER_PARTIALLY_OPEN = -10003;
  /**
   * Base animation and fling speeds in dp per second (acceleration in dp per second squared); the
   * constructor scales them by screen density.
   */
  private static final float INITIAL_ANIMATION_VELOCITY = 150;
  private static final float ANIMATION_ACCELERATION = 2000;
  private static final float MINIMUM_FLING_VELOCITY = 200;
  private static final int FROM_LEFT_EDGE = 0;
  private static final int FROM_RIGHT_EDGE = 1;
  private static final int FROM_TOP_EDGE = 2;
  private static final int FROM_BOTTOM_EDGE = 3;
  /**
   * Frame interval in milliseconds; integer division gives 16.
   */
  private static final int ANIMATION_FRAME_DURATION = 1000 / 60;
  private static final int MSG_ANIMATE = 1000;
  /**
   * Bundle keys used by onSaveInstanceState and onRestoreInstanceState.
   */
  private static final String SAVE_INSTANCE_SUPER_STATE = "SlidingDrawer.superState";
  private static final String SAVE_INSTANCE_CURRENT_STATE = "SlidingDrawer.currentState";
  private final boolean mVertical;
  private final int mBottomOffset;
  private final int mTopOffset;
  private final int mHandleId;
  private final int mContentId;
  private final boolean mInverted;
  private final boolean mAnimateOnClick;
  private final int mInitialAnimationVelocity;
  private final int mAnimationAcceleration;
  private final int mMinimumFlingVelocity;
  private final boolean mAnimateFling;
  /**
   * Reused hit rectangle for the handle, refilled on each intercepted touch event.
   */
  private final Rect mFrame = new Rect();
  /**
   * Applies the latest mHandlePressed to the handle; it is posted, so the pressed state changes
   * later on the view's message queue rather than inside touch handling.
   */
  private final Runnable mPressHandleRunnable = new Runnable() {
    @Override
    public void run() {
      mHandle.setPressed(mHandlePressed);
    }
  };
  private final Handler mHandler = new SlidingHandler();
  /**
   * Last settled state; moveToPosition leaves it unchanged while the handle sits between the named
   * positions.
   */
  private int mCurrentOpenState = STATE_DRAWER_CLOSED;
  private int mClosedSize;
  private int mOpenSize;
  private int mHeight = 0;
  private int mWidth = 0;
  private float mClosedRatio;
  /**
   * Positions are pixel coordinates of the handle's top edge (vertical) or left edge (horizontal),
   * computed in onSizeChanged.
   */
  private int mClosedPosition;
  private int mPartiallyOpenSize;
  private float mPartiallyOpenRatio;
  private int mPartiallyOpenPosition;
  private int mOpenPosition;
  private boolean mTracking;
  private View mHandle;
  private View mContent;
  /**
   * Animation bookkeeping: a float position that accumulates sub-pixel steps, the target, the time
   * of the last frame, the scheduled time of the next frame, and the current acceleration and
   * velocity in px/s.
   */
  private float mAnimationPosition;
  private int mAnimationToPosition;
  private long mAnimationLastTime;
  private long mCurrentAnimationTime;
  private float mAnimatedAcceleration;
  private float mAnimatedVelocity;
  /**
   * Coordinate at which the handle's leading edge is laid out; onLayout shifts the children to
   * match it.
   */
  private int mCurrentPosition;
  private GestureDetectorCompat mGestureDetector;
  private boolean mHandlePressed;
  /**
   * True from a handle ACTION_DOWN until a fling, click or release, so onInterceptTouchEvent keeps
   * passing the rest of the gesture to the detector.
   */
  private boolean mGestureContinue;
  private OnDrawerSizeChangedListener mOnDrawerSizeChangedListener;

  public SlidingDrawer(Context context, AttributeSet attrs) {
    this(context, attrs, 0);
  }

  /**
   * Reads the styleable attributes; the handle and content ids are required and must differ,
   * otherwise IllegalArgumentException is thrown before the array is recycled.
   */
  public SlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingDrawer, defStyle, 0);

    mCurrentOpenState = a.getInteger(R.styleable.SlidingDrawer_initialState, STATE_DRAWER_CLOSED);
    // Left and right edges give a horizontal axis, top and bottom a vertical one; right, bottom
    // and any unknown value are inverted, which flips the position formulas in onSizeChanged and
    // the direction tests in the fling and settle logic.
    final int orientation = a.getInteger(R.styleable.SlidingDrawer_slideFrom, FROM_BOTTOM_EDGE);
    if (orientation == FROM_LEFT_EDGE) {
      mVertical = false;
      mInverted = false;
    } else if (orientation == FROM_RIGHT_EDGE) {
      mVertical = false;
      mInverted = true;
    } else if (orientation == FROM_TOP_EDGE) {
      mVertical = true;
      mInverted = false;
    } else {
      mVertical = true;
      mInverted = true;
    }

    mBottomOffset = (int) a.getDimension(R.styleable.SlidingDrawer_bottomOffset, 0.0f);
    mTopOffset = (int) a.getDimension(R.styleable.SlidingDrawer_topOffset, 0.0f);
    mAnimateOnClick = a.getBoolean(R.styleable.SlidingDrawer_animateOnClick, true);
    mAnimateFling = a.getBoolean(R.styleable.SlidingDrawer_animateFling, false);
    mClosedRatio = a.getFloat(R.styleable.SlidingDrawer_closedRatio, 0.0f);
    mPartiallyOpenRatio = a.getFloat(R.styleable.SlidingDrawer_partiallyOpenRatio, 0.0f);
    int handleId = a.getResourceId(R.styleable.SlidingDrawer_handle, 0);
    if (handleId == 0) {
      throw new IllegalArgumentException("The handle attribute is required and must refer "
          + "to a valid child.");
    }

    int contentId = a.getResourceId(R.styleable.SlidingDrawer_content, 0);
    if (contentId == 0) {
      throw new IllegalArgumentException("The content attribute is required and must refer "
          + "to a valid child.");
    }

    if (handleId == contentId) {
      throw new IllegalArgumentException("The content and handle attributes must refer "
          + "to different children.");
    }
    a.recycle();

    setAlwaysDrawnWithCacheEnabled(false);

      mHandleId = handleId;
      mContentId = contentId;

      // Converts the dp constants to pixels, rounding to nearest: at density 2, 150 becomes 300
      // px/s, 200 becomes 400 and 2000 becomes 4000 px/s².
      final float density = getResources().getDisplayMetrics().density;
      mInitialAnimationVelocity = (int) (INITIAL_ANIMATION_VELOCITY * density + 0.5f);
      mMinimumFlingVelocity = (int) (MINIMUM_FLING_VELOCITY * density + 0.5f);
      mAnimationAcceleration = (int) (ANIMATION_ACCELERATION * density + 0.5f);

      mGestureDetector = new GestureDetectorCompat(context, new GestureDetector.SimpleOnGestureListener() {
        // Offset between the finger and the handle's leading edge, fixed at ACTION_DOWN.
        private int mDelta;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
          // Subtracting mDelta keeps the grab point under the finger: a touch at y=320 with the
          // handle at 300 gives a delta of 20, so a later y=250 moves the handle to 230.
          int position = (int) (mVertical ? e2.getY() : e2.getX()) - mDelta;

          mTracking = true;
          mHandlePressed = true;
          post(mPressHandleRunnable);
          moveToPosition(position);
          return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
          final float vel = mVertical ? velocityY : velocityX;
          // stop tracking
          mGestureContinue = false;
          mTracking = false;
          mHandlePressed = false;
          post(mPressHandleRunnable);
          // Slow flings settle to the nearest position by distance; fast ones pick a target by
          // direction in performFling.
          if (Math.abs(vel) < mMinimumFlingVelocity) {
            animateToNearestPosition();
          } else {
            performFling(vel);
          }
          return true;
        }

        @Override
        public boolean onDown(MotionEvent e) {
          // Calculate the difference from the touch location to the slider's position be-
          // fore moveToPosition gets called in onScroll.
          mDelta = (int) (mVertical ? e.getY() : e.getX()) - mCurrentPosition;
          return super.onDown(e);
        }
      });
      // With long press disabled, holding the handle still before dragging does not stop later
      // moves from being reported as scrolls.
      mGestureDetector.setIsLongpressEnabled(false);

    }

  @Override
  protected Parcelable onSaveInstanceState() {
    Parcelable superState = super.onSaveInstanceState();
    Bundle bundle = new Bundle();
    bundle.putParcelable(SAVE_INSTANCE_SUPER_STATE, superState);
    bundle.putInt(SAVE_INSTANCE_CURRENT_STATE, mCurrentOpenState);

    return bundle;
  }

  @Override
  protected void onRestoreInstanceState(Parcelable state) {
    Bundle bundle = (Bundle) state;
    Parcelable superState = bundle.getParcelable(SAVE_INSTANCE_SUPER_STATE);
    super.onRestoreInstanceState(superState);

    // Only the state code is restored; the pixel position is derived from it the next time
    // onSizeChanged runs.
    mCurrentOpenState = bundle.getInt(SAVE_INSTANCE_CURRENT_STATE);

    // Content stays visible when a closed sliver is shown (closed ratio above zero) or when the
    // drawer is not closed.
    if (mClosedRatio > 0.f || mCurrentOpenState != STATE_DRAWER_CLOSED) {
        mContent.setVisibility(View.VISIBLE);
      } else {
        mContent.setVisibility(View.INVISIBLE);
      }
  }

  @Override
  protected void onFinishInflate() {
    super.onFinishInflate();
    // The children are looked up only after inflation, because the ids refer to views inflated
    // inside this layout.
    mHandle = findViewById(mHandleId);
    if (mHandle == null) {
      throw new IllegalArgumentException("The handle attribute must refer to an" + " existing child.");
    }
    // A click on the handle ends any tracked gesture and steps through open, partially open and
    // closed, animated or immediate depending on animateOnClick.
    mHandle.setOnClickListener(new OnClickListener() {
      @Override
      public void onClick(View v) {
        mTracking = false;
        mGestureContinue = false;
        if (mAnimateOnClick) {
          animateToggle();
        } else {
          toggle();
        }
      }
    });

    mContent = findViewById(mContentId);
    if (mContent == null) {
      throw new IllegalArgumentException("The content attribute must refer to an" + " existing child.");
    }
    if (mClosedRatio > 0.f || mCurrentOpenState != STATE_DRAWER_CLOSED) {
        mContent.setVisibility(View.VISIBLE);
      } else {
        mContent.setVisibility(View.INVISIBLE);
      }
  }

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    super.onSizeChanged(w, h, oldw, oldh);
    final int contentSize = mVertical ? mContent.getMeasuredHeight() : mContent.getMeasuredWidth();

    // Example: content 400 px tall with a closed ratio of 0.25 and a partial ratio of 0.5 gives a
    // closed size of 100 and a partial size of 200; sliding from the bottom with no offsets puts
    // closed at 300, partial at 200 and open at 0.
    mClosedSize = (int) (mClosedRatio * contentSize);
    mPartiallyOpenSize = (int) (mPartiallyOpenRatio * contentSize);
    mOpenSize = contentSize;
    if (mVertical) {
      if (mInverted) {
        mClosedPosition = mBottomOffset + mOpenSize - mClosedSize;
        mPartiallyOpenPosition = mBottomOffset + mOpenSize - mPartiallyOpenSize;
        mOpenPosition = mTopOffset;
      } else {
        mClosedPosition = mTopOffset + mClosedSize;
        mPartiallyOpenPosition = mTopOffset + mPartiallyOpenSize;
        mOpenPosition = mBottomOffset + mOpenSize;
      }
    } else {
      if (mInverted) {
        mClosedPosition = mOpenSize - mClosedSize;
        mPartiallyOpenPosition = mOpenSize - mPartiallyOpenSize;
        mOpenPosition = 0;
      } else {
        mClosedPosition = mClosedSize;
        mPartiallyOpenPosition = mPartiallyOpenSize;
        mOpenPosition = mOpenSize;
      }
    }

    // Places the handle at the position of the current state; unknown codes fall through to open.
    switch (mCurrentOpenState) {
      case STATE_DRAWER_OPEN:
      default:
        mCurrentPosition = mOpenPosition;
        break;
      case STATE_DRAWER_CLOSED:
        mCurrentPosition = mClosedPosition;
        break;
      case STATE_DRAWER_PARTIALLY_OPEN:
        mCurrentPosition = mPartiallyOpenPosition;
    }

    notifySizeChangedListeners();
  }

  @Override
  protected void onLayout(boolean changed, int l, int t, int r, int b) {
    // get height and width before super's layout call
    final int width = r - l;
    final int height = b - t;
    if (width != mWidth || height != mHeight) {
      // size as changed, actual layout needed
      super.onLayout(changed, l, t, r, b);
      mWidth = width;
      mHeight = height;
    }

    // Shift that brings the handle's top or left edge to mCurrentPosition: a handle top at 300
    // with a current position of 200 gives -100, moving every visible child up 100 px along with
    // the handle.
    int position;
    if (mVertical) {
      position = mCurrentPosition - mHandle.getTop();
    } else {
      position = mCurrentPosition - mHandle.getLeft();
    }

    for (int i = 0; i < getChildCount(); i++) {
      final View child = getChildAt(i);
      if (child.getVisibility() == GONE) {
        continue;
      }

      if (mVertical) {
        child.layout(child.getLeft(), child.getTop() + position, child.getRight(), child.getBottom() + position);
      } else {
        child.layout(child.getLeft() + position, child.getTop(), child.getRight() + position, child.getBottom());
      }
    }
  }

  @Override
  public void addView(View child, int index, ViewGroup.LayoutParams params) {
    // Clearing the cached size forces the next onLayout to run the parent's layout, so the new
    // child gets a frame.
    mHeight = 0;
    mWidth = 0;
    super.addView(child, index, params);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent event) {
    mHandle.getHitRect(mFrame);
    boolean handled = false;
    final boolean interceptHit = mFrame.contains((int) event.getX(), (int) event.getY());
    if (interceptHit && event.getActionMasked() == MotionEvent.ACTION_DOWN || mGestureContinue) {
        mGestureContinue = true;
        handled = mGestureDetector.onTouchEvent(event);
      }
    return handled;
  }

  @Override
  public boolean onTouchEvent(MotionEvent event) {
    boolean handled = true;
    if (!mGestureDetector.onTouchEvent(event)) {
        if (mTracking && event.getActionMasked() == MotionEvent.ACTION_UP) {
          mTracking = false;
          mGestureContinue = false;
          mHandlePressed = false;
          post(mPressHandleRunnable);
          animateToNearestPosition();
        }
        handled = false;
      }
    return handled;
  }

  /**
   * Positive velocity (toward larger coordinates) stops at the partial position if the handle is
   * still before it, otherwise goes to closed when inverted or open when not; negative velocity
   * mirrors this and stops at partial if the handle is at or past it. Partial stops apply only
   * when the partial ratio is above zero.
   */
  private void performFling(float velocity) {
    final int testPos = mCurrentPosition;
    if (velocity > 0) {
        if (testPos < mPartiallyOpenPosition && mPartiallyOpenRatio > 0) {
          flingToPosition(mPartiallyOpenPosition);
        } else {
          if (mInverted) {
            flingToPosition(mClosedPosition);
          } else {
            flingToPosition(mOpenPosition);
          }
        }
      } else {
        if (testPos >= mPartiallyOpenPosition && mPartiallyOpenRatio > 0) {
          flingToPosition(mPartiallyOpenPosition);
        } else {
          if (mInverted) {
            flingToPosition(mOpenPosition);
          } else {
            flingToPosition(mClosedPosition);
          }
        }
      }
  }

  /**
   * Settles to the closest named position using midpoints. For a bottom drawer with open 0,
   * partial 200 and closed 300, a handle at 90 is below 100 and goes open, 260 is above 250 and
   * goes closed, and 180 goes partial. Without a partial ratio only the open-closed midpoint is
   * used, and a handle exactly on it goes closed.
   */
  private void animateToNearestPosition() {
    if (mInverted) {
        if ((mPartiallyOpenRatio > 0 && mCurrentPosition < (mPartiallyOpenPosition + mOpenPosition) / 2) || (mPartiallyOpenRatio <= 0 && mCurrentPosition < (mClosedPosition + mOpenPosition) / 2)) {
          animateToPosition(mOpenPosition);
        } else if ((mPartiallyOpenRatio > 0 && mCurrentPosition > (mPartiallyOpenPosition + mClosedPosition) / 2) || (mPartiallyOpenRatio <= 0 && mCurrentPosition >= (mClosedPosition + mOpenPosition) / 2)) {
          animateToPosition(mClosedPosition);
        } else {
          animateToPosition(mPartiallyOpenPosition);
        }
      } else {
        if ((mPartiallyOpenRatio > 0 && mCurrentPosition > (mPartiallyOpenPosition + mOpenPosition) / 2) || (mPartiallyOpenRatio <= 0 && mCurrentPosition > (mClosedPosition + mOpenPosition) / 2)) {
          animateToPosition(mOpenPosition);
        } else if ((mPartiallyOpenRatio > 0 && mCurrentPosition < (mPartiallyOpenPosition + mClosedPosition) / 2) || (mPartiallyOpenRatio <= 0 && mCurrentPosition <= (mClosedPosition + mOpenPosition) / 2)) {
          animateToPosition(mClosedPosition);
        } else {
          animateToPosition(mPartiallyOpenPosition);
        }
      }
  }

  /**
   * True for a position past the closed end: above mClosedPosition when inverted, below it
   * otherwise. In the non-inverted branch the lower bound skips STATE_DRAWER_OPEN and
   * STATE_DRAWER_PARTIALLY_OPEN.
   */
  private boolean tooClosed(int position) {
    boolean closed = false;
    if (mInverted) {
      if (position > mClosedPosition) {
        closed = true;
      }
    } else if (position > STATE_DRAWER_CLOSED && position < mClosedPosition) {
      closed = true;
    }

    return closed;
  }

  /**
   * True for a position past the open end: below mOpenPosition when inverted, above it otherwise.
   * The inverted test carries the same lower bound against state codes.
   */
  private boolean tooOpen(int position) {
    boolean opened = false;
    if (mInverted) {
        if (position > STATE_DRAWER_CLOSED && position < mOpenPosition) {
          opened = true;
        }
      } else if (position > mOpenPosition) {
      opened = true;
    }

    return opened;
  }

  private void flingToPosition(int position) {
    // A fling jumps straight to its target unless animateFling is set.
    if (mAnimateFling) {
        animateToPosition(position);
      } else {
        moveToPosition(position);
      }
  }

  /**
   * Translates state codes to positions, clamps overshoot to the closed or open end, stores the
   * position and state, updates content visibility, and requests the layout that actually moves
   * the children.
   */
  private void moveToPosition(int position) {
    // guard position
    if (mOpenPosition == 0 && mClosedPosition == 0) {
      return;
    }
    // The checks run in order, so a value that is both too closed and too open resolves to closed.
    if (position == STATE_DRAWER_CLOSED || tooClosed(position)) {
      position = mClosedPosition;
    } else if (position == STATE_DRAWER_OPEN || tooOpen(position)) {
      position = mOpenPosition;
    } else if (position == STATE_DRAWER_PARTIALLY_OPEN) {
      position = mPartiallyOpenPosition;
    }

    mCurrentPosition = position;
    // A position between the named ones keeps the previous state; the partial state is set only
    // when the partial ratio is above zero.
    if (position == mClosedPosition) {
      mCurrentOpenState = STATE_DRAWER_CLOSED;
    } else if (position == mOpenPosition) {
      mCurrentOpenState = STATE_DRAWER_OPEN;
    } else if (mPartiallyOpenRatio > 0 && position == mPartiallyOpenPosition) {
        mCurrentOpenState = STATE_DRAWER_PARTIALLY_OPEN;
      }

    // Content is hidden only when no closed sliver is configured and the handle sits exactly at
    // the closed position; each visibility flip sends an accessibility event.
    final int visibility = (mClosedRatio > 0 || mCurrentPosition != mClosedPosition) ? VISIBLE : INVISIBLE;
    if (mContent.getVisibility() != visibility) {
      mContent.setVisibility(visibility);
      sendAccessibilityEvent(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED);
      mContent.invalidate();
    }

    requestLayout();
    notifySizeChangedListeners();
  }

  /**
   * Starts from the current position at the base velocity, with the first frame one interval
   * later. Removing any pending MSG_ANIMATE first lets a new target replace a running animation
   * instead of running two chains.
   */
  private void animateToPosition(int position) {
    mAnimationToPosition = position;
    mAnimationPosition = mCurrentPosition;

    mAnimatedAcceleration = mAnimationAcceleration;
    mAnimatedVelocity = mInitialAnimationVelocity;

    mAnimationLastTime = SystemClock.uptimeMillis();
    mCurrentAnimationTime = mAnimationLastTime + ANIMATION_FRAME_DURATION;

    mHandler.removeMessages(MSG_ANIMATE);
    mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
  }

  /**
   * Moves by velocity times elapsed seconds toward the target, snaps and stops once it reaches or
   * passes it, and otherwise accelerates and schedules the next frame. At density 2, 300 px/s over
   * 0.016 s moves 4.8 px, and the velocity then rises by 4000 × 0.016 = 64 to 364 px/s.
   */
  private void doAnimation() {
    final long now = SystemClock.uptimeMillis();
    final float t = (now - mAnimationLastTime) / 1000.0f; // ms -> s

    final float v = mAnimatedVelocity; // px/s
    final float a = mAnimatedAcceleration; // px/s/s

    // Direction is rechecked each frame from the float position; the int cast truncates what
    // moveToPosition receives, while the float keeps the fraction for later frames.
    if (mAnimationPosition < mAnimationToPosition) {
      mAnimationPosition += v * t; // px
      if (mAnimationPosition >= mAnimationToPosition) {
        moveToPosition(mAnimationToPosition);
        return;
      } else {
        moveToPosition((int) mAnimationPosition);
      }
    } else {
      mAnimationPosition -= v * t; // px
      if (mAnimationPosition <= mAnimationToPosition) {
        moveToPosition(mAnimationToPosition);
        return;
      } else {
        moveToPosition((int) mAnimationPosition);
      }
    }

    mAnimatedVelocity += a * t; // px/s
    mAnimationLastTime = now; // ms
    // The next frame time advances by a fixed step from the schedule rather than from now, so
    // frames stay on a 16 ms grid even if one runs late.
    mCurrentAnimationTime += ANIMATION_FRAME_DURATION; // ms
    mHandler.sendMessageAtTime(mHandler.obtainMessage(MSG_ANIMATE), mCurrentAnimationTime);
  }

  /**
   * Cycles from open to partially open, then to closed, then back to open; unknown states open.
   */
  public void toggle() {
    switch (mCurrentOpenState) {
        case STATE_DRAWER_OPEN:
          partiallyOpen();
          break;
        case STATE_DRAWER_PARTIALLY_OPEN:
          close();
          break;
        case STATE_DRAWER_CLOSED:
          open();
          break;
        default:
          open();
          break;
      }
  }

  /**
   * Same cycle with animation, except that unknown states animate closed.
   */
  public void animateToggle() {
    switch (mCurrentOpenState) {
        case STATE_DRAWER_OPEN:
          animatePartiallyOpenDrawer();
          break;
        case STATE_DRAWER_PARTIALLY_OPEN:
          animateCloseDrawer();
          break;
        case STATE_DRAWER_CLOSED:
          animateOpenDrawer();
          break;
        default:
          animateCloseDrawer();
          break;
      }
  }

  public void close() {
    moveToPosition(STATE_DRAWER_CLOSED);
  }

  /**
   * Without a partial size, the partial step becomes closing.
   */
  public void partiallyOpen() {
    if (mPartiallyOpenSize == 0) {
        close();
      } else {
        moveToPosition(STATE_DRAWER_PARTIALLY_OPEN);
      }
  }

  public void open() {
    moveToPosition(STATE_DRAWER_OPEN);
  }

  public void animateCloseDrawer() {
    animateToPosition(mClosedPosition);
  }

  public void animatePartiallyOpenDrawer() {
    if (mPartiallyOpenSize == 0) {
        animateCloseDrawer();
      } else {
        animateToPosition(mPartiallyOpenPosition);
      }
  }

  public void animateOpenDrawer() {
    animateToPosition(mOpenPosition);
  }

  /**
   * The report is posted, so the listener runs later on the view's queue and sees the state,
   * position and size current at that time rather than at the call.
   */
  private void notifySizeChangedListeners() {
    Runnable runnable = new Runnable() {

      @Override
      public void run() {
        if (mOnDrawerSizeChangedListener != null) {
            final int openState = mCurrentOpenState;
            boolean atPosition;
            // atPosition is true only when the handle rests exactly at the position of the current
            // state, and false while it is between positions.
            switch (mCurrentOpenState) {
              case STATE_DRAWER_OPEN:
              atPosition = mCurrentPosition == mOpenPosition;
                break;
                case STATE_DRAWER_CLOSED:
              atPosition = mCurrentPosition == mClosedPosition;
                break;
                case STATE_DRAWER_PARTIALLY_OPEN:
              atPosition = mCurrentPosition == mPartiallyOpenPosition;
                break;
                default:
              atPosition = false;
                break;
            }
            mOnDrawerSizeChangedListener.onDrawerSizeChanged(openState, atPosition, getSize());
          }
      }
    };
    post(runnable);
  }

  /**
   * When content exists, positions are recomputed at once by calling onSizeChanged with the
   * current size, which snaps the handle to the position of its current state.
   */
  public void setPartialOpenRatio(float ratio) {
    Assert.assertTrue(ratio >= 0.f || ratio <= 1.f);
    mPartiallyOpenRatio = ratio;
    if (mContent != null) {
      onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }
    invalidate();
    requestLayout();
  }

  /**
   * Same recomputation as setPartialOpenRatio, applied to the closed size.
   */
  public void setClosedRatio(float ratio) {
    Assert.assertTrue(ratio >= 0.f || ratio <= 1.f);
    mClosedRatio = ratio;
    if (mContent != null) {
      onSizeChanged(getWidth(), getHeight(), getWidth(), getHeight());
    }
    invalidate();
    requestLayout();
  }

  public void setOnDrawerSizeChangedListener(OnDrawerSizeChangedListener onDrawerSizeChangedListener) {
    mOnDrawerSizeChangedListener = onDrawerSizeChangedListener;
  }

  public View getHandle() {
    return mHandle;
  }

  public View getContent() {
    return mContent;
  }

  /**
   * Visible extent from the handle position: for inverted drawers, the view's height or width
   * minus the position (800 tall with the handle at 300 gives 500); otherwise the position plus
   * the handle's own extent.
   */
  public int getSize() {
    int size;
    if (mInverted) {
        int distance = mCurrentPosition;
        size = (mVertical ? getHeight() : getWidth()) - distance;
      } else {
        int distance = mCurrentPosition;
        size = distance + (mVertical ? mHandle.getHeight() : mHandle.getWidth());
      }
    return size;
  }

  /**
   * @param openState from : <p>STATE_DRAWER_CLOSED,</p><p>STATE_DRAWER_PARTIALLY_OPEN,</p><p>STATE_DRAWER_OPEN</p>
   */
  public int getSize(int openState) {
    // Extent the drawer would have in a given state: the full measured extent when open, otherwise
    // that extent minus the content size plus the state's size. For example, 800 tall with content
    // 400 and a closed size of 100 gives 500; unknown codes give 0.
    int size;
    switch (openState) {
      case STATE_DRAWER_OPEN:
        size = mVertical ? getMeasuredHeight() : getMeasuredWidth();
        break;
      case STATE_DRAWER_PARTIALLY_OPEN:
        size = mVertical ? getMeasuredHeight() - mOpenSize + mPartiallyOpenSize : getMeasuredWidth() - mOpenSize + mPartiallyOpenSize;
        break;
      case STATE_DRAWER_CLOSED:
        size = mVertical ? getMeasuredHeight() - mOpenSize + mClosedSize : getMeasuredWidth() - mOpenSize + mClosedSize;
        break;
      default:
        size = 0;
        break;
    }
    return size;
  }

  /**
   * These checks read mCurrentOpenState, which a drag between named positions leaves at its last
   * value.
   */
  public boolean isFullyOpened() {
    return mCurrentOpenState == STATE_DRAWER_OPEN;
  }

  public boolean isPartiallyOpened() {
    return mCurrentOpenState == STATE_DRAWER_PARTIALLY_OPEN;
  }

  public boolean isFullyClosed() {
    return mCurrentOpenState == STATE_DRAWER_CLOSED;
  }

  /**
   * Receives posted reports of the state, whether the handle rests at that state's position, and
   * the value of getSize().
   */
  public interface OnDrawerSizeChangedListener {

    /**
     * @param openState STATE_DRAWER_OPEN, STATE_DRAWER_CLOSED, STATE_DRAWER_PARTIALLY_OPEN
     * @param atPosition if openState is open or closed or partially open in the on-sliding
     */
    void onDrawerSizeChanged(int openState, boolean atPosition, int currentSize);

  }

  public interface OnDrawerScrollListener {

    void onScrollStarted();

    void onScrollEnded();

  }

    /**
     * Runs doAnimation for each MSG_ANIMATE on the looper of the thread that built the view; other
     * message codes are ignored.
     */
    private class SlidingHandler extends Handler {
      @Override
      public void handleMessage(Message m) {
        switch (m.what) {
          case MSG_ANIMATE:
            doAnimation();
            break;
          default:
            break;
        }
      }
    }
}
