package com.quanotra.EML.Navigation;

/**
 * Listener interface for active guidance change events.
 */
public interface IActiveGuidanceListener {

    /**
     * Called when the active route changes.
     */
    void onActiveRouteChange();

    /**
     * Called for calculation failure notifications.
     * 
     * @param routeDirector
     *            the route director reporting failure
     * @param calculationFailureType
     *            the type of calculation that failed
     * @param calculationFailure
     *            the type of failure encountered
     */
    void notifyCalculationFailure(RouteDirector routeDirector,
            Routing.CalcType calculationFailureType,
            Routing.CalcError calculationFailure);

    /**
     * ActiveGuidanceManager registers and removes listeners by this adapter, so it must be the
     * same object on every call.
     */
    NativeAdapter getNativeAdapter();

    /**
     * Unlike the distributed route adapters, this one has no finalizer. Only an explicit destroy
     * frees the stub.
     */
    public class NativeAdapter
    {
        static {
            initIDs();
        }

    	public NativeAdapter(IActiveGuidanceListener listener)
        {
            mNativeID = createNativeStub(listener);
        }
    	
    	/**
    	 * The field is cleared before destroyNativeStub runs, so calling destroy twice does
    	 * nothing the second time.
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

        /**
         * Returns the id kept in mNativeID. Zero means no stub.
         */
        private static native int createNativeStub(IActiveGuidanceListener listener);
    	private static native void destroyNativeStub(int nativeId);

        private static native void initIDs();

        private int mNativeID;
    }
}
