/*
 * Stand-in for DeviceException of the hybrid cloud client library (not served by any registry): a device call failed.
 */
package com.cm.cmt;

public class DeviceException extends Exception {
	private static final long serialVersionUID = 1L;

	public DeviceException(String message) {
		super(message);
	}
}
