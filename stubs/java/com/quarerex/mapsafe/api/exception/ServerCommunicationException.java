/*
 * Stand-in for ServerCommunicationException of the legacy Mapsafe SDK (not served by any registry): a checked exception of the SDK's calls.
 */
package com.quarerex.mapsafe.api.exception;

public class ServerCommunicationException extends Exception {
	private static final long serialVersionUID = 1L;

	public ServerCommunicationException(String message) {
		super(message);
	}

	public ServerCommunicationException(Throwable cause) {
		super(cause);
	}
}
