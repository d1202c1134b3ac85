/*
 * Static debug helpers: screenPrint forwards timed, optionally coloured messages to ScreenDebug,
 * commonPrint is native, and class loading calls registerSelf.
 */
package com.quanotra.EML;

public class DebugServices
{
   public static void screenPrint(float durationInSeconds, String message)
   {
      ScreenDebug.addMessage(durationInSeconds, message);
   }

   public static void screenPrint(float durationInSeconds, int colour, String message)
   {
      ScreenDebug.addMessage(durationInSeconds, colour, message);
   }

   public static native void commonPrint(String message);

   static
   {
      registerSelf();
   }

   /** @hide */
   public static native void registerSelf();
}
