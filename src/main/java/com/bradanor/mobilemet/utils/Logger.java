/*
 * Wraps android.util.Log with static methods, one per priority level, and each checks the shared
 * allowLogging switch before writing. The overloads without a tag fall back to kLogTag.
 */
package com.bradanor.mobilemet.utils;

import android.util.Log;

public class Logger {

    public static String kLogTag = "Mobilemet";
    /**
     * This is public and mutable. Setting it to false from anywhere silences every method here at
     * once, because each method reads it on every call.
     */
    public static boolean allowLogging = true;

    /**
     * This is the only overload that passes a throwable, so Log.e also prints the exception's
     * stack trace.
     */
    public static void eLog(String tag, String message, Exception e) {
        if (allowLogging)
            Log.e(tag, message, e);
    }

    public static void eLog(String tag, String message) {
        if (allowLogging)
            Log.e(tag, message);
    }

    public static void eLog(String message) {
        if (allowLogging)
            Log.e(kLogTag, message);
    }

    public static void dLog(String tag, String message) {
        if (allowLogging)
            Log.d(tag, message);
    }

    public static void dLog(String message) {
        if (allowLogging)
            Log.d(kLogTag, message);
    }

    public static void iLog(String tag, String message) {
        if (allowLogging)
            Log.i(tag, message);
    }

    public static void iLog(String message) {
        if (allowLogging)
            Log.i(kLogTag, message);
    }

    public static void wLog(String tag, String message) {
        if (allowLogging)
            Log.w(tag, message);
    }

    public static void wLog(String message) {
        if (allowLogging)
            Log.w(kLogTag, message);
    }

    public static void vLog(String tag, String message) {
        if (allowLogging)
            Log.v(tag, message);
    }

    public static void vLog(String message) {
        if (allowLogging)
            Log.v(kLogTag, message);
    }

}
