package com.quanotra.SmartEco;

import com.quanotra.SmartEco.Util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple registry to access singleton objects.
 */
public class SingletonObjectRegistry 
{
  /**
   * Created lazily on the first getInstance call. The class lock guards creation.
   */
  private static SingletonObjectRegistry instance = null;
  
  private Map<Class<? extends Object>, Object> mSingletonObjects;
  
  public static synchronized SingletonObjectRegistry getInstance()
  {
    if (instance == null)
    {
      instance = new SingletonObjectRegistry();
    }
     
    return instance;
  }
  
  private SingletonObjectRegistry()
  {
    mSingletonObjects = new HashMap<Class<? extends Object>, Object>();
  }
  
  /**
   * Registers an object as a singleton and notifies blocked threads.
   * @param object New singleton object. The object is registered based on its type,
   * other singletons of the same object are to be replaced by new instance.
   */
  public synchronized void registerObject(final Object object)
  {
    Logger.i(getClass().getName(), "Registering " + object.getClass());
    // Objects are keyed by their exact runtime class. A subclass instance is not found under its
    // supertype, and a second object of the same class replaces the first.
    mSingletonObjects.put(object.getClass(), object);   
    // Waiters may be waiting for different types, so all of them are woken and each rechecks its
    // own type.
    notifyAll();
  }
  
  /**
   * Retrieves requested singleton without waiting for it.
   * @param type Object type to be retrieved.
   * @return Registered instance of type <b>type</b> or null if not registered.
   */
  @SuppressWarnings("unchecked")
  public synchronized <T>T getObject(Class<T> type)
  {
    return (T)mSingletonObjects.get(type);
  }
  
  /**
   * Retrieves requested singleton and waits for it to be registered if so is not.
   * @param type Object type to be retrieved.
   * @return Registered instance of type <b>type</b> or null if interrupted before
   * it was registered.
   */
  public synchronized <T>T getObjectWait(Class<T> type)
  {
    // Long.MAX_VALUE means waiting without a practical time limit.
    return getObjectWait(type, Long.MAX_VALUE);
  }
  
  /**
   * Retrieves requested singleton and waits for up to <b>timeoutMillis</b> milliseconds 
   * for it to be registered if so is not.
   * @param type Object type to be retrieved.
   * @param timeoutMillis Max time in milliseconds to block waiting for a singleton to 
   * be registered.
   * @return Registered instance of type <b>type</b> or null if not registered 
   * within <b>timeoutMillis</b> milliseconds. 
   */
  @SuppressWarnings("unchecked")
  public synchronized <T>T getObjectWait(Class<T> type, long timeoutMillis)
  {
    Logger.i(getClass().getName(), "Acquiring " + type);
    // Wrap-around arithmetic keeps the remaining time correct even for Long.MAX_VALUE.
    long deadline = System.currentTimeMillis() + timeoutMillis;
    try
    {
      // This is a loop rather than a single wait because wakeups may be spurious or meant for
      // another type.
      while(!mSingletonObjects.containsKey(type))
      {
        long remaining = deadline - System.currentTimeMillis();
        if (remaining <= 0)
        {
          break;
        }
        Logger.i(getClass().getName(), "Waiting up to " + timeoutMillis + "ms for " + type);
        // wait releases the lock, which lets registerObject run in the meantime.
        wait(remaining);
      }
    }
    catch (InterruptedException e) 
    {
      // An interrupt ends the wait. The method still returns whatever is registered, possibly
      // null.
      Logger.e(getClass().getName(), "Interrupted before " + type + " was registered");
    }
    
    return (T)mSingletonObjects.get(type);
  }
  
  /**
   * Will delete an instance of a type from the registry if found.
   * @param type Type to delete from the registry. 
   */
  public synchronized void unregisterObject(Class<? extends Object> type)
  {
    mSingletonObjects.remove(type);
  }
}
