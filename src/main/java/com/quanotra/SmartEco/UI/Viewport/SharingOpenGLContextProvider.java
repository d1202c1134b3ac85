package com.quanotra.SmartEco.UI.Viewport;

import android.opengl.GLSurfaceView;

import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * A helper class that provides EGL surfaces as well as an EGL context fit for
 * sharing with other contexts. Allows attaching a listener used for signalling
 * when the GLES context is about to be destroyed.
 *
 * Use {@link #useForView(GLSurfaceView,Listener)} to instantiate one of these
 * objects.
 */
public final class SharingOpenGLContextProvider
        implements GLSurfaceView.EGLContextFactory, GLSurfaceView.EGLWindowSurfaceFactory {

    private static final String LOG_TAG = SharingOpenGLContextProvider.class.getSimpleName();
    private static final boolean LOGGING = false;

    // Held from window surface creation until the surface is destroyed
    static ReentrantLock mLock = new ReentrantLock();
    /**
     * Number of createContext calls minus destroyContext calls, counted across all providers.
     */
    static int mContextCount = 0;
    // Context shared by all views
    static EGLContext mSharedContext;
    /**
     * The context handed to this provider's view; it is cleared in destroyContext.
     */
    EGLContext mCurrentContext;
    Listener mListener;

    /**
     * EGL10 has no constant for the client version attribute, so its EGL value is defined here.
     */
    private static final int EGL_CONTEXT_CLIENT_VERSION = 0x3098;
    private static final int[] ATTRIBUTE_LIST_GL1 = { EGL_CONTEXT_CLIENT_VERSION, 1,
            EGL10.EGL_NONE };
    private static final int[] ATTRIBUTE_LIST_GL2 = { EGL_CONTEXT_CLIENT_VERSION, 2,
            EGL10.EGL_NONE };

    /**
     * A simple listener to signal events that happen to your EGL context.
     */
    public interface Listener {
        /**
         * Do one last thing with the GLES context before it's about to be destroyed.
         *
         * @param gl GLES context about to be destroyed
         */
        public void onContextDestroyed(GL10 gl);
    }

    /**
     * Constructor.
     *
     * @param view view that will use a context from this provider
     * @param listener listener that gets notified before the context is destroyed
     */
    private SharingOpenGLContextProvider(GLSurfaceView view, Listener listener) {
        // The view keeps this object as its factories, which is what keeps it alive after
        // useForView drops its reference.
        mListener = listener;
        view.setEGLContextFactory(this);
        view.setEGLWindowSurfaceFactory(this);
    }

    /**
     * Use this method to change the EGL creation factories of a {@link GLSurfaceView}.
     *
     * @param view view that will use a context from this provider
     * @param listener listener that gets notified before the context is destroyed
     */
    public static void useForView(GLSurfaceView view, Listener listener) {
        // Discard this object
        new SharingOpenGLContextProvider(view, listener);
    }

    /**
     * Gets the shared context for this group of display contexts
     */
    private static EGLContext getSharedContext(EGL10 gl, EGLConfig config) {
        // Created lazily once per process from the first config passed in. Later calls return the
        // same context whatever config they pass, so all views draw into one context.
        if (mSharedContext == null) {
            // Get display
            EGLDisplay display = gl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
            final int[] majorMinor10 = { 1, 0 };
            final int[] majorMinor20 = { 2, 0 };
            // The GLES version chosen here matches the one ViewportView sets with
            // setEGLContextClientVersion.
            if (ViewportView.useSoftwareRendering()) {
                gl.eglInitialize(display, majorMinor10);
                mSharedContext = gl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        ATTRIBUTE_LIST_GL1);
            } else {
                gl.eglInitialize(display, majorMinor20);
                mSharedContext = gl.eglCreateContext(display, config, EGL10.EGL_NO_CONTEXT,
                        ATTRIBUTE_LIST_GL2);
            }
            // EGL_NO_CONTEXT is stored in mSharedContext, so later calls return it without
            // creating a new context.
            if (mSharedContext == EGL10.EGL_NO_CONTEXT) {
                Logger.e(LOG_TAG, "Unable to create an OpenGLES context to use for a share group");
            }
        }
        return mSharedContext;
    }

    @Override
    /**
     * Increase the context count and create a shared context.
     *
     * {@inheritdoc}
     */
    public EGLContext createContext(EGL10 gl, EGLDisplay display,
            javax.microedition.khronos.egl.EGLConfig config) {
        // The count is raised before the shared context is fetched, whether or not creation
        // succeeds.
        ++mContextCount;

        // Get the shared context instead of separately managing context state
        mCurrentContext = getSharedContext(gl, config);
        return mCurrentContext;
    }

    @Override
    public void destroyContext(EGL10 gl, EGLDisplay display, EGLContext context) {
        --mContextCount;
        // The shared context is not destroyed here, so it outlives any single view.
        mCurrentContext = null;
    }

    @Override
    /**
     * Acquires the lock and then attempts to create a window surface.
     *
     * NOTE: The lock is released in destroySurface().
     *
     * {@inheritdoc}
     */
    public EGLSurface createWindowSurface(EGL10 egl, EGLDisplay display, EGLConfig config,
            Object nativeWindow) {
        EGLSurface result = null;
        // Taken here and released in destroySurface, or here when creation fails, so across all
        // providers only one window surface exists at a time. A create on another thread blocks
        // until that surface is destroyed.
        mLock.lock();

        int retries = 0;
        // Retries while eglCreateWindowSurface throws IllegalArgumentException, waiting 50 ms
        // between tries. After the 11th failure, roughly 550 ms, it logs the EGL error and returns
        // null.
        while (result == null) {
            ++retries;
            try {
                result = egl.eglCreateWindowSurface(display, config, nativeWindow, null);
            } catch (IllegalArgumentException e) {
                if (retries > 10) {
                    int errorCode = egl.eglGetError();
                    Logger.w(LOG_TAG, "Unable to create window surface"
                            + " with error: " + Integer.toHexString(errorCode));
                    mLock.unlock();
                    return result;
                }
            } finally {
                try {
                    if (result == null) {
                        // The wait runs in finally, so it also happens when the call returned null
                        // without throwing.
                        Thread.sleep(50);
                    }
                } catch (InterruptedException e) {}
            }
        }
        // A failure reported as EGL_NO_SURFACE is never passed to destroySurface either.
        if (result == EGL10.EGL_NO_SURFACE) {
            mLock.unlock();
        }
        return result;
    }

    @Override
    /**
     * Releases the lock after destroying the surface.
     *
     * {@inheritdoc}
     */
    public void destroySurface(EGL10 egl, EGLDisplay display, EGLSurface surface) {
        // Must make the surface current before destroying it
        egl.eglMakeCurrent(display, surface, surface, mCurrentContext);
        // The listener runs with the context current so it can release GL objects. mCurrentContext
        // must still be set, meaning destroyContext has not yet run for this provider.
        mListener.onContextDestroyed((GL10) mCurrentContext.getGL());

        // Make the current surface null before destroying it
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, surface);
        // Releases the lock taken in createWindowSurface. ReentrantLock requires this to run on
        // the thread that locked it, or it throws IllegalMonitorStateException.
        mLock.unlock();
    }
}
