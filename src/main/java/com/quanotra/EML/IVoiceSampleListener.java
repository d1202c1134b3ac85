/*
 * Callback contract for the end of voice sample playback. Its NativeAdapter holds the integer
 * handle of a native stub that wraps the listener. The adapter's owner must call destroy. Finalize
 * frees nothing and only logs an error when the handle is still nonzero.
 */
package com.quanotra.EML;

import android.util.Log;

public interface IVoiceSampleListener {
    public static class NativeAdapter {
        public NativeAdapter(IVoiceSampleListener handler) {
            mNativeID = createNativeStub(handler);
        }

        public void destroy() {
            if (mNativeID != 0) {
                // The field is cleared before the native call, so a repeated destroy finds zero
                // and does nothing.
                int nativeID = mNativeID;
                mNativeID = 0;
                destroyNativeStub(nativeID);
            }
        }

        @Override
        protected void finalize() throws Throwable
        {
            try {
                if (mNativeID != 0) {
                    Log.e("EML", "IVoiceSampleListener.NativeAdapter has not been destroy()ed");
                }
            }
            finally {
                super.finalize();
            }
        }

        private static native int createNativeStub(IVoiceSampleListener handler);
        private static native void destroyNativeStub(int nativeID);
        private static native void initIDs();

        private int mNativeID;

        static {
            initIDs();
        }
    }
    public NativeAdapter getNativeAdapter();

    public void voiceSamplePlaybackCompleted();
}
