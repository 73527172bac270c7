/*
 * Every level method funnels into log, which picks up a trailing Throwable argument, formats the
 * message and appends the stack trace before writing with the category name as tag. The format
 * helper never throws on a bad pattern. wtf and toast call android.util.Log directly and skip that
 * path.
 */
package com.valnezo.cosmicoriginsandroid.debug.log;

import android.util.Log;
import android.widget.Toast;

import com.valnezo.cosmicoriginsandroid.MainApplication;

import java.util.Arrays;
import java.util.IllegalFormatException;

/**
 * Static logger writing to android.util.Log. Each call names a category, which becomes the tag,
 * and may carry a Throwable and a String.format pattern with its arguments. A Throwable passed as
 * the last format argument is logged as the call's Throwable.
 */
public final class DpsLog {

    /**
     * Private, so the class is used only through its static methods.
     */
    private DpsLog() {
    }

    /* ----- verbose ----- */

    public static void v(DpsLogCategory category, String format, Object... args) {
        log(Log.VERBOSE, category, null, format, args);
    }

    public static void v(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.VERBOSE, category, throwable, format, args);
    }

    /* ----- debug ----- */

    public static void d(DpsLogCategory category, String format, Object... args) {
        log(Log.DEBUG, category, null, format, args);
    }

    public static void d(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.DEBUG, category, throwable, format, args);
    }

    /* ----- info ----- */

    public static void i(DpsLogCategory category, String format, Object... args) {
        log(Log.INFO, category, null, format, args);
    }

    public static void i(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.INFO, category, throwable, format, args);
    }

    /* ----- warning ----- */

    public static void w(DpsLogCategory category, String format, Object... args) {
        log(Log.WARN, category, null, format, args);
    }

    public static void w(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.WARN, category, throwable, format, args);
    }

    public static void w(DpsLogCategory category, Throwable throwable) {
        // A null pattern formats to an empty string, so only the stack trace is written.
        log(Log.WARN, category, throwable, null);
    }

    /* ----- error ----- */

    public static void e(DpsLogCategory category, String format, Object... args) {
        log(Log.ERROR, category, null, format, args);
    }

    public static void e(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        log(Log.ERROR, category, throwable, format, args);
    }

    public static void e(DpsLogCategory category, Throwable throwable) {
        log(Log.ERROR, category, throwable, null);
    }

    /* ----- what a terrible failure ----- */

    public static void wtf(DpsLogCategory category, Throwable throwable, String format, Object... args) {
        // Unlike log, a Throwable among the arguments is not picked up here; only the explicit one
        // is passed.
        Log.wtf(category.name(), format(format, args), throwable);
    }

    /**
     * Shows the message to the user as a short toast on the application context and logs it at
     * info level. Must be called on the UI thread.
     */
    public static void toast(DpsLogCategory category, String message) {
        // String.valueOf writes a null message as the text "null" in the log.
        Log.i(category.name(), String.valueOf(message));
        Toast.makeText(MainApplication.getAppContext(), message, Toast.LENGTH_SHORT).show();
    }

    private static void log(int priority, DpsLogCategory category, Throwable throwable, String format, Object... args) {
        // An explicit Throwable wins. A trailing Throwable stays in the arguments and is still
        // available to the pattern.
        if (throwable == null) {
            throwable = trailingThrowable(args);
        }

        String message = format(format, args);
        if (throwable != null) {
            // Example: message "load failed" with a Throwable gives "load failed", a newline, then
            // the trace. An empty message gives the trace alone.
            message = (message.isEmpty() ? "" : message + '\n') + Log.getStackTraceString(throwable);
        }
        Log.println(priority, category.name(), message);
    }

    /**
     * Formats with String.format. A pattern that does not fit its arguments is logged as it is,
     * followed by the arguments, rather than failing the caller.
     */
    private static String format(String format, Object... args) {
        if (format == null) {
            return "";
        }
        // Without arguments the pattern is returned untouched, so a stray "%" in it cannot throw.
        if (args == null || args.length == 0) {
            return format;
        }
        try {
            return String.format(format, args);
        } catch (IllegalFormatException e) {
            // Example: "%d items" with the argument "x" throws IllegalFormatConversionException,
            // an IllegalFormatException, and returns "%d items [x]".
            return format + " " + Arrays.toString(args);
        }
    }

    private static Throwable trailingThrowable(Object... args) {
        // Only the last argument is checked; a Throwable anywhere earlier is not treated as the
        // call's Throwable.
        if (args != null && args.length > 0 && args[args.length - 1] instanceof Throwable) {
            return (Throwable) args[args.length - 1];
        }
        return null;
    }
}
