/*
 * Stand-in for TransactionException of the legacy Mapsafe SDK (not served by any registry): a checked exception of the SDK's calls.
 */
package com.quarerex.mapsafe.api.exception;

public class TransactionException extends Exception {
	private static final long serialVersionUID = 1L;

	public TransactionException(String message) {
		super(message);
	}

	public TransactionException(Throwable cause) {
		super(cause);
	}
}
