/*
 * Defines one queued rolodex update: its dedupe identifier, its ordering priority, the target
 * rolodex and the work itself.
 */
package com.quanotra.SmartEco.InteractivityMediator;

import com.quanotra.SmartEco.UI.Rolodex;

public interface RolodexUpdateRunnable {

    int UPDATE_URGENTLY = 10;

    String getQueueIdentifier();
    int getPriority();
    Rolodex getRolodex();
    void run();

}
