/*
 * Stand-in for CMTHybridJNI of the hybrid cloud client library (not served by any registry): the class that holds the library's native bindings. CMTHybridLoader
 * uses it only for its class loader, to find the bundled native library.
 */
package com.cm.jni.CMTHybrid;

public class CMTHybridJNI {
}
