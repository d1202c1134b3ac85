/*
 * Serves as the GLSurfaceView renderer and forwards GL callbacks to one active internal renderer,
 * which another thread can swap at any time. setInternalRenderer only records a pending switch;
 * the GL thread applies it in the next onSurfaceCreated, onSurfaceChanged, onDrawFrame or
 * onContextDestroyed. A replaced renderer has its release callback run, unless pausing was
 * requested; then it goes onto a paused list, still receives surface-created and context-destroyed
 * callbacks, and can later be resumed. The monitor of mRendererData guards all of this data.
 */
package com.quanotra.SmartEco.UI.Viewport;

import android.opengl.GLSurfaceView;

import com.quanotra.SmartEco.Util.Logger;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * This class is the GLSurfaceView.Renderer which forwards to a ViewportViewRenderer.InternalRenderer. It
 * features:
 *
 * <ul>
 *     <li>The ability to change the renderer after initialization ({@link #setInternalRenderer(ViewportViewRenderer.InternalRenderer, Runnable, boolean)})</li>
 *     <li>The ability to pause the current renderer and resume it later</li>
 * </ul>
 *
 */
public final class ViewportViewRenderer implements GLSurfaceView.Renderer, SharingOpenGLContextProvider.Listener
{
	// Constants.
	static final String LOG_TAG = "ViewportViewRenderer";

	// Public types.
	public interface InternalRenderer
	{
		void onSurfaceCreated(GL10 gl);
		void onSurfaceChanged(GL10 gl, int width, int height);
		void onDrawFrame(GL10 gl, ScreenshotState screenshotState);
		void onContextDestroyed(GL10 gl);
	}

	public interface RenderEventListener
	{
		void onRenderThreadStarted();
		void onFrameDrawCompleted();
		void onRenderThreadStopped();
	}
	///

	// Private types.
	private static class InternalRendererData
	{
		public InternalRendererData(InternalRenderer renderer, Runnable callWhenReleased, boolean pauseExistingRenderer)
		{
			mRenderer = renderer;
			mCallWhenReleased = callWhenReleased;
			mPauseExistingRenderer = pauseExistingRenderer;
		}

		public InternalRenderer mRenderer;
		public Runnable mCallWhenReleased;
		public boolean mPauseExistingRenderer;
		/**
		 * True for an entry resumed from the paused list; such a renderer already got
		 * onSurfaceCreated while paused, so onDrawFrame does not send it again.
		 */
		public boolean mWasPaused = false;
	}
	///

	// Fields.
	private final ScreenshotState mScreenshotState;
	/**
	 * This object is never replaced, only updated field by field, so it can serve as the lock for
	 * every renderer switch.
	 */
	private final InternalRendererData mRendererData = new InternalRendererData(null, null, false);
	/**
	 * Stack of renderers set aside by pausing switches; a resume searches it from the end.
	 */
	private final ArrayList<InternalRendererData> mPausedRenderers = new ArrayList<InternalRendererData>();
	/**
	 * Pending switch, or null when there is none; updateInternalRendererData consumes it on the GL
	 * thread.
	 */
	private InternalRendererData mNewRendererData;
	private RenderEventListener mRenderEventListener;
	/**
	 * Last surface size, replayed to a renderer that is switched in during onDrawFrame.
	 */
	private int mSizeX, mSizeY;
	///

	// Construction/destruction.
	public ViewportViewRenderer(ScreenshotState screenshotState)
	{
		mScreenshotState = screenshotState;
	}

	public void setup(RenderEventListener renderEventListener)
	{
		mRenderEventListener = renderEventListener;
	}

	public void destroy()
	{
		synchronized(mRendererData)
		{
			// A pending renderer that never became active also has its release callback run.
			if(mNewRendererData != null)
			{
				if(mNewRendererData.mCallWhenReleased != null)
					mNewRendererData.mCallWhenReleased.run();
				mNewRendererData = null;
			}

			if(mRendererData.mCallWhenReleased != null)
			{
				mRendererData.mCallWhenReleased.run();
				mRendererData.mCallWhenReleased = null;
			}
			mRendererData.mRenderer = null;
		}
	}
	///

	// Public methods.
	public void setInternalRenderer(InternalRenderer renderer, Runnable callWhenReleased, boolean pauseExistingRenderer)
	{
		synchronized(mRendererData)
		{
			// A newer request replaces a still-pending switch: its callback runs, and if pausing
			// is requested the pending entry goes onto the paused list.
			if(mNewRendererData != null)
			{
				if(mNewRendererData.mCallWhenReleased != null)
					mNewRendererData.mCallWhenReleased.run();
				if(pauseExistingRenderer)
					mPausedRenderers.add(mNewRendererData);

				// Requesting the pending renderer again keeps the switch and only swaps its
				// callback.
				if(mNewRendererData.mRenderer == renderer)
				{
					mNewRendererData.mCallWhenReleased = callWhenReleased;
					return;
				}

				mNewRendererData = null;
			}

			if(renderer == mRendererData.mRenderer)
			{
				// Same renderer. Just update the callback.
				if(mRendererData.mCallWhenReleased != null)
					mRendererData.mCallWhenReleased.run();
				mRendererData.mCallWhenReleased = callWhenReleased;
			}
			else
			{
				// If the active renderer came in through a pausing switch, the next switch must
				// resume a paused entry whose renderer and callback are the same objects, or it
				// throws. Example: with A active, setting B with pausing saves A with A's
				// callback; setting A with that same callback then resumes A, and B's callback
				// runs when the switch is applied.
				if(mRendererData.mPauseExistingRenderer)
				{
					// Search for a renderer in the paused list.
					for(int i = mPausedRenderers.size() - 1; i >= 0; i--)
					{
						final InternalRendererData paused = mPausedRenderers.get(i);
						if(paused.mRenderer == renderer && paused.mCallWhenReleased == callWhenReleased)
						{
							mNewRendererData = paused;
							mNewRendererData.mWasPaused = true;
							mPausedRenderers.remove(i);
							mRendererData.mPauseExistingRenderer = false;
							break;
						}
					}

					if(mNewRendererData == null)
					{
						Logger.e(LOG_TAG, "Cannot resume a renderer after a paused one as it wasn't found");
						throw new IllegalArgumentException("Cannot resume a renderer after a paused one as it wasn't found");
					}
				}

				// The active renderer is saved with its callback and pause flag so it can be
				// matched and restored later.
				if(pauseExistingRenderer)
					mPausedRenderers.add(new InternalRendererData(mRendererData.mRenderer, mRendererData.mCallWhenReleased, mRendererData.mPauseExistingRenderer));

				if(mNewRendererData == null)
					mNewRendererData = new InternalRendererData(renderer, callWhenReleased, pauseExistingRenderer);
			}
		}
	}
	///

	// Private methods.
	private void updateInternalRendererData()
	{
		assert(mNewRendererData != null);
		// When the incoming switch pauses the current renderer, that renderer's callback is not
		// run here, because it was saved on the paused list.
		if(mRendererData.mCallWhenReleased != null && !mNewRendererData.mPauseExistingRenderer)
			mRendererData.mCallWhenReleased.run();
		mRendererData.mRenderer = mNewRendererData.mRenderer;
		mRendererData.mCallWhenReleased = mNewRendererData.mCallWhenReleased;
		mRendererData.mPauseExistingRenderer = mNewRendererData.mPauseExistingRenderer;
		mRendererData.mWasPaused = mNewRendererData.mWasPaused;
		mNewRendererData = null;
	}
	///

	// GLSurfaceView.Renderer interface.
	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config)
	{
		if(mRenderEventListener != null)
			mRenderEventListener.onRenderThreadStarted();

		synchronized(mRendererData)
		{
			if(mNewRendererData != null)
				updateInternalRendererData();

			if(mRendererData.mRenderer != null)
				mRendererData.mRenderer.onSurfaceCreated(gl);

			// Paused renderers get onSurfaceCreated too, which is why a resumed renderer is not
			// sent it again in onDrawFrame.
			for(InternalRendererData rendererData: mPausedRenderers)
			{
				if(rendererData.mRenderer != null)
					rendererData.mRenderer.onSurfaceCreated(gl);
			}
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height)
	{
		synchronized(mRendererData)
		{
			// A pending switch is applied as old onContextDestroyed (skipped when the old one is
			// being paused), swap, new onSurfaceCreated, so the new renderer then receives this size.
			if(mNewRendererData != null)
			{
				if(mRendererData.mRenderer != null && !mNewRendererData.mPauseExistingRenderer)
					mRendererData.mRenderer.onContextDestroyed(gl);

				updateInternalRendererData();

				if(mRendererData.mRenderer != null)
					mRendererData.mRenderer.onSurfaceCreated(gl);
			}

			if(mRendererData.mRenderer != null)
				mRendererData.mRenderer.onSurfaceChanged(gl, width, height);

			// The size is stored because onDrawFrame has none of its own to pass to a renderer
			// switched in there.
			mSizeX = width;
			mSizeY = height;
		}
	}

	@Override
	public void onDrawFrame(GL10 gl)
	{
		synchronized(mRendererData)
		{
			// This is the same switch sequence as in onSurfaceChanged, except that the size comes
			// from the last onSurfaceChanged call.
			if(mNewRendererData != null)
			{
				if(mRendererData.mRenderer != null && !mNewRendererData.mPauseExistingRenderer)
					mRendererData.mRenderer.onContextDestroyed(gl);

				updateInternalRendererData();

				if(mRendererData.mRenderer != null)
				{
					if(!mRendererData.mWasPaused)
						mRendererData.mRenderer.onSurfaceCreated(gl);
					mRendererData.mRenderer.onSurfaceChanged(gl, mSizeX, mSizeY);
				}
			}
			if(mRendererData.mRenderer != null)
				mRendererData.mRenderer.onDrawFrame(gl, mScreenshotState);
		}

		// The listener is notified only for frames that an internal renderer drew.
		if(mRenderEventListener != null && mRendererData.mRenderer != null)
			mRenderEventListener.onFrameDrawCompleted();
	}
	// SharingOpenGLContextProvider.Listener interface.
	@Override
	public void onContextDestroyed(GL10 gl)
	{
		if(mRenderEventListener != null)
			mRenderEventListener.onRenderThreadStopped();

		synchronized(mRendererData)
		{
			// The active and paused renderers are told about the context loss. A pending switch is
			// then applied without onSurfaceCreated, which the new renderer gets at the next
			// onSurfaceCreated.
			if(mRendererData.mRenderer != null)
				mRendererData.mRenderer.onContextDestroyed(gl);

			for(InternalRendererData rendererData: mPausedRenderers)
			{
				if(rendererData.mRenderer != null)
					rendererData.mRenderer.onContextDestroyed(gl);
			}

			if(mNewRendererData != null)
				updateInternalRendererData();
		}
	}
}
