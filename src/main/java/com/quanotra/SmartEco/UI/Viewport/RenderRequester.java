/*
 * Keeps a GLSurfaceView in render-when-dirty mode drawing at a fixed period by posting a Runnable
 * on a Handler that requests a render and then reposts itself. A non-null mUpdater marks the loop
 * as running, so repeated starts or stops do nothing, and the frame scheduler adapter lets
 * ViewportView drive the loop through pause and resume.
 */
package com.quanotra.SmartEco.UI.Viewport;

import android.opengl.GLSurfaceView;
import android.os.Handler;

/**
 * A class used to request rendering of a {@link GLSurfaceView} at a fixed period.
 *
 * The default render period of 16 ms gives about 60 fps.
 */
public final class RenderRequester {

    private final GLSurfaceView mView;
    private final Handler mHandler = new Handler();
    private Updater mUpdater; // non-null while rendering
    private int mRenderPeriod = 16; // ms per frame

    public RenderRequester(GLSurfaceView view) {
        mView = view;
    }

    /**
     * A new period takes effect at the next repost; the value is not checked.
     */
    public void setRenderPeriod(int ms) {
        mRenderPeriod = ms;
    }

    public void startRendering() {
        if (mUpdater == null) {
            mUpdater = new Updater();
            mHandler.post(mUpdater);
        }
    }

    public void stopRendering() {
        if (mUpdater != null) {
            mHandler.removeCallbacks(mUpdater);
            mUpdater = null;
        }
    }

    public ViewportView.FrameScheduler createViewportViewFrameScheduler() {
        ViewportView.FrameScheduler frameScheduler = new ViewportView.FrameScheduler() {
            @Override
            public void resume() {
                startRendering();
            }
            @Override
            public void pause() {
                stopRendering();
            }
        };
        return frameScheduler;
    }

    private final class Updater implements Runnable {

        @Override
        public void run() {
            assert this == mUpdater;
            mView.requestRender();
            // Reposting keeps the loop alive until stopRendering removes this callback.
            mHandler.postDelayed(this, mRenderPeriod);
        }
    }
}
