package com.quanotra.EML;

/**
 * Chime guidance sounds available.
 */
public enum ChimeGuidanceSound
{
   /** No chime guidance events. */
   cgsNone,
   /** Use bell guidance sounds. */
   cgsBells,
   /** Use chime guidance sounds. */
   cgsChimes,
   /** Use beeps guidance sounds. */
   cgsBeeps,
   /** Use voice guidance sounds. */
   cgsVoice,
   /** Use alert gong only plus voices */
   cgsAlertGong,
   /** marks the end of this enum. */
   cgsMaxChime
}
