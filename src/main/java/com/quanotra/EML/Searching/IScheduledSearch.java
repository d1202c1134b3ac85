package com.quanotra.EML.Searching;

import com.quanotra.Common.ReferenceCountable;

//-------------------------------------------------------------------------------------------------
public interface IScheduledSearch extends ReferenceCountable {


    /**
     * Cancel this request.
     */
    public void cancel();

    /**
     * A separate type from ScheduledSearch.Status, which getStatus returns; the constants share
     * names but the types are not interchangeable.
     */
    public enum Status {
        UNKNOWN,
        INITIALISED,
        RUNNING,
        PAUSED,
        CANCELLED,
        FINISHED,
    };

    /**
     * Get status of this request.
     * @return status of this request.
     */
    public ScheduledSearch.Status getStatus();

    /**
     * Request that this search runs in the foreground.
     */
    public void setForeground();

    /**
     * Specify whether or not the request should be executed in the foreground or background.
     * @param foreground Whether or not to execute this request in the foreground.
     */
    public void setForeground(boolean foreground);
    


}
