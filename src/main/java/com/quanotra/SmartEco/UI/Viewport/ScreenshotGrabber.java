package com.quanotra.SmartEco.UI.Viewport;

import android.graphics.Bitmap;
import android.graphics.Matrix;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.khronos.opengles.GL10;

/**
 * Handles grabbing screenshots from OpenGL ES for use in {@link ViewportView}.
 */
public final class ScreenshotGrabber {

    private int mSurfaceSizeX;
    private int mSurfaceSizeY;

    /**
     * Sets the surface size which contains the viewport's GL surface.
     *
     * @param x width of the surface
     * @param y height of the surface
     */
    public void setSurfaceSize(int x, int y) {
        mSurfaceSizeX = x;
        mSurfaceSizeY = y;
    }

    /**
     * Grabs the screenshot from the OpenGL ES and updates the specified state using it.
     *
     * @param gl The graphics resource for the current frame
     */
    public void updateScreenshotState(ScreenshotState screenshotState, GL10 gl) {
        // The state lock is held for the whole read, so the UI thread cannot change the request or
        // see a half-set screenshot.
        screenshotState.lock();
        try {
            if (screenshotState.getGrabScreenshot()) {
                int bufferTotalSize = mSurfaceSizeX * mSurfaceSizeY;
                // RGB 565 uses 2 bytes per pixel; for example, an 800x480 surface needs 768000
                // bytes.
                ByteBuffer buffer = ByteBuffer.allocateDirect(bufferTotalSize * 2);
                buffer.order(ByteOrder.nativeOrder());
                // setSurfaceSize must have been called with positive sizes first, because
                // Bitmap.createBitmap rejects a width or height of 0.
                gl.glReadPixels(0, 0, mSurfaceSizeX, mSurfaceSizeY, GL10.GL_RGB,
                        GL10.GL_UNSIGNED_SHORT_5_6_5, buffer);
                Bitmap upsideDownBitmap = Bitmap.createBitmap(mSurfaceSizeX, mSurfaceSizeY,
                        Bitmap.Config.RGB_565);
                upsideDownBitmap.copyPixelsFromBuffer(buffer);
                // glReadPixels returns rows bottom-up, so the image is flipped vertically to match
                // Bitmap row order.
                Matrix flip = new Matrix();
                flip.preScale(1f, -1f);
                Bitmap rightSideUpBitmap = Bitmap.createBitmap(upsideDownBitmap, 0, 0,
                        upsideDownBitmap.getWidth(), upsideDownBitmap.getHeight(), flip, true);
                screenshotState.setLastScreenshot(rightSideUpBitmap);
                // Clearing the request after storing the bitmap is what makes hasGrabbedScreenshot
                // report true.
                screenshotState.setGrabScreenshot(false);
            }
        } finally {
            screenshotState.unlock();
        }
    }
}
