/*
 * Declares how the registration identity and both tokens are read, and how all three are stored
 * together in one call.
 */
package com.quanotra.SmartEco.InAppStore;

public interface RegistrationConfig {

    String getMagellanID();
    String getDeviceToken();
    String getUserToken();
    void setRegistrationDetails(String magellanID, String deviceToken, String userToken);

}
