/*
 * Writes debug-only messages to the Android log under one shared tag. Each message is stamped with
 * the caller's file, method and line, read from a new Throwable's stack trace. log surrounds its
 * message with blank lines so it stands out. startTiming and endTiming share two static nanosecond
 * marks, so endTiming reports the time since the previous mark and since the last startTiming,
 * whichever code set them. Timing is computed even while logging is off, and if the stack cannot
 * be read a line without caller details is written instead.
 */
package com.tormerio.iap.billing;

import android.util.Log;

import com.tormerio.commons.base.Logger;

public class DebugLog {

    public static String tag = "LibIAP";
    /**
     * Read once when the class loads, so a later change in the debugging state is seen only if
     * this field is set directly.
     */
    public static boolean enabled = Logger.isDebugging();
    static int maxTagWidth = 130;
    static String lastFileName = "";
    static long startNanos = System.nanoTime();
    static long lastNanos = System.nanoTime();

    public static void log(String message) {
        if (enabled) {
            try {
                // Index 0 is this method itself, so index 1 is its caller.
                StackTraceElement caller = new Throwable().getStackTrace()[1];
                lastFileName = caller.getFileName();
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag,
                    String.format("-----========[%s][%s]%s[%s]==========----------------------------------", lastFileName,
                        caller.getMethodName(), caller.getLineNumber(), message));
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
            } catch (Exception e) {
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, "-----==================----------------------------------");
                Log.d(tag, " ");
                Log.d(tag, " ");
                Log.d(tag, " ");
            }
        }
    }

    public static void startTiming(String message) {
        // Both marks are reset, so the first endTiming afterwards reports the same value for the
        // step and the total.
        startNanos = System.nanoTime();
        lastNanos = startNanos;
        if (enabled) {
            try {
                StackTraceElement caller = new Throwable().getStackTrace()[1];
                lastFileName = caller.getFileName();
                Log.d(tag, String.format("----%s[%s]%s[%s]", lastFileName, caller.getMethodName(), caller.getLineNumber(),
                    "StartTiming ===================== " + message));
            } catch (Exception e) {

                Log.d(tag, String.format("--StartTiming..."));
            }
        }
    }

    /**
     * Example: 1,234,567 ns since the last mark is 1.234567 ms; times 100 is 123.4567, and the int
     * cast cuts it to 123, giving 1.23. The cast truncates rather than rounds.
     */
    public static float endTiming(String message) {
        // milliseconds since the last mark and since startTiming, rounded to two decimals
        float timeDiff = (int) ((System.nanoTime() - lastNanos) / 1000.f / 1000.f * 100) / 100.f;
        // Moves the mark to now, so the next endTiming measures from here.
        lastNanos = System.nanoTime();
        float timeTotal = (int) ((lastNanos - startNanos) / 1000.f / 1000.f * 100) / 100.f;
        if (enabled) {
            try {
                StackTraceElement caller = new Throwable().getStackTrace()[1];
                lastFileName = caller.getFileName();
                String prefix = String.format("----%s[%s]%s[%s] ---------> ", lastFileName, caller.getMethodName(), caller.getLineNumber(),
                    message);

                Log.d(tag,
                    String.format(
                        "%-" + maxTagWidth + "s in %-10s ms,  total: %-10s ms",
                        prefix,
                        timeDiff,
                        timeTotal));
            } catch (Exception e) {
                Log.d(tag, String.format("-- in %-10s ms,  total: %-10s ms", timeDiff, timeTotal));
            }
        }
        // The total is returned even when logging is disabled.
        return timeTotal;
    }
}
