package com.quanotra.EML.Searching;

import android.util.Log;

import com.quanotra.EML.Engine;

//-------------------------------------------------------------------------------------------------
/**
 * An abstract ISearchProgressListener implementation.<br/>
 * A concrete listener implementation should either extend this class or delegate to it. The 
 * native adapter object must be destroyed when it is no longer needed via destroy().
 */
public abstract class AbstractSearchProgressListener implements ISearchProgressListener {


    /**
     * Destroys the native adapter. Must be called when the listener is no longer needed.
     */
    public void destroy() {
    
        // Call only once: a second call finds mNativeAdapter null and throws NullPointerException.
        mNativeAdapter.destroy();
        mNativeAdapter = null;
    }
    

    @Override
    public NativeAdapter getNativeAdapter() {
        
        // Returns null once destroy() has run.
        return mNativeAdapter;
    }

 
    @Override
    protected void finalize() throws Throwable {
    
        try {
            /* check that destroy() has been called */            
            if (null != mNativeAdapter) {                
                Log.e("AbstractSearchProgressListener", "destroy() has not been called!");
                // Finalizers run on the VM finalizer thread, so JNI thread setup is checked before
                // the native destroy.
                Engine.checkJNIThreadInit();
                destroy();
            }
        } 
        finally {
            // In finally so the superclass finalizer runs even if destroy() throws.
            super.finalize();
        }
    }

    
    /* Internals ...
     */
    
    
    private NativeAdapter mNativeAdapter = new NativeAdapter(this);

}
