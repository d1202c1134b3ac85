/*
 * Stand-in for _SyncSettings of the legacy Mapsafe SDK (not served by any registry): the sync counters and filters kept in the SYNC_SETTINGS row.
 */
package com.quarerex.mapsafe.api;

class _SyncSettings {
	private int mPushUsn = 0;
	private int mPullUsn = 0;
	private long mPushTime = 0;
	private long mPullTime = 0;
	private int mTempUsn = 0;
	private String mObjectTypesFilter = null;
	private String mApiKeysFilter = null;
	private String mMapsafeUserId = null;

	int getPushUsn() { return mPushUsn; }
	void setPushUsn(int pushUsn) { mPushUsn = pushUsn; }
	int getPullUsn() { return mPullUsn; }
	void setPullUsn(int pullUsn) { mPullUsn = pullUsn; }
	long getPushTime() { return mPushTime; }
	void setPushTime(long pushTime) { mPushTime = pushTime; }
	long getPullTime() { return mPullTime; }
	void setPullTime(long pullTime) { mPullTime = pullTime; }
	int getTempUsn() { return mTempUsn; }
	void setTempUsn(int tempUsn) { mTempUsn = tempUsn; }
	String getObjectTypesFilter() { return mObjectTypesFilter; }
	void setObjectTypesFilter(String objectTypesFilter) { mObjectTypesFilter = objectTypesFilter; }
	String getApiKeysFilter() { return mApiKeysFilter; }
	void setApiKeysFilter(String apiKeysFilter) { mApiKeysFilter = apiKeysFilter; }
	String getMapsafeUserId() { return mMapsafeUserId; }
	void setMapsafeUserId(String mapsafeUserId) { mMapsafeUserId = mapsafeUserId; }
}
