/*
 * Stand-in for IllegalConcurrentAccessException of the legacy Mapsafe SDK (not served by any registry): a checked exception of the SDK's calls.
 */
package com.quarerex.mapsafe.api.exception;

public class IllegalConcurrentAccessException extends Exception {
	private static final long serialVersionUID = 1L;

	public IllegalConcurrentAccessException(String message) {
		super(message);
	}

	public IllegalConcurrentAccessException(Throwable cause) {
		super(cause);
	}
}
