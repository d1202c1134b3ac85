package com.quanotra.SmartEco.Util;

import java.util.concurrent.Callable;

/**
 * Basic callable wrapper which wraps another callable making sure a set of locks are held while executing the wrapped
 * callable.
 * 
 * This is useful to guarantee these locks are held while the wrapped callable gets executed irrespective of from where
 * it is called.
 */
public class CallWithLocksCallableWrapper<T> {
    
    public interface Lockable {
        
        void acquire();
        
        void release();
    }
    
    private final Lockable[] mLocks;
    
    public CallWithLocksCallableWrapper(final Lockable[] aLocks) {
        // The array is kept as passed, so later changes to its elements change which locks are
        // taken.
        mLocks = aLocks;
    }
    
    public T call(final Callable<T> aCallable) throws Exception {
        for (Lockable lock : mLocks) {
            lock.acquire();
        }
        try {
            return aCallable.call();
        } finally {
            // Locks are released in reverse order of acquisition. Callers sharing locks should
            // list them in one consistent order.
            for (int i = mLocks.length - 1; i >= 0; i--) {
                mLocks[i].release();
            }
        }
    }
}
