/*
 * Stand-in for HybridSyncListener of the hybrid cloud client library (not served by any registry): the callbacks of a hybrid sync run.
 */
package com.cm.cmt.hybrid;

public interface HybridSyncListener {
	void onSyncStarted();

	void onSyncRequestSent();

	void onSyncRequestFailed();

	void onSyncAuthorizationFailed();

	void onSyncResponseReceived(long totalBundles);

	void onSyncDataIsUpToDate();

	void onSyncCycleStarted();

	void onSyncBundleDownloadingStarted(long totalBundles);

	void onSyncBundleDownloadingFailed(boolean willRetry);

	void onSyncDataIsReady();

	void onSyncBundleDownloadingFinished(long notDownloadedBundles);

	void onSyncBundleDownloadCompletedID(String bundleId);

	void onSyncAttachmentDownloadingStarted(long totalAttachments);

	void onSyncAttachmentDownloadingFailed(boolean willRetry);

	void onSyncAttachmentDownloadingFinished(long notDownloadedAttachments);

	void onSyncAttachmentDownloadCompleted(String page);

	void onSyncCycleFinished();

	void onSyncCycleAborted();

	void onSyncStopped();

	void onSyncThreadStarted();

	void onSyncThreadStopped();

	void onDownloadThreadStarted();

	void onDownloadThreadStopped();

	void onAttachmentsDownloadThreadStarted();

	void onAttachmentsDownloadThreadStopped();
}
