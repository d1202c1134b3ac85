package com.quanotra.SmartEco.InteractivityMediator;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.quanotra.SmartEco.UI.Rolodex;
import com.quanotra.SmartEco.UI.Viewport.ViewportView;

import java.util.Collections;
import java.util.Iterator;
import java.util.PriorityQueue;

/**
 * Shares the main thread between map frames and rolodex updates. While a map renders, its frames
 * are requested here, and queued rolodex updates run in the gaps between frames: never while a
 * frame is drawing or the user is moving the map, and at most one visible rolodex update per gap.
 * Without a rendering map the updates run as soon as they are due. All public methods may be
 * called from any thread; the update runnables run on the main thread.
 */
public final class InteractivityMediator {

    /** Frame intervals in ms: while the user interacts, otherwise, and while the engine is busy. */
    private static final long INTERACTIVE_FRAME_INTERVAL = 33;
    private static final long IDLE_FRAME_INTERVAL = 100;
    private static final long BUSY_FRAME_INTERVAL = 250;
    /** Longest wait for a requested frame before the rolodex updates run anyway. */
    private static final long FRAME_DELAY_MAX = 150;

    private static InteractivityMediator sInstance;

    public static synchronized InteractivityMediator getInstance() {
        if (sInstance == null) {
            sInstance = new InteractivityMediator();
        }
        return sInstance;
    }

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final RolodexUpdateQueue mPendingUpdates = new RolodexUpdateQueue();
    private final PriorityQueue<DelayedRolodexUpdate> mDelayedUpdates = new PriorityQueue<>();

    private ViewportView mFrameRenderer;
    private ViewportView mGLThreadView;
    private boolean mFramePending;
    private boolean mUserInteracting;
    private boolean mImportantEMLTask;
    private boolean mUpdatedRolodexVisible;

    private InteractivityMediator() {
    }

    private final Runnable mRequestFrame = new Runnable() {
        @Override
        public void run() {
            final ViewportView renderer;
            synchronized (InteractivityMediator.this) {
                // Frames are only requested while a GL thread draws for the current renderer.
                if (mFrameRenderer == null || mGLThreadView != mFrameRenderer || mFramePending) {
                    return;
                }
                mFramePending = true;
                renderer = mFrameRenderer;
            }
            mHandler.postDelayed(mFrameTimeout, FRAME_DELAY_MAX);
            renderer.requestRender();
        }
    };

    private final Runnable mFrameCompleted = new Runnable() {
        @Override
        public void run() {
            synchronized (InteractivityMediator.this) {
                if (!mFramePending) {
                    // The timeout has already handled this frame.
                    return;
                }
            }
            onFrameGap();
        }
    };

    private final Runnable mFrameTimeout = new Runnable() {
        @Override
        public void run() {
            synchronized (InteractivityMediator.this) {
                if (!mFramePending) {
                    return;
                }
            }
            onFrameGap();
        }
    };

    private final Runnable mProcessUpdates = new Runnable() {
        @Override
        public void run() {
            processUpdates();
        }
    };

    /** Separate from mProcessUpdates, so re-arming the timer never drops an immediate run. */
    private final Runnable mDelayedWakeUp = new Runnable() {
        @Override
        public void run() {
            processUpdates();
        }
    };

    private final Runnable mEndInteraction = new Runnable() {
        @Override
        public void run() {
            synchronized (InteractivityMediator.this) {
                mUserInteracting = false;
            }
            processUpdates();
        }
    };

    // Map frames.

    public synchronized void setFrameRenderer(ViewportView view) {
        mFrameRenderer = view;
        mHandler.post(mRequestFrame);
    }

    public synchronized void removeFrameRenderer(ViewportView view) {
        if (mFrameRenderer == view) {
            mFrameRenderer = null;
            endFrame();
            // Updates that waited for the frame run now.
            mHandler.post(mProcessUpdates);
        }
    }

    /** Called on the GL thread when it starts drawing for the view. */
    public synchronized void registerGLThread(ViewportView view) {
        mGLThreadView = view;
        mHandler.post(mRequestFrame);
    }

    /** Called on the GL thread when it stops. */
    public synchronized void deregisterGLThread(ViewportView view) {
        if (mGLThreadView == view) {
            mGLThreadView = null;
            endFrame();
            mHandler.post(mProcessUpdates);
        }
    }

    /** Called on the GL thread after each drawn frame. */
    public void notifyFrameDrawComplete(ViewportView view) {
        mHandler.post(mFrameCompleted);
    }

    /** Asks for a frame now instead of at the next interval. */
    public void requestImmediateFrame() {
        mHandler.removeCallbacks(mRequestFrame);
        mHandler.post(mRequestFrame);
    }

    /** While an important engine task runs, frames come less often to leave it the processor. */
    public synchronized void setImportantEMLTask(boolean important) {
        mImportantEMLTask = important;
    }

    public synchronized void startUserInteraction() {
        mHandler.removeCallbacks(mEndInteraction);
        mUserInteracting = true;
        requestImmediateFrame();
    }

    /** The interaction ends after the given delay; held back rolodex updates then run. */
    public void endUserInteraction(long delayMillis) {
        mHandler.removeCallbacks(mEndInteraction);
        mHandler.postDelayed(mEndInteraction, delayMillis);
    }

    // Rolodex updates.

    public synchronized void queueRolodexUpdate(RolodexUpdateRunnable r, RolodexUpdateQueue.Inserter inserter) {
        inserter.insertRunnable(r, mPendingUpdates.mQueue);
        mHandler.post(mProcessUpdates);
    }

    public synchronized void queueRolodexUpdateDelayed(RolodexUpdateRunnable r, RolodexUpdateQueue.Inserter inserter, long delayMillis) {
        mDelayedUpdates.add(new DelayedRolodexUpdate(r, inserter, delayMillis));
        scheduleNextDelayedUpdate();
    }

    /** Removes every queued and delayed instance of the runnable. */
    public synchronized void removeRolodexUpdate(RolodexUpdateRunnable r) {
        mPendingUpdates.mQueue.removeAll(Collections.singleton(r));
        for (Iterator<DelayedRolodexUpdate> i = mDelayedUpdates.iterator(); i.hasNext();) {
            if (i.next().equals(r)) {
                i.remove();
            }
        }
    }

    /** Drops every queued and delayed update of a rolodex that is no longer shown. */
    public synchronized void notifyRolodexIsInvisible(Rolodex rolodex) {
        for (Iterator<RolodexUpdateRunnable> i = mPendingUpdates.mQueue.iterator(); i.hasNext();) {
            if (i.next().getRolodex() == rolodex) {
                i.remove();
            }
        }
        for (Iterator<DelayedRolodexUpdate> i = mDelayedUpdates.iterator(); i.hasNext();) {
            if (i.next().mRunnable.getRolodex() == rolodex) {
                i.remove();
            }
        }
    }

    /**
     * Called by a running update to say whether the rolodex it changed is on screen. A visible
     * change ends the current frame gap.
     */
    public synchronized void setUpdatedRolodexVisible(boolean visible) {
        mUpdatedRolodexVisible = visible;
    }

    // Internals; all run on the main thread.

    private synchronized void endFrame() {
        mFramePending = false;
        mHandler.removeCallbacks(mFrameTimeout);
    }

    private void onFrameGap() {
        endFrame();
        processUpdates();
        final long interval;
        synchronized (this) {
            interval = mUserInteracting ? INTERACTIVE_FRAME_INTERVAL
                    : (mImportantEMLTask ? BUSY_FRAME_INTERVAL : IDLE_FRAME_INTERVAL);
        }
        mHandler.removeCallbacks(mRequestFrame);
        mHandler.postDelayed(mRequestFrame, interval);
    }

    private void processUpdates() {
        final long now = SystemClock.uptimeMillis();
        final boolean framesRunning;
        int count;
        synchronized (this) {
            // Due delayed updates join the queue through their own inserters.
            while (!mDelayedUpdates.isEmpty() && mDelayedUpdates.peek().mAbsoluteTime <= now) {
                final DelayedRolodexUpdate due = mDelayedUpdates.poll();
                due.mInserter.insertRunnable(due.mRunnable, mPendingUpdates.mQueue);
            }
            scheduleNextDelayedUpdate();
            if (mFramePending || mUserInteracting || mPendingUpdates.isEmpty()) {
                return;
            }
            framesRunning = (mFrameRenderer != null) && (mGLThreadView == mFrameRenderer);
            // Updates queued by a running update wait for the next pass.
            count = mPendingUpdates.size();
        }

        while (count-- > 0) {
            final RolodexUpdateRunnable update;
            synchronized (this) {
                update = mPendingUpdates.removeAndReturnHead();
                mUpdatedRolodexVisible = false;
            }
            if (update == null) {
                break;
            }
            update.run();
            synchronized (this) {
                if (framesRunning && mUpdatedRolodexVisible) {
                    // One visible change per gap; the rest wait for the next frame.
                    break;
                }
            }
        }
        synchronized (this) {
            if (!framesRunning && !mPendingUpdates.isEmpty()) {
                mHandler.post(mProcessUpdates);
            }
        }
    }

    /** Wakes the main thread when the earliest delayed update is due. Caller holds the lock. */
    private void scheduleNextDelayedUpdate() {
        mHandler.removeCallbacks(mDelayedWakeUp);
        if (!mDelayedUpdates.isEmpty()) {
            final long delay = mDelayedUpdates.peek().mAbsoluteTime - SystemClock.uptimeMillis();
            mHandler.postDelayed(mDelayedWakeUp, Math.max(0, delay));
        }
    }
}
