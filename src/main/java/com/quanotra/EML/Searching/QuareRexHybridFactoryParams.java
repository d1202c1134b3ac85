package com.quanotra.EML.Searching;

import com.cm.cmt.DeviceInstance;
import com.cm.cmt.hybrid.HybridClient;

//-------------------------------------------------------------------------------------------------


/**
 * Holds the QuareRex objects and configuration used to set up a hybrid search factory.
 */
public final class QuareRexHybridFactoryParams {


    /**
     * All three default to null; QuareRexResources yields a device and hybrid client only under
     * the legacy API.
     */
    public DeviceInstance                   mDevice                 = null;
    public HybridClient                     mHybrid                 = null;
    public QuareRexConfig                  mConfig                 = null;
    

}
