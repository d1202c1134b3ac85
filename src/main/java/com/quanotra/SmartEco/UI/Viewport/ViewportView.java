/*
 * Hosts a swappable client renderer on a GLSurfaceView that draws only when asked. The constructor
 * sets up EGL and the shared context provider, and setup supplies the frame scheduler that
 * requests frames, the gesture listener and the render listener. Rendering runs only while the
 * view is resumed and no pauseRendering call is outstanding. Screenshot requests and results pass
 * to the GL thread through a locked ScreenshotState, and while a screenshot is held it is drawn in
 * place of the live surface.
 */
package com.quanotra.SmartEco.UI.Viewport;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import java.lang.reflect.Method;

public final class ViewportView extends GLSurfaceView {

    /**
     * Whether to render with OpenGL ES 1 instead of OpenGL ES 2.
     */
    public static boolean useSoftwareRendering() {
        // Returns false, so the constructor takes the OpenGL ES 2 path and the shared context is
        // created for client version 2.
        return false;
    }

    public interface Client {
        public ViewportViewRenderer.InternalRenderer getRenderer();
        public boolean onTouchEvent(MotionEvent event);
        public void onPause();
        public void onResume();
    }

    public interface GestureStatusListener {
        public void onGestureBegin();
        public void onGestureEnd();
    }

    public interface FrameScheduler {
        public void resume();
        public void pause();
    }

    private final ViewportViewRenderer mRenderer;
    private Client mClient;
    private GestureStatusListener mGestureStatusListener;
    private boolean mInGesture;
    private boolean mResumed;
    private FrameScheduler mFrameScheduler;
    private int mPauseCount;
    private final ScreenshotState mScreenshotState;

    public ViewportView(Context context) {
        this(context, null);
    }

    public ViewportView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScreenshotState = new ScreenshotState();
        // The renderer gets the same ScreenshotState as the view, so requests made here reach the
        // GL thread.
        mRenderer = new ViewportViewRenderer(mScreenshotState);
        if (useSoftwareRendering()) {
            setEGLContextClientVersion(1);
            // Disable the depth buffer
            setEGLConfigChooser(false);
        } else {
            setEGLContextClientVersion(2);
            setEGLConfigChooser(new MultisampleConfigChooser());
            setPreserveEGLContextOnPauseIfAvailable(true);
        }

        // Must come before calling setRenderer.
        SharingOpenGLContextProvider.useForView(this, mRenderer);

        setRenderer(mRenderer);
        // In this mode frames are drawn only on requestRender calls, such as those a
        // RenderRequester posts.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    /**
     * Must run before the first onResume, onPause or pauseRendering call, since those use
     * mFrameScheduler without a null check.
     */
    public void setup(FrameScheduler frameScheduler,
            GestureStatusListener gestureStatusListener,
            ViewportViewRenderer.RenderEventListener renderEventListener) {
        mFrameScheduler = frameScheduler;
        mGestureStatusListener = gestureStatusListener;
        mRenderer.setup(renderEventListener);
    }

    public void destroy() {
        mRenderer.destroy();
    }

    public void setClient(Client client) {
        setClient(client, null, false);
    }

    public void setClient(Client client, Runnable callWhenReleased) {
        setClient(client, callWhenReleased, false);
    }

    /**
     * The outgoing client is paused and the incoming one resumed only while the view is resumed,
     * so each client's calls match the view's lifecycle; a null client gives the renderer a null
     * internal renderer.
     */
    public void setClient(Client client, Runnable callWhenReleased, boolean pauseExisting) {
        if (mResumed && (mClient != null)) {
            mClient.onPause();
        }
        mClient = client;
        if (mResumed && (mClient != null)) {
            mClient.onResume();
        }
        mRenderer.setInternalRenderer(client == null? null : client.getRenderer(), callWhenReleased,
                pauseExisting);
    }

    /**
     * Calls nest and must be balanced with resumeRendering: two pauses raise the count to 2 and
     * pause the scheduler once, and it resumes only when the second resumeRendering brings the
     * count back to 0.
     */
    public void pauseRendering() {
        if (mResumed && (mPauseCount == 0)) {
            mFrameScheduler.pause();
        }
        ++mPauseCount;
    }

    public void resumeRendering() {
        --mPauseCount;
        if (mResumed && (mPauseCount == 0)) {
            mFrameScheduler.resume();
        }
    }

    @Override
    public void onPause() {
        assert mResumed;
        mResumed = false;
        // A nonzero count means pauseRendering already paused the scheduler.
        if (mPauseCount == 0) {
            mFrameScheduler.pause();
        }
        super.onPause();
        if (mClient != null) {
            mClient.onPause();
        }
    }

    @Override
    public void onResume() {
        // The order mirrors onPause: here the client resumes first and the GL thread last, while
        // onPause stops the scheduler and GL thread before the client.
        if (mClient != null) {
            mClient.onResume();
        }
        assert !mResumed;
        mResumed = true;
        if (mPauseCount == 0) {
            mFrameScheduler.resume();
        }
        super.onResume();
    }

    @Override
    public boolean isOpaque() {
        return true;
    }

    /**
     * Sets whether the view should grab a screenshot.
     *
     * After calling this, the viewport will attempt to take a screenshot.
     */
    public void setGrabScreenshot(boolean grabScreenshot) {
        // The lock is held because the GL thread reads and clears this flag while rendering.
        mScreenshotState.lock();
        try {
            mScreenshotState.setGrabScreenshot(grabScreenshot);
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * Checks to see if a screenshot was taken.
     *
     * Does not count previously grabbed screenshots.
     */
    public boolean hasGrabbedScreenshot() {
        mScreenshotState.lock();
        try {
            // A pending request has cleared the last screenshot, so only a capture finished after
            // the latest request counts.
            return mScreenshotState.hasGrabbedScreenshot();
        } finally {
            mScreenshotState.unlock();
        }
    }

    /**
     * Clears the last screenshot that was taken.
     *
     * This allows the screen to draw live again by setting it to null.
     */
    public void clearLastScreenshot() {
        mScreenshotState.lock();
        try {
            mScreenshotState.setLastScreenshot(null);
        } finally {
            mScreenshotState.unlock();
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        Bitmap bitmap = null;
        // No screenshot is read in the layout editor.
        if (isInEditMode()) {
            // no op
        } else {
            mScreenshotState.lock();
                try {
                bitmap = mScreenshotState.getLastScreenshot();
            } finally {
                mScreenshotState.unlock();
            }
        }
        // A held screenshot replaces the normal drawing of the view until clearLastScreenshot sets
        // it back to null.
        if (bitmap != null) {
            canvas.drawBitmap(bitmap, 0, 0, null);
        } else {
            super.dispatchDraw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result;

        // A cancel ends any gesture in progress and is consumed here without reaching the client.
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            if (mInGesture && (mGestureStatusListener != null)) {
                mGestureStatusListener.onGestureEnd();
                mInGesture = false;
            }
            result = true;
        } else {
            // Gesture begin and end fire only when a listener is set, and mInGesture keeps a
            // repeated down from beginning a second gesture.
            if (mGestureStatusListener != null) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        if (!mInGesture) {
                            mGestureStatusListener.onGestureBegin();
                            mInGesture = true;
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        if (mInGesture) {
                            mGestureStatusListener.onGestureEnd();
                            mInGesture = false;
                        }
                        break;
                }
            }
            // The client sees every non-cancel event first; events it does not handle fall back to
            // GLSurfaceView's own handling.
            if ((mClient != null) && mClient.onTouchEvent(event)) {
                result = true;
            } else {
                result = super.onTouchEvent(event);
            }
        }
        return result;
    }

    private void setPreserveEGLContextOnPauseIfAvailable(boolean preserve) {
        try {
            // Looked up by name at runtime, so platforms without the method skip the call, as does
            // any other failure of the lookup or invoke.
            Method m = GLSurfaceView.class.getMethod("setPreserveEGLContextOnPause", boolean.class);
            m.invoke(this, preserve);
        } catch (Exception e) {
            // Method not available on this platform
        }
    }
}
