package com.quanotra.AppUtils;

import android.util.Log;

import com.quanotra.EML.MapViewport;
import com.quanotra.EML.Navigation.ActiveGuidanceManager;

public class MapAutoZoomer
{
    /**
     * 0 means no native object is attached.
     */
    private int mNativeID;
    
    private static native void initIDs();
    
    static
    {
        // Native field and method IDs are resolved once at class load, before any native method
        // runs.
        initIDs();
    }

    /**
     * Simple wrapper around a native auto-zoomer object.
     * Is passed a map viewport and then called with performZoom.
     * Keeps track of state between calls. Call reset to clear the 
     * state when starting a new guidance session.
     */
    protected MapAutoZoomer(int nativeID)
    {
        mNativeID = nativeID;
    }
    
    /**
     * Create a new auto-zoomer (native object) for the specified viewport.
     * @param mapViewport Map viewport to be zoomed.
     */
    public MapAutoZoomer(MapViewport mapViewport)
    {
        nativeConstructor(mapViewport);
    }
   
    private native void nativeConstructor(MapViewport mapViewport);
    public native void destroy();
    
    @Override
    protected void finalize()
    {
        // A nonzero ID at collection means destroy() was never called. The object is destroyed
        // here as a fallback and the omission is logged.
        if(mNativeID != 0)
        {
            destroy();
            Log.e(this.getClass().getName(), "destroy() was not explicitly not called for object " + this + " of class " + this.getClass().getName());
        }
    }
    
    /**
     * Instruct the (native) auto-zoomer object to zoom the viewport's map.
     */
    public native void performZoom(ActiveGuidanceManager activeGuidanceManager, double accuracy, float tilt);
    
    /**
     * Reset all zoom state. Call between trips so no state is preserved (e.g. a zoom to reach previous 
     * turn won't be performed on restart).
     */
    public native void reset();
    
}
