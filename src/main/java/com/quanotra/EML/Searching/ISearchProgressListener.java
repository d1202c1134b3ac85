package com.quanotra.EML.Searching;

import android.util.Log;

//-------------------------------------------------------------------------------------------------
/**
 * An interface for listening to the progress of a search.
 */
public interface ISearchProgressListener {

 
    /**
     * Pairs a listener with a native stub; every adapter must be destroy()ed, since nothing else
     * frees the stub.
     */
    public class NativeAdapter {

        static {
            initIDs();
        }

        /**
         * Create an instance of the object returned by ISearchProgressListener.getNativeAdapter().
         */
        public NativeAdapter(ISearchProgressListener listener) {
            // The native stub is created here and refers to the listener until destroy().
            mNativeID = createNativeStub(listener);
        }
        

        /**
         * This must be called when the adapter object is no longer needed.
         */
        public void destroy() {
        
            // Zero means no stub; the field is cleared before the native call, so a repeated
            // destroy() does nothing.
            if (0 != mNativeID) {
                int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }        
        
        @Override
        protected void finalize() throws Throwable {
        
            try {
                /* check that destroy() has been called */
                if (0 != mNativeID) {
                    // Only logs: the finalizer never frees the stub, so skipping destroy() leaves
                    // it alive.
                    Log.e("EML", "ISearchProgressListener.NativeAdapter has not been destroy()ed");
                }
            } 
            finally {
                super.finalize();
            }
        }
        
        
        /*
         * Internal functions ...
         */
        
        
        private int mNativeID;
        

        private static native int createNativeStub(ISearchProgressListener listener);
        private static native void destroyNativeStub(int nativeID);
                

        private static native void initIDs();
        

    }
    

    /**
     * AbstractSearchProgressListener returns null here after destroy().
     */
    public NativeAdapter getNativeAdapter();

    /**
     * Called whenever a search in progress reports its progress.
     * @param sp A container describing the state of the search.
     * @param timeRemaining An estimate of the time remaining until search completion.
     * @param results The results reported with this progress update.
     */
    public void onSearchProgress(SearchProgress sp, float timeRemaining, SearchResultList results);


}
