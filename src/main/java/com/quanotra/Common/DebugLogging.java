package com.quanotra.Common;

/**
 * Java handle for a native reference-counted object, linked through mNativeID.
 */
public final class DebugLogging implements ReferenceCountable
{
    private DebugLogging(int inNativeID) // This is called from native code
    {
        mNativeID = inNativeID;
    }

    public DebugLogging()
    {
        nativeConstructor();
    }


    /**
     * Runs the native check before the ID is cleared. Callers still have to balance retain() and
     * release() themselves.
     */
    @Override
    protected void finalize()
    {
        checkRelease();
        mNativeID = 0;
    }

    public native void retain();
    public native void release();
    public native void logRefCount();
    public native boolean isSameAs(DebugLogging inDebugLogging);

    public static native LogConsole getDefaultLogConsole();
    public static native void setDebugFlagString(String inDebugFlags);
    public static native void addLogConsole(LogConsole inLogConsole);
    public static native void removeLogConsole(LogConsole inLogConsole);

    private native void nativeConstructor();
    private native void checkRelease();

    private static native void initIDs();
    /**
     * Runs once when the class loads, before any native method of this class is called.
     */
    static
    {
        initIDs();
    }

    ////////////////////////////////////////////////////////
    // == Stored data ==

    // An ID number used internally by native code, 0 if there is no matching ID
    private int mNativeID;
}
