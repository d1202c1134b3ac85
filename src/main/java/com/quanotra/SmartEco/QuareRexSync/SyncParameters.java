/*
 * Holds the synchronization settings: network usage mode, proxy address, cache size in bytes and a
 * nanosecond timestamp. Each accessor and set synchronize on the instance, so each single read or
 * write is atomic with respect to the others.
 */
package com.quanotra.SmartEco.QuareRexSync;

import com.quanotra.EML.NetworkUsageMode;

import java.net.InetSocketAddress;

/**
 * Parameters that control synchronization with the backend server.
 *
 */
class SyncParameters {
  private NetworkUsageMode mNetworkConnectionType;
  private InetSocketAddress mProxyAddress;
  private long mCacheSizeBytes;
  private long mNanoTime;

  public SyncParameters() {
    // Starts with no network, no proxy and a cache size of 0.
    mNetworkConnectionType = NetworkUsageMode.NETWORK_USAGE_MODE_NONE;
    mProxyAddress = null;
    // Long.MIN_VALUE, the smallest long, is the starting value before any time is set.
    mNanoTime = Long.MIN_VALUE;
  }

  /**
   * Copies all four fields under this object's lock only; src is read without holding its lock.
   */
  public synchronized void set(SyncParameters src) {
    mNetworkConnectionType = src.mNetworkConnectionType;
    mProxyAddress = src.mProxyAddress;
    mNanoTime = src.mNanoTime;
	mCacheSizeBytes = src.mCacheSizeBytes;
  }

  public synchronized NetworkUsageMode getNetworkConnectionType() {
    return mNetworkConnectionType;
  }

  public synchronized void setNetworkConnectionType(
      NetworkUsageMode networkConnectionType) {
    mNetworkConnectionType = networkConnectionType;
  }

  /**
   * Like the other accessors, the proxy and cache-size accessors are synchronized.
   */
  public synchronized InetSocketAddress getProxyAddress() {
    return mProxyAddress;
  }

  public synchronized void setProxyAddress(InetSocketAddress proxyAddress) {
    mProxyAddress = proxyAddress;
  }

  public synchronized long getCacheSizeBytes() {
      return mCacheSizeBytes;
  }

  public synchronized void setCacheSizeBytes(long cacheSizeBytes) {
	mCacheSizeBytes = cacheSizeBytes;
  }

  public synchronized long getNanoTime() {
    return mNanoTime;
  }

  public synchronized void setNanoTime(long nanoTime) {
    mNanoTime = nanoTime;
  }

}
