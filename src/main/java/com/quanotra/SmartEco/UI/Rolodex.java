package com.quanotra.SmartEco.UI;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * A square that shows one card of its adapter at a time and rolls to the next or previous card.
 * Position -1 shows the empty view, which is also shown while the adapter has no cards. A swipe
 * up or down rolls, a touch without a swipe taps. The position changes at once; the roll
 * animation only shows it.
 */
public class Rolodex extends FrameLayout
{
    private static final int ROLL_DURATION = 300;

    private final ArrayList<RolodexListener> mListeners = new ArrayList<RolodexListener>();
    private final int mTouchSlop;
    private String mName;
    private ListAdapter mAdapter;
    private View mEmptyView;
    private View mCurrentView;
    private int mPosition = -1;
    private boolean mInfinite = true;
    private float mDownY;

    private final DataSetObserver mObserver = new DataSetObserver()
    {
        @Override
        public void onChanged()
        {
            show(mPosition < 0 ? 0 : mPosition, 0, true);
        }

        @Override
        public void onInvalidated()
        {
            show(0, 0, false);
        }
    };

    public Rolodex(Context context)
    {
        this(context, null);
    }

    public Rolodex(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setName(String name)
    {
        mName = name;
    }

    public String getName()
    {
        return mName;
    }

    public void addListener(RolodexListener listener)
    {
        if (!mListeners.contains(listener))
        {
            mListeners.add(listener);
        }
    }

    public void removeListener(RolodexListener listener)
    {
        mListeners.remove(listener);
    }

    /**
     * @param infinite
     *            whether rolling past the last card comes back to the first, and the other way
     */
    public void setInfinite(boolean infinite)
    {
        mInfinite = infinite;
    }

    /**
     * The view shown while there is no card to show.
     */
    public void setEmptyView(View emptyView)
    {
        if (mEmptyView != null && mEmptyView.getParent() == this)
        {
            removeView(mEmptyView);
        }
        mEmptyView = emptyView;
        if (mEmptyView != null && mEmptyView.getParent() == null)
        {
            addView(mEmptyView);
        }
        updateEmptyView();
    }

    public void setAdapter(ListAdapter adapter)
    {
        if (mAdapter != null)
        {
            mAdapter.unregisterDataSetObserver(mObserver);
        }
        mAdapter = adapter;
        if (mAdapter != null)
        {
            mAdapter.registerDataSetObserver(mObserver);
        }
        show(0, 0, false);
    }

    public ListAdapter getAdapter()
    {
        return mAdapter;
    }

    /**
     * @return the position of the card shown, -1 for the empty view
     */
    public int getLastVisiblePosition()
    {
        return mPosition;
    }

    /**
     * @return the view of the card shown, null for the empty view
     */
    public View getCurrentView()
    {
        return mCurrentView;
    }

    /**
     * Rolls to the next (forwards) or previous card.
     */
    public void roll(boolean forwards)
    {
        roll(forwards, false, forwards ? RolodexListener.RolodexMotion.ROLL_UP : RolodexListener.RolodexMotion.ROLL_DOWN);
    }

    /**
     * Rolls to the card at toIndex, in the given direction. An index outside the adapter rolls to
     * the empty view.
     */
    public void roll(boolean forwards, int toIndex)
    {
        moveTo(toIndex, forwards ? 1 : -1, false, forwards ? RolodexListener.RolodexMotion.ROLL_UP : RolodexListener.RolodexMotion.ROLL_DOWN);
    }

    /**
     * Shows the card at toIndex at once, without rolling.
     */
    public void flip(int toIndex)
    {
        moveTo(toIndex, 0, false, RolodexListener.RolodexMotion.FLIP);
    }

    /**
     * Tells that the adapter's cards moved by delta places, so the card shown keeps its view and
     * gets its new position.
     *
     * @param rebind
     *            whether the card's view is also bound again from the adapter
     */
    public void adapterRenumbered(int delta, boolean rebind)
    {
        if (mPosition >= 0)
        {
            mPosition += delta;
            if (rebind)
            {
                show(mPosition, 0, true);
            }
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event)
    {
        // The cards take no touches: every touch is a roll or a tap of the square.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        switch (event.getActionMasked())
        {
        case MotionEvent.ACTION_DOWN:
            mDownY = event.getY();
            for (RolodexListener listener : new ArrayList<RolodexListener>(mListeners))
            {
                listener.onInteractionStarted();
            }
            break;

        case MotionEvent.ACTION_UP:
            float dy = event.getY() - mDownY;
            if (Math.abs(dy) > mTouchSlop)
            {
                roll(dy < 0, true, dy < 0 ? RolodexListener.RolodexMotion.ROLL_UP : RolodexListener.RolodexMotion.ROLL_DOWN);
            }
            else
            {
                performClick();
                for (RolodexListener listener : new ArrayList<RolodexListener>(mListeners))
                {
                    listener.onTap(mPosition);
                }
            }
            break;

        default:
            break;
        }
        return true;
    }

    private int getCount()
    {
        return mAdapter != null ? mAdapter.getCount() : 0;
    }

    private void roll(boolean forwards, boolean byUser, RolodexListener.RolodexMotion motion)
    {
        int count = getCount();
        if (count == 0)
        {
            return;
        }
        int toIndex;
        if (mPosition < 0)
        {
            toIndex = forwards || !mInfinite ? 0 : count - 1;
        }
        else
        {
            toIndex = mPosition + (forwards ? 1 : -1);
            if (mInfinite)
            {
                toIndex = (toIndex + count) % count;
            }
            else
            {
                toIndex = Math.max(0, Math.min(count - 1, toIndex));
            }
        }
        moveTo(toIndex, forwards ? 1 : -1, byUser, motion);
    }

    private void moveTo(int toIndex, int direction, boolean byUser, RolodexListener.RolodexMotion motion)
    {
        if (toIndex < 0 || toIndex >= getCount())
        {
            toIndex = -1;
        }
        if (toIndex == mPosition)
        {
            return;
        }
        ArrayList<RolodexListener> listeners = new ArrayList<RolodexListener>(mListeners);
        for (RolodexListener listener : listeners)
        {
            listener.onRollStarted(toIndex, byUser, motion);
        }
        show(toIndex, direction, false);
        for (RolodexListener listener : listeners)
        {
            listener.onRollCompleted(mPosition, byUser);
        }
    }

    /**
     * Shows the card at position (or the empty view), rolling up (direction 1), down (-1) or not
     * (0). With rebind the card shown is bound again in its own view where the adapter allows.
     */
    private void show(int position, int direction, boolean rebind)
    {
        int count = getCount();
        if (position >= count)
        {
            position = count > 0 ? 0 : -1;
        }
        View oldView = mCurrentView;
        View newView = position >= 0 ? mAdapter.getView(position, rebind ? oldView : null, this) : null;
        mPosition = position;
        if (newView != oldView)
        {
            if (oldView != null)
            {
                if (direction != 0)
                {
                    oldView.startAnimation(rollAnimation(0.0f, -direction));
                }
                removeView(oldView);
            }
            if (newView != null)
            {
                addView(newView);
                if (direction != 0)
                {
                    newView.startAnimation(rollAnimation(direction, 0.0f));
                }
            }
            mCurrentView = newView;
        }
        updateEmptyView();
    }

    private void updateEmptyView()
    {
        if (mEmptyView != null)
        {
            mEmptyView.setVisibility(mCurrentView == null ? View.VISIBLE : View.GONE);
        }
    }

    private static Animation rollAnimation(float fromY, float toY)
    {
        Animation animation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, toY);
        animation.setDuration(ROLL_DURATION);
        return animation;
    }
}
