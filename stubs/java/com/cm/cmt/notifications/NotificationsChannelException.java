/*
 * Stand-in for NotificationsChannelException of the hybrid cloud client library (not served by any registry): a channel could not start, with its error code.
 */
package com.cm.cmt.notifications;

public class NotificationsChannelException extends Exception {
	private static final long serialVersionUID = 1L;

	private final int mErrorCode;

	public NotificationsChannelException(String message, int errorCode) {
		super(message);
		mErrorCode = errorCode;
	}

	public int getErrorCode() {
		return mErrorCode;
	}
}
