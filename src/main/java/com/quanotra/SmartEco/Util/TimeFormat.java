/*
 * Turns durations in seconds into display strings for elapsed time, delays, arrival clock times
 * and time remaining. Unit-aware text comes from TimeFormatter objects built on the engine held by
 * EngineManager, so those paths need that engine to exist. The purely numeric paths pad minutes
 * and seconds locally. Arrival times are formatted with SimpleDateFormat from the current clock
 * plus the given difference.
 */
package com.quanotra.SmartEco.Util;

import android.content.Context;
import android.text.format.DateFormat;

import com.quanotra.AppUtils.Strings.TimeFormatter;
import com.quanotra.EML.Engine;
import com.quanotra.SmartEco.EngineManager.EngineManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class TimeFormat {

    /**
     * Method for formatting a number of seconds into a string.
     *
     */
    public static String stringForTime(long timeInSeconds){

        long hours = timeInSeconds / 60 / 60;
        long minutes = (timeInSeconds / 60) % 60;
        long seconds = timeInSeconds % 60;

        String formattedTimeString = null;

        // Example: 125 seconds gives 0 hours and 2 minutes, so the result is "2:05". 45 seconds
        // falls to the last branch and gives the number followed by the engine's unit text.
        if(hours >= 1){
            formattedTimeString = stringForTimeValue(timeInSeconds, TimeFormatter.TimeUnit.eHoursAndMinutes);
        }else if(minutes >= 1){
            formattedTimeString =  minutes + ":" + stringForTimeFormat(seconds);
        }else {
            formattedTimeString = seconds + " " + stringForTimeUnit(seconds, TimeFormatter.TimeUnit.eSeconds);
        }

        return formattedTimeString;
    }

    public static String stringForTimeLongFormat(long timeInSeconds){
        long hours = timeInSeconds / 60 / 60;
        String formattedTimeHour;
        if(hours >= 1){
            formattedTimeHour = stringForTimeValue(timeInSeconds, TimeFormatter.TimeUnit.eHoursAndMinutes);
        }else {
            // Under an hour, the value and its unit name are produced by separate formatters and
            // joined with a space.
            formattedTimeHour = stringForTimeValue(timeInSeconds, TimeFormatter.TimeUnit.eMinutes)+ " "+stringForTimeUnit(timeInSeconds, TimeFormatter.TimeUnit.eMinutes);
        }
        return formattedTimeHour;


    }
    public static String stringForDelayTime(long timeInSeconds){

        long remainingTime = timeInSeconds;
        long hours = 0;
        long minutes = 0;
        // Adding 30 seconds rounds to the nearest minute before truncation: 89 becomes 119 and
        // shows "0:01", while 90 becomes 120 and shows "0:02". Values under 30 are left unchanged
        // and show "0:00".
        if(remainingTime >= 30){
            remainingTime = remainingTime + 30;
        }
        hours = (remainingTime / 60) / 60;
        minutes = (remainingTime / 60) % 60;

        return hours+":"+stringForTimeFormat(minutes);
    }

    //
    // Helper Methods
    //

    private static String stringForTimeFormat(final long value) {
        // Format 2 digits with zero padding when value is 0 - 9
        // Format digits as is otherwise
        String format = (value == 0) ? "00" : (value < 10) && (value > 0) ? ("0" + value) : ("" + value);
        // Negative values fall to the last branch and keep their sign, so -5 gives "-5".
        return format;
    }

    /**
     * Builds a formatter on the current engine and releases it in finally, so it is freed even if
     * the text lookup throws. Passing true as full requests the full unit text.
     */
    public static String stringForTimeUnit(long time, TimeFormatter.TimeUnit units){
        Engine engine = EngineManager.getEngineManager().getEngine();
        TimeFormatter timeFormatter = new TimeFormatter(engine,time , units);
        try {
            final boolean full = true;
            String formattedTime = timeFormatter.getUnitText(full);
            return formattedTime;
        } finally {
            timeFormatter.release();
        }
    }

    /**
     * Same create-and-release lifecycle as stringForTimeUnit, but returns only the numeric part.
     */
    public static String stringForTimeValue(long time, TimeFormatter.TimeUnit units){
        Engine engine = EngineManager.getEngineManager().getEngine();
        TimeFormatter timeFormatter = new TimeFormatter(engine,time , units);
        try {
            String formattedTime = timeFormatter.getValueText();
            return formattedTime;
        } finally {
            timeFormatter.release();
        }
    }

    /*
    *  ETA format
    * */
    public static String stringForETAValue(final Context context, long timeDiff){
        String stringTime;
        Calendar calendar = Calendar.getInstance();
        java.util.Date currentLocalTime = calendar.getTime();
        // The arrival instant is now plus timeDiff seconds. The pattern follows the device's
        // 24-hour setting, and the 12-hour form carries no AM/PM marker, which stringForAmPm
        // supplies separately.
        long timeInMilliseconds = currentLocalTime.getTime() + (timeDiff * 1000);
        if(DateFormat.is24HourFormat(context)){
            //24 format
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm");
            stringTime = simpleDateFormat.format(timeInMilliseconds);

        }else {
            //AM/PM format
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("h:mm");
            stringTime = simpleDateFormat.format(timeInMilliseconds);
        }

        return stringTime;
    }

    public static String stringForAmPm(final Context context, long timeDiff){
        if(DateFormat.is24HourFormat(context)){
            //24 format
            return exceed24Hours(timeDiff);

        }else {
            //AM/PM format
            return stringForNextDayAmPm(timeDiff) + exceed24Hours(timeDiff);
        }

    }

    private static String exceed24Hours(long timeDiff){
        // Counts whole 24-hour periods in the difference, so 90000 seconds gives "+1" and anything
        // under 86400 gives an empty string.
        long dayDiff = (timeDiff / (60*60*24));
        if(dayDiff > 0){
            return ("+"+ dayDiff);
        }else {
            return "";
        }

    }

    private static String stringForNextDayAmPm(long timeDiff){
        String stringTime;
        Calendar calendar = Calendar.getInstance();
        // The "aa" pattern prints only the AM/PM marker for the arrival instant, using the default
        // locale.
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("aa");
        long nextDayTimeInMilli = calendar.getTime().getTime() + (timeDiff*1000);
        stringTime = simpleDateFormat.format(nextDayTimeInMilli);
        return stringTime;
    }

    public static String stringForTTG(long seconds){
        String stringTime = null;
        long hours = (seconds / 60) / 60;
        long minutes = (seconds / 60) % 60;

        // Examples: 3725 seconds gives "1:02", 45 seconds is rounded up to "1", 150 seconds gives
        // "2" with the leftover seconds dropped, and under 30 seconds gives "0".
        if(hours >= 1){
            stringTime = Long.toString(hours) + ":" + stringForTimeFormat(minutes);

        }else if(seconds < 30){
            stringTime = Long.toString(minutes);

        }else if(seconds >= 30 && seconds <= 59){
            stringTime = "1";
        }else {
            stringTime = Long.toString(minutes);
        }

        return stringTime;
    }
}
