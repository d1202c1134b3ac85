package com.melvera.SmartGPS;

/**
 * Enumeration used for providing unique IDs for notification bar items.  These IDs are passed into
 * NotificationManager when a notification item is posted/cancelled.
 */
public enum NotificationBarIds
{
   /**
    * Keep this constant first. Inserting or reordering constants changes the ordinal of every
    * constant after it.
    */
   ID_ZERO                       /* Invalid  - zero is reserved */,
   GUIDANCE_RUNNING              /* Guidance is running - running icon */,
   GUIDANCE_FINISHED             /* Guidance has finished - picture icon - preview of done graphic? */,
   ACTIVE_ROUTE_CALC_FAILED      /* Active route failed to calculate - warning icon */,
   ACTIVE_ROUTE_WARNING_OCCURRED /* A warning occurred whilst calculating active route - warning icon */,
   BUNDLE_DOWNLOAD_RUNNING       /* A bundle is being downloaded - running icon */,
   BUNDLE_DOWNLOAD_FINISHED      /* A bundle has been successfully downloaded - picture icon - preview of done graphic? */,
   BUNDLE_DOWNLOAD_FAILED        /* Bundle download/install failed - warning icon */,
   DISTRIBUTED_ROUTE             /* The routing server distributed a route to the device */      
}
