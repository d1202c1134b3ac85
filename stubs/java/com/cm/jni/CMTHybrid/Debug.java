/*
 * Stand-in for Debug of the hybrid cloud client library (not served by any registry): the loader's messages, to standard output and standard error.
 */
package com.cm.jni.CMTHybrid;

public class Debug {
	public static void output(String message) {
		System.out.println(CMTHybridLoader.logKey + ": " + message);
	}

	public static void error(String message) {
		System.err.println(CMTHybridLoader.logKey + ": " + message);
	}
}
