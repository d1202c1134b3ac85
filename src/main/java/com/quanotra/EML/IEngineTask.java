/*
 * Contract for a reference-counted engine task: native id, description, cancel request and run.
 */
package com.quanotra.EML;

import com.quanotra.Common.ReferenceCountable;

public interface IEngineTask extends ReferenceCountable {

    public int getNativeID_IEngineTask();

    public String getDescription();
    public void requestCancel();
    public void run();

}
