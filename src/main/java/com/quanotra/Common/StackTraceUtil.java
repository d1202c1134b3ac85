/*
 * Captures the current thread's call stack as strings, one per frame, starting at the caller of
 * getStackTraceLines.
 */
package com.quanotra.Common;

import java.util.ArrayList;
import java.util.List;

public class StackTraceUtil
{
   public static List<String> getStackTraceLines()
   {
      StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();

      ArrayList<String> retVal = new ArrayList<String>(stackTrace.length);

      boolean firstFrame = true;
      for (StackTraceElement elem : stackTrace)
      {
         if (!firstFrame)
         {
            retVal.add(elem.toString());
         }
         else if (elem.getClassName().equals("com.quanotra.Common.StackTraceUtil"))
         {
            // Frames before this class's own frame, such as Thread.getStackTrace, are dropped, and
            // the matching frame itself is not added.
            firstFrame = false;
         }
      }

      return retVal;
   }

}
