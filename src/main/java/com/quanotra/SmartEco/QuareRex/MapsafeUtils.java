package com.quanotra.SmartEco.QuareRex;

import com.quanotra.SmartEco.Persistence.StorageStore;
import com.quanotra.SmartEco.Util.Logger;

/**
 * A suite of utility methods relating to Mapsafe communication.
 * 
 */
public class MapsafeUtils {
	/**
	 * Uses the specified access token, if necessary, to sync the specified
	 * Mapsafe instance with the remote server.
	 * <p>
	 * If the sync fails with a
	 * {@link StorageStore.StorageNoCredentialsException}, the access token is
	 * added to the Mapsafe instance and the sync is attempted once more.
	 * <p>
	 * This method automates the necessary behaviour for a simple
	 * sync-then-authenticate-if-necessary pattern.
	 * 
	 * @param mapsafe
	 *            The Mapsafe instance to be synchronised.
	 * @param accessToken
	 *            If present, this token will be used to authenticate the
	 *            Mapsafe instance if the synchronisation process encounters a
	 *            {@link StorageStore.StorageNoCredentialsException} exception.
	 *            If this token is null then authentication will not be
	 *            attempted and the resulting exception will be re-thrown to the
	 *            caller.
	 * @throws StorageStore.StorageException
	 * 
	 */
	public static void syncMapsafeWithAccessTokenIfNecessary(StorageStore mapsafe,
			MapsafeAccessToken accessToken) throws StorageStore.StorageException {
		// A null token counts as already added, so the first "no credentials" failure is rethrown
		// at once and the token is never dereferenced.
		boolean accessTokenAdded = accessToken == null;
		boolean retryAutoSync = false;
		do {
			try {
				Logger.i("SmartGPS", "  Syncing Mapsafe");
				// Other StorageException types from this call, or from addAccessToken, propagate
				// unchanged with no retry.
				mapsafe.syncAllInOne();
				retryAutoSync = false;
			} catch (StorageStore.StorageNoCredentialsException ex) {
				if (accessTokenAdded) {
					// No token to add, or the sync failed again after adding
					// it, so this really is a "no credentials" failure that
					// should be thrown up to the caller.
					throw ex;
				} else {
					// Sync again after adding the supplied access token.
					mapsafe.addAccessToken(accessToken.getProvider(), accessToken.getToken());
					// Set before the retry so the loop runs at most two syncs. A second "no
					// credentials" failure is rethrown instead of adding the token again.
					accessTokenAdded = true;
					retryAutoSync = true;
				}
			}
		} while (retryAutoSync);
	}
}
