/*
 * Keeps the registration identity and tokens in a Properties table that is loaded once from an XML
 * file when the object is built. After every update the whole table is written back to that file.
 * Getters read only the in-memory table. All accessors are synchronized on the instance, so a save
 * never overlaps a read.
 */
package com.quanotra.SmartEco.InAppStore;

import com.quanotra.SmartEco.Util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

public class XMLRegistrationConfig implements RegistrationConfig {

    private static final String TAG = XMLRegistrationConfig.class.getSimpleName();

    private static final String MAGELLAN_ID_KEY = "MagellanID";
    private static final String DEVICE_TOKEN_KEY = "DeviceToken";
	private static final String USER_TOKEN_KEY = "UserToken";

    private final File mXMLFile;

    private final Properties mProperties = new Properties();

    public XMLRegistrationConfig(File xmlFile) {

        mXMLFile = xmlFile;

        try {
            // A missing file is accepted without a message and leaves the table empty, so a first
            // run starts with blank values; other read errors are only logged.
            mProperties.loadFromXML(new FileInputStream(mXMLFile));
        } catch (FileNotFoundException fnfe) {
            // Ignore
        } catch (IOException e) {
            Logger.e(TAG, "Could not load properties from XML", e);
        }
    }

    public String getFileName() {
        return mXMLFile.getAbsolutePath();
    }

    @Override
    public synchronized String getMagellanID() {

		String magellanID = mProperties.getProperty(MAGELLAN_ID_KEY);

        if (magellanID == null) {
            magellanID = "";
        }

        return magellanID;
    }

    @Override
    public synchronized String getDeviceToken() {

        String deviceToken = mProperties.getProperty(DEVICE_TOKEN_KEY);

        if (deviceToken == null) {
            deviceToken = "";
        }

        return deviceToken;
    }

	@Override
    public synchronized String getUserToken() {
		// There is no empty-string default here, so an absent user token is returned as null.
		return mProperties.getProperty(USER_TOKEN_KEY);
    }

    @Override
    public synchronized void setRegistrationDetails(String magellanID, String deviceToken, String userToken) {

        mProperties.setProperty(MAGELLAN_ID_KEY, magellanID);
        mProperties.setProperty(DEVICE_TOKEN_KEY, deviceToken);
		
		// A null or empty user token leaves any user token stored earlier in place; it does not
		// clear it.
		if(userToken != null && !userToken.isEmpty())
			mProperties.setProperty(USER_TOKEN_KEY, userToken);

        // Opening the stream truncates the file before the whole table is rewritten; a failure is
        // only logged, and the in-memory values stay updated.
        try (FileOutputStream out = new FileOutputStream(mXMLFile)) {
            mProperties.storeToXML(out, null);
        } catch (IOException e) {
            Logger.e(TAG, "Could not save registration details", e);
        }
    }
}
