package com.quanotra.EML.DistributedRoute;

import android.util.Log;

import com.quanotra.EML.PersistentStorage.PersistentSharedRoute;

/**
 * Delegates Distributed Routing operations required by the engine.
 */
public interface IDistributedRouteManagerDelegate {
    /**
     * The DistributedRouteManager constructors take this adapter, not the delegate directly.
     */
    NativeAdapter getNativeAdapter();

    /**
     * Send data to a member.
     *
     * @param member the member to send data to.
     * @param data the data to send to the member.
     */
    boolean sendDatagram(final String member, byte[] data);
    /**
     * Set a persistent shared route to be persisted by the application
     *
     * @param persistentSharedRoute The persistent shared route object to
     * be persisted.
     *
     */
    void setPersistentSharedRoute(PersistentSharedRoute persistentSharedRoute);

    /**
     * Holds a native stub for one delegate. Its lifetime ends only through an explicit destroy.
     */
    public class NativeAdapter
    {
        static {
            initIDs();
        }

    	/**
    	 * Creates the stub immediately, bound to the given delegate.
    	 */
    	public NativeAdapter(IDistributedRouteManagerDelegate delegate)
        {
            mNativeID = createNativeStub(delegate);
        }
    	
    	/**
    	 * Clears the field before calling destroyNativeStub, so a repeat call is a no-op.
    	 */
    	public void destroy()
    	{
    		if (mNativeID != 0)
            {
                int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
    	}
    	
        @Override
        protected void finalize() throws java.lang.Throwable
        {
            try {
                if (mNativeID != 0)
                {
                    // Only a warning. The stub stays allocated if destroy was never called.
                    Log.e("EML", "IDistributedRouteManagerDelegate.NativeAdapter has not been destroy()ed");
                }

            } finally {
                super.finalize();
            }
        }

        private static native int createNativeStub(IDistributedRouteManagerDelegate delegate);
    	private static native void destroyNativeStub(int nativeID);

        private static native void initIDs();

        private int mNativeID;
    }

}
