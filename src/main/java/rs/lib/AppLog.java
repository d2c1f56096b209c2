/*
 * Routes app log lines to Android logcat, to the crash reporter's log and to the in-memory string
 * MpLogger.log, with each output gated by public static flags. logTagged is the common path for
 * tagged lines, while logDebugMessage writes untagged lines. Severe messages go through logSevere,
 * which either throws or fires a "severe" event on a lazily created bus, depending on
 * throwOnSevere.
 */
package rs.lib;

import android.util.Log;

import java.util.Locale;

import rs.core.CoreConfig;
import rs.core.MpLogger;
import rs.core.MpLoggerKt;
import rs.core.event.Event;
import rs.core.event.FunctionSignal;
import rs.core.service.CrashReporter;
import rs.core.time.TimeUtil;

public abstract class AppLog {
    public static boolean logDebug = true;
    public static boolean logDetailed = false;
    public static boolean logEnabled = true;
    public static boolean logInfo = false;
    public static boolean logSevereToFile = false;
    public static boolean logToService = true;
    public static boolean logWarnings = false;
    public static boolean throwOnFailure = false;
    public static boolean throwOnSevere = false;
    /**
     * Created on the first getEventBus call and reused afterwards.
     */
    private static FunctionSignal eventBus;

    /** A tagged line for the crash reporter's log only, while logToService is on. */
    public static void logToService(String tag, String message) {
        logService(String.format("%s::%s", tag, message));
    }

    public static void logService(String s) {
        if (logToService) {
            CrashReporter.log(s);
        }
    }

    /**
     * Keeps the first 4000 characters, so a 4500-character message loses its last 500.
     */
    private static String truncate(String s) {
        return s.length() > 4000 ? s.substring(0, 4000) : s;
    }

    public static void logFormattedIfEnabled(String tag, String format, Object... args) {
        // Lines are dropped entirely unless CoreConfig.debug is set, whatever the other logging
        // flags say.
        if (!CoreConfig.debug) {
            return;
        }
        String newFormat = format;
        // Without arguments the format is logged as is, so a literal % in it is never parsed.
        if (args != null && args.length > 0) {
            newFormat = String.format(Locale.US, format, args);
        }
        logTagged(tag, newFormat);
    }

    public static FunctionSignal getEventBus() {
        if (eventBus == null) {
            eventBus = new FunctionSignal();
        }
        return eventBus;
    }

    public static void logDebugMessage(String message) {
        // Logcat receives the full message; only the crash reporter and the string log get the
        // truncated text.
        Log.d("YoPrint", message);
        String trunc = truncate(message);
        if (logToService) {
            // Multi-line text becomes one crash-reporter entry per line, so "a\nb" yields the
            // entries "a" and "b".
            if (trunc.contains("\n")) {
                String[] lines = trunc.split("\n");
                for (String line : lines) {
                    CrashReporter.log(line);
                }
            } else {
                CrashReporter.log(trunc);
            }
        }

        if (MpLogger.logToString) {

            long currentTime = TimeUtil.currentTimeMillis();
            StringBuffer sb = new StringBuffer();
            // Once the string log passes 1,000,000 characters it is cleared before appending, so
            // it keeps only recent lines.
            if (MpLogger.log.length() > 1000000) {
                MpLogger.log = "";
            }
            // The millisecond part is not zero-padded: a time ending in 7 ms is written as ".7",
            // not ".007".
            sb.append(TimeUtil.formatTime(currentTime)).append(".").append(currentTime % 1000).append(" ").append(trunc)
                    .append("\n");
            MpLogger.log += sb;
        }

    }

    /** A tagged debug line, as logTagged. */
    public static void debug(String tag, String str) {
        logTagged(tag, str);
    }

    /** A tagged info line, written while logInfo is on. */
    public static void info(String tag, String str) {
        if (logInfo) logTagged(tag, str);
    }

    public static void logTagged(String tag, String str) {
        String message = truncate(str);
        // Here logcat also gets the truncated text, and multi-line text reaches the crash reporter
        // as a single entry.
        Log.d(tag, message);
        if (logToService) {
            CrashReporter.log(String.format("%s::%s", tag, message));
        }
        if (MpLogger.logToString) {
            long currentTime = TimeUtil.currentTimeMillis();
            MpLogger.log = MpLogger.log + new StringBuffer(TimeUtil.formatTime(currentTime)).append(".")
                    .append(currentTime % 1000).append(" ").append(tag).append(": ").append(message)
                    .append("\n");
        }
    }

    public static void logFormattedTagged(String tag, String str, Object... args) {
        // Arguments are applied with Locale.US, so decimals use a dot whatever the device locale.
        String message = (args == null || args.length <= 0) ? str : String.format(Locale.US, str, args);
        logTagged(tag, message);
    }

    public static void logSevere(String s) {
        MpLoggerKt.severe(s);
        // Appends the raw message to MpLogger.log when logSevereToFile is set, regardless of
        // MpLogger.logToString.
        if (logSevereToFile) {
            MpLogger.log = MpLogger.log + s + "\n";
        }
        // With throwOnSevere the caller gets a RuntimeException carrying the message and no event
        // fires; otherwise listeners receive an Event named "severe" whose target is the message.
        if (throwOnSevere) {
            throw new RuntimeException(s);
        } else {
            Event e = new Event("severe");
            e.setTarget(s);
            getEventBus().fire(e);
        }
    }

    public static void logSevereTagged(String tag, String str) {
        // Only this tagged variant truncates; a plain logSevere call keeps the full text.
        logSevere(String.format("%s::%s", tag, truncate(str)));
    }

    public static void logSevereThrowable(Throwable e) {
        logSevere(MpLoggerKt.formatStackTrace(e));
    }

    public static void logFailure(String str) {
        if (throwOnFailure) {
            throw new RuntimeException(str);
        } else {
            // A non-null message is logged as severe first, then a second severe entry carries a
            // stack trace captured here; with throwOnSevere set, the first call throws and the
            // trace is never logged.
            if (str != null) {
                AppLog.logSevere(str);
            }
            logSevere(MpLoggerKt.formatStackTrace(new Exception()));
        }
    }
}
