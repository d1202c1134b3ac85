/*
 * Switches safety alerts on or off and decides which alert types pass.
 */
package com.quanotra.SmartEco.LocalDataPoint;

import com.quanotra.EML.Alerts.SafetyAlert;

public interface SafetyAlertTypeFilter
{
    public void setEnabled(boolean enabled);
    public boolean isEnabled();
    public boolean isAlertEnabled(SafetyAlert.Type type);
}
