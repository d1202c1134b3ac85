package com.quanotra.Common;

/**
 * Date/time wrapper around a native Unix time value.
 */
public final class UnixTime implements ReferenceCountable
{

   /** Breakdown of data and time values for encode/decode. */
   public static final class DateTime
   {
      public short mYear;        // Year, >= 1601
      public short mMonth;       // Month 1..12
      public short mWeekday;     // week day 1..7
      public short mDay;         // day of month 1..31
      public short mHour;        // hour 0..23
      public short mMinute;      // minute 0..59
      public short mSecond;      // second 0..59
      public short mMillisecond; // milli-second 0..999

      public DateTime()
      {
         nativeConstructor();
      }

      /**
       * The Void parameter only gives this constructor a distinct signature. The object is set up
       * from an existing native ID.
       */
      private DateTime(Void sig, int nativeID)
      {
         nativeConstructor(sig, nativeID);
      }

      private native void nativeConstructor();
      private native void nativeConstructor(Void sig, int nativeID);

      static { initIDs(); }
      private static native void initIDs();
   }

   /**
    * checkRelease runs while the native ID is still set. Zeroing it afterwards leaves this wrapper
    * holding no handle.
    */
   protected void finalize() {
      checkRelease();
     mNativeID = 0;
   };

   /** Creates an unset UnixTime. */
   public UnixTime()
   {
      nativeConstructor();
   }

   /** Creates a UnixTime based on the given OS time stamp. */
   public UnixTime(long osTime)
   {
      nativeConstructor(osTime);
   }

   /** Creates a UnixTime based on the supplied Date and Time. */
   @SuppressWarnings("boxing")
   public UnixTime(short year, short month, short day, short hour, short minute, short second, short millisecond)
   {
      nativeConstructor(year, month, day, hour, minute, second, millisecond);
   }

   static { initIDs(); }
   private static native void initIDs();

   /**
    * Wraps an existing native object by ID without running a native constructor.
    */
   private UnixTime(int nativeID)
   {
      mNativeID = nativeID;
   }

   // ReferenceCountable overrides
   public native void retain();
   public native void release();
   public native void logRefCount();

   public native void set(long osTime);
   public native void set(short year, short month, short day, short hour, short minute, short second, short millisecond);
   public native DateTime getDateTime();
   public native long getGPSSecond();
   public native int getGPSWeek();

   /**
    * Get the time stamp held.
    */
   public native long getTimestamp();

   public native boolean isSameAs(UnixTime otherValue);

   private native void nativeConstructor();
   private native void nativeConstructor(long osTime);
   private native void nativeConstructor(short year, short month, short day, short hour, short minute, short second, short millisecond);

   private native void checkRelease();

   /**
    * Handle to the native object. It is 0 once finalize has run.
    */
   private int mNativeID;

}
