package com.quanotra.SmartEco.QuareRexSync;

import java.util.concurrent.TimeUnit;

/**
 * Represents a particular interval of time from which different units of time
 * can be returned.
 *
 */
public class TimeInterval {

  private final long mTime;
  private final TimeUnit mUnit;

  /**
   * Constructs a TimeInterval with the given time and unit.
   *
   * @param time the time
   * @param unit the time unit of the time argument
   */
  public TimeInterval(long time, TimeUnit unit)
  {
      mTime = time;
      // A null unit makes every method below throw NullPointerException.
      mUnit = unit;
  }

  /**
   * Returns the time in the interval represented nanoseconds.
   * @return timeNanoSecs
   */
  public long toNanos()
  {
    // TimeUnit conversions truncate toward zero and saturate at Long.MAX_VALUE or Long.MIN_VALUE
    // on overflow. For example, 1999 ms gives 1 from toSeconds.
    return mUnit.toNanos(mTime);
  }
  
  /**
   * Returns the time in the interval represented microseconds.
   * @return timeMicros
   */  
  public long toMicros()
  {
    return mUnit.toMicros(mTime);
  }
  
  /**
   * Returns the time in the interval represented milliseconds.
   * @return timeMSecs
   */
  public long toMillis()
  {
    return mUnit.toMillis(mTime);
  }
  
  /**
   * Returns the time in the interval represented seconds.
   * @return timeSecs
   */
  public long toSeconds()
  {
    return mUnit.toSeconds(mTime);
  }

  /**
   * Returns the time in the interval represented minutes.
   * @return timeMinutes
   */
  public long toMinutes()
  {
    return mUnit.toMinutes(mTime);
  }
  
  /**
   * Returns the time in the interval represented hours.
   * @return timeHours
   */
  public long toHours()
  {
    return mUnit.toHours(mTime);
  }
  
  /**
   * Returns the time in the interval represented days.
   * @return timeDays
   */
  public long toDays()
  {
    return mUnit.toDays(mTime);
  }

  /**
   * Performs a timed wait on the specified object.
   * @param object on which to wait
   * @throws InterruptedException if the thread is interrupted while waiting
   */
  public void timedwait(Object object) throws InterruptedException
  {
      // The caller must hold the object's monitor. A zero or negative time returns at once instead
      // of waiting forever as Object.wait(0) would.
      mUnit.timedWait(object, mTime);
  }
}
