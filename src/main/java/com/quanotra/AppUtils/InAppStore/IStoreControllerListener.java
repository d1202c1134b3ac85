package com.quanotra.AppUtils.InAppStore;

import android.util.Log;

public interface IStoreControllerListener
{
    void onNewStoreAction();
    
    // A simple wrapper object to expose the internal machinery needed for the
    // controller to listen to events from us.
    // This probably needs a redesign in the vein of Android listeners
    class NativeAdapter
    {
        private int mNativeID;

        private static native void initIDs();
        
        static 
        {
            initIDs();
        }
        
        public NativeAdapter( IStoreControllerListener toWrap )
        {
            mNativeID = createNativeStub( toWrap );
        }
        
        private static native int createNativeStub( IStoreControllerListener toWrap );
        private static native void destroyNativeStub( int stubPtr );
        
        //must call destroy()
        public void destroy()
        {
            if( mNativeID != 0 )
            {
                // The field is cleared before the native call, so a second destroy() does nothing.
                final int nativePtr = mNativeID;
                mNativeID = 0;
                destroyNativeStub( nativePtr );
            }
        }
        
        @Override
        protected void finalize() throws Throwable
        {
            try
            {
                // check that we don't leak
                if(mNativeID != 0)
                    Log.e( "EML", "IStoreControllerListener.NativeAdapter has not been destroy()ed" );
            }
            finally
            {
                super.finalize();
            }
        }
    }
    
    /**
     * The controller obtains this adapter; the implementor still owns destroying it.
     */
    NativeAdapter getNativeAdapter();
    
}
