/*
 * Loads the native JNI library once per process, picking its file name from the CPU architecture
 * and the OS. On Android it calls System.loadLibrary directly. Elsewhere it copies the library
 * from the class path into a temporary file and loads that file by absolute path. If that path
 * fails, it falls back to System.loadLibrary. A static flag makes later calls return true at once.
 */
package com.cm.jni.CMTHybrid;

import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class CMTHybridLoader {
	protected static final String logKey = "CMTHybrid";
	
	private final static String OS_ARCH = System.getProperty("os.arch");
	private final static String OS_NAME = System.getProperty("os.name");
	private final static String JAVA_VENDOR = System.getProperty("java.vendor").toLowerCase();
	/**
	 * Set only after a successful load, and nothing resets it, so a failed attempt can be retried
	 * by calling again.
	 */
	private static boolean libLoaded = false;
	
	public static boolean loadLibrary()
	{
		if(libLoaded)
			return true;
		
		String arch = OS_ARCH;
		// Folds every ARM variant into one name: "aarch64" or "armv7l" both give
		// "CMTHybridJNI-arm", while "amd64" stays "CMTHybridJNI-amd64".
		if(arch.startsWith("arm") || arch.equals("aarch64"))
			arch = "arm";
		
		Debug.output("CMTHybridLoader: architeture=" + arch);
        String libname = "CMTHybridJNI-" + arch;
		if(JAVA_VENDOR.contains("android")) {
			try {
				System.loadLibrary(libname);
			} catch (Throwable e) {
				Debug.error("could not load library " + libname + " ("+e+")");
				return false;
			}
		}
		else {
			String libtype = "";
			String libext = ".so";
			if(OS_NAME.startsWith("Windows")) {
				libtype = "";
				libext = ".dll";
			}
			else {
				libtype = "lib";
				libext = ".so";
			}
			
			// For example "libCMTHybridJNI-arm.so" on Linux, or "CMTHybridJNI-amd64.dll" on
			// Windows.
			String libname2 = libtype + libname + libext;
			Debug.output("CMTHybridLoader: search library " + libname2);

			InputStream in = null;
			OutputStream out = null;
			try {
				ClassLoader cl = CMTHybridJNI.class.getClassLoader();
				in = cl.getResourceAsStream(libname2);
				if(in == null) {
					Debug.output("CMTHybridLoader: library " + libname2 + " not found in executable");
					throw new Exception("libname: " + libname2 + " not found");
				}
				
				File tmplib;
				try {
					// createTempFile puts a generated part between the prefix and the suffix, so
					// the temporary copy keeps the extension that System.load expects.
					tmplib = File.createTempFile(libtype + libname, libext);
					tmplib.deleteOnExit();
				}
				catch(Exception e) {
					Debug.error("CMTHybridLoader: could not create temporary file! (" + e.getMessage()+")");
					throw e;
				}
				catch(Throwable e) {
					Debug.error("CMTHybridLoader: could not create temporary file! (" + e.getMessage()+")");
					throw e;
				}
			    out = new FileOutputStream(tmplib);

			    byte[] buf = new byte[1024]; 
			    int len;
			    while((len=in.read(buf))!=-1){
			      out.write(buf, 0, len);
			    }
			    // Both streams are closed before loading, so the temporary file is complete on
			    // disk.
			    in.close();
			    out.close();
			    Debug.output("CMTHybridLoader: load temporary file " + tmplib.getAbsolutePath());
				System.load(tmplib.getAbsolutePath());
			}
			catch(Throwable e) {
				closeQuietly(in);
				closeQuietly(out);
				try {
					Debug.output("CMTHybridLoader: Falling back to System.loadLibrary(" + libname +")");
	                System.loadLibrary(libname);
				} 
				catch (UnsatisfiedLinkError ule) {
					Debug.output("could not find library " + libname + " (" + ule.getMessage() + ")");
					return false;
				}
				catch (Exception ex) {
					Debug.output("could not find library " + libname + " (" + ex.getMessage() + ")");
					return false;
				}
			}			
		}
        libLoaded = true;
        return true;
	}

	/**
	 * Closes a stream if it is non-null and swallows IOException, so cleanup cannot replace the
	 * failure already being handled.
	 */
	private static void closeQuietly(Closeable c) {
		if(c == null)
			return;
		try {
			c.close();
		}
		catch(IOException e) {
			// ignore
		}
	}

}
