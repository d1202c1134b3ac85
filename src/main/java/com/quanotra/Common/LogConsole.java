package com.quanotra.Common;

import android.util.Log;

import com.quanotra.SmartEco.Util.Logger;

/**
 * Sends native log output to android.util.Log. Subclasses may override output and flush.
 */
public class LogConsole
{
    public LogConsole()
    {
        nativeConstructor();
        // Only objects created from Java own, and therefore destroy, the native object.
        mOwnsNativeObject = true;
    }

    // This constructor will be called from native when an ILogConsole object is required
    private LogConsole(int inNativeID)
    {
        mNativeID = inNativeID;
        // Wraps an object that belongs to native code, so destroy() and finalize() never destroy
        // it.
        mOwnsNativeObject = false;
    }

    /**
     * Call when finished with the console. finalize runs nativeDestructor only if this was
     * skipped.
     */
    public void destroy()
    {
        if (mOwnsNativeObject)
        {
            nativeDestructor();
        }
        mNativeID = 0;
    }

    @Override
    protected void finalize() throws Throwable
    {
        try
        {
            // destroy() zeroes mNativeID, which stops this fallback from running after it.
            if ((mOwnsNativeObject == true) && (mNativeID != 0))
            {
                Logger.e("EML", "ISearchProgressListener.NativeAdapter has not been destroy()ed");
                nativeDestructor();
            }
        }
        finally
        {
            super.finalize();
        }
    }

    /**
     * inLogLevel must be an android.util.Log priority, and the namespace is used as the log tag.
     */
    public void        output(int inLogLevel, String inDebugFlagNamespace, String inText) { Log.println(inLogLevel, inDebugFlagNamespace, inText); }

    public void        flush() {} // No need to override this, but some other derivations might need to

    private static native void initIDs();

    private native int nativeConstructor();
    private native void nativeDestructor();
    static
    {
        initIDs();
    }

    // == Stored Data ==
    private int mNativeID; // ID of the native object, 0 once destroyed
    private boolean mOwnsNativeObject;
}
