package com.callavo.smartlife.util;

/**
 * Every method is empty, so nothing is written anywhere. Callers still build their message
 * strings.
 */
public class Logger {
    /**
     * Debug level log entry point; currently does nothing
     * @param tag Debug log tag for reference
     * @param msg Debug message
     */
    public static void debug(String tag, String msg) {
    }

    /**
     * Warning level log entry point; currently does nothing
     * @param tag Warning log tag for reference
     * @param msg Warning message
     */
    public static void warn(String tag, String msg) {
    }

    /**
     * Information level log entry point; currently does nothing
     * @param tag Information log tag for reference
     * @param msg Information message
     */
    public static void info(String tag, String msg) {
    }
}
