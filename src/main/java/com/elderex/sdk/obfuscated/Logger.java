/*
 * Sends all SDK logging through one private write method, which formats the message with
 * String.format when arguments are given and adds a stack trace when the last argument is a
 * Throwable. The public wrappers only pick the android.util.Log priority, and several names map to
 * the same level. init only prints a notice once, guarded by a synchronized flag.
 */
package com.elderex.sdk.obfuscated;

import android.util.Log;

/**
 * The SDK's one logger: writes to android.util.Log. Messages may carry String.format arguments;
 * a Throwable given last is logged with its stack trace.
 */
public final class Logger {
    /**
     * Read and set only inside the synchronized init, so the notice is printed at most once while
     * the class stays loaded.
     */
    private static boolean initialized = false;

    private Logger() {}

    public static synchronized void init() {
        if (!initialized) {
            initialized = true;
            Log.i("elderex.Logger", "logging to android.util.Log");
        }
    }

    private static void write(int level, String tag, String message, Object... args) {
        // The Throwable stays in args and still goes to String.format, which ignores extra
        // arguments, so ("failed %s", "x", ex) logs "failed x" plus the trace.
        Throwable t = args.length > 0 && args[args.length - 1] instanceof Throwable
                ? (Throwable) args[args.length - 1] : null;
        String text = message;
        if (message != null && args.length > 0) {
            try {
                text = String.format(message, args);
            } catch (java.util.IllegalFormatException e) {
                // A bad pattern or mismatched arguments falls back to the raw message instead of
                // throwing from a log call.
                text = message;
            }
        }
        // String.valueOf turns a null message into "null" instead of passing null to Log.println.
        Log.println(level, tag, t == null ? String.valueOf(text) : text + '\n' + Log.getStackTraceString(t));
    }

    public static void v(String tag, String message, Object... args) { write(Log.VERBOSE, tag, message, args); }

    public static void d(String tag, String message, Object... args) { write(Log.DEBUG, tag, message, args); }

    public static void debug(String tag, String message, Object... args) { write(Log.DEBUG, tag, message, args); }

    public static void log(String tag, String message, Object... args) { write(Log.DEBUG, tag, message, args); }

    public static void logFormatted(String tag, String message, Object... args) { write(Log.DEBUG, tag, message, args); }

    public static void i(String tag, String message, Object... args) { write(Log.INFO, tag, message, args); }

    public static void info(String tag, String message, Object... args) { write(Log.INFO, tag, message, args); }

    public static void warn(String tag, String message, Object... args) { write(Log.WARN, tag, message, args); }

    public static void e(String tag, String message, Object... args) { write(Log.ERROR, tag, message, args); }

    public static void error(String tag, String message, Object... args) { write(Log.ERROR, tag, message, args); }

    /**
     * Passes t as the only vararg, so write finds it as the trailing Throwable.
     */
    public static void logException(String tag, String message, Throwable t) { write(Log.ERROR, tag, message, t); }
}
