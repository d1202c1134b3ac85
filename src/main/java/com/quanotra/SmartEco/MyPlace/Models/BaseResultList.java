/*
 * Reference-counts a result list with an atomic counter that starts at one for the creator. Retain
 * and release adjust it, and the release that brings it to zero calls the fullyReleased hook that
 * subclasses may override.
 */
package com.quanotra.SmartEco.MyPlace.Models;

import com.quanotra.Common.ReferenceCountable;
import com.quanotra.SmartEco.Util.Logger;

import java.util.concurrent.atomic.AtomicInteger;

public class BaseResultList
  implements ReferenceCountable
{
  private final AtomicInteger mReferenceCount = new AtomicInteger(1);
  
  BaseResultList() {}
  
  public final void retain()
  {
    int prevValue;
    int newValue;
    do
    {
      prevValue = mReferenceCount.get();
      // A count of zero means the list was already fully released, so it cannot be revived. The
      // compare-and-set loop retries if another thread changed the count between the read and the
      // write.
      if (prevValue == 0) {
        throw new IllegalStateException();
      }
      newValue = prevValue + 1;
    } while (!mReferenceCount.compareAndSet(prevValue, newValue));
  }
  
  public final void release()
  {
    int prevValue;
    int newValue;
    do
    {
      prevValue = mReferenceCount.get();
      if (prevValue == 0) {
        throw new IllegalStateException();
      }
      newValue = prevValue - 1;
    } while (!mReferenceCount.compareAndSet(prevValue, newValue));
    if (newValue == 0) {
      fullyReleased();
    }
  }
  
  public final void logRefCount()
  {
    Logger.i("SmartGPS", "Reference count is " + String.valueOf(mReferenceCount.get()));
  }
  
  protected void fullyReleased() {}
}
