package com.quanotra.SmartEco.Util;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Utility class for logging in the code.
 * All logging should be done using this class
 * so that it would be easy to switch logging on/off
 * by just changing internal implementation.
 */
public class Logger {

    
    public static interface LoggerHandler {
        public void log(int aLevel, String aTag, String aMessage, Throwable aThrowable);
    }
    
    /**
     * Writes to the Android log. When a throwable is given, its stack trace is appended after a
     * newline.
     */
    private static LoggerHandler mDefaultHandler = new LoggerHandler(){
        @Override
        public void log(int aLevel, String aTag, String aMessage, Throwable aThrowable) {
            String msg;
            if (aThrowable != null) {
                msg = aMessage + "\n" + android.util.Log.getStackTraceString(aThrowable);
            } else {
                msg = aMessage;
            }
            android.util.Log.println(aLevel, aTag, msg);
        }
    };
    
    /**
     * A HashSet, so handlers run in no fixed order and adding the same handler twice has no
     * effect.
     */
    private static Set<LoggerHandler> mHandlers = new HashSet<LoggerHandler>(Collections.singleton(mDefaultHandler));
    
    public static void addHandler(LoggerHandler aHandler) {
        mHandlers.add(aHandler);
    }
    public static void removeHandler(LoggerHandler aHandler) {
        mHandlers.remove(aHandler);
    }
    
    /**
     * Stops output to the Android log. This class offers no way to put the default handler back.
     */
    public static void removeDefaultHandler() {
        mHandlers.remove(mDefaultHandler);
    }
    
    /**
     * aLevel is one of the android.util.Log priority constants. aThrowable is null for the
     * two-argument overloads.
     */
    private static void executeHandlers(int aLevel, String aTag, String aMessage, Throwable aThrowable)
    {
        // A handler that adds or removes handlers from inside log would change the set during this
        // loop, which throws ConcurrentModificationException.
        for (LoggerHandler handler : mHandlers)
        {
            handler.log(aLevel, aTag, aMessage, aThrowable);
        }
    }
    /**
     * Log format: {@code tag: message}. <br>
     * Log level: {@code VERBOSE}.
     * @param tag
     * @param message
     */
    public static void v(String tag, String message) {
        executeHandlers(android.util.Log.VERBOSE, tag, message, null);
    }

    /**
     * Log format: {@code tag: message}, log throwable in a
     * separate line. <br>
     * Log level: {@code VERBOSE}.
     * @param tag
     * @param message
     */
    public static void v(String tag, String message, Throwable throwable) {
        executeHandlers(android.util.Log.VERBOSE, tag, message, throwable);
    }
    
    /**
     * Log format: {@code tag: message}. <br>
     * Log level: {@code DEBUG}.
     * @param tag
     * @param message
     */
    public static void d(String tag, String message) {
        executeHandlers(android.util.Log.DEBUG, tag, message, null);
    }

    /**
     * Log format: {@code tag: message}, log throwable in a
     * separate line. <br>
     * Log level: {@code DEBUG}.
     * @param tag
     * @param message
     */
    public static void d(String tag, String message, Throwable throwable) {
        executeHandlers(android.util.Log.DEBUG, tag, message, throwable);
    }
    
    /**
     * Log format: {@code tag: message}. <br>
     * Log level: {@code INFO}.
     * @param tag
     * @param message
     */
    public static void i(String tag, String message) {
        executeHandlers(android.util.Log.INFO, tag, message, null);
    }
    
    /**
     * Log format: {@code tag: message}, log throwable in a
     * separate line. <br>
     * Log level: {@code INFO}.
     * @param tag
     * @param message
     */
    public static void i(String tag, String message, Throwable throwable) {
        executeHandlers(android.util.Log.INFO, tag, message, throwable);
    }
    
    /**
     * Log format: {@code tag: message}. <br>
     * Log level: {@code WARNING}.
     * @param tag
     * @param message
     */
    public static void w(String tag, String message) {
        executeHandlers(android.util.Log.WARN, tag, message, null);
    }
    
    /**
     * Log format: {@code tag: message}, log throwable in a
     * separate line. <br>
     * Log level: {@code WARNING}.
     * @param tag
     * @param message
     */
    public static void w(String tag, String message, Throwable throwable) {
        executeHandlers(android.util.Log.WARN, tag, message, throwable);
    }
    
    /**
     * Log format: {@code tag: message}. <br>
     * Log level: {@code ERROR}.
     * @param tag
     * @param message
     */
    public static void e(String tag, String message) {
        executeHandlers(android.util.Log.ERROR, tag, message, null);
    }
    
    /**
     * Log format: {@code tag: message}, log throwable in a
     * separate line. <br>
     * Log level: {@code ERROR}.
     * @param tag
     * @param message
     */
    public static void e(String tag, String message, Throwable throwable) {
        executeHandlers(android.util.Log.ERROR, tag, message, throwable);
    }
}
