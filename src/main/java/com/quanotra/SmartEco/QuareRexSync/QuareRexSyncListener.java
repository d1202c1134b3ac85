package com.quanotra.SmartEco.QuareRexSync;

/**
 * A generic listener delivering information about the lifecycle of a
 * QuareRex synchronisation task.
 * 
 */
public interface QuareRexSyncListener {
	/**
	 * Event raised when the synchronisation progress has changed.
	 * 
	 * @param progress
	 *            The current progress of the synchronisation.
	 */
	public void onSyncProgress(float progress);

	/** Event raised when downloading of synchronisation data has begun. */
	public void onSyncDownloadStarted();

	/** Event raised when the synchronisation has completed successfully. */
	public void onSyncSuccessful();

	/** Event raised when the synchronised data is ready. */
	public void onSyncDataReady();

	/**
	 * Event raised when the Mapsafe synchronisation has ended.
	 * 
	 * @param success Indicates whether the synchronisation was successful.
	 */
	public void onMapsafeSync(boolean success);

	/** Event raised when the synchronisation process has started. */
	public void onSyncStarted();

	/** Event raised if the synchronisation process has been aborted. */
	public void onSyncAborted();
}
