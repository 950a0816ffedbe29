/*
 * Each method forwards straight to android.util.Log under the caller's tag, and the vararg
 * overloads first build the text through the private format helper.
 */
package com.talbetro.log;

import java.util.Locale;

/**
 * The library's logger: error, info and warning lines onto android.util.Log. The forms with
 * arguments take a printf-style format.
 */
public final class Log {
    private Log() {
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    /**
     * A Throwable third argument binds here and not to the vararg overload, because Java picks
     * fixed-arity methods first, so the stack trace is logged.
     */
    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }

    public static void e(String tag, String format, Object... args) {
        android.util.Log.e(tag, format(format, args));
    }

    public static void i(String tag, String message) {
        android.util.Log.i(tag, message);
    }

    public static void i(String tag, String format, Object... args) {
        android.util.Log.i(tag, format(format, args));
    }

    public static void w(String tag, String message) {
        android.util.Log.w(tag, message);
    }

    public static void w(String tag, String format, Object... args) {
        android.util.Log.w(tag, format(format, args));
    }

    /**
     * Locale.ROOT keeps the text independent of the device language: %.1f of 2.5 gives 2.5, never
     * 2,5.
     */
    private static String format(String format, Object... args) {
        return String.format(Locale.ROOT, format, args);
    }
}
