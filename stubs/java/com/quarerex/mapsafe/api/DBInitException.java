/*
 * Stand-in for DBInitException of the legacy Mapsafe SDK (not served by any registry): the local cache database could not be opened or set up.
 */
package com.quarerex.mapsafe.api;

public class DBInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public DBInitException(String message) {
		super(message);
	}

	public DBInitException(Throwable cause) {
		super(cause);
	}
}
