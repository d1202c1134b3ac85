package com.quanotra.SmartEco.QuareRexSync;

import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * This class provides a thread that repeatedly calls a provided Callable.  The
 * Callable returns a long value that indicates the absolute time at which the
 * Callable next needs to be called (System.nanoTime()).  When the current time
 * returned by System.nanoTime() has reached this time, the Callable is called
 * again.  If the Callable throws, it is called again after the configured
 * delay on exception.
 */
public class VariableDelayRepeatedExecutionThread extends Thread
{

  private static final String TAG = "VariableDelayRepeatedExecutionThread";

  private final Callable<Long> mCallable;
  private final String mCallableName;
  private final TimeInterval mDelayOnException;

  /**
   * True indicates that the thread has been signaled to wake up.
   */
  private boolean mNotified;

  /**
   * Set when interrupt() is called on this thread; ends the run() loop.
   */
  private volatile boolean mInterrupted;

  /**
   * Constructs a VariableDelayRepeatedExecutionThread with the given callable
   * to be executed repeatedly.
   *
   * @param callable the callable to be executed repeatedly
   * @param callableName a user-friendly name for the callable
   * @param delayOnException delay before calling the callable again after it threw an exception
   */
  public VariableDelayRepeatedExecutionThread(Callable<Long> callable,
    String callableName, TimeInterval delayOnException)
  {
    super(callableName);
    mCallable = callable;
    mCallableName = callableName;
    mDelayOnException = delayOnException;
    mInterrupted = false;
  }

  /**
   * Wakes up the thread to make it run the Callable immediately.
   */
  public synchronized void wakeUp()
  {
    mNotified = true;
    notify();
  }

  @Override
  public void interrupt()
  {
    // The flag stays set even if the callable clears the thread's interrupt status, so the loop
    // still ends.
    mInterrupted = true;
    super.interrupt();
  }

  /**
   * Runs the thread.
   */
  @Override
  public void run()
  {

    /**
     * This variable is the absolute time in nanoseconds at which
     * this thread should call mCallable again.
     */
    long recallTime;

    // An InterruptedException from the callable or the wait ends the loop, as does a negative
    // delay on exception.
    try
    {

      while (!mInterrupted)
      {

        synchronized (this)
        {
          // This is cleared before the call, so a wakeUp that arrives during the call makes the
          // loop skip the next wait.
          mNotified = false;
        }

        Logger.i(TAG, "calling " + mCallableName + "...");
        try
        {
          recallTime = mCallable.call();
        }
        catch (InterruptedException ie)
        {
          // Propagate the interruption to leave the loop.
          throw ie;
        }
        catch (Exception e)
        {
          Logger.e(TAG, mCallableName + " threw exception", e);
          // A zero delay retries immediately; a negative one ends the thread.
          long delay = mDelayOnException.toNanos();
          if (delay < 0)
             // A negative delay stops the thread.
             throw new InterruptedException();
          recallTime = System.nanoTime() + delay;
        }
        finally
        {
          Logger.i(TAG, mCallableName + " finished");
        }

        synchronized (this)
        {
          if (!mNotified)
          {
            // The remaining time is computed as a difference of nanoTime values, which stays
            // correct across numeric overflow.
            final TimeInterval waitTime =
              new TimeInterval(recallTime - System.nanoTime(),
                TimeUnit.NANOSECONDS);
            if (waitTime.toNanos() < 0)
            {
              Logger.w(TAG, mCallableName +
                " overran the time at which it wants to be called again by " +
                -waitTime.toMillis() + "ms");
            }
            else
            {
              Logger.d(TAG,
                "waiting " + waitTime.toMillis() + "ms before calling " +
                  mCallableName + " again...");
              // Waiting releases the lock so wakeUp can run. The wait may also end early, after
              // which the callable runs again.
              waitTime.timedwait(this);
            }
          }

          // After the wait, mNotified tells whether wakeUp or the timeout ended it; this only
          // affects logging.
          if (mNotified)
          {
            Logger.i(TAG, "thread waking up due to notification");
          }
          else
          {
            Logger.i(TAG, "thread waking up due to timeout");
          }
        }
      }

    }
    catch (InterruptedException ie)
    {
      Logger.i(TAG, "thread interrupted - exiting");
    }
  }

}
