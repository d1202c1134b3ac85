package com.quanotra.SmartEco.EngineManager;

import com.quanotra.EML.Engine;
import com.quanotra.EML.IEngineTask;
import com.quanotra.EML.ITaskExecutor;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

/**
 * Implementation of {@link ITaskExecutor} using a Java thread pool.
 */
public class PooledEngineTaskExecutor implements ITaskExecutor
{
	private static final String LOG_TAG = "PooledEngineTaskExecutor";
    private final NativeAdapter mNativeAdapter = new NativeAdapter(this);

	private final ExecutorService mExecutor;
	
	public PooledEngineTaskExecutor()
	{
		// Each task gets a thread at once; idle threads are reused, so run() repeats per-thread
		// setup.
		mExecutor = Executors.newCachedThreadPool();
	}
	
	@Override
	public void execute(IEngineTask task, Priority priority)
	{
		EngineTaskRunnable r = new EngineTaskRunnable(task, priority);

		try
		{
			mExecutor.execute(r);
		}
		catch (RejectedExecutionException e)
		{
			Logger.w(LOG_TAG, "rejected task", e);

			// This will retain/release the task correctly (logically) even
			// though we never create a Thread to run it!
			r.discard();
		} finally {
		    // The caller's reference is consumed here; the runnable's own retain keeps the task
		    // alive until run() or discard() releases it.
		    task.release();
		}
	}

    @Override
    public NativeAdapter getNativeAdapter() { return mNativeAdapter; }

    public void shutdown()
	{
		Logger.i(LOG_TAG, "Shutting down");
		
		mExecutor.shutdown();
	}
	
	private class EngineTaskRunnable implements Runnable
	{
		final IEngineTask mTask;
		final Priority mPriority;
		
		public EngineTaskRunnable(IEngineTask task, Priority priority)
		{
			mTask = task;
			mPriority = priority;
			
			// Balanced by exactly one release, in run() or in discard().
			mTask.retain();
		}
		
		@Override
		public void run()
		{
			// Need to do this for each thread that we run tasks on (not just once).
			Engine.checkJNIThreadInit();
			Engine.setPriorityAndPolicy(mPriority);

			final String originalName = Thread.currentThread().getName();						
			// The name is restored in finally because the thread goes back to the pool.
			Thread.currentThread().setName(mTask.getDescription());
		
			try
			{
				mTask.run();
			}
			finally
			{
				mTask.release();
				
				Thread.currentThread().setName(originalName);
			}
		}
		
		/**
		 * If this task is never run, this method must be called (e.g. if the executor
		 * was shut down before this task could be run).
		 */
		public void discard()
		{
			mTask.release();
		}
	}
}
