package com.quanotra.Common;

/**
 * Control for native profiler
 */
public class NativeProfiler
{
    // Initiates profiling and enables option of automatically writing to file after inMemoryDurationSeconds of data
    public static native void startupWithFrequency(String inOutputFilenameRoot, int inMemoryDurationSeconds);

    // Initiates profiling with default data write frequency
    public static native void startup(String inOutputFilenameRoot);

    // Stop profiling and write out data
    public static native void cleanupAndWriteFile(String inAltOutputFilename);

    // Release profiling resources without writing out data
    public static native void cleanup();
}
