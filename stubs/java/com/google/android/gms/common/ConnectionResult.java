/*
 * Stand-in for Google Play services' ConnectionResult (the old Play services client library is not
 * served by any registry): the result code of a connection attempt.
 */
package com.google.android.gms.common;

public class ConnectionResult {
	public static final int SUCCESS = 0;

	private final int mErrorCode;

	public ConnectionResult(int errorCode) {
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
