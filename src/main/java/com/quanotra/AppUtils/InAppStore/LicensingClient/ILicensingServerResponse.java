package com.quanotra.AppUtils.InAppStore.LicensingClient;

import com.quanotra.Common.ReferenceCountable;

/**
 * Common interface of the response types used by the Licensing Client.
 */
public interface ILicensingServerResponse extends ReferenceCountable
{
	/**
	 * Retrieves the error code returned from the licensing server
	 * @return the error code
	 */
	LicensingClientErrorCodes getErrorCode();

	/**
	 * Retrieves the error message, if supplied, for this response.
	 * @return the error message
	 */
	String getErrorMessage();

	/**
	 * Retrieves the API version used when this call was made
	 * @return the API version used when this call was made
	 */
	int getApiVersion();

	/**
	 * Retrieves the update tick returned for this call
	 * @return the update tick returned for this call
	 */
	int getUpdateTick();
}
