/*
 * Logs a snapshot of this process's memory use at info level. It logs two native heap figures read
 * directly from Debug, then nine proportional-set and dirty-page counts for the Dalvik heap, the
 * native heap and everything else, all taken from the MemoryInfo that ActivityManager returns for
 * this process's own pid.
 */
package com.quanotra.SmartEco;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.quanotra.SmartEco.Util.Logger;

public final class MemoryDebugUtils 
{
  private static final String TAG = "MemoryDebugUtils";
  public static void debugMemoryInfo(Context context)
  {
    ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
    
    // getProcessMemoryInfo returns one MemoryInfo per pid in the same order, so with only this
    // process requested every field below comes from index 0.
    int[] pids = new int[1];
    pids[0] = android.os.Process.myPid();
    
    Debug.MemoryInfo[] memoryInfoArray = manager.getProcessMemoryInfo(pids);
    // These two heap values are in bytes, while the MemoryInfo fields logged after them are in
    // kilobytes, so the two groups cannot be compared directly.
    Logger.i(TAG, String.format("debugMemoryInfo:                      Native heap allocated size: %d\n", Debug.getNativeHeapAllocatedSize()));
    Logger.i(TAG, String.format("debugMemoryInfo:                           Native heap free size: %d\n", Debug.getNativeHeapFreeSize()));    
  
    
    Logger.i(TAG, String.format("debugMemoryInfo:            The proportional set size for dalvik: %d\n", memoryInfoArray[0].dalvikPss));
    Logger.i(TAG, String.format("debugMemoryInfo:          The private dirty pages used by dalvik: %d\n", memoryInfoArray[0].dalvikPrivateDirty));
    Logger.i(TAG, String.format("debugMemoryInfo:           The shared dirty pages used by dalvik: %d\n", memoryInfoArray[0].dalvikSharedDirty));
    
    Logger.i(TAG, String.format("debugMemoryInfo:   The proportional set size for the native heap: %d\n", memoryInfoArray[0].nativePss));
    Logger.i(TAG, String.format("debugMemoryInfo: The private dirty pages used by the native heap: %d\n", memoryInfoArray[0].nativePrivateDirty));
    Logger.i(TAG, String.format("debugMemoryInfo:  The shared dirty pages used by the native heap: %d\n", memoryInfoArray[0].nativeSharedDirty));
    
    Logger.i(TAG, String.format("debugMemoryInfo:   The proportional set size for everything else: %d\n", memoryInfoArray[0].otherPss));
    Logger.i(TAG, String.format("debugMemoryInfo: The private dirty pages used by everything else: %d\n", memoryInfoArray[0].otherPrivateDirty));
    Logger.i(TAG, String.format("debugMemoryInfo:  The shared dirty pages used by everything else: %d\n", memoryInfoArray[0].otherSharedDirty));
    
  }
}
