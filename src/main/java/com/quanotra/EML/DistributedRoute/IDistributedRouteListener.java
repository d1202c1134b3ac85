package com.quanotra.EML.DistributedRoute;

import android.util.Log;

import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * Listener for distributed routing events. The native side reaches it only through a
 * NativeAdapter.
 */
public interface IDistributedRouteListener
{
    /**
     * Both DistributedRouteManager constructors take this adapter rather than the listener itself.
     */
    NativeAdapter getNativeAdapter();

	/**
     * Called when Distributed Routing state changes
     * 
     * @param state
     *            the new distributed routing state
     */
    void onStateChange(DistributedRouteState state);

    /**
     * Owns a native stub bound to one listener. The owner must call destroy, because the finalizer
     * only logs.
     */
    public class NativeAdapter
    {
        static {
            initIDs();
        }

    	/**
    	 * The stub is created eagerly. A zero id afterwards is treated as already destroyed.
    	 */
    	public NativeAdapter(IDistributedRouteListener listener)
        {
            mNativeID = createNativeStub(listener);
        }
    	
    	/**
    	 * Idempotent: the second and later calls see a zero id and do nothing.
    	 */
    	public void destroy()
    	{
    		// Zero is the "no stub" value, used both after destroy and as the check here.
    		if (mNativeID != 0)
            {
                int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
    	}
    	
        /**
         * Reports a leak but does not free the stub itself.
         */
        @Override
        protected void finalize() throws java.lang.Throwable
        {

            try {
                if (mNativeID != 0)
                {
                    // Logged only when destroy was never called, that is, when the id is still
                    // nonzero.
                    Log.e("EML", "IDistributedRouteListener.NativeAdapter has not been destroy()ed");
                }

            } finally {
                super.finalize();
            }
        }

        /**
         * Returns the id kept in mNativeID. Zero means no stub.
         */
        private static native int createNativeStub(IDistributedRouteListener listener);
    	private static native void destroyNativeStub(int nativeID);

        private static native void initIDs();

        private int mNativeID;
    }
    
    
    /**
     * Require a new persistent shared route to be set by the application.
     *
     * @param persistentSharedRoute the received persistent shared route.
     */
    void onNewPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute);

    /**
     * Require the existing persistent shared route to be updated by the application.
     *
     * @param persistentSharedRoute the updated persistent shared route.
     */
    void onUpdatedPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute);

    /**
     * Notifies the platform that there are pending events received when the application was on
     * background. The platform should call {@link DistributedRouteManager#setIsApplicationOnForeground(boolean) }
     * when the app comes back from background to handle the pending event.
     */
    void onPendingEventsWhileOnBackground();

}
