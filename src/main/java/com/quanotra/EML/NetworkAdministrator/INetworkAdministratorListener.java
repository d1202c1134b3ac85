/*
 * Declares a network-change callback and a nested adapter that pairs each Java listener with a
 * native stub. NetworkAdministrator registers a listener by passing along the adapter that
 * getNativeAdapter returns. The adapter must be released with destroy().
 */
package com.quanotra.EML.NetworkAdministrator;

import android.util.Log;

public interface INetworkAdministratorListener
{
  static class NativeAdapter
  {
    /**
     * Each adapter gets its stub at construction and owns it until destroy() runs.
     */
    public NativeAdapter(INetworkAdministratorListener p_Listener) {
      mNativeID = createNativeStub(p_Listener);
    }

    /**
     * The field is cleared before the stub is freed, so a second call does nothing and the
     * finalizer sees the adapter as destroyed.
     */
    public void destroy() {
      if (mNativeID != 0) {
        int nativeID = mNativeID;
        mNativeID = 0;
        destroyNativeStub(nativeID);
      }
    }

    /**
     * Only logs when destroy() was skipped. It does not free the stub.
     */
    protected void finalize() throws Throwable {
      try {
        if (mNativeID != 0)
          Log.e("EML", "INetworkAdministratorListener.NativeAdapter has not been destroy()ed");
      }
      finally {
        super.finalize();
      }
    }

    private static native void initIDs();

    private static native int createNativeStub(INetworkAdministratorListener paramINetworkAdministratorListener);

    private static native void destroyNativeStub(int paramInt);

    static {
      initIDs();
    }

    private int mNativeID;
  }

  public abstract NativeAdapter getNativeAdapter();

  public abstract void onNetworkChange();
}
