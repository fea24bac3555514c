/*
 * Filters SDK log messages by a process-wide level before passing them to android.util.Log under
 * one fixed tag. The static d, i, w and e methods each compare their own level with the level held
 * by a lazily created singleton. setLogLevel changes that level.
 */
package dk.alnolin.devicesdk.logging;

import android.util.Log;

/**
 * SDK log, written through android.util.Log. Messages below the set level are dropped.
 */
public class LDSDKLogger {

    private static final String TAG = "LEGODeviceSDK";

    /**
     * Levels in rising order; NONE silences every message.
     */
    public enum LoggerLevel {
        /**
         * The numeric values set the order that isLogged compares; NONE sits above ERROR, so no
         * message level reaches it.
         */
        DEBUG(0),
        INFO(1),
        WARNING(2),
        ERROR(3),
        NONE(4);

        private int value;

        LoggerLevel(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }

        /**
         * Values outside 0 to 4 map to DEBUG, so nothing is hidden by an unknown level.
         */
        public static LoggerLevel fromInteger(int value) {
            // The loop matches on the stored value, not on ordinal, so it stays correct even if
            // the constants are reordered.
            for (LoggerLevel level : values()) {
                if (level.value == value) {
                    return level;
                }
            }
            return DEBUG;
        }
    }

    private static LDSDKLogger instance;

    /**
     * Starts at DEBUG, so every message is logged until the level is raised.
     */
    private LoggerLevel logLevel = LoggerLevel.DEBUG;

    public static LDSDKLogger getInstance() {
        if (instance == null) {
            instance = new LDSDKLogger();
        }
        return instance;
    }

    public void setLogLevel(LoggerLevel logLevel) {
        this.logLevel = logLevel;
    }

    public static void d(String message) {
        if (isLogged(LoggerLevel.DEBUG)) {
            Log.d(TAG, message);
        }
    }

    public static void i(String message) {
        if (isLogged(LoggerLevel.INFO)) {
            Log.i(TAG, message);
        }
    }

    public static void w(String message) {
        if (isLogged(LoggerLevel.WARNING)) {
            Log.w(TAG, message);
        }
    }

    public static void e(String message) {
        if (isLogged(LoggerLevel.ERROR)) {
            Log.e(TAG, message);
        }
    }

    public static void e(Throwable throwable) {
        if (isLogged(LoggerLevel.ERROR)) {
            Log.e(TAG, throwable.toString(), throwable);
        }
    }

    private static boolean isLogged(LoggerLevel level) {
        // A message passes when its level is at or above the set level; for example, with WARNING
        // (2) set, w and e pass while d and i are dropped.
        return level.getValue() >= getInstance().logLevel.getValue();
    }
}
