package com.quanotra.EML;

public class Audio
{

   /** Wrapper for queued alert audio, held by application. */
   public static class QueuedAlertHandle
   {
      /** @hide */
      public boolean equals(QueuedAlertHandle otherHandle)
      {
         // This overloads Object.equals rather than overriding it. Calls typed as Object, and
         // hash-based collections, still compare by identity.
         return mHandleData == otherHandle.mHandleData;
      }

      /** @hide */
      public boolean isValid()
      {
         // A handle is invalid when its low byte is all ones. For example, 0x12FF is invalid and
         // 0x1200 is valid.
         return (mHandleData & 0xff) != 0xff;
      }

      private final int mHandleData;
      /**
       * Handles can only be built inside Audio, from a raw handle value.
       */
      private QueuedAlertHandle(int handleData)
      {
         mHandleData = handleData;
      }
   }

   /**
    * Callbacks from the audio interface on who is currently playing audio.
    */
   public interface AlertAudioListener
   {
      /**
       * Signals that alert or navigation audio is about to start playing.
       */
      void alertPlaybackStarted(boolean isNavigationAudio, QueuedAlertHandle alertHandle);

      /**
       * Signals that playback has completed.
       */
      void alertPlaybackCompleted(QueuedAlertHandle alertHandle);

      /**
       * Signals that playback of queued audio has failed in some way.
       */
      void alertPlaybackFailed(QueuedAlertHandle alertHandle);

      /**
       * Signals that the alert should be played without audio.
       */
      void alertPlaybackSkipped(QueuedAlertHandle alertHandle);
   }

   public enum TVoiceGender
   {
      vgUnknown,
      vgMale,
      vgFemale
   };
}
