package com.quanotra.SmartEco.Util;

import java.util.concurrent.Callable;

/**
 * Basic callable which wraps a callable making sure a set of locks are held while executing it.
 */
public class CallWithLocksCallable<T> implements Callable<T> {
    
    private final Callable<T> mCallable;
    
    private final CallWithLocksCallableWrapper<T> mWrapper;
    
    public CallWithLocksCallable(final Callable<T> aCallable, final CallWithLocksCallableWrapper.Lockable[] aLocks) {
        mCallable = aCallable;
        mWrapper = new CallWithLocksCallableWrapper<T>(aLocks);
    }
    
    /**
     * Each call acquires the locks given at construction, runs the wrapped callable, then releases
     * them even if it throws.
     */
    @Override
    public T call() throws Exception {
        return mWrapper.call(mCallable);
    }
}
