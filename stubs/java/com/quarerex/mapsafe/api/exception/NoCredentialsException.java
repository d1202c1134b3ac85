/*
 * Stand-in for NoCredentialsException of the legacy Mapsafe SDK (not served by any registry): a checked exception of the SDK's calls.
 */
package com.quarerex.mapsafe.api.exception;

public class NoCredentialsException extends Exception {
	private static final long serialVersionUID = 1L;

	public NoCredentialsException(String message) {
		super(message);
	}

	public NoCredentialsException(Throwable cause) {
		super(cause);
	}
}
