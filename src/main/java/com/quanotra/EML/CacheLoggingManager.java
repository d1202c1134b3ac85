/*
 * Java handle to a native cache manager that connects or disconnects a page cache, sets and
 * reports its size and page counts, and records or replays cache activity through a log file;
 * every call goes through native code via mNativeID.
 */
package com.quanotra.EML;

import com.quanotra.mutable.MutableInteger;
import com.quanotra.mutable.MutableLong;

public final class CacheLoggingManager 
{
	static { initIDs(); }
	private static native void initIDs();
	
	private CacheLoggingManager(int nativeID)
	{
		mNativeID = nativeID;
	}
	
	public native boolean isInitialised();
	
	public native boolean isCacheConnected();
	
	public native void connectCache();
	
	public native void disconnectCache();
	
	public native boolean setCacheSize(int maxCachePages);
	
	public native int getCacheSize();
	
	public native int getUsedCacheSize();
	
	public native int getCachePageSize();
  
  public native int getCacheDownloadedPages();
  
  public native int getCacheEvictedPages();
  
  public native boolean startLogging(String logFilePath);
  
  public native void stopLogging();
  
  public native boolean startLogPlayback(String logFilePath);
  
  public native void stopLogPlayback();

  /**
   * Returns void, so the three figures are passed through the mutable holders.
   */
  public native void getStatistics(MutableInteger pagesDownloaded, MutableInteger pagesEvicted, MutableLong currentCacheBytesUsed);

	public native boolean isSameAs(CacheLoggingManager other);

	private int mNativeID;
}
