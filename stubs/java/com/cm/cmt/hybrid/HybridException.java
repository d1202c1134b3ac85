/*
 * Stand-in for HybridException of the hybrid cloud client library (not served by any registry): the hybrid client could not be created.
 */
package com.cm.cmt.hybrid;

public class HybridException extends Exception {
	private static final long serialVersionUID = 1L;

	public HybridException(String message) {
		super(message);
	}
}
