package com.quanotra.EML.Searching;

//-------------------------------------------------------------------------------------------------
public interface HybridDataInitializedListener {


    /**
     * This is called when the Hybrid data is initialized.
     */
    void hybridDataInitialized();

}
