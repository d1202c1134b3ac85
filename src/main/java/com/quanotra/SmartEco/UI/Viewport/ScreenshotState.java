package com.quanotra.SmartEco.UI.Viewport;

import android.graphics.Bitmap;

import java.util.concurrent.locks.ReentrantLock;

/**
 * State object for handling screenshots taken on the GL thread and shown on the
 * UI thread.
 *
 * Access to the state is synchronized with a {@link ReentrantLock} through
 * {@link #lock()} and {@link #unlock()}.
 */
public final class ScreenshotState {

    /**
     * Shared by the GL thread and the UI thread. The accessors do not lock themselves, so callers
     * must wrap every get or set between lock() and unlock().
     */
    private final ReentrantLock mLock = new ReentrantLock();
    private boolean mGrabScreenshot;
    private Bitmap mLastScreenshot;

    /**
     * Locks this state using the internal {@link ReentrantLock}.
     */
    public void lock() {
        mLock.lock();
    }

    /**
     * Unlocks this state using the internal {@link ReentrantLock}.
     */
    public void unlock() {
        mLock.unlock();
    }

    /**
     * Gets whether a requested screenshot has been grabbed.
     *
     * @return whether a new screenshot has been grabbed
     */
    public boolean hasGrabbedScreenshot() {
        // True only after a request was served: the flag has been cleared and a bitmap stored.
        return !mGrabScreenshot && mLastScreenshot != null;
    }

    /**
     * Requests a screenshot to be taken; requesting one clears the last screenshot.
     *
     * @param grabScreenshot whether the next rendered frame should be captured
     */
    public void setGrabScreenshot(boolean grabScreenshot) {
        mGrabScreenshot = grabScreenshot;
        if (grabScreenshot) {
            // Dropping the old bitmap here keeps a pending request from reporting the previous
            // screenshot as new.
            mLastScreenshot = null;
        }
    }

    public boolean getGrabScreenshot() {
        return mGrabScreenshot;
    }

    public Bitmap getLastScreenshot() {
        return mLastScreenshot;
    }

    public void setLastScreenshot(Bitmap lastScreenshot) {
        mLastScreenshot = lastScreenshot;
    }
}
