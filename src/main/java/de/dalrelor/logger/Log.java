/*
 * Static Android logging front end. Callers hand over a message or a prepared LogObject, which is
 * given the class-wide tag, uid and level and then routed to the matching logcat priority. When
 * file logging is on, the same text is also appended through a FileLogger. init reads the app's
 * debug build flag to choose the minimum level and whether sensitive entries appear, and it can
 * create the file logger; file output happens only once that logger exists. Settings live in
 * volatile static fields that every logging thread shares.
 */
package de.dalrelor.logger;

import android.content.Context;

import de.dalrelor.logger.internal.FileLogger;
import de.dalrelor.logger.internal.net.LogSender;

import java.io.File;
import java.util.UUID;

/**
 * Enables logging and saving as local log files.
 */
@SuppressWarnings("all")
public final class Log {

    public static final String MODULE = "MODULE";

    public static final String TAG = "myPass";
    /**
     * Stays null until initFile runs; logToFile, getLogDir, flush and clearFileLogs each check for
     * that.
     */
    private static FileLogger fileLogger;

    private static volatile Level level = Level.DEBUG;
    private static volatile boolean enabled = true;
    /**
     * Off by default, so SENSITIVE entries are dropped until init sees a debug build.
     */
    private static volatile boolean logSensitive = false;
    private static volatile Pattern pattern = Pattern.NORMAL;
    /**
     * Random for each process until setUid replaces it, and handed to each entry through
     * ensureUid.
     */
    private static volatile String uid = UUID.randomUUID().toString();
    private static volatile boolean fileLoggingEnabled = false;

    public static void setLevel(int level) {
        Log.level = Level.fromInt(level);
    }

    public static void setLevel(Level level) {
        Log.level = level;
    }

    public static void setEnabled(boolean enabled) {
        Log.enabled = enabled;
    }

    public static void setFileLoggingEnabled(boolean fileLoggingEnabled) {
        Log.fileLoggingEnabled = fileLoggingEnabled;
    }

    public static Pattern getPattern() {
        return pattern;
    }

    public static void setPattern(Pattern pattern) {
        Log.pattern = pattern;
    }

    public static void setUid(String uid) {
        // The change is logged before the assignment, so this entry itself is still stamped with
        // the old uid.
        log(Level.INFO, MODULE, "change logs uid: {" + Log.uid + " ==> " + uid + "}");
        Log.uid = uid;
    }

    /**
     * v, i, d, w and e overwrite whatever level the object already had before passing it on.
     */
    public static void v(LogObject logObject) {
        logObject.setLevel(Level.VERBOSE);
        log(logObject);
    }

    public static void i(LogObject logObject) {
        logObject.setLevel(Level.INFO);
        log(logObject);
    }

    public static void d(LogObject logObject) {
        logObject.setLevel(Level.DEBUG);
        log(logObject);
    }

    public static void w(LogObject logObject) {
        logObject.setLevel(Level.WARN);
        log(logObject);
    }

    public static void e(LogObject logObject) {
        logObject.setLevel(Level.ERROR);
        log(logObject);
    }

    /**
     * Shorthand for the three-argument form, using MODULE as the module.
     */
    public static void log(Level level, String msg) {
        log(LogObject.builder()
                .withLevel(level)
                .withModule(MODULE)
                .fromStackTrace()
                .withMsg(msg)
                .build());
    }

    public static void log(Level level, String module, String msg) {
        log(LogObject.builder()
                .withLevel(level)
                .withModule(module)
                .fromStackTrace()
                .withMsg(msg)
                .build());
    }

    public static void log(Level level, String module, String msg, Throwable throwable) {
        log(LogObject.builder()
                .withLevel(level)
                .withModule(module)
                .fromStackTrace()
                .withMsg(msg)
                .withThrowable(throwable)
                .build());
    }

    /**
     * Nothing happens when logging is disabled or the object reports it is not loggable. Otherwise
     * the class defaults are applied first, because the switch below reads the level afterwards.
     */
    public static void log(LogObject lo) {
        if (enabled && lo.isLoggable()) {
            lo.ensureTag(TAG);
            lo.ensureUid(uid);
            lo.ensureLevel(level);

            switch (lo.getLevel()) {
                case VERBOSE: {
                    android.util.Log.v(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                    logToFile(lo);
                    break;
                }

                case DEBUG: {
                    android.util.Log.d(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                    logToFile(lo);
                    break;
                }

                case INFO: {
                    android.util.Log.i(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                    logToFile(lo);
                    break;
                }

                case WARN: {
                    android.util.Log.w(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                    logToFile(lo);
                    break;
                }

                case ERROR: {
                    android.util.Log.e(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                    logToFile(lo);
                    break;
                }

                // Sensitive entries go to logcat at info priority, and to file, only when
                // logSensitive is set; otherwise they are silently dropped.
                case SENSITIVE: {
                    if (logSensitive) {
                        android.util.Log.i(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                        logToFile(lo);
                    }
                    break;
                }

                // Any level not listed above is reported through Log.wtf and still written to
                // file.
                default: {
                    android.util.Log.wtf(lo.getTag(), lo.getFormattedMsg(pattern), lo.getThrowable());
                    logToFile(lo);
                    break;
                }
            }
        }
    }

    /**
     * Writes the same formatted text that logcat got. It is skipped while file logging is off or
     * before a FileLogger exists, so turning on file logging alone writes nothing.
     */
    private static void logToFile(LogObject logObject) {
        if (fileLoggingEnabled && fileLogger != null) {
            fileLogger.logToFile(logObject.getFormattedMsg(pattern));
        }
    }

    public static Level getLevel() {
        return level;
    }

    public static boolean isEnabled() {
        return enabled;
    }

    public static boolean isFileLoggingEnabled() {
        return fileLoggingEnabled;
    }

    /**
     * BuildConfig.DEBUG is read by reflection from the app's package; if the class or field is
     * missing, the error is logged and the release settings apply. Example: a debug build gives
     * level DEBUG with sensitive entries, and a release build gives INFO without them.
     */
    public static void init(Context context, boolean fileLogging) {
        String packageName = context.getApplicationInfo().packageName;
        Boolean BUILD_DEBUG = false;
        try {
            BUILD_DEBUG = (Boolean) Class.forName(packageName + ".BuildConfig").getField("DEBUG").get(null);
        } catch (Exception e) {
            log(Level.ERROR, MODULE, e.getLocalizedMessage(), e);
        }
        if (BUILD_DEBUG) {
            level = Level.DEBUG;
            logSensitive = true;
        } else {
            level = Level.INFO;
            logSensitive = false;
        }
        fileLoggingEnabled = fileLogging;
        if (fileLogging) {
            initFile(context);
        }
    }

    /**
     * Logs go to a subfolder of the app's external cache directory. If that directory is
     * unavailable, the FileLogger stays invalid and drops messages.
     */
    public static void initFile(Context context) {
        // keep logs for 7 days, flush the buffer every minute
        fileLogger = new FileLogger(context.getExternalCacheDir(), 7, 60000);

    }

    public static File getLogDir() {
        return (fileLogger != null) ? fileLogger.getLogDir() : null;
    }

    public static void flush() {
        if (fileLogger != null) {
            fileLogger.flush();
        }
    }

    /**
     * Deletes every file in the log directory, not only .log files, and reports each deletion or
     * failure to logcat. A null listing ends the call quietly.
     */
    public static void clearFileLogs() {
        if (fileLogger != null && getLogDir() != null) {
            File[] files = getLogDir().listFiles();
            if (files == null) {
                return;
            }
            for (File file : files) {
                if (file.delete()) {
                    android.util.Log.d(TAG, "File with name " + file.getName() + " deleted");
                } else {
                    android.util.Log.w(TAG, "Cannot remove file with name " + file.getName());
                }
            }
        }
    }

    /**
     * Scheduling, one-off sending and cancelling of uploads are handed unchanged to LogSender.
     */
    public static void scheduleFileUpload(String url, long delay, long period) {
        LogSender.scheduleFileUploads(url, delay, period);
    }

    public static void uploadFile(String url) {
        LogSender.send(url);
    }

    public static void cancelFileUpload() {
        LogSender.shutdown();
    }

    /**
     * Expects the file logger to exist, as set up by init with file logging or by initFile. It
     * stops the periodic flush, then writes out what is still buffered.
     */
    public static void stopFileLogger() {
        fileLogger.stopFlushTimer();
        fileLogger.flush();
    }

    /**
     * Same precondition as stopFileLogger: restarts periodic flushing on the existing file logger.
     */
    public static void restoreFileLogger() {
        fileLogger.restoreFlushTimer();
    }
}
