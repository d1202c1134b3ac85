package launch;

import android.opengl.GLSurfaceView;
import android.util.DisplayMetrics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowGLSurfaceView;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for GLSurfaceView's GL thread, which Robolectric leaves out: while the view is resumed, a
 * thread of its own tells the renderer of its surface (the view's size, or the display's before the
 * first layout) and draws a frame on resume and on each requestRender, as the app's views render
 * when dirty. There is no EGL: the renderer gets no GL object (null), as the engine's stand-in
 * draws nothing. onPause waits for the thread to end, as Android's waits for it to pause; the next
 * onResume brings a new surface.
 */
@Implements(GLSurfaceView.class)
public class GLThreadStandIn extends ShadowGLSurfaceView {
	private static final Set<GLThreadStandIn> sResumed = ConcurrentHashMap.newKeySet();

	@RealObject
	private GLSurfaceView mView;
	private GLSurfaceView.Renderer mRenderer;
	private Thread mThread;
	private boolean mResumed;
	private boolean mRenderRequested;

	@Implementation
	protected void setRenderer(GLSurfaceView.Renderer renderer) {
		mRenderer = renderer;
	}

	@Implementation
	protected void setRenderMode(int renderMode) {
	}

	@Implementation
	protected synchronized void requestRender() {
		mRenderRequested = true;
		notifyAll();
	}

	@Override
	@Implementation
	protected synchronized void onResume() {
		if (mResumed || mRenderer == null) {
			return;
		}
		mResumed = true;
		sResumed.add(this);
		mRenderRequested = true;
		mThread = new Thread(this::run, "GLThread standin");
		mThread.setDaemon(true);
		mThread.start();
	}

	@Override
	@Implementation
	protected void onPause() {
		Thread thread;
		synchronized (this) {
			mResumed = false;
			sResumed.remove(this);
			notifyAll();
			thread = mThread;
			mThread = null;
		}
		if (thread != null && thread != Thread.currentThread()) {
			try {
				thread.join();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	/** The views of an ended test stop drawing. */
	@Resetter
	public static void stopThreads() {
		for (GLThreadStandIn view : sResumed) {
			view.onPause();
		}
	}

	private void run() {
		DisplayMetrics display = mView.getResources().getDisplayMetrics();
		int width = mView.getWidth() > 0 ? mView.getWidth() : display.widthPixels;
		int height = mView.getHeight() > 0 ? mView.getHeight() : display.heightPixels;
		mRenderer.onSurfaceCreated(null, null);
		mRenderer.onSurfaceChanged(null, width, height);
		while (true) {
			synchronized (this) {
				while (mResumed && !mRenderRequested) {
					try {
						wait();
					} catch (InterruptedException e) {
						return;
					}
				}
				if (!mResumed) {
					return;
				}
				mRenderRequested = false;
			}
			mRenderer.onDrawFrame(null);
		}
	}
}
