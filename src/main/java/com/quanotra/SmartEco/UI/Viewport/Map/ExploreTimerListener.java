package com.quanotra.SmartEco.UI.Viewport.Map;

/**
 * Called at most once per scheduled timeout, outside the state lock.
 */
public interface ExploreTimerListener
{

   /**
    * @brief Notification that the explore timer has expired.
    */
   public void onExploreTimer();
}
