/*
 * Static debug logging gated by one process-wide level that starts at INFO. Debug calls print
 * nothing until setLevel switches the level to DEBUG.
 */
package com.cybeto.sdk.common.util;

import android.util.Log;

import java.text.MessageFormat;

public class Logger {

    public enum Level { DEBUG, INFO }

    /**
     * Volatile so that a level set on one thread is seen by calls on other threads.
     */
    private static volatile Level level = Level.INFO;

    public static void setLevel(Level newLevel) {
        level = newLevel;
    }

    public static boolean isDebugLevel() {
        return level == Level.DEBUG;
    }

    public static void debug(String tag, String msg, Object... args) {
        if (isDebugLevel()) {
            Log.d(tag, format(msg, args));
        }
    }

    public static void debug(String tag, Throwable t, String msg, Object... args) {
        if (isDebugLevel()) {
            Log.d(tag, format(msg, args), t);
        }
    }

    private static String format(String msg, Object... args) {
        // Without arguments the message is logged as is, so braces and single quotes in it are not
        // treated as MessageFormat syntax.
        return args.length == 0 ? msg : MessageFormat.format(msg, args);
    }
}
